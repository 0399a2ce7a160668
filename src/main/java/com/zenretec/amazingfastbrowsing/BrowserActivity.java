/*
 * Runs a tabbed browser on Android WebView with up to eight tabs, each held in a Tab record whose
 * WebView is created only when the tab first loads a page. Page requests go through navigate,
 * which sets the tab's target and then calls showTab. showTab chooses among the native home
 * screen, a message page, a wait for a selected connection route, or loading the URL in the tab's
 * WebView. Callbacks from each WebView then update that tab's navigation fields, run a single
 * scheduled retry, or call fail, which hides the failed document behind an error page.
 * runtime.clearingData and measuring act as shared gates that most actions check first, and
 * lifecycle methods pause WebViews and save the tab URLs through BrowserStore. While the activity
 * is resumed, a one-second ticker refreshes the toolbar, the network advice and the performance
 * samples.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.BrowserProxy;
import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class BrowserActivity extends FragmentActivity
        implements DownloadSettingsDialog.SampleHost {
    /**
     * Colour keys shared with the dialogs and the helper views; most uses pass them through
     * BrowserUi.resolve before a view gets the final colour, so here they are keys rather than
     * ready colour values.
     */
    static final int NAVY = BrowserUi.BACKGROUND;
    static final int CARD = BrowserUi.SURFACE;
    static final int MINT = BrowserUi.ACCENT;
    static final int WHITE = BrowserUi.TEXT;
    static final int MUTED = BrowserUi.SECONDARY;

    // Reads navigation, paint and interaction timings collected by the observer script.
    private static final String PERFORMANCE_SAMPLE_SCRIPT = "(() => {\n  try {\n    if (window.top !== window || location.protocol !== 'https:' || !window.performance) return {};\n    const nav = performance.getEntriesByType('navigation')[0];\n    const paint = performance.getEntriesByName('first-contentful-paint')[0];\n    const state = window.__tabPerformanceV1;\n    const interactions = state ? Array.from(state.interactions.values()).sort((a,b) => a-b) : [];\n    const positive = value => Number.isFinite(value) && value >= 0 ? value : -1;\n    return {\n      dnsMs: nav ? positive(nav.domainLookupEnd - nav.domainLookupStart) : -1,\n      connectMs: nav ? positive(nav.connectEnd - nav.connectStart) : -1,\n      ttfbMs: nav ? positive(nav.responseStart - nav.requestStart) : -1,\n      domContentLoadedMs: nav && nav.domContentLoadedEventEnd > 0 ? positive(nav.domContentLoadedEventEnd - nav.startTime) : -1,\n      loadMs: nav && nav.loadEventEnd > 0 ? positive(nav.loadEventEnd - nav.startTime) : -1,\n      fcpMs: paint ? positive(paint.startTime) : -1,\n      lcpMs: state ? positive(state.lcp) : -1,\n      interactionP98Ms: interactions.length ? positive(interactions[Math.max(0, Math.ceil(interactions.length * .98) - 1)]) : -1\n    };\n  } catch (_) { return {}; }\n})();\n";

    // Installs the page-side observers for largest contentful paint and interaction latency.
    private static final String PERFORMANCE_OBSERVER_SCRIPT = "(() => {\n  try {\n    if (window.top !== window || location.protocol !== 'https:' || window.__tabPerformanceV1) return;\n    const state = {lcp: -1, interactions: new Map()};\n    Object.defineProperty(window, '__tabPerformanceV1', {value: state});\n    if (!window.PerformanceObserver) return;\n    const types = PerformanceObserver.supportedEntryTypes || [];\n    if (types.includes('largest-contentful-paint')) {\n      new PerformanceObserver(list => {\n        for (const entry of list.getEntries()) state.lcp = entry.startTime;\n      }).observe({type: 'largest-contentful-paint', buffered: true});\n    }\n    if (types.includes('event')) {\n      new PerformanceObserver(list => {\n        for (const entry of list.getEntries()) {\n          if (!entry.interactionId) continue;\n          const old = state.interactions.get(entry.interactionId) || 0;\n          state.interactions.set(entry.interactionId, Math.max(old, entry.duration));\n          if (state.interactions.size > 256) state.interactions.delete(state.interactions.keys().next().value);\n        }\n      }).observe({type: 'event', buffered: true, durationThreshold: 16});\n    }\n  } catch (_) {}\n})();\n";

    // Lists the page's video elements, including those in reachable same-origin frames.
    private static final String VIDEO_INSPECTION_SCRIPT = "(function(){'use strict';var out=[],blocked=0,visited=0;\n  function clean(v,n){return String(v||'').slice(0,n);}\n  function walk(doc,path,depth){if(!doc||visited++>=12||depth>3||out.length>=20)return;\n    var vs=doc.getElementsByTagName('video');\n    for(var i=0;i<vs.length&&i<40&&out.length<20;i++){var v=vs[i];\n      try{var src=String(v.currentSrc||v.src||''),mime=clean(v.getAttribute('type'),100);if(src.length>8192)src='';\n        var ss=v.getElementsByTagName('source');\n        for(var j=0;j<ss.length&&j<12;j++)if(ss[j].src===src){mime=clean(ss[j].type,100);break;}\n        var d=Number(v.duration),p=Number(v.currentTime),r=v.getBoundingClientRect();\n        out.push({url:src,title:clean(v.getAttribute('title')||v.getAttribute('aria-label')||doc.title,160),mime:mime,\n          position:Number.isFinite(p)&&p>=0?p:0,duration:Number.isFinite(d)&&d>=0?d:0,live:d===Infinity,\n          drm:!!v.mediaKeys,playing:!v.paused&&!v.ended&&v.readyState>1,visible:r.width>0&&r.height>0,frames:path,index:i});\n      }catch(e){} }\n    if(depth>=3)return;var fs=doc.getElementsByTagName('iframe');\n    for(var k=0;k<fs.length&&k<12&&visited<12&&out.length<20;k++){\n      try{var child=fs[k].contentDocument;if(child)walk(child,path.concat(k),depth+1);else blocked++;}catch(e){blocked++;}\n    }\n  }\n  try{walk(document,[],0);return {videos:out,inaccessibleFrames:Math.min(blocked,12)};}catch(e){return {videos:[],inaccessibleFrames:0};}\n})()\n";

    /**
     * Main-thread handler for all delayed work: the ticker, the route-wait poll, GET retries and
     * video-scan timeouts. Because all of it runs here, tab state is only changed on the UI
     * thread, and onDestroy can drop every pending item with one removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ordered tab list. After onCreate it is never left empty, because closeTab and the clear-data
     * action both add a fresh Tab when the last one goes. newTab and handleIntent limit it to
     * eight entries.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private BrowserStore store;
    private BrowserRuntime runtime;
    /**
     * Index of the visible tab. showTab and closeTab clamp it to the range 0 to tabs.size() - 1
     * every time it is set.
     */
    private int selected;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView worker thread, while the
     * settings switch writes it on the main thread.
     */
    private volatile boolean fastEnabled = false;
    private boolean lightEnabled;
    /**
     * Always replaced as a whole by an immutable Set.copyOf or the empty set and never changed in
     * place, so the request filter on a worker thread sees either the old set or the new one.
     */
    private volatile Set<String> allowedSites = Collections.emptySet();

    private EditText address;
    private Button back;
    private Button forward;
    private Button reload;
    private Button newTabButton;
    private Button tabButton;
    private Button homeButton;
    private Button homeMode;
    private ImageButton castButton;
    private TextView origin;
    private TextView metrics;
    private ProgressBar progress;
    private FrameLayout page;
    private BrowserCastController castController;
    private BrowserMenuDialog browserMenu;
    private AlertDialog advisorDialog;
    private AlertDialog reliableDialog;
    private AlertDialog settingsDialog;
    private AlertDialog externalBrowserDialog;
    private AlertDialog resetSiteDialog;
    /**
     * The site reset in progress, or null. finishSiteReset compares by identity and ignores
     * completions that belong to an older reset.
     */
    private SiteReset siteReset;
    /**
     * Set when showTab was refused because data removal was running. The ticker's
     * checkDataRemovalFinished clears it and shows a reload prompt once removal ends.
     */
    private boolean awaitingDataRemoval;
    private NetworkAdvisor advisor;
    private ConnectionStatusView connectionStatus;
    private FrameLayout browserShell;
    private View normalChrome;
    private FrameLayout fullscreenOverlay;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private WebView fullscreenWeb;
    /**
     * Window state captured by showFullscreen and restored by hideFullscreen: bar visibility and
     * bar behaviour on API 30 and later, and system UI flags on older versions.
     */
    private boolean fullscreenNavigationVisible;
    private int fullscreenPreviousUi;
    private int fullscreenPreviousBehavior;
    private boolean fullscreenStatusVisible;
    /**
     * Last advisor profile drawn on screen. refreshAdvice redraws only when a new profile differs
     * from it according to Objects.equals.
     */
    private NetworkAdviceBridge.Profile displayedAdvice;
    /**
     * elapsedRealtime time before which a non-forced refreshAdvice does nothing, which limits it
     * to one request every 10 seconds.
     */
    private long nextAdviceCheck;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * everStarted tells a stopped activity that has been visible apart from one that has never
     * started, so the runtime.prepare callback skips rendering only in the first case.
     */
    private boolean everStarted;
    private boolean activityStarted;
    private boolean resumed;
    /**
     * True from onSampleStarted until onSampleFinished. Navigation, retries, video tools and
     * fullscreen all refuse to run while it is set.
     */
    private boolean measuring;
    private boolean destroyed;
    /**
     * Pending file-chooser request: the WebView callback plus the tab, WebView and URL captured
     * when the picker opened. onActivityResult hands files over only if all three still match the
     * current tab.
     */
    private ValueCallback<Uri[]> fileCallback;
    private String fileUrl;
    private WebView fileWeb;
    private Tab fileTab;
    /**
     * Incremented by invalidateVideos and releaseWeb. Each video scan records the value it started
     * with, and a result whose value no longer matches is treated as stale.
     */
    private long videoGeneration;
    /**
     * The tab and URL waiting for a selected connection route. A deadline of 0 means no 10-second
     * wait window has started yet.
     */
    private Tab awaitingRouteTab;
    private String awaitingRouteUrl = "";
    private long routeWaitDeadline;
    /**
     * The one scheduled GET retry and its tab. The posted Runnable compares itself with
     * pendingGetRetry, so an older retry that has since been replaced does nothing when it fires.
     */
    private Tab getRetryTab;
    private Runnable pendingGetRetry;
    /**
     * Kept as one fixed instance so that removeCallbacks can find and remove the posted poll.
     */
    private final Runnable routeWaitPoll = this::checkPendingPageLoad;
    /**
     * Single background thread that records upload handoffs away from the UI thread. onDestroy
     * shuts it down.
     */
    private final ExecutorService fileRecords = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle instanceState) {
        // Runs before super.onCreate and before any view is built.
        BrowserTheme.apply(this);
        super.onCreate(instanceState);
        store = new BrowserStore(this);
        runtime = BrowserRuntime.get();
        advisor = NetworkAdvisor.get(this);
        fastEnabled = store.fast();
        lightEnabled = store.light();
        // Copied into an immutable set so the request filter can read it safely from worker
        // threads.
        allowedSites = Set.copyOf(store.allowedHosts());
        // Rebuilds tabs from the saved URLs without creating any WebView yet. Saved pages are
        // marked retryableGet, so their first connection failure can be retried once.
        for (String text : store.tabs()) {
            Tab tab = new Tab();
            tab.url = "about:blank".equals(text) ? text : BrowserPolicy.httpUrl(text);
            tab.retryableGet = !"about:blank".equals(tab.url);
            tab.title = BrowserPolicy.displayHost(tab.url);
            tabs.add(tab);
        }
        // Clamped into range; store.tabs() gives at least one tab (about:blank when none is
        // saved). For example, a saved index of 5 with 3 tabs gives 2.
        selected = Math.max(0, Math.min(store.prefs.getInt("selectedTab", 0), tabs.size() - 1));
        // The cast controller calls back into the activity to scan the page for videos, to check
        // that a scan result is still current, and to pause a page video.
        castController = new BrowserCastController(this, new BrowserCastController.Host() {
            @Override
            public void discover(Consumer<PageVideos.Result> consumer) {
                discoverVideos(consumer);
            }

            @Override
            public boolean isCurrent(PageVideos.Result result) {
                return isCurrentVideoResult(result);
            }

            @Override
            public void pause(PageVideos.Video video) {
                pausePageVideo(video);
            }
        });
        // The chrome and a home placeholder go up at once. The selected tab is shown only from the
        // runtime.prepare callback, once the runtime reports it is ready.
        buildChrome();
        showNativeHome();
        // Skipped when the activity is restored from saved state, so a recreated activity does not
        // apply the launching link a second time.
        if (instanceState == null) {
            handleIntent(getIntent(), true);
        }
        // Every Back press goes through goBack, which exits fullscreen, steps back in history,
        // returns home, closes the tab or moves the task to the back, in that order of preference.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        // The callback may arrive after the activity stopped. It returns without drawing when the
        // activity is destroyed, or when it has started before and is now stopped.
        runtime.prepare(this, () -> {
            if (destroyed || (everStarted && !activityStarted)) return;
            if (!runtime.error.isEmpty()) {
                showMessagePage("Connection needs attention", runtime.error);
            } else {
                showTab(selected);
            }
            updateChrome();
        });

        // ConnectivityManager calls these methods off the main thread, so each one posts
        // updateChrome back to the main handler and checks destroyed there.
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.post(() -> { if (!destroyed) updateChrome(); });
            }

            @Override
            public void onLost(Network network) {
                main.post(() -> { if (!destroyed) updateChrome(); });
            }
        };
        // If registration throws, networkCallback is set to null so that onDestroy does not try to
        // unregister it.
        try {
            manager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            networkCallback = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest link rather than the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Handles only ACTION_VIEW intents that carry data. At startup, or when all eight tabs are
     * open, the link replaces the current tab's URL; otherwise it opens in a new tab. At startup
     * nothing is shown yet, because the runtime.prepare callback will call showTab.
     */
    private void handleIntent(Intent intent, boolean startup) {
        // Cancels the pending auto-reload of any site reset, so a reset that finishes later cannot
        // reload over the link opened here.
        cancelSiteResetReload();
        if (runtime.clearingData || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return;
        try {
            // secureUrl throws IllegalArgumentException for addresses that are not http or https;
            // that case is caught below and shown as a toast.
            String target = secureUrl(intent.getData().toString());
            cancelGetRetry();
            if (startup || tabs.size() >= 8) {
                // previousUrl lets onPageStarted ignore late start events from the page being
                // replaced.
                current().previousUrl = current().url;
                current().url = target;
                current().error = "";
                current().needsReload = true;
                current().retryableGet = true;
                if (!startup) showTab(selected);
            } else {
                newTab(target);
            }
        } catch (IllegalArgumentException error) {
            toast("That link cannot open in this browser.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ConnectionChanges.onActivityStarted(this);
        activityStarted = true;
        everStarted = true;
        // Resumes a route wait that awaitInitialPageLoad recorded while the activity was stopped;
        // that method does not start polling until the activity has started.
        checkPendingPageLoad();
        Tab tab = current();
        // Opens the selected tab again when the runtime is ready and the tab has a page that was
        // never sent or is waiting for a reload, has no error, and no route wait is already in
        // progress.
        if (awaitingRouteTab == null && runtime.ready && runtime.error.isEmpty()
                && tab != null && !"about:blank".equals(tab.url) && tab.error.isEmpty()
                && (tab.web == null || tab.needsReload)) {
            showTab(selected);
        }
        if (castController != null) castController.onStart();
    }

    @Override
    protected void onStop() {
        // Cleared first so that callbacks running during the rest of onStop already see the
        // activity as stopped.
        activityStarted = false;
        dismissToolDialogs();
        // Turns a page still waiting for a route into a paused error page instead of leaving it to
        // load in the background.
        cancelPendingPageLoad(true);
        Tab tab = current();
        // Covers an unsent page on the current tab even when no route wait was recorded for it.
        if (tab != null && !"about:blank".equals(tab.url) && tab.error.isEmpty()
                && (tab.web == null || tab.needsReload)) {
            pauseUnsentPage(tab);
        }
        if (castController != null) castController.onStop();
        ConnectionChanges.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Tells the bandwidth controller whether a real page is in the foreground now that the
        // activity is resumed.
        updateBrowsingPriority();
        runtime.syncMode(this);
        // During data removal the WebView stays paused so that it cannot load while storage is
        // being cleared.
        if (!runtime.clearingData && current() != null && current().web != null) {
            current().web.onResume();
            current().web.resumeTimers();
        }
        // Redraws the home screen so that its mode label reflects any change made in other
        // screens.
        if (current() != null && "about:blank".equals(current().url)) showNativeHome();
        refreshAdvice(true);
        // The ticker is removed before it is posted, so only one one-second loop runs however
        // often onResume is called.
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event counts as user activity for adaptive bandwidth scheduling.
        AdaptiveBandwidthController.shared().interaction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only when the window gains focus while resumed does it ask the download and upload
        // services to pick up work they left pending.
        if (hasFocus && resumed) {
            SegmentedDownloadService.recoverPending(this);
            UploadService.resumeDeferred(this);
        }
    }

    @Override
    protected void onPause() {
        // Sampled first, while the current WebView is still running.
        collectPerformance(current());
        resumed = false;
        cancelSiteResetReload();
        cancelGetRetry();
        AdaptiveBandwidthController.shared().setForegroundBrowsing(false);
        dismissToolDialogs();
        invalidateVideos();
        main.removeCallbacks(ticker);
        persist();
        // Every tab's WebView is paused. pauseTimers applies to all WebViews in the process, so
        // calling it through the current one is enough.
        for (Tab tab : tabs) if (tab.web != null) tab.web.onPause();
        if (current() != null && current().web != null) current().web.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab URLs and the selected index before the system may end the process.
        persist();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Set first so that any callback arriving during or after teardown returns early.
        destroyed = true;
        dismissToolDialogs();
        cancelPendingPageLoad(false);
        invalidateVideos();
        if (castController != null) castController.close();
        // Drops the ticker, the route poll, any GET retry and any video-scan timeout in one call.
        main.removeCallbacksAndMessages(null);
        // Answers a pending file chooser with null so the page is not left waiting.
        cancelFile();
        fileRecords.shutdown();
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        // Each WebView is detached and destroyed; the Tab records themselves stay in the list.
        for (Tab tab : tabs) destroyWeb(tab);
        super.onDestroy();
    }

    private Tab current() {
        // Returns null only when the list is empty, which after onCreate happens only inside
        // closeTab between removing the last tab and adding its replacement.
        return tabs.isEmpty() ? null : tabs.get(selected);
    }

    /**
     * The foreground flag is true only while resumed and showing a real page without an error. If
     * that page is still loading, navigationStarted is repeated so the controller knows a load is
     * in progress.
     */
    private void updateBrowsingPriority() {
        Tab tab = current();
        boolean foreground = resumed && !destroyed && tab != null
                && !"about:blank".equals(tab.url) && tab.error.isEmpty();
        AdaptiveBandwidthController.shared().setForegroundBrowsing(foreground);
        if (foreground && tab.loading) AdaptiveBandwidthController.shared().navigationStarted();
    }

    /**
     * Samples Web Performance API timings from the page and passes them to BrowserPerformance.
     * Nothing is sampled when there is no WebView or no navigation id, or when the load was
     * stopped or failed.
     */
    private void collectPerformance(Tab tab) {
        if (tab == null || tab.web == null || tab.performanceId == 0
                || tab.navigationStopped || !tab.error.isEmpty()) return;
        // The WebView, navigation id and URL are captured because the script answers
        // asynchronously. For example, if the user navigates before the answer arrives,
        // onPageStarted gives the tab a new performanceId, the id no longer matches, and the
        // sample is discarded.
        WebView web = tab.web;
        long id = tab.performanceId;
        String url = tab.url;
        try {
            web.evaluateJavascript(PERFORMANCE_SAMPLE_SCRIPT, value -> {
                if (!destroyed && tab.web == web && tab.performanceId == id
                        && currentDocument(tab, web, url) && tab.error.isEmpty()) {
                    BrowserPerformance.get().record(id, value);
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Saves every tab URL, about:blank included, together with the selected index. Titles and
     * WebView state are not saved.
     */
    private void persist() {
        if (store == null) return;
        ArrayList<String> urls = new ArrayList<>();
        for (Tab tab : tabs) urls.add(tab.url);
        store.saveTabs(urls, selected);
    }

    /**
     * Builds the whole window: a toolbar with the logo, address field, Go button, connection
     * status and cast button; a single-line origin label; a 2 dp progress bar; the page frame,
     * which takes the remaining height; a status line; a border; and the bottom navigation row.
     * The result is wrapped in browserShell so that the fullscreen overlay can be stacked on top
     * of it.
     */
    private void buildChrome() {
        LinearLayout root = column();
        normalChrome = root;
        root.setBackgroundColor(BrowserUi.resolve(this, NAVY));
        // On API 30 and later, padding for the system bars, the display cutout and the keyboard is
        // applied by hand. Earlier versions use fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int mask = WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime();
                Insets bars = insets.getInsets(mask);
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }

        LinearLayout toolbar = column();
        toolbar.setTag("browser.header");
        toolbar.setPadding(dp(8), dp(8), dp(8), 0);
        LinearLayout bar = row();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.tab_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("The Amazing Browser logo");
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(32), dp(32));
        logoLayout.rightMargin = dp(8);
        bar.addView(logo, logoLayout);
        address = new EditText(this);
        address.setId(View.generateViewId());
        address.setTextColor(BrowserUi.resolve(this, WHITE));
        address.setHintTextColor(BrowserUi.resolve(this, MUTED));
        address.setHint("Search");
        address.setTextSize(15);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setSelectAllOnFocus(true);
        address.setMinimumHeight(dp(48));
        address.setPadding(dp(14), dp(8), dp(14), dp(8));
        address.setBackground(addressBackground());
        address.setContentDescription("Website address or search");
        address.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        address.setCompoundDrawableTintList(ColorStateList.valueOf(BrowserUi.resolve(this, MUTED)));
        address.setCompoundDrawablePadding(dp(10));
        // Handles both the keyboard's Go action and an Enter key release. Returning true consumes
        // the event, so the key is not also handled elsewhere.
        address.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP)) {
                submitAddress();
                return true;
            }
            return false;
        });
        // When focus leaves the field, updateChrome writes the tab's real URL back over any
        // half-typed text, because showTabAddress only runs while the field is not focused.
        address.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) updateChrome();
        });
        // Zero width with weight 1 makes the address field take all the space the fixed-size
        // buttons leave.
        bar.addView(address, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button go = button("Go", true);
        go.setPadding(dp(4), 0, dp(4), 0);
        go.setSingleLine(true);
        go.setContentDescription("Go to website or search");
        go.setOnClickListener(view -> submitAddress());
        LinearLayout.LayoutParams goLayout = new LinearLayout.LayoutParams(dp(52), dp(48));
        goLayout.leftMargin = dp(6);
        bar.addView(go, goLayout);
        connectionStatus = new ConnectionStatusView(this, this::showConnections, true);
        bar.addView(connectionStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        castButton = BrowserUi.icon(this, R.drawable.ic_cast, "Cast video controls");
        // Hidden at first; updateChrome shows it only while the cast controller reports a
        // connection.
        castButton.setVisibility(View.GONE);
        castButton.setOnClickListener(view -> castController.show());
        bar.addView(castButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(toolbar, bar, 0);
        origin = text("New tab", 11, MUTED, false);
        origin.setSingleLine(true);
        origin.setEllipsize(TextUtils.TruncateAt.END);
        add(toolbar, origin, 2);
        root.addView(toolbar);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BrowserUi.resolve(this, MINT)));
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        page = new FrameLayout(this);
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        metrics = text("Page activity", 11, MUTED, false);
        metrics.setPadding(dp(16), dp(4), dp(16), dp(4));
        metrics.setGravity(Gravity.CENTER);
        root.addView(metrics);

        View border = new View(this);
        border.setBackgroundColor(BrowserUi.resolve(this, BrowserUi.BORDER));
        root.addView(border, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout nav = row();
        nav.setPadding(dp(4), 0, dp(4), 0);
        // Home is a navigation to about:blank, which destroys the tab's WebView and draws the
        // native home screen.
        homeButton = navButton(nav, R.drawable.ic_home, "Home", "Home", () -> navigate("about:blank"));
        newTabButton = navButton(nav, R.drawable.ic_add, "New tab", "Add new tab", this::addHomeTab);
        back = navButton(nav, R.drawable.ic_back, "Back", "Back", this::goBack);
        forward = navButton(nav, R.drawable.ic_forward, "Forward", "Forward", () -> goHistory(1));
        // Acts as Stop while a page is loading: the load is stopped without a reload pending.
        // Otherwise it reloads the current page.
        reload = navButton(nav, R.drawable.ic_reload, "Reload", "Reload or stop page", () -> {
            if (current().loading && current().web != null) {
                stopDispatchedPage(current(), false);
                updateChrome();
            } else {
                reloadCurrent();
            }
        });
        tabButton = navButton(nav, R.drawable.ic_tabs, "Tabs", "Tabs", this::showTabs);
        navButton(nav, R.drawable.ic_menu, "Menu", "Browser menu", this::showMenu);
        root.addView(nav);
        // Shell frame that holds the normal chrome and, when fullscreen is active, the video
        // overlay on top of it.
        browserShell = new FrameLayout(this);
        browserShell.addView(root, new FrameLayout.LayoutParams(-1, -1));
        setContentView(browserShell);
    }

    /**
     * Draws a 2 dp accent outline only while the field has focus. StateListDrawable takes the
     * first state set that matches, so the focused entry must come before the empty set, which
     * matches every state.
     */
    private StateListDrawable addressBackground() {
        GradientDrawable inactive = shape(CARD, 12);
        GradientDrawable focused = shape(CARD, 12);
        focused.setStroke(dp(2), BrowserUi.resolve(this, MINT));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_focused }, focused);
        background.addState(new int[] { }, inactive);
        return background;
    }

    /**
     * Saves the tabs before recreate so the rebuilt activity reopens the same pages.
     */
    private void toggleTheme() {
        BrowserTheme.setDark(this, !BrowserTheme.isDark(this));
        persist();
        recreate();
    }

    /**
     * Builds one equal-width item of the bottom navigation row, with its icon above a short label.
     * The tooltip and the content description use accessibilityLabel, which can be longer than the
     * visible text.
     */
    private Button navButton(LinearLayout parent, int icon, String description, String accessibilityLabel,
                             Runnable action) {
        Button item = button(description, false);
        item.setTextSize(10);
        item.setPadding(dp(2), dp(2), dp(2), dp(2));
        item.setMinWidth(0);
        item.setMinimumWidth(0);
        item.setMinHeight(dp(48));
        item.setMinimumHeight(dp(48));
        item.setIncludeFontPadding(false);
        item.setSingleLine(true);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x227DD3C7), null,
                BrowserUi.shape(this, Color.WHITE, 10)));
        item.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        item.setCompoundDrawableTintList(ColorStateList.valueOf(BrowserUi.resolve(this, MUTED)));
        item.setCompoundDrawablePadding(dp(1));
        item.setTextColor(BrowserUi.resolve(this, MUTED));
        item.setTooltipText(accessibilityLabel);
        item.setContentDescription(accessibilityLabel);
        item.setOnClickListener(view -> action.run());
        parent.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return item;
    }

    /**
     * BrowserPolicy.fromInput turns the typed text into a page or search URL. When it throws
     * IllegalArgumentException, the exception's message is shown as a toast and the keyboard stays
     * open.
     */
    private void submitAddress() {
        try {
            navigate(BrowserPolicy.fromInput(address.getText().toString()));
            hideKeyboard();
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
        }
    }

    private String secureUrl(String value) {
        String url = BrowserPolicy.httpUrl(value);
        if (url.startsWith("http://")) {
            toast("Trying HTTPS. Insecure HTTP pages are not supported.");
            url = "https://" + url.substring(7);
        }
        return url;
    }

    /**
     * Central path for user navigation. It refuses during data removal or a speed test, drops any
     * route wait without leaving a placeholder, and either returns the tab to the native home or
     * records the new target and calls showTab.
     */
    private void navigate(String value) {
        cancelSiteResetReload();
        if (runtime.clearingData) {
            toast("Finishing browsing-data removal…");
            return;
        }
        if (measuring) {
            toast("Finish or cancel the speed test first.");
            return;
        }
        // No placeholder is left because a new page replaces whatever was waiting.
        cancelPendingPageLoad(false);
        Tab tab = current();
        cancelFile();
        invalidateVideos();
        // Home destroys the tab's WebView to free it, then resets the title, error and
        // blocked-request count.
        if ("about:blank".equals(value)) {
            destroyWeb(tab);
            tab.url = "about:blank";
            tab.title = "New tab";
            tab.loading = false;
            tab.error = "";
            tab.blocked.set(0);
            updateBrowsingPriority();
            showNativeHome();
            updateChrome();
            persist();
            return;
        }
        try {
            // previousUrl, needsReload and retryableGet are all set before showTab so that it
            // issues a fresh load and the first connection failure of that load may be retried
            // once.
            String url = secureUrl(value);
            tab.previousUrl = tab.url;
            tab.url = url;
            tab.error = "";
            tab.needsReload = true;
            tab.retryableGet = true;
            // While the runtime is not ready, only a message is shown. The target stays on the tab
            // and loads when the runtime.prepare callback calls showTab.
            if (!runtime.ready) {
                showMessagePage("Preparing your browser",
                        runtime.error.isEmpty() ? "Setting up the local connection…" : runtime.error);
                return;
            }
            showTab(selected);
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
        }
    }

    /**
     * Shows the tab at the clamped index, taking the first branch that applies: native home,
     * data-removal message, runtime not ready, selected connections that the WebView cannot serve,
     * saved error, a WebView load, or a wait for a selected route.
     */
    private void showTab(int index) {
        if (tabs.isEmpty()) return;
        Tab tab = tabs.get(Math.max(0, Math.min(index, tabs.size() - 1)));
        // A route wait for a different tab, or for a different URL, is abandoned and replaced by a
        // paused placeholder.
        if (awaitingRouteTab != null && (awaitingRouteTab != tab
                || !awaitingRouteUrl.equals(tab.url))) {
            cancelPendingPageLoad(true);
        }
        // Worked out before selected changes, while current() still returns the outgoing tab.
        boolean changingTab = tab != current();
        if (changingTab) cancelSiteResetReload();
        if (changingTab) cancelGetRetry();
        if (changingTab && address.hasFocus()) hideKeyboard();
        invalidateVideos();
        cancelFile();
        Tab old = current();
        // The outgoing tab's WebView is paused. If it is still loading and a different index was
        // requested, its load is stopped with a reload pending, so the page reloads when that tab
        // is opened again.
        if (old != null && old.web != null) {
            old.web.onPause();
            if (old.loading && index != selected) stopDispatchedPage(old, true);
        }
        selected = Math.max(0, Math.min(index, tabs.size() - 1));
        Tab visible = current();
        // The page frame is emptied here, and each branch below puts in its own content.
        page.removeAllViews();
        updateBrowsingPriority();
        if (changingTab) showTabAddress(visible);
        if ("about:blank".equals(visible.url)) {
            showNativeHome();
            updateChrome();
            return;
        }
        // awaitingDataRemoval lets the ticker report when removal ends, so the user is told to
        // reload.
        if (runtime.clearingData) {
            awaitingDataRemoval = true;
            showMessagePage("Removing browsing data",
                    "Wait for data removal to finish before opening a page.");
            return;
        }
        if (!runtime.ready) {
            showMessagePage("Preparing your browser",
                    runtime.error.isEmpty() ? "Setting up the local connection…" : runtime.error);
            updateChrome();
            return;
        }
        // Selected connections need proxy support in the WebView. Without it, network loads are
        // blocked and the tab is marked for reload rather than being allowed to load outside the
        // selected connections.
        if (ConnectionSelection.hasSelection(this) && !runtime.supported) {
            if (visible.web != null) {
                visible.web.stopLoading();
                visible.web.getSettings().setBlockNetworkLoads(true);
            }
            visible.loading = false;
            visible.needsReload = true;
            showMessagePage("Selected connections need WebView support",
                    "Update Android System WebView to use selected connections for browsing. Managed downloads can still use them.");
            updateChrome();
            return;
        }
        // A tab with a saved error shows the error page instead of its WebView.
        if (!visible.error.isEmpty()) {
            showMessagePage("This page could not open", visible.error);
            updateChrome();
            return;
        }
        // The WebView path is taken when the tab already has a live, unstopped document, or when
        // the activity is started and a selected route is ready. Any other case waits for a route
        // in awaitInitialPageLoad.
        if ((visible.web != null && !visible.needsReload)
                || (activityStarted && ConnectionNetworks.get(this).hasReadySelectedRoute())) {
            // A hidden failed document that must reload is replaced by a fresh WebView carrying
            // the saved back/forward state. Network loads are blocked and loading is stopped, so
            // restoring the state does not fetch anything. previousUrl is cleared, so
            // onPageStarted's previous-page filter has nothing to compare for this tab.
            if (visible.web != null && visible.needsReload && visible.failedDocumentHidden) {
                Bundle savedWebState = new Bundle();
                visible.web.saveState(savedWebState);
                releaseWeb(visible);
                WebView replacement = createWeb(visible);
                replacement.getSettings().setBlockNetworkLoads(true);
                replacement.restoreState(savedWebState);
                replacement.stopLoading();
                visible.web = replacement;
                visible.previousUrl = "";
            }
            boolean created = visible.web == null;
            if (created) visible.web = createWeb(visible);
            // navigationStopped is cleared only when a load is about to be issued. Otherwise the
            // stopped state is kept, and blocking network loads enforces it.
            if (created || visible.needsReload) visible.navigationStopped = false;
            visible.web.getSettings().setBlockNetworkLoads(visible.navigationStopped);
            // A View can have only one parent, so the WebView is detached from any earlier
            // container before it is added to the page.
            if (visible.web.getParent() instanceof ViewGroup) {
                ((ViewGroup) visible.web.getParent()).removeView(visible.web);
            }
            // A recovering page puts the WebView in invisibly behind the reconnecting message.
            // revealRecoveredPage makes it visible once the new document commits.
            if (visible.failedDocumentHidden) showMessagePage("Reconnecting your page", "Opening this address again…");
            visible.web.setVisibility(visible.failedDocumentHidden ? View.INVISIBLE : View.VISIBLE);
            page.addView(visible.web, new FrameLayout.LayoutParams(-1, -1));
            visible.web.onResume();
            if (resumed) visible.web.resumeTimers();
            // pendingUrl, pendingOrigin and explicitNavigation are all set before loadUrl, so the
            // callbacks that follow, redirects included, are matched to this request by
            // currentDocument.
            if (created || visible.needsReload) {
                visible.recoveryStarted = false;
                visible.needsReload = false;
                visible.pendingUrl = visible.url;
                visible.pendingOrigin = visible.url;
                visible.explicitNavigation = true;
                AdaptiveBandwidthController.shared().navigationStarted();
                visible.web.loadUrl(visible.url);
            }
            updateChrome();
            persist();
            return;
        }
        awaitInitialPageLoad(visible);
    }

    /**
     * Opens a blank tab and focuses the address field. The keyboard is raised in a posted step
     * after layout, and only if the same blank tab is still current, resumed and focused by then.
     */
    private void addHomeTab() {
        if (!newTab("about:blank")) return;
        Tab tab = current();
        address.requestFocus();
        address.post(() -> {
            if (!destroyed && resumed && current() == tab && "about:blank".equals(tab.url)
                    && address.hasFocus()) {
                WindowCompat.getInsetsController(getWindow(), address)
                        .show(WindowInsetsCompat.Type.ime());
            }
        });
        Toast.makeText(this, "New tab opened", Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a tab and shows it, refusing when eight are open. secureUrl can throw
     * IllegalArgumentException, which reaches the caller. A page still waiting in the old tab is
     * paused first.
     */
    private boolean newTab(String value) {
        cancelSiteResetReload();
        if (tabs.size() >= 8) {
            toast("All 8 tabs are open. Open Tabs and close one to add another.");
            return false;
        }
        cancelPendingPageLoad(true);
        Tab tab = new Tab();
        tab.url = "about:blank".equals(value) ? value : secureUrl(value);
        tab.retryableGet = !"about:blank".equals(tab.url);
        tabs.add(tab);
        showTab(tabs.size() - 1);
        persist();
        return true;
    }
    /**
     * Removes a tab and its WebView. A retry or route wait that belongs to it is cancelled first,
     * and a blank tab is added if the list becomes empty.
     */
    private void closeTab(int index) {
        cancelSiteResetReload();
        boolean closingCurrent = index == selected;
        if (closingCurrent && address.hasFocus()) hideKeyboard();
        if (getRetryTab == tabs.get(index)) cancelGetRetry();
        Tab closing = tabs.remove(index);
        if (awaitingRouteTab == closing) cancelPendingPageLoad(false);
        destroyWeb(closing);
        if (tabs.isEmpty()) tabs.add(new Tab());
        // Keeps the same tab selected when a tab before it is removed. For example, with tabs A,
        // B, C and C selected at index 2, closing index 0 moves the selection to index 1, which is
        // still C. Closing C itself is clamped to index 1, which is B.
        if (index < selected) selected--;
        selected = Math.max(0, Math.min(selected, tabs.size() - 1));
        // After removal, current() already returns the new tab, so showTab sees no change of tab
        // and would not update the address text. It is updated here instead.
        if (closingCurrent) showTabAddress(current());
        showTab(selected);
        persist();
    }

    /**
     * Clears every per-document field on the tab, then releases its WebView. The tab's url and
     * title are left for the caller to set.
     */
    private void destroyWeb(Tab tab) {
        if (getRetryTab == tab) cancelGetRetry();
        tab.retryableGet = false;
        tab.failedDocumentHidden = false;
        tab.recoveryStarted = false;
        tab.performanceId = 0;
        tab.pendingUrl = "";
        tab.pendingOrigin = "";
        tab.explicitNavigation = false;
        releaseWeb(tab);
    }

    /**
     * tab.web is cleared before teardown, so callbacks that compare the view with tab.web ignore
     * the dying view. Fullscreen is exited if it came from this view, and videoGeneration moves on
     * so older scan results become stale.
     */
    private void releaseWeb(Tab tab) {
        WebView web = tab.web;
        tab.web = null;
        if (web != null) {
            if (web == fullscreenWeb) hideFullscreen();
            videoGeneration++;
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.stopLoading();
            // The chrome client is set to null and the client replaced with a bare WebViewClient
            // before destroy, so no later callback reaches this tab's handlers.
            web.setWebChromeClient(null);
            web.setWebViewClient(new WebViewClient());
            web.destroy();
        }
    }

    /**
     * Reloads the current page through showTab after clearing the error. On the home tab it only
     * redraws the native home.
     */
    private void reloadCurrent() {
        cancelSiteResetReload();
        if (runtime.clearingData) {
            toast("Finishing browsing-data removal…");
            return;
        }
        cancelPendingPageLoad(false);
        Tab tab = current();
        if ("about:blank".equals(tab.url)) {
            showNativeHome();
            return;
        }
        tab.error = "";
        tab.needsReload = true;
        tab.retryableGet = true;
        showTab(selected);
    }

    /**
     * Stops the tab's load and blocks its network. keepReloadPending decides whether the page
     * reloads the next time it is shown. Precondition: tab.web is not null.
     */
    private void stopDispatchedPage(Tab tab, boolean keepReloadPending) {
        if (getRetryTab == tab) cancelGetRetry();
        tab.navigationStopped = true;
        tab.loading = false;
        tab.needsReload = keepReloadPending;
        tab.retryableGet = false;
        tab.recoveryStarted = false;
        if (tab == current()) AdaptiveBandwidthController.shared().navigationFinished();
        tab.pendingUrl = "";
        tab.pendingOrigin = "";
        tab.explicitNavigation = false;
        if (fileTab == tab) cancelFile();
        if (tab == current()) invalidateVideos();
        tab.web.getSettings().setBlockNetworkLoads(true);
        tab.web.stopLoading();
        // A hidden failed document would otherwise leave the page blank, so an explicit stop on
        // the current tab turns it into an error message.
        if (tab.failedDocumentHidden && !keepReloadPending && tab == current()) {
            tab.error = "Page loading stopped. Tap Reload page to continue.";
            showMessagePage("This page could not open", tab.error);
        }
    }

    /**
     * Holds a tab's first load until a selected connection becomes ready. The tab is marked
     * stopped and needing a reload, and while the activity is started a poll runs every 200 ms.
     * For example, a first call at time t sets the deadline to t + 10,000 ms, which allows about
     * 50 polls.
     */
    private void awaitInitialPageLoad(Tab tab) {
        // Calling again for the same tab and URL keeps the existing wait and deadline rather than
        // restarting them.
        if (awaitingRouteTab != tab || !awaitingRouteUrl.equals(tab.url)) {
            cancelPendingPageLoad(false);
            awaitingRouteTab = tab;
            awaitingRouteUrl = tab.url;
        }
        tab.needsReload = true;
        tab.loading = false;
        tab.navigationStopped = true;
        if (tab.web != null) {
            tab.web.getSettings().setBlockNetworkLoads(true);
            tab.web.stopLoading();
        }
        showConnectionWait();
        updateChrome();
        main.removeCallbacks(routeWaitPoll);
        if (activityStarted) {
            if (routeWaitDeadline == 0) {
                routeWaitDeadline = SystemClock.elapsedRealtime() + 10_000;
            }
            main.postDelayed(routeWaitPoll, 200);
        }
    }

    /**
     * One poll step. The wait is abandoned if the context changed, and stops without rescheduling
     * while the activity is stopped, because onStart resumes it. On timeout the tab fails; once a
     * route is ready the tab is shown; otherwise the next poll is posted.
     */
    private void checkPendingPageLoad() {
        Tab tab = awaitingRouteTab;
        if (tab == null) return;
        if (destroyed || measuring || runtime.clearingData || tab != current()
                || !awaitingRouteUrl.equals(tab.url)) {
            cancelPendingPageLoad(true);
            return;
        }
        if (!activityStarted) return;
        if (routeWaitDeadline == 0) {
            routeWaitDeadline = SystemClock.elapsedRealtime() + 10_000;
        }
        if (SystemClock.elapsedRealtime() >= routeWaitDeadline) {
            cancelPendingPageLoad(false);
            // needsReload is cleared so the failure message stays in place and onStart does not
            // retry the page on its own.
            tab.needsReload = false;
            fail(tab, "No selected connection became ready. Check Merge connections, then tap Reload page.");
            return;
        }
        if (runtime.ready
                && ConnectionNetworks.get(this).hasReadySelectedRoute()) {
            // The wait is cleared before showTab, so showTab does not treat it as abandoned and
            // pause the page.
            cancelPendingPageLoad(false);
            showTab(selected);
            return;
        }
        main.removeCallbacks(routeWaitPoll);
        main.postDelayed(routeWaitPoll, 200);
    }

    /**
     * Ends any route wait and GET retry. With leaveSafePlaceholder, the awaited tab, or failing
     * that a current tab whose page was never sent, becomes a paused error page instead of loading
     * in the background.
     */
    private void cancelPendingPageLoad(boolean leaveSafePlaceholder) {
        cancelGetRetry();
        main.removeCallbacks(routeWaitPoll);
        Tab pending = awaitingRouteTab;
        awaitingRouteTab = null;
        awaitingRouteUrl = "";
        routeWaitDeadline = 0;
        if (leaveSafePlaceholder && pending == null) {
            Tab current = current();
            if (current != null && !"about:blank".equals(current.url)
                    && current.error.isEmpty()
                    && (current.web == null || current.needsReload)) {
                pending = current;
            }
        }
        if (leaveSafePlaceholder && pending != null) pauseUnsentPage(pending);
    }

    /**
     * Removes the scheduled retry. If its tab is current and has an error, the error page is drawn
     * again so it replaces the reconnecting message.
     */
    private void cancelGetRetry() {
        Tab tab = getRetryTab;
        Runnable retry = pendingGetRetry;
        if (retry != null) main.removeCallbacks(retry);
        pendingGetRetry = null;
        getRetryTab = null;
        if (destroyed || tab == null || tab != current() || tab.error.isEmpty()) return;
        showMessagePage("This page could not open", tab.error);
        updateChrome();
    }

    /**
     * Turns a page that never started loading into an error, so showTab shows a message instead of
     * loading it. needsReload is cleared, so only Reload starts it.
     */
    private void pauseUnsentPage(Tab tab) {
        tab.needsReload = false;
        tab.navigationStopped = true;
        tab.loading = false;
        tab.error = "Page loading was paused before it started. Tap Reload page to continue.";
        if (!destroyed && tab == current()) showMessagePage("Page loading paused", tab.error);
    }

    /**
     * Drawn while a route wait is running. Cancel leaves a paused placeholder instead of the wait.
     */
    private void showConnectionWait() {
        page.removeAllViews();
        ScrollView scroller = new ScrollView(this);
        LinearLayout body = column();
        body.setPadding(dp(28), dp(36), dp(28), dp(28));
        add(body, text("Connecting your page", 27, WHITE, true), 0);
        add(body, text(ConnectionSelection.hasSelection(this)
                        ? "Waiting for a selected Internet connection. This can take up to 10 seconds."
                        : "Preparing your page.",
                16, MUTED, false), 14);
        Button selectedConnections = button("Merge connections", true);
        selectedConnections.setOnClickListener(view -> showConnections());
        add(body, selectedConnections, 24);
        Button cancel = button("Cancel", false);
        cancel.setOnClickListener(view -> cancelPendingPageLoad(true));
        add(body, cancel, 10);
        scroller.addView(body);
        page.addView(scroller);
    }


    /**
     * Chooses one step: leave fullscreen; leave an error for the home tab; go back in history;
     * return home; close a blank tab when others are open; or move the task to the back on the
     * last blank tab.
     */
    private void goBack() {
        if (fullscreenOverlay != null) {
            hideFullscreen();
            return;
        }
        hideKeyboard();
        Tab tab = current();
        if (!tab.error.isEmpty()) {
            navigate("about:blank");
        } else if (tab.web != null && !"about:blank".equals(tab.url) && tab.web.canGoBack()) {
            goHistory(-1);
        } else if (!"about:blank".equals(tab.url)) {
            navigate("about:blank");
        } else if (tabs.size() > 1) {
            closeTab(selected);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Moves one step back (-1) or forward (1) in the WebView's history. Only http(s) destinations
     * are followed, and the target is recorded as an explicit navigation before the WebView moves.
     * For example, at history index 3 of 5, going back gives position 2.
     */
    private void goHistory(int direction) {
        cancelSiteResetReload();
        if (runtime.clearingData) return;
        Tab tab = current();
        if (tab == null || tab.web == null || tab.navigationStopped) return;
        if (direction < 0 ? !tab.web.canGoBack() : !tab.web.canGoForward()) return;
        WebBackForwardList history = tab.web.copyBackForwardList();
        int position = history.getCurrentIndex() + direction;
        if (position < 0 || position >= history.getSize()) return;
        String destination = history.getItemAtIndex(position).getUrl();
        if (!BrowserPolicy.isHttp(destination)) return;
        cancelGetRetry();
        tab.retryableGet = false;
        cancelFile();
        invalidateVideos();
        tab.previousUrl = tab.url;
        // The destination is recorded as pending before goBackOrForward, so the callbacks it
        // triggers are recognised as this navigation.
        tab.url = BrowserPolicy.httpUrl(destination);
        tab.pendingUrl = tab.url;
        tab.pendingOrigin = tab.url;
        tab.explicitNavigation = true;
        tab.error = "";
        AdaptiveBandwidthController.shared().navigationStarted();
        tab.web.goBackOrForward(direction);
        updateChrome();
    }

    /**
     * Makes any pending or finished video scan stale and leaves fullscreen video.
     */
    private void invalidateVideos() {
        videoGeneration++;
        hideFullscreen();
    }

    /**
     * Answers the cast controller's scan exactly once. An empty result comes at once when no live
     * page can be scanned; otherwise the inspection script's result or a 5-second timeout answers,
     * whichever is first. Both run on the main thread, so a plain boolean array is enough as the
     * answered flag.
     */
    private void discoverVideos(Consumer<PageVideos.Result> consumer) {
        Tab tab = current();
        WebView web = tab == null ? null : tab.web;
        long generation = videoGeneration;
        String expectedUrl = tab == null ? "about:blank" : tab.url;
        if (!resumed || destroyed || measuring || runtime.clearingData
                || tab == null || tab.web == null || !tab.error.isEmpty()) {
            consumer.accept(PageVideos.empty(web, generation, expectedUrl,
                    "Open a page and play a video, then scan again."));
            return;
        }
        boolean[] answered = {false};
        Runnable timeout = () -> {
            if (!answered[0]) {
                answered[0] = true;
                consumer.accept(PageVideos.empty(web, generation, expectedUrl,
                        "The page did not respond. Try playing the video, then scan again."));
            }
        };
        main.postDelayed(timeout, 5_000);
        try {
            web.evaluateJavascript(VIDEO_INSPECTION_SCRIPT, value -> {
                if (answered[0]) return;
                answered[0] = true;
                main.removeCallbacks(timeout);
                consumer.accept(PageVideos.parse(value, web, generation, expectedUrl));
            });
        } catch (RuntimeException error) {
            // If evaluateJavascript throws, the timeout runs at once and is then removed from the
            // queue, so the empty answer is not sent twice.
            timeout.run();
            main.removeCallbacks(timeout);
        }
    }

    /**
     * A result is current only if it came from this tab's same WebView, at the same
     * videoGeneration, and for the URL the tab and its WebView now show, and only while no lock
     * (paused, measuring, clearing data) is in force.
     */
    private boolean isCurrentVideoResult(PageVideos.Result result) {
        Tab tab = current();
        return result != null && resumed && !destroyed && !measuring && !runtime.clearingData
                && tab != null && tab.error.isEmpty()
                && result.sourceToken == tab.web
                && result.generation == videoGeneration
                && result.pageUrl.equals(tab.url)
                && (tab.web == null || result.pageUrl.equals(tab.web.getUrl()));
    }

    /**
     * Reuses the currency check by wrapping the video's WebView, generation and page URL in an
     * empty result, so stale videos are never paused.
     */
    private void pausePageVideo(PageVideos.Video video) {
        if (video == null || !video.castable()
                || !isCurrentVideoResult(PageVideos.empty(video.sourceToken,
                video.generation, video.pageUrl, ""))) return;
        WebView web = current().web;
        if (web == null) return;
        try {
            web.evaluateJavascript(PageVideos.pauseScript(video), null);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Puts a page's fullscreen view in a black overlay above the chrome and hides the system bars.
     * A request that is not from the current tab's live WebView, or that comes while another
     * overlay is open, is turned down at once through onCustomViewHidden.
     */
    private void showFullscreen(Tab tab, WebView web, View view,
                                WebChromeClient.CustomViewCallback callback) {
        if (destroyed || !resumed || measuring || tab != current() || tab.web != web
                || fullscreenOverlay != null || view.getParent() != null) {
            callback.onCustomViewHidden();
            return;
        }
        fullscreenWeb = web;
        fullscreenCallback = callback;
        fullscreenOverlay = new FrameLayout(this);
        fullscreenOverlay.setBackgroundColor(Color.BLACK);
        fullscreenOverlay.setKeepScreenOn(true);
        fullscreenOverlay.addView(view, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout controls = row();
        controls.setPadding(dp(12), dp(8), dp(12), dp(8));
        controls.setGravity(Gravity.END);
        Button cast = button("Cast video", false);
        cast.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cast, 0, 0, 0);
        cast.setCompoundDrawablePadding(dp(8));
        cast.setOnClickListener(view2 -> castController.show());
        controls.addView(cast, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(52)));
        Button exit = button("Exit fullscreen", false);
        exit.setOnClickListener(view2 -> hideFullscreen());
        LinearLayout.LayoutParams exitLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
        exitLayout.leftMargin = dp(10);
        controls.addView(exit, exitLayout);
        fullscreenOverlay.addView(controls, new FrameLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // INVISIBLE rather than GONE keeps the chrome's layout, so nothing has to be measured
        // again when fullscreen ends.
        normalChrome.setVisibility(View.INVISIBLE);
        browserShell.addView(fullscreenOverlay, new FrameLayout.LayoutParams(-1, -1));
        View decor = getWindow().getDecorView();
        // The old flags are stored on every API level, and on API 30 and later the bar visibility
        // and behaviour are stored too, so hideFullscreen can put back only what was visible.
        fullscreenPreviousUi = decor.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets rootInsets = decor.getRootWindowInsets();
            fullscreenStatusVisible = rootInsets == null
                    || rootInsets.isVisible(WindowInsets.Type.statusBars());
            fullscreenNavigationVisible = rootInsets == null
                    || rootInsets.isVisible(WindowInsets.Type.navigationBars());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                fullscreenPreviousBehavior = controller.getSystemBarsBehavior();
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
            // Only the display cutout is padded, so the video fills the screen up to the notch
            // area.
            fullscreenOverlay.setOnApplyWindowInsetsListener((view2, insets) -> {
                Insets cutouts = insets.getInsets(WindowInsets.Type.displayCutout());
                view2.setPadding(cutouts.left, cutouts.top, cutouts.right, cutouts.bottom);
                return insets;
            });
        } else {
            // Before API 30, the immersive flags are OR-ed onto the old flags, and hideFullscreen
            // writes the old value back.
            decor.setSystemUiVisibility(fullscreenPreviousUi
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Removes the overlay and restores the chrome and the bars. The fields are cleared before the
     * page is told, so if that makes the page call onHideCustomView, its check finds fullscreenWeb
     * already null and does nothing.
     */
    private void hideFullscreen() {
        FrameLayout overlay = fullscreenOverlay;
        if (overlay == null) return;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        fullscreenWeb = null;
        fullscreenOverlay = null;
        overlay.setKeepScreenOn(false);
        browserShell.removeView(overlay);
        overlay.removeAllViews();
        normalChrome.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(fullscreenPreviousBehavior);
                // Only bars that were visible before fullscreen are shown again.
                if (fullscreenStatusVisible) {
                    controller.show(WindowInsets.Type.statusBars());
                }
                if (fullscreenNavigationVisible) {
                    controller.show(WindowInsets.Type.navigationBars());
                }
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(fullscreenPreviousUi);
        }
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Creates a tab's WebView with file and content access off, mixed content refused, Safe
     * Browsing on, geolocation and pop-up windows off, images blocked in light mode and
     * third-party cookies refused. It then attaches the navigation client, the chrome client, the
     * download listener and the link long-press menu, all bound to this tab.
     */
    private WebView createWeb(Tab tab) {
        WebView web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setGeolocationEnabled(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBlockNetworkImage(lightEnabled);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Where document-start scripts are supported, the performance observer runs before page
        // scripts for every origin. The script itself returns at once outside top-level HTTPS
        // documents.
        try {
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(web,
                        PERFORMANCE_OBSERVER_SCRIPT, Set.of("*"));
            }
        } catch (RuntimeException ignored) {
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (view != tab.web || tab.navigationStopped) return true;
                String value = request.getUrl().toString();
                if (BrowserPolicy.isEmbeddedDocument(value, request.isForMainFrame())) return false;
                if (BrowserPolicy.isHttp(value)) {
                    // For main-frame http(s) navigations, any retry is cancelled, and a navigation
                    // that is not a redirect ends the tab's one-time retry eligibility.
                    if (request.isForMainFrame()) {
                        if (getRetryTab == tab) cancelGetRetry();
                        if (!request.isRedirect()) tab.retryableGet = false;
                        if (tab.pendingUrl.isEmpty()) tab.pendingOrigin = tab.url;
                        if (value.toLowerCase(Locale.ROOT).startsWith("http://")) {
                            tab.previousUrl = tab.url;
                            tab.url = secureUrl(value);
                            tab.pendingUrl = tab.url;
                            tab.pendingOrigin = tab.url;
                            tab.explicitNavigation = true;
                            tab.error = "";
                            if (fileTab == tab) cancelFile();
                            if (tab == current()) {
                                invalidateVideos();
                                updateChrome();
                            }
                            view.loadUrl(tab.url);
                            return true;
                        }
                        String canonical = BrowserPolicy.httpUrl(value);
                        // With nothing pending, a move within the same document only updates the
                        // URL. Anything else becomes the pending target that later callbacks must
                        // match.
                        if (tab.pendingUrl.isEmpty()
                                && BrowserPolicy.sameDocument(canonical, tab.url)) {
                            tab.url = canonical;
                        } else {
                            tab.pendingUrl = canonical;
                            tab.url = canonical;
                        }
                        tab.error = "";
                    } else if (value.toLowerCase(Locale.ROOT).startsWith("http://")) {
                        return true;
                    }
                    return false;
                } else if (BrowserPolicy.isExternalAllowed(value,
                        request.isForMainFrame(), request.hasGesture()) && tab == current()) {
                    externalPrompt(value);
                } else if (request.isForMainFrame()) {
                    toast("This link type is not supported.");
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String value = request.getUrl().toString();
                // Checks run in order: a stopped tab blocks everything; embedded documents pass;
                // HTTPS is blocked when selected connections lack WebView support; plain http and
                // any scheme other than https, data and blob are blocked; finally the ad filter
                // may block.
                if (tab.navigationStopped) return emptyResponse();
                if (BrowserPolicy.isEmbeddedDocument(value, request.isForMainFrame())) return null;
                if ("https".equalsIgnoreCase(request.getUrl().getScheme())
                        && ConnectionSelection.hasSelection(BrowserActivity.this)
                        && !runtime.supported) return emptyResponse();
                if (value.startsWith("http://") || !(value.startsWith("https://")
                        || value.startsWith("data:") || value.startsWith("blob:"))) {
                    return emptyResponse();
                }
                if (RequestFilter.blocks(value, tab.url, request.isForMainFrame(), fastEnabled, allowedSites)) {
                    tab.blocked.incrementAndGet();
                    return emptyResponse();
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String value, Bitmap icon) {
                if (view != tab.web || tab.navigationStopped || !BrowserPolicy.isHttp(value)
                        || !tab.error.isEmpty()) return;
                // During an explicit navigation, a late start event for the page being left is
                // ignored unless it also matches the requested or origin address. For example,
                // moving from A to B, a start event for A is dropped because previousUrl is A
                // while pendingUrl and pendingOrigin are B.
                if (tab.explicitNavigation && BrowserPolicy.sameDocument(value, tab.previousUrl)
                        && !BrowserPolicy.sameDocument(value, tab.pendingUrl)
                        && !BrowserPolicy.sameDocument(value, tab.pendingOrigin)) return;
                // A start for any other address cancels the scheduled retry. The retry's own
                // explicit target keeps it.
                if (getRetryTab == tab
                        && !(tab.explicitNavigation && BrowserPolicy.sameDocument(value, tab.pendingUrl))) {
                    cancelGetRetry();
                }
                tab.pendingUrl = "";
                tab.pendingOrigin = "";
                tab.explicitNavigation = false;
                tab.recoveryStarted = true;
                if (tab == current()) invalidateVideos();
                if (fileTab == tab) cancelFile();
                tab.url = BrowserPolicy.httpUrl(value);
                tab.error = "";
                tab.loading = true;
                tab.started = SystemClock.elapsedRealtime();
                tab.elapsed = 0;
                tab.blocked.set(0);
                tab.performanceId = BrowserPerformance.get().navigationStarted();
                try {
                    // Injected again here for WebViews without document-start script support. The
                    // script's marker property makes a second run do nothing.
                    view.evaluateJavascript(PERFORMANCE_OBSERVER_SCRIPT, null);
                } catch (RuntimeException ignored) {
                }
                if (tab == current() && resumed) {
                    AdaptiveBandwidthController.shared().navigationStarted();
                }
                if (tab == current()) {
                    address.clearFocus();
                    updateChrome();
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String value, boolean reloaded) {
                if (view != tab.web || tab.navigationStopped || !BrowserPolicy.isHttp(value)
                        || !tab.error.isEmpty()) {
                    return;
                }
                if (!(tab.pendingUrl.isEmpty() ? BrowserPolicy.sameDocument(value, view.getUrl())
                        : currentDocument(tab, view, value))) {
                    return;
                }
                if (tab == current() && !value.equals(tab.url)) invalidateVideos();
                tab.url = BrowserPolicy.httpUrl(value);
                if (tab == current()) updateChrome();
            }

            @Override
            public void onPageCommitVisible(WebView view, String value) {
                if (view != tab.web || tab.navigationStopped || !tab.error.isEmpty()
                        || (tab.failedDocumentHidden && !tab.recoveryStarted)) {
                    return;
                }
                String expected = tab.pendingUrl.isEmpty() ? tab.url : tab.pendingUrl;
                if (!BrowserPolicy.sameDocument(value, expected)) return;
                tab.retryableGet = false;
                revealRecoveredPage(tab, view);
            }

            @Override
            public void onPageFinished(WebView view, String value) {
                if (!currentDocument(tab, view, value) || !tab.pendingUrl.isEmpty()
                        || !tab.error.isEmpty()) return;
                tab.loading = false;
                tab.retryableGet = false;
                revealRecoveredPage(tab, view);
                // Elapsed time is measured from onPageStarted. For example, a start at 1,000 ms
                // and a finish at 3,450 ms of elapsedRealtime give 2,450 ms, and the result is
                // never negative.
                if (tab.started > 0) tab.elapsed = Math.max(0, SystemClock.elapsedRealtime() - tab.started);
                BrowserPerformance.get().completed(tab.performanceId, tab.elapsed);
                try {
                    view.evaluateJavascript(PERFORMANCE_OBSERVER_SCRIPT, null);
                } catch (RuntimeException ignored) {
                }
                collectPerformance(tab);
                if (tab == current()) AdaptiveBandwidthController.shared().navigationFinished();
                if (store.prefs.getBoolean("historyEnabled", false)) {
                    store.addLink("history", tab.title, tab.url);
                }
                if (tab == current()) updateChrome();
                persist();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                if (error != null && currentDocument(tab, view, error.getUrl())) {
                    tab.url = BrowserPolicy.httpUrl(error.getUrl());
                    fail(tab, "The website’s security certificate could not be verified. "
                            + "Check the phone’s date and time or try again later. "
                            + "The connection was cancelled; there is no bypass.");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && currentDocument(tab, view, request.getUrl().toString())) {
                    tab.url = BrowserPolicy.httpUrl(request.getUrl().toString());
                    int code = navigationErrorCode(error);
                    if (!retryTransientGet(tab, view, request, code)) {
                        fail(tab, navigationError(code));
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()
                        && currentDocument(tab, view, request.getUrl().toString())) {
                    boolean retrying = retryHttpGet(tab, view, request, response);
                    tab.retryableGet = false;
                    if (!retrying && response.getStatusCode() == 403
                            && !runtime.stableConnection(BrowserActivity.this)) {
                        toast("This site refused access. Try Reliable browsing in the menu.");
                    } else if (!retrying && response.getStatusCode() == 429) {
                        toast("This website is limiting requests. Try again later.");
                    } else if (!retrying && response.getStatusCode() >= 500) {
                        toast("The website returned HTTP " + response.getStatusCode() + ".");
                    }
                }
            }

            @Override
            public void onSafeBrowsingHit(WebView view, WebResourceRequest request,
                                          int threatType, SafeBrowsingResponse response) {
                // backToSafety(true) leaves the flagged page and reports the hit. The tab fails
                // only if the hit was its current main document.
                response.backToSafety(true);
                if (request.isForMainFrame()
                        && currentDocument(tab, view, request.getUrl().toString())) {
                    fail(tab, "Android Safe Browsing flagged this page. Navigation was stopped.");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view != tab.web) return true;
                if (tab == current()) invalidateVideos();
                tab.web = null;
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                fail(tab, "Android stopped this page’s renderer. Reload to create a fresh page.");
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                if (view == tab.web && tab == current()) {
                    progress.setProgress(value);
                    progress.setVisibility(tab.loading ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String value) {
                // Titles are trimmed by BrowserPolicy.safeText to at most 100 characters.
                if (view == tab.web) tab.title = BrowserPolicy.safeText(value, 100);
            }

            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                // All camera and microphone requests, and every other web permission request, are
                // denied.
                permissionRequest.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Denied, and the false retain flag keeps the answer from being remembered.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showFullscreen(tab, web, view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (fullscreenWeb == web) hideFullscreen();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                if (view != tab.web || tab != current() || !resumed) {
                    callback.onReceiveValue(null);
                    return true;
                }
                cancelFile();
                fileCallback = callback;
                fileTab = tab;
                fileWeb = view;
                fileUrl = tab.url;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                ArrayList<String> mimeTypes = new ArrayList<>();
                // Only plain type/subtype MIME patterns are passed on, and at most ten of them; if
                // none qualify, the picker offers every type.
                for (String candidate : params.getAcceptTypes()) {
                    if (candidate.matches("[A-Za-z0-9.+*-]+/[A-Za-z0-9.+*-]+")
                            && mimeTypes.size() < 10) {
                        mimeTypes.add(candidate);
                    }
                }
                if (!mimeTypes.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
                try {
                    startActivityForResult(intent, 51);
                } catch (RuntimeException error) {
                    cancelFile();
                    toast("No file picker is available.");
                }
                return true;
            }
        });

        // Downloads are offered only from the current tab's live WebView.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, size) -> {
            if (tab.web == web && tab == current()) {
                confirmDownload(url, contentDisposition, mimeType, size);
            }
        });
        // Long-pressing an http(s) link offers to open it in a new tab or copy it. Other targets
        // return false, so the WebView handles them as usual.
        web.setOnLongClickListener(view -> {
            WebView.HitTestResult result = web.getHitTestResult();
            String url = result == null ? null : result.getExtra();
            if (!BrowserPolicy.isHttp(url)) return false;
            String chosen = url;
            new AlertDialog.Builder(this)
                    .setTitle(BrowserPolicy.host(url))
                    .setItems(new String[] { "Open in new tab", "Copy link" }, (dialog, which) -> {
                        if (which == 0) newTab(secureUrl(chosen));
                        else {
                            getSystemService(ClipboardManager.class).setPrimaryClip(
                                    ClipData.newPlainText("Link", chosen));
                            toast("Link copied");
                        }
                    })
                    .show();
            return true;
        });
        return web;
    }

    /**
     * A zero-length text/plain body. Returning it makes WebView treat the request as answered with
     * nothing.
     */
    private static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Ends recovery of a failed page: the WebView is made visible again, and if the tab is current
     * it replaces the message page in the frame.
     */
    private void revealRecoveredPage(Tab tab, WebView web) {
        if (!tab.failedDocumentHidden || !tab.recoveryStarted) return;
        tab.failedDocumentHidden = false;
        tab.recoveryStarted = false;
        web.setVisibility(View.VISIBLE);
        if (tab == current()) {
            page.removeAllViews();
            page.addView(web, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    private boolean currentDocument(Tab tab, WebView view, String value) {
        if (view != tab.web || tab.navigationStopped) return false;
        if (BrowserPolicy.sameDocument(value, tab.pendingUrl.isEmpty() ? tab.url : tab.pendingUrl)) {
            return true;
        }
        // A page the WebView reached from the explicitly requested address still counts.
        return tab.explicitNavigation
                && BrowserPolicy.sameDocument(tab.pendingUrl, tab.pendingOrigin)
                && BrowserPolicy.sameDocument(value, view.getUrl())
                && BrowserPolicy.sameDocument(tab.pendingOrigin, view.getOriginalUrl());
    }

    /**
     * Turns a WebViewClient error code into user text. Codes not listed get a general message.
     */
    private static String navigationError(int code) {
        switch (code) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                return "The website address could not be found. Check the spelling and your connection, then reload.";
            case WebViewClient.ERROR_TIMEOUT:
                return "This website took too long to respond. Check your connection, then reload.";
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_IO:
                return "The connection to this website was interrupted. Check Merge connections or your Internet connection, then reload.";
            case WebViewClient.ERROR_REDIRECT_LOOP:
                return "This website redirected too many times. Check the address or try again later.";
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                return "This address cannot open here. Use a public HTTPS website; HTTP-only and local-network sites are not supported.";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return "A secure connection to this website could not be established. Check the phone’s date and time or try again later. Certificate checks remain enabled.";
            default:
                return "This page could not finish loading. Check your connection and the address, then reload. "
                        + "Some websites restrict embedded browsers or particular networks.";
        }
    }

    /**
     * A proxy tunnel failure reported as an SSL handshake error is handled as a connect error, so
     * it may be retried and gets the connection message instead of the certificate one.
     */
    private int navigationErrorCode(WebResourceError error) {
        int code = error.getErrorCode();
        CharSequence description = error.getDescription();
        if (code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE && runtime.proxy != null
                && description != null
                && "net::ERR_TUNNEL_CONNECTION_FAILED".contentEquals(description)) {
            return WebViewClient.ERROR_CONNECT;
        }
        return code;
    }

    /**
     * Schedules one retry one second later for host lookup, connect and timeout errors. When
     * alternateWwwUrl returns an address it is tried instead; when it returns an empty string, the
     * same address is tried again. fail runs before scheduling because it cancels any retry for
     * this tab, and the other order would cancel the new one.
     */
    private boolean retryTransientGet(Tab tab, WebView view, WebResourceRequest request,
                                      int errorCode) {
        if (errorCode != WebViewClient.ERROR_HOST_LOOKUP
                && errorCode != WebViewClient.ERROR_CONNECT
                && errorCode != WebViewClient.ERROR_TIMEOUT
                || !canRetryGet(tab, request)) return false;
        String current = tab.url;
        String fallback = BrowserPolicy.alternateWwwUrl(current);
        String target = fallback.isEmpty() ? current : fallback;
        fail(tab, navigationError(errorCode));
        tab.navigationStopped = true;
        view.getSettings().setBlockNetworkLoads(true);
        showMessagePage("Reconnecting your page", fallback.isEmpty()
                ? "The connection was interrupted. Retrying this address once…"
                : "The connection was interrupted. Trying " + BrowserPolicy.displayHost(target) + "…");
        scheduleGetRetry(tab, view, current, target, 1_000);
        return true;
    }

    /**
     * Uses HttpRetryPolicy to read a wait from the status and headers. A negative delay means no
     * retry. Over 60 seconds it only shows a toast but still returns true, so the status toasts
     * are skipped.
     */
    private boolean retryHttpGet(Tab tab, WebView view, WebResourceRequest request,
                                 WebResourceResponse response) {
        if (!canRetryGet(tab, request)) return false;
        long delay = HttpRetryPolicy.delayMillis(response.getStatusCode(),
                response.getResponseHeaders(), System.currentTimeMillis());
        if (delay < 0) return false;
        if (delay > 60_000) {
            toast("This website asked to wait more than 60 seconds. Reload later.");
            return true;
        }
        String current = BrowserPolicy.httpUrl(request.getUrl().toString());
        tab.url = current;
        tab.retryableGet = false;
        if (tab.explicitNavigation) tab.pendingUrl = current;
        scheduleGetRetry(tab, view, current, current, delay);
        // Rounds up to whole seconds; for example, a 1,500 ms delay gives (1,500 + 999) / 1,000 =
        // 2.
        toast("This website asked to wait " + ((delay + 999) / 1_000)
                + " seconds. Retrying this address once.");
        return true;
    }

    /**
     * Retries are limited to main-frame GET requests on the visible tab, once per navigation,
     * while the activity is resumed and started with no speed test or data removal running.
     */
    private boolean canRetryGet(Tab tab, WebResourceRequest request) {
        return request.isForMainFrame() && "GET".equalsIgnoreCase(request.getMethod())
                && tab.retryableGet && tab == current() && resumed && activityStarted
                && !destroyed && !measuring && !runtime.clearingData;
    }

    /**
     * Posts the retry. When it fires, it runs only if it is still the latest retry, the activity
     * may load, and the tab, WebView and URL are unchanged; it then sets the target and reloads
     * through showTab.
     */
    private void scheduleGetRetry(Tab tab, WebView view, String current,
                                  String target, long delay) {
        getRetryTab = tab;
        pendingGetRetry = new Runnable() {
            @Override
            public void run() {
                if (pendingGetRetry != this) return;
                pendingGetRetry = null;
                getRetryTab = null;
                if (destroyed || !resumed || !activityStarted || measuring
                        || runtime.clearingData) {
                    return;
                }
                if (current() != tab || tab.web != view || !current.equals(tab.url)) return;
                tab.previousUrl = current;
                tab.url = target;
                tab.error = "";
                tab.needsReload = true;
                showTab(selected);
            }
        };
        main.postDelayed(pendingGetRetry, delay);
    }

    /**
     * Ends the tab's navigation with an error. An existing WebView is kept, with its history, but
     * hidden, and failedDocumentHidden marks it so a later reload can rebuild it. The error page
     * and chrome change only when the tab is current.
     */
    private void fail(Tab tab, String message) {
        if (getRetryTab == tab) cancelGetRetry();
        tab.retryableGet = false;
        tab.loading = false;
        tab.failedDocumentHidden = tab.web != null;
        tab.recoveryStarted = false;
        tab.pendingUrl = "";
        tab.pendingOrigin = "";
        tab.explicitNavigation = false;
        tab.error = message;
        if (tab.web != null) {
            tab.web.setVisibility(View.INVISIBLE);
            tab.web.stopLoading();
        }
        if (tab == current()) {
            AdaptiveBandwidthController.shared().navigationFinished();
            updateBrowsingPriority();
            invalidateVideos();
            showMessagePage("This page could not open", message);
            updateChrome();
        }
    }

    /**
     * Asks before handing a link to another app. The intent is BROWSABLE and goes through a
     * chooser, and a failure to start it shows a toast.
     */
    private void externalPrompt(String value) {
        new AlertDialog.Builder(this)
                .setTitle("Open another app?")
                .setMessage(BrowserPolicy.safeText(value, 240)
                        + "\n\nThis leaves The Amazing Browser. Its mode does not apply to the other app.")
                .setNegativeButton("Stay here", null)
                .setPositiveButton("Open app", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(Intent.createChooser(intent, "Open link with"));
                    } catch (RuntimeException error) {
                        toast("No suitable app is installed.");
                    }
                })
                .show();
    }

    /**
     * Only HTTPS file URLs are accepted. The filename is guessed from the URL, Content-Disposition
     * and MIME type, then passed through safeFilename. The one-element array keeps a double tap
     * from queuing the download twice.
     */
    private void confirmDownload(String value, String contentDisposition, String mimeType, long size) {
        final String url;
        try {
            url = BrowserPolicy.httpUrl(value);
            if (!url.startsWith("https://")) throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) {
            toast("Only HTTPS file downloads are supported. Blob and authenticated downloads may need another browser.");
            return;
        }
        String filename = BrowserPolicy.safeFilename(URLUtil.guessFileName(url, contentDisposition, mimeType));
        LinearLayout content = column();
        content.setPadding(dp(20), dp(8), dp(20), dp(16));
        add(content, text(filename + "\nFrom " + BrowserPolicy.host(url), 16, WHITE, true), 0);
        LinearLayout settings = column();
        DownloadBackupOption backup = new DownloadBackupOption(this, false);
        backup.setKnownSize(size);
        add(settings, backup.view, 0);
        add(settings, text("Uses " + BandwidthSettings
                        .mode(this, PerformanceTuning.Workload.DOWNLOAD).label
                        + " mode. The selected mode controls parallel work. Smaller files use fewer parts. "
                        + "More workers do not guarantee higher speed. Cookies and sign-in credentials are not copied. "
                        + "Files are saved in Downloads / The Amazing Browser. A private recovery copy uses additional storage.",
                13, MUTED, false), 8);
        Button help = button("About server backup", false);
        help.setOnClickListener(view -> DownloadBackupOption.showHelp(this));
        add(settings, help, 8);
        ConnectionUi.disclosure(this, content, "Download options", settings);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(content);
        boolean[] used = new boolean[1];
        new AlertDialog.Builder(this)
                .setTitle("Download this file?")
                .setView(scroller)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Download", (dialog, which) -> {
                    if (used[0]) return;
                    used[0] = true;
                    startManagedDownload(url, filename, mimeType, backup.selected());
                })
                .show();
    }

    /**
     * The user agent is copied from the current WebView when one exists, otherwise a fixed string
     * is sent. Afterwards the downloads screen opens.
     */
    private void startManagedDownload(String url, String filename, String mimeType,
                                      boolean backupToServer) {
        if (destroyed || !resumed) return;
        try {
            SegmentedDownloadService.enqueue(this, url,
                    current().web == null ? "AmazingBrowser/0.2.3"
                            : current().web.getSettings().getUserAgentString(),
                    filename, mimeType, backupToServer);
            showDownloads();
        } catch (RuntimeException error) {
            toast("The download could not start. Check your download settings and try again.");
        }
    }

    /**
     * The callback field is cleared before it is answered with null, so a nested cancelFile cannot
     * answer it twice. WebView needs every chooser callback answered before it offers another.
     */
    private void cancelFile() {
        ValueCallback<Uri[]> callback = fileCallback;
        if (callback != null) {
            fileCallback = null;
            callback.onReceiveValue(null);
        }
        fileTab = null;
        fileWeb = null;
        fileUrl = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 51, and only while a chooser is pending. Files are dropped with a null
        // answer if the tab, its URL or its WebView changed while the picker was open.
        if (requestCode != 51 || fileCallback == null) return;
        if (fileTab != current() || fileUrl == null || !fileUrl.equals(current().url)
                || current().web == null || current().web != fileWeb) {
            cancelFile();
            return;
        }
        ArrayList<Uri> values = new ArrayList<>();
        // Only content URIs are accepted: a single content result, otherwise up to five items from
        // the clip data.
        if (resultCode == RESULT_OK && data != null) {
            if (data.getData() != null && "content".equals(data.getData().getScheme())) {
                values.add(data.getData());
            } else if (data.getClipData() != null) {
                for (int i = 0; i < Math.min(5, data.getClipData().getItemCount()); i++) {
                    Uri value = data.getClipData().getItemAt(i).getUri();
                    if (value != null && "content".equals(value.getScheme())) {
                        values.add(value);
                    }
                }
            }
        }
        // The fields are cleared before the callback is answered, and the handoff is then recorded
        // on the background thread with an immutable list and the application context, so the task
        // does not hold the activity.
        String pageUrl = fileUrl;
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        fileTab = null;
        fileWeb = null;
        fileUrl = null;
        callback.onReceiveValue(values.isEmpty() ? null : values.toArray(new Uri[0]));
        if (values.isEmpty() || destroyed) return;
        List<Uri> immutable = List.copyOf(values);
        Context appContext = getApplicationContext();
        fileRecords.execute(() -> UploadStore.recordHandoff(
                appContext, pageUrl, immutable));
    }

    /**
     * Runs once a second while resumed: it checks for the end of data removal, refreshes the
     * toolbar, asks for advice at most every 10 seconds, and samples page performance.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !resumed) return;
            checkDataRemovalFinished();
            updateChrome();
            refreshAdvice(false);
            collectPerformance(current());
            main.postDelayed(this, 1_000);
        }
    };

    /**
     * Redraws the toolbar and navigation row from the current tab. On the home tab, Forward and
     * Reload are hidden, New tab is shown, and Back is hidden unless other tabs exist. The status
     * line appears only for a live page that was stopped and is not waiting for a route.
     */
    private void updateChrome() {
        Tab tab = current();
        if (tab == null || address == null || destroyed) return;
        boolean home = "about:blank".equals(tab.url);
        if (!address.hasFocus()) showTabAddress(tab);
        castButton.setVisibility(castController != null && castController.connected()
                ? View.VISIBLE : View.GONE);
        setTextIfChanged(origin, !tab.error.isEmpty() ? "Connection stopped · " + BrowserPolicy.displayHost(tab.url)
                : home ? "" : "HTTPS · " + BrowserPolicy.displayHost(tab.url));
        origin.setVisibility(home ? View.GONE : View.VISIBLE);
        back.setEnabled(!home || tabs.size() > 1);
        forward.setEnabled(tab.web != null && !tab.navigationStopped && tab.web.canGoForward());
        setTextIfChanged(reload, tab.loading ? "Stop" : "Reload");
        reload.setCompoundDrawablesWithIntrinsicBounds(0,
                tab.loading ? R.drawable.ic_close : R.drawable.ic_reload, 0, 0);
        setTextIfChanged(tabButton, "Tabs · " + tabs.size());
        tabButton.setContentDescription("Tabs: " + tabs.size() + " open. Add or close tabs");
        homeButton.setSelected(home);
        homeButton.setTextColor(BrowserUi.resolve(this, home ? MINT : MUTED));
        homeButton.setCompoundDrawableTintList(ColorStateList.valueOf(
                BrowserUi.resolve(this, home ? MINT : MUTED)));
        newTabButton.setVisibility(home ? View.VISIBLE : View.GONE);
        back.setVisibility(home && !back.isEnabled() ? View.GONE : View.VISIBLE);
        forward.setVisibility(home ? View.GONE : View.VISIBLE);
        reload.setVisibility(home ? View.GONE : View.VISIBLE);
        back.setAlpha(back.isEnabled() ? 1 : 0.38f);
        forward.setAlpha(forward.isEnabled() ? 1 : 0.38f);
        progress.setVisibility(tab.loading ? View.VISIBLE : View.INVISIBLE);
        if (connectionStatus != null) connectionStatus.refresh();
        if (homeMode != null && home) {
            setTextIfChanged(homeMode, "Browsing mode · " + BandwidthSettings.mode(this).label);
        }
        boolean stopped = tab.navigationStopped && tab.web != null && tab.error.isEmpty()
                && awaitingRouteTab != tab;
        metrics.setVisibility(stopped ? View.VISIBLE : View.GONE);
        if (stopped) setTextIfChanged(metrics, "Page loading stopped. Tap Reload to continue.");
    }

    private void showTabAddress(Tab tab) {
        String visible = "about:blank".equals(tab.url) ? "" : tab.url;
        setTextIfChanged(address, visible);
    }

    /**
     * Skips setText when the text is unchanged, so the ticker does not disturb the address field's
     * cursor or selection every second.
     */
    private static void setTextIfChanged(TextView target, String value) {
        if (!value.contentEquals(target.getText())) target.setText(value);
    }

    /**
     * Draws the native home in a centred column no wider than 680 dp on wide screens, holding
     * shortcut tiles, two fixed favourites, up to three bookmarks and a browsing-mode entry.
     * homeMode is kept so updateChrome can update that entry's label.
     */
    private void showNativeHome() {
        page.removeAllViews();
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        LinearLayout centered = column();
        centered.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout body = column();
        body.setPadding(dp(20), dp(24), dp(20), dp(28));
        int maxWidth = getResources().getConfiguration().screenWidthDp > 680
                ? dp(680) : ViewGroup.LayoutParams.MATCH_PARENT;
        centered.addView(body, new LinearLayout.LayoutParams(
                maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroller.addView(centered);
        page.addView(scroller);

        ShortcutRow mainShortcuts = new ShortcutRow(this);
        homeTile(mainShortcuts, "Downloads", R.drawable.ic_download, this::showDownloads);
        homeTile(mainShortcuts, "Uploads", R.drawable.ic_upload, this::showUploads);
        add(body, mainShortcuts, 0);
        ShortcutRow toolShortcuts = new ShortcutRow(this);
        homeTile(toolShortcuts, "Bookmarks", R.drawable.ic_bookmark, () -> showLinks("bookmarks"));
        homeTile(toolShortcuts, "Video player", R.drawable.ic_play, this::showVideoPlayer);
        add(body, toolShortcuts, 8);
        homeSection(body, "Favourites", 24);
        ShortcutRow browserShortcuts = new ShortcutRow(this);
        homeTile(browserShortcuts, "Wikipedia", R.drawable.ic_bookmark,
                () -> navigate("https://www.wikipedia.org/"));
        homeTile(browserShortcuts, "DuckDuckGo", R.drawable.ic_search,
                () -> navigate("https://duckduckgo.com/"));
        add(body, browserShortcuts, 8);
        List<BrowserStore.Link> bookmarks = store.links("bookmarks");
        for (BrowserStore.Link bookmark : bookmarks.subList(0, Math.min(3, bookmarks.size()))) {
            quickLink(body, bookmark.title(), BrowserPolicy.host(bookmark.url()), bookmark.url());
        }

        Button recentMode = settingsAction(body,
                "Browsing mode · " + BandwidthSettings.mode(this).label, R.drawable.ic_tune);
        LinearLayout.LayoutParams recentLayout = (LinearLayout.LayoutParams) recentMode.getLayoutParams();
        recentLayout.topMargin = dp(16);
        recentMode.setOnClickListener(view -> showModes());
        homeMode = recentMode;
    }

    private void homeSection(LinearLayout parent, String title, int topMargin) {
        TextView heading = text(title, 15, MUTED, true);
        ViewCompat.setAccessibilityHeading(heading, true);
        add(parent, heading, topMargin);
    }

    private void homeTile(LinearLayout parent, String label, int icon, Runnable action) {
        Button tile = button(label, false);
        tile.setTextSize(15);
        tile.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        tile.setPadding(dp(12), dp(10), dp(8), dp(10));
        tile.setContentDescription(label);
        tile.setOnClickListener(view -> action.run());
        tile.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        tile.setCompoundDrawableTintList(ColorStateList.valueOf(BrowserUi.resolve(this, MINT)));
        tile.setCompoundDrawablePadding(dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Every tile after the first gets an 8 dp left margin, so tiles in a row are spaced
        // evenly.
        if (parent.getChildCount() > 0) params.leftMargin = dp(8);
        tile.setMinHeight(dp(56));
        parent.addView(tile, params);
    }

    private void showVideoPlayer() {
        startActivity(VideoPlayerActivity.intent(this));
    }

    private void showConnections() {
        ConnectionsDialog.show(this, this::modeChanged);
    }

    private void quickLink(LinearLayout parent, String title, String subtitle, String url) {
        Button button = button(title + "  ↗" + (subtitle.isEmpty() ? "" : "\n" + subtitle), false);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setTextSize(14);
        button.setOnClickListener(view -> navigate(url));
        add(parent, button, 10);
    }

    /**
     * Fills the page frame with a title, detail and Reload button. For "This page could not open",
     * it also offers reliable browsing when that is off and, for HTTPS pages, opening the page in
     * an outside browser.
     */
    private void showMessagePage(String message, String detail) {
        page.removeAllViews();
        ScrollView scroller = new ScrollView(this);
        LinearLayout body = column();
        body.setPadding(dp(28), dp(36), dp(28), dp(28));
        add(body, text(message, 27, WHITE, true), 0);
        add(body, text(detail, 16, MUTED, false), 14);
        Button retry = button("Reload page", true);
        retry.setOnClickListener(view -> reloadCurrent());
        add(body, retry, 24);
        if (message.equals("This page could not open") && !runtime.stableConnection(this)) {
            Button stable = button("Try reliable browsing", false);
            stable.setOnClickListener(view -> showStableConnection(null));
            add(body, stable, 10);
        }
        if (message.equals("This page could not open")) {
            // The failed tab and URL are captured now, so the outside-browser button opens this
            // page even if the tab changes later, after toolsCurrent agrees.
            Tab failed = current();
            String failedUrl = failed.url;
            if (BrowserPolicy.isHttp(failedUrl) && failedUrl.startsWith("https://")) {
                Button external = button(ExternalBrowserSettings.actionLabel(
                        ExternalBrowserSettings.preferred(this)), false);
                external.setOnClickListener(view -> openInAnotherBrowser(failed, failedUrl));
                add(body, external, 10);
            }
        }
        Button home = button("Go to new tab", false);
        home.setOnClickListener(view -> navigate("about:blank"));
        add(body, home, 10);
        scroller.addView(body);
        page.addView(scroller);
    }

    /**
     * Lists the tabs, each with an open button and a close button. The row listeners are attached
     * after the dialog is created so they can dismiss it. Closing a tab opens the list again with
     * the new contents.
     */
    private void showTabs() {
        LinearLayout body = column();
        body.setPadding(dp(16), dp(4), dp(16), dp(8));
        for (int index = 0; index < tabs.size(); index++) {
            Tab tab = tabs.get(index);
            LinearLayout row = row();
            String title = tab.title.isBlank() ? BrowserPolicy.displayHost(tab.url) : tab.title;
            String subtitle = "about:blank".equals(tab.url) ? "New tab" : BrowserPolicy.displayHost(tab.url);
            Button open = button((index == selected ? "●  " : "") + title + "\n" + subtitle,
                    index == selected);
            open.setTextSize(14);
            open.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            open.setMaxLines(2);
            open.setEllipsize(TextUtils.TruncateAt.END);
            open.setSelected(index == selected);
            open.setContentDescription("Open tab " + (index + 1) + ": " + tab.title
                    + (index == selected ? ", current tab" : ""));
            row.addView(open, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton remove = BrowserUi.icon(this, R.drawable.ic_close,
                    "Close tab " + (index + 1));
            LinearLayout.LayoutParams removeLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
            removeLayout.leftMargin = dp(6);
            row.addView(remove, removeLayout);
            add(body, row, 8);
            open.setTag(index);
            remove.setTag(index);
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Your tabs · " + tabs.size() + " / 8")
                .setView(scroller)
                .setNegativeButton("Done", null)
                .setPositiveButton("+ Add tab", null)
                .create();
        for (int index = 0; index < body.getChildCount(); index++) {
            LinearLayout row = (LinearLayout) body.getChildAt(index);
            int tabIndex = index;
            row.getChildAt(0).setOnClickListener(view -> {
                dialog.dismiss();
                showTab(tabIndex);
            });
            row.getChildAt(1).setOnClickListener(view -> {
                dialog.dismiss();
                closeTab(tabIndex);
                showTabs();
            });
        }
        boolean full = tabs.size() >= 8;
        // The notice goes in at index 0 only after the loop above, which casts each child to a row
        // and would fail on a TextView.
        if (full) body.addView(text("Close a tab below to open another.", 14, MUTED, false), 0);
        dialog.show();
        // The positive button's listener is replaced after show(), so it can be disabled when
        // eight tabs are open and opens a tab only after the dialog is dismissed explicitly.
        Button add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        add.setEnabled(!full);
        add.setOnClickListener(view -> {
            dialog.dismiss();
            addHomeTab();
        });
    }

    /**
     * Closes every tool dialog the activity holds and clears its field, so a stopped or destroyed
     * activity keeps no window open.
     */
    private void dismissToolDialogs() {
        if (browserMenu != null) {
            browserMenu.dismiss();
            browserMenu = null;
        }
        if (reliableDialog != null) {
            reliableDialog.dismiss();
            reliableDialog = null;
        }
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        if (externalBrowserDialog != null) {
            externalBrowserDialog.dismiss();
            externalBrowserDialog = null;
        }
        if (advisorDialog != null) {
            advisorDialog.dismiss();
            advisorDialog = null;
        }
        if (resetSiteDialog != null) {
            resetSiteDialog.dismiss();
            resetSiteDialog = null;
        }
    }

    /**
     * Passed to dialogs as their "still valid" check. It is false once the activity is paused,
     * stopped or destroyed, data removal starts, or the tab or its URL changes.
     */
    private boolean toolsCurrent(Tab tab, String url) {
        return resumed && activityStarted && !destroyed && !runtime.clearingData
                && current() == tab && tab != null && url.equals(tab.url);
    }

    private void showMenu() {
        Tab tab = current();
        if (tab == null || !toolsCurrent(tab, tab.url)) return;
        if (browserMenu != null) browserMenu.dismiss();
        String pageUrl = tab.url;
        String host = BrowserPolicy.host(pageUrl);
        // The menu receives a fixed snapshot of page and mode state, plus a check that closes it
        // when that snapshot goes out of date.
        BrowserMenuDialog.Snapshot snapshot = new BrowserMenuDialog.Snapshot(
                host, BrowserPolicy.isHttp(pageUrl), tab.web != null,
                allowedSites.contains(host), fastEnabled,
                BandwidthSettings.mode(this).label, runtime.stableConnection(this));
        browserMenu = BrowserMenuDialog.show(this, snapshot,
                () -> toolsCurrent(tab, pageUrl), action -> {
                    switch (action) {
                        case PAGE_ACTIVITY:
                            showStats();
                            break;
                        case FIND:
                            find();
                            break;
                        case CAST:
                            castController.show();
                            break;
                        case BOOKMARK_PAGE:
                            if (BrowserPolicy.isHttp(current().url)) {
                                store.addLink("bookmarks", current().title, current().url);
                                toast("Bookmark saved");
                            }
                            break;
                        case BOOKMARKS:
                            showLinks("bookmarks");
                            break;
                        case HISTORY:
                            showLinks("history");
                            break;
                        case VIDEO_PLAYER:
                            showVideoPlayer();
                            break;
                        case DOWNLOADS:
                            showDownloads();
                            break;
                        case UPLOADS:
                            showUploads();
                            break;
                        case MODE:
                            showModes();
                            break;
                        case RELIABLE_BROWSING:
                            showStableConnection(null);
                            break;
                        case CONNECTIONS:
                            showConnections();
                            break;
                        case HOTSPOT:
                            showHotspot();
                            break;
                        case OPEN_BROWSER:
                            openInAnotherBrowser(tab, pageUrl);
                            break;
                        case SHARE:
                            share();
                            break;
                        case SETTINGS:
                            showSettings();
                            break;
                        case RESET_SITE:
                            confirmResetSite();
                            break;
                        // Toggles an ad-blocking exception for this exact host and reloads the
                        // page. While ad blocking is off, it opens Settings instead.
                        case SITE_AD_BLOCKING:
                            if (host.isEmpty()) break;
                            if (!fastEnabled) {
                                showSettings();
                                break;
                            }
                            store.allowSite(host, !allowedSites.contains(host));
                            allowedSites = Set.copyOf(store.allowedHosts());
                            reloadCurrent();
                            break;
                    }
                });
    }

    private String stableConnectionLabel() {
        return "Reliable browsing: " + (runtime.manualStableConnection(this) ? "On" : "Off");
    }

    /**
     * When the advisor is enabled, the choice is just saved and mode changes are applied.
     * Otherwise every open WebView is stopped with a reload message before the setting changes,
     * and the current page shows a reload prompt.
     */
    private void showStableConnection(Runnable onChanged) {
        Tab tab = current();
        if (tab == null || !toolsCurrent(tab, tab.url)) return;
        if (reliableDialog != null) reliableDialog.dismiss();
        boolean previous = runtime.manualStableConnection(this);
        String pageUrl = tab.url;
        reliableDialog = ReliableBrowsingDialog.show(this, previous,
                () -> toolsCurrent(tab, pageUrl) && runtime.manualStableConnection(this) == previous,
                value -> {
            if (advisor.enabled()) {
                runtime.setStableConnection(this, value);
                if (onChanged != null) onChanged.run();
                modeChanged();
                toast("Saved manual reliable browsing preference");
                return;
            }
            cancelPendingPageLoad(true);
            cancelFile();
            invalidateVideos();
            for (Tab open : tabs) {
                if (open.web == null) continue;
                open.navigationStopped = true;
                open.pendingUrl = "";
                open.pendingOrigin = "";
                open.explicitNavigation = false;
                open.loading = false;
                open.needsReload = false;
                open.error = "Reliable browsing changed. Reload this page to continue.";
                open.web.getSettings().setBlockNetworkLoads(true);
                open.web.stopLoading();
            }
            runtime.setStableConnection(this, value);
            if (onChanged != null) onChanged.run();
            refreshAdvice(true);
            if (!"about:blank".equals(current().url)) {
                showMessagePage("Reload to continue", "Reliable browsing has changed. Reload this page when you are ready.");
            } else toast(stableConnectionLabel());
            updateChrome();
        });
    }

    private void showDownloads() {
        startActivity(new Intent(this, DownloadsActivity.class));
    }

    private void showUploads() {
        startActivity(new Intent(this, UploadsActivity.class));
    }

    private void showHotspot() {
        startActivity(new Intent(this, HotspotActivity.class));
    }

    private void share() {
        if (!BrowserPolicy.isHttp(current().url)) {
            toast("Open a website first.");
            return;
        }
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, current().url), "Share website"));
    }

    /**
     * Tries the saved outside browser first. If it cannot open, the saved choice is cleared and a
     * picker is shown. The browser picked there is checked against the installed list before it is
     * started.
     */
    private void openInAnotherBrowser(Tab tab, String pageUrl) {
        if (!toolsCurrent(tab, pageUrl)) return;
        final String httpsUrl;
        try {
            httpsUrl = BrowserPolicy.httpUrl(pageUrl);
        } catch (IllegalArgumentException error) {
            return;
        }
        if (!httpsUrl.startsWith("https://")) return;
        Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(httpsUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ExternalBrowserSettings.Browser saved = ExternalBrowserSettings.preferred(this);
        if (saved != null) {
            try {
                startActivity(new Intent(external).setComponent(saved.component()));
                return;
            } catch (ActivityNotFoundException | SecurityException error) {
                ExternalBrowserSettings.select(this, "");
                toast("Saved browser is unavailable. Choose another browser.");
            }
        }
        if (externalBrowserDialog != null) externalBrowserDialog.dismiss();
        externalBrowserDialog = ExternalBrowserDialog.showOnce(this,
                () -> toolsCurrent(tab, pageUrl), selected -> {
            if (!toolsCurrent(tab, pageUrl)) return;
            ExternalBrowserSettings.Browser chosen = ExternalBrowserSettings.installed(this)
                    .stream().filter(candidate -> candidate.packageName()
                            .equals(selected.packageName()))
                    .findFirst().orElse(null);
            if (chosen == null) {
                toast("That browser is no longer available. Choose another browser.");
                return;
            }
            try {
                startActivity(new Intent(external).setComponent(chosen.component()));
            } catch (ActivityNotFoundException | SecurityException error) {
                toast("That browser could not open. Choose another browser.");
            }
        });
    }

    /**
     * Searches the current WebView. The Next and Previous buttons get their listeners in the show
     * listener, so pressing them does not close the match dialog; Close clears the highlights.
     */
    private void find() {
        if (current().web == null) {
            toast("Open a website first.");
            return;
        }
        WebView target = current().web;
        EditText query = field("Find on this page", "", false);
        new AlertDialog.Builder(this)
                .setTitle("Find in page")
                .setView(query)
                .setPositiveButton("Find", (dialog, which) -> {
                    target.findAllAsync(query.getText().toString());
                    AlertDialog controls = new AlertDialog.Builder(this)
                            .setTitle("Find matches")
                            .setMessage("Use Next or Previous to move through matches.")
                            .setNeutralButton("Next", null)
                            .setNegativeButton("Previous", null)
                            .setPositiveButton("Close", (nested, index) -> target.clearMatches())
                            .create();
                    controls.setOnShowListener(nested -> {
                        controls.getButton(DialogInterface.BUTTON_NEUTRAL)
                                .setOnClickListener(item -> target.findNext(true));
                        controls.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setOnClickListener(item -> target.findNext(false));
                    });
                    controls.show();
                })
                .show();
    }

    /**
     * Shows saved bookmarks or history. An empty list gets an explanation instead, and a bookmark
     * entry offers Open or Remove.
     */
    private void showLinks(String kind) {
        List<BrowserStore.Link> links = store.links(kind);
        if (links.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(kind.equals("history") ? "No history saved" : "No bookmarks yet")
                    .setMessage(kind.equals("history")
                            ? "History is off by default. Enable it in Settings to keep up to 100 recent pages on this phone."
                            : "Use Bookmark this page from the menu to save a website.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        String[] labels = links.stream()
                .map(link -> link.title() + "\n" + BrowserPolicy.host(link.url()))
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle(kind.equals("history") ? "Recent pages" : "Bookmarks")
                .setItems(labels, (dialog, index) -> {
                    BrowserStore.Link link = links.get(index);
                    if (kind.equals("bookmarks")) {
                        new AlertDialog.Builder(this)
                                .setTitle(link.title())
                                .setItems(new String[] { "Open", "Remove bookmark" }, (nested, which) -> {
                                    if (which == 0) {
                                        navigate(link.url());
                                    } else {
                                        store.removeBookmark(link.url());
                                        toast("Bookmark removed");
                                    }
                                })
                                .show();
                    } else {
                        navigate(link.url());
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Shows blocked requests, the last measured load time, proxy traffic and the performance
     * summary. Traffic is bytes divided by 1,000,000, so 2,500,000 bytes received shows as 2.50
     * MB.
     */
    private void showStats() {
        Tab tab = current();
        String load = tab.elapsed > 0
                ? String.format(Locale.US, "%.2f seconds from main-page start to WebView’s finished callback.",
                tab.elapsed / 1000.0)
                : "No completed page load measured yet.";
        String traffic = "";
        if (runtime.proxy != null) {
            BrowserProxy.Stats stats = runtime.proxy.snapshot();
            traffic = String.format(Locale.US,
                    "\n\nThis app session through the local proxy: %.2f MB received, %.2f MB sent. Includes encrypted connection overhead.",
                    stats.downloadBytes / 1_000_000.0,
                    stats.uploadBytes / 1_000_000.0);
        }
        // A fresh sample is requested first, but it arrives asynchronously and may show only in a
        // later summary.
        collectPerformance(tab);
        new AlertDialog.Builder(this)
                .setTitle("Page activity")
                .setMessage(tab.blocked.get() + " requests blocked by ad blocking on this navigation."
                        + "\n\n" + load
                        + " This is observed loading time, not a comparison or measured speed gain."
                        + traffic
                        + "\n\n" + BrowserPerformance.get().snapshot().summary()
                        + "\nNumeric Web Performance API observations stay in memory. "
                        + "Unavailable entries depend on the page and WebView. "
                        + "Interaction p98 summarizes up to 256 observed interactions."
                        + "\n\nAd blocking uses a small bundled list and may miss requests handled by service workers or redirects. "
                        + "It can also affect site features; pause it for a site if needed.")
                .setPositiveButton("Done", null)
                .show();
    }

    private String networkId() {
        Network network = getSystemService(ConnectivityManager.class).getActiveNetwork();
        return network == null ? "offline" : network.toString();
    }

    private boolean baselineStale() {
        if (ConnectionSelection.hasSelection(this)) {
            for (ConnectionNetworks.Status route : ConnectionNetworks.get(this).snapshot()) {
                if (!route.selected || !route.available) continue;
                String stored = BandwidthSettings.pathNetwork(this, route.path.key);
                if (!stored.isEmpty() && !stored.equals(route.networkId)) return true;
            }
            return false;
        }
        return !networkId().equals(BandwidthSettings.network(this));
    }

    /**
     * Runs after any mode or connection dialog: it forces new advice and redraws the mode state.
     */
    private void modeChanged() {
        if (destroyed) return;
        refreshAdvice(true);
        renderPerformance();
    }

    /**
     * Redraws the mode labels and syncs the runtime to the current mode, and rebuilds the home
     * screen when it is showing.
     */
    private void renderPerformance() {
        displayedAdvice = advisor.currentProfile();
        runtime.syncMode(this);
        updateChrome();
        if ("about:blank".equals(current().url)) showNativeHome();
    }

    private void showAdvisor() {
        if (advisorDialog != null && advisorDialog.isShowing()) return;
        advisorDialog = NetworkAdvisorDialog.show(this, this::advisorChanged);
    }

    private void advisorChanged() {
        renderPerformance();
        refreshAdvice(true);
    }

    /**
     * Asks the advisor for a profile at most every 10 seconds unless forced. It sends the manual
     * mode's percent, the reliable-browsing setting, whether more than one connection is selected,
     * and how many selected connections are available.
     */
    private void refreshAdvice(boolean force) {
        if (!resumed || destroyed || !advisor.enabled()) return;
        long now = SystemClock.elapsedRealtime();
        if (!force && now < nextAdviceCheck) return;
        nextAdviceCheck = now + 10_000;
        int paths = 0;
        for (ConnectionNetworks.Status route : ConnectionNetworks.get(this).snapshot()) {
            if (route.selected && route.available) paths++;
        }
        boolean stable = runtime.manualStableConnection(this);
        boolean combined = ConnectionSelection.selected(this).size() > 1;
        advisor.requestProfile(BandwidthSettings.manualMode(this).percent, stable, combined, paths,
                profile -> {
                    if (!destroyed && resumed && !Objects.equals(displayedAdvice, profile)) {
                        renderPerformance();
                    }
                });
    }

    private void showModes() {
        BrowsingModeDialog.show(this, this::modeChanged);
    }

    /**
     * A speed test is starting, so uploads stop and page loads are suspended until
     * onSampleFinished.
     */
    @Override
    public void onSampleStarted() {
        UploadService.stopAll(this);
        suspendPageLoads();
    }

    /**
     * Sets measuring and halts every tab's loading. A hidden failed document is stopped in full,
     * so it ends with an error instead of staying hidden.
     */
    void suspendPageLoads() {
        cancelPendingPageLoad(true);
        measuring = true;
        invalidateVideos();
        for (Tab tab : tabs) if (tab.web != null) {
            if (tab.failedDocumentHidden) stopDispatchedPage(tab, false);
            else {
                tab.web.stopLoading();
                tab.loading = false;
            }
            tab.web.onPause();
        }
        updateChrome();
    }

    /**
     * measuring is cleared before the destroyed check. Network blocking is put back according to
     * selected-connection support, and only the current WebView resumes, only when the activity is
     * resumed.
     */
    @Override
    public void onSampleFinished() {
        measuring = false;
        if (destroyed) return;
        for (Tab tab : tabs) {
            if (tab.web != null) tab.web.getSettings().setBlockNetworkLoads(
                    ConnectionSelection.hasSelection(this) && !runtime.supported);
        }
        if (current() != null && current().web != null && resumed) {
            current().web.onResume();
        }
        updateChrome();
    }

    /**
     * Builds the settings dialog in three collapsible groups. The ad-blocking switch affects
     * requests from now on, through the volatile field; the image switch is applied to every open
     * WebView at once.
     */
    private void showSettings() {
        if (settingsDialog != null && settingsDialog.isShowing()) return;
        LinearLayout body = column();
        body.setPadding(dp(16), dp(4), dp(16), dp(20));
        Button workloadModes = settingsAction(body,
                "Browsing mode · " + BandwidthSettings.manualMode(this).label,
                R.drawable.ic_tune);
        workloadModes.setOnClickListener(view -> BrowsingModeDialog.show(this, () -> {
            workloadModes.setText("Browsing mode · " + BandwidthSettings.manualMode(this).label);
            modeChanged();
        }));
        Button connections = settingsAction(body, "Connections", R.drawable.ic_connections);
        connections.setOnClickListener(view -> showConnections());
        Button appearance = settingsAction(body,
                "Appearance · " + (BrowserTheme.isDark(this) ? "Dark" : "Light"),
                BrowserTheme.isDark(this) ? R.drawable.ic_dark_mode : R.drawable.ic_light_mode);
        appearance.setOnClickListener(view -> toggleTheme());

        LinearLayout practical = column();
        Button priority = settingsAction(practical, connectionPriorityLabel(),
                R.drawable.ic_connections);
        priority.setOnClickListener(view -> ConnectionPriorityDialog.show(this, () -> {
            priority.setText(connectionPriorityLabel());
            modeChanged();
        }));
        Button stable = settingsAction(practical, stableConnectionLabel(), R.drawable.ic_reliable);
        stable.setOnClickListener(view -> showStableConnection(
                () -> stable.setText(stableConnectionLabel())));
        Button test = settingsAction(practical, "Test speed", R.drawable.ic_lightning);
        test.setOnClickListener(view -> DownloadSettingsDialog.show(this, this::modeChanged));
        Button advisorButton = settingsAction(practical, "AI advisor", R.drawable.ic_ai_advisor);
        advisorButton.setOnClickListener(view -> showAdvisor());

        LinearLayout privacy = column();
        Switch ads = settingsToggle(privacy, "Block ads & trackers", fastEnabled);
        ads.setOnCheckedChangeListener((view, enabled) -> {
            fastEnabled = enabled;
            store.prefs.edit().putBoolean("fast", enabled).apply();
            updateChrome();
        });
        Switch images = settingsToggle(privacy, "Hide images", lightEnabled);
        images.setOnCheckedChangeListener((view, enabled) -> {
            lightEnabled = enabled;
            store.prefs.edit().putBoolean("light", enabled).apply();
            for (Tab tab : tabs) if (tab.web != null) tab.web.getSettings().setBlockNetworkImage(enabled);
        });
        Switch saveHistory = settingsToggle(privacy, "Save history",
                store.prefs.getBoolean("historyEnabled", false));
        saveHistory.setOnCheckedChangeListener((view, enabled) ->
                store.prefs.edit().putBoolean("historyEnabled", enabled).apply());
        Button rules = settingsAction(privacy, "Ad blocking details", R.drawable.ic_shield);
        rules.setOnClickListener(view -> showRules());
        Button clear = settingsAction(privacy, "Clear browsing data", R.drawable.ic_reload);
        clear.setOnClickListener(view -> confirmClearData());
        Button policy = settingsAction(privacy, "Privacy & browser details", R.drawable.ic_shield);
        policy.setOnClickListener(view -> showPrivacy());

        LinearLayout more = column();
        Button defaultBrowser = settingsAction(more, "Default browser", R.drawable.ic_home);
        defaultBrowser.setOnClickListener(view -> defaultBrowser());
        Button externalBrowser = settingsAction(more,
                "External browser · " + ExternalBrowserSettings.label(this),
                R.drawable.ic_share);
        externalBrowser.setOnClickListener(view -> {
            if (externalBrowserDialog != null) externalBrowserDialog.dismiss();
            externalBrowserDialog = ExternalBrowserDialog.show(this,
                    () -> resumed && activityStarted && !destroyed,
                    () -> externalBrowser.setText("External browser · "
                            + ExternalBrowserSettings.label(this)));
        });
        Button hotspot = settingsAction(more, "Hotspot setup", R.drawable.ic_hotspot);
        hotspot.setOnClickListener(view -> showHotspot());
        Button notices = settingsAction(more, "Open-source notices", R.drawable.ic_bookmark);
        notices.setOnClickListener(view -> showNotices());
        TextView version = text("Version 7.27", 12, MUTED, false);
        add(more, version, 12);
        ConnectionUi.disclosure(this, body, "Privacy", privacy);
        ConnectionUi.disclosure(this, body, "Advanced", practical);
        ConnectionUi.disclosure(this, body, "App settings", more);

        ScrollView scroller = new ScrollView(this);
        scroller.setClipToPadding(false);
        scroller.addView(body);
        settingsDialog = new AlertDialog.Builder(this)
                .setTitle("Settings")
                .setView(scroller)
                .setPositiveButton("Done", null)
                .show();
    }

    private String connectionPriorityLabel() {
        return "Connection priority · " + ConnectionPriorityDialog.label(
                ConnectionPrioritySettings.selected(this));
    }

    private Button settingsAction(LinearLayout parent, String label, int icon) {
        Button action = button(label, false);
        action.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        action.setTextSize(14);
        action.setPadding(dp(8), dp(10), dp(8), dp(10));
        action.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.ic_chevron, 0);
        action.setCompoundDrawablePadding(dp(12));
        action.setCompoundDrawableTintList(ColorStateList.valueOf(BrowserUi.resolve(this, MUTED)));
        action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x227DD3C7), null,
                shape(Color.WHITE, 10)));
        add(parent, action, 2);
        return action;
    }

    /**
     * A switch row whose checked state is set before the caller attaches its listener, so the
     * listener does not fire for the starting value.
     */
    private Switch settingsToggle(LinearLayout parent, String label, boolean checked) {
        Switch value = new Switch(this);
        value.setText(label);
        value.setTextColor(BrowserUi.resolve(this, WHITE));
        value.setTextSize(14);
        value.setPadding(dp(8), dp(8), dp(8), dp(8));
        value.setMinHeight(dp(52));
        value.setSwitchPadding(dp(12));
        value.setChecked(checked);
        add(parent, value, 2);
        return value;
    }

    /**
     * Lists the bundled filter domains and the exact-host exceptions. Clearing exceptions removes
     * the saved preference and sets the in-memory set to empty.
     */
    private void showRules() {
        String sites = allowedSites.isEmpty() ? "None" : String.join("\n", allowedSites);
        new AlertDialog.Builder(this)
                .setTitle("Bundled blocking rules")
                .setMessage("Version 1 · manually curated\n\n"
                        + String.join("\n", RequestFilter.DOMAINS)
                        + "\n\nEach rule includes its subdomains. Resources from these domains are blocked only when they are third-party to the current page. "
                        + "The list is not comprehensive and does not inspect HTTPS content."
                        + "\n\nSite exceptions (exact hosts):\n" + sites)
                .setNeutralButton("Clear exceptions", (dialog, which) -> {
                    store.prefs.edit().remove("allowSites").apply();
                    allowedSites = Collections.emptySet();
                    updateChrome();
                })
                .setPositiveButton("Done", null)
                .show();
    }

    /**
     * Per-tab navigation state. WebView callbacks and the activity both read and write it on the
     * main thread, except url and navigationStopped, which the request filter also reads on a
     * worker thread.
     */
    private static final class Tab {
        /**
         * Null until the first load and after home, data clearing or a lost renderer.
         */
        WebView web;
        volatile String url = "about:blank";
        String title = "New tab";
        String error = "";
        /**
         * Address of a requested navigation that has not started yet; empty when nothing is
         * pending. pendingOrigin is the address the request began from, used to accept redirected
         * results.
         */
        String pendingUrl = "";
        String pendingOrigin = "";
        String previousUrl = "";
        boolean loading;
        volatile boolean navigationStopped;
        boolean needsReload;
        /**
         * failedDocumentHidden marks a kept but hidden WebView after fail. recoveryStarted records
         * that a new document has started in it, which allows revealRecoveredPage to show it.
         */
        boolean failedDocumentHidden;
        boolean recoveryStarted;
        /**
         * Whether this navigation may still use its one automatic GET retry.
         */
        boolean retryableGet;
        boolean explicitNavigation;
        long started;
        long elapsed;
        /**
         * BrowserPerformance id for the current navigation; 0 means none, and then
         * collectPerformance samples nothing.
         */
        long performanceId;
        /**
         * Atomic because shouldInterceptRequest increments it on a worker thread.
         */
        final AtomicInteger blocked = new AtomicInteger();
    }

    /**
     * Any navigation, tab change or new intent turns off the automatic reload after a site reset,
     * so it cannot override what the user did.
     */
    private void cancelSiteResetReload() {
        SiteReset reset = siteReset;
        if (reset != null) reset.reload = false;
    }

    /**
     * Called by the ticker. Once data removal ends, the current page gets a reload prompt instead
     * of loading again on its own.
     */
    private void checkDataRemovalFinished() {
        if (!awaitingDataRemoval || runtime.clearingData) return;
        awaitingDataRemoval = false;
        Tab tab = current();
        if (tab != null && !"about:blank".equals(tab.url)) {
            tab.needsReload = false;
            tab.error = "Website data removal finished. Tap Reload page to continue.";
            if (tab.web != null) tab.web.resumeTimers();
            showTab(selected);
        }
    }

    /**
     * Offers to reset one site's data. When BrowserSiteData says the WebView cannot do that, the
     * dialog points to Settings instead.
     */
    private void confirmResetSite() {
        Tab tab = current();
        if (tab == null || !toolsCurrent(tab, tab.url)
                || !BrowserPolicy.isHttp(tab.url)) return;
        String url = tab.url;
        String host = BrowserPolicy.host(url);
        if (!BrowserSiteData.operations.supported()) {
            resetSiteDialog = new AlertDialog.Builder(this)
                    .setTitle("Update WebView to reset a website")
                    .setMessage("This Android System WebView version cannot remove one website’s "
                            + "data. Update WebView to use this action. Clear browsing "
                            + "data in Settings removes data for every website.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Settings", (dialog, which) -> {
                        if (toolsCurrent(tab, url)) showSettings();
                    })
                    .show();
            return;
        }
        resetSiteDialog = new AlertDialog.Builder(this)
                .setTitle("Reset this website?")
                .setMessage("Remove cookies, cache and stored website data for " + host
                        + " and its site family, including subdomains. This may sign you out "
                        + "of that website. Open pages pause during the reset. Unfinished "
                        + "pages need Reload to continue.\n\nThe page reloads after the reset. "
                        + "If verification appears, allow it to finish and tap Reload once.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset and reload", (dialog, which) -> {
                    if (toolsCurrent(tab, url)) resetSite(tab, url);
                })
                .show();
    }

    /**
     * Marks data as being cleared and stops every open WebView. Tabs that were idle and fully
     * loaded are listed for restoring, and the rest will need Reload. A removal call that throws
     * finishes the reset at once as failed.
     */
    private void resetSite(Tab target, String url) {
        if (runtime.clearingData) return;
        cancelPendingPageLoad(false);
        cancelFile();
        invalidateVideos();
        SiteReset reset = new SiteReset(target, url);
        siteReset = reset;
        runtime.clearingData = true;
        for (Tab tab : tabs) {
            if (tab.web == null) continue;
            if (!tab.loading && !tab.needsReload && !tab.navigationStopped) {
                reset.restore.add(tab);
            }
            stopDispatchedPage(tab, false);
            tab.web.onPause();
        }
        if (target.web != null) target.web.pauseTimers();
        showMessagePage("Resetting website", "Removing stored data for this website…");
        updateChrome();
        try {
            reset.site = BrowserSiteData.operations.delete(url,
                    runtime.main::post, () -> finishSiteReset(reset, true));
        } catch (RuntimeException removalFailure) {
            finishSiteReset(reset, false);
        }
    }

    /**
     * Runs only for the reset that is still in progress. Pages on the reset site family need
     * Reload; listed idle tabs resume; other tabs get a paused message. The original page reloads
     * only if nothing cancelled the reload and that tab and URL are still current.
     */
    private void finishSiteReset(SiteReset reset, boolean success) {
        if (siteReset != reset) return;
        siteReset = null;
        runtime.clearingData = false;
        if (destroyed) return;
        awaitingDataRemoval = false;
        if (resumed && current() != null && current().web != null) current().web.resumeTimers();
        // The site family reported by the removal is preferred, and the host of the page URL is
        // used when none was reported.
        String resetHost = reset.site == null ? "" : BrowserPolicy.host("https://" + reset.site);
        if (resetHost.isEmpty()) resetHost = BrowserPolicy.host(reset.url);
        for (Tab tab : tabs) {
            if (tab.web == null) continue;
            if (success && RequestFilter.belongsTo(BrowserPolicy.host(tab.url), resetHost)) {
                tab.error = "Website data was reset. Tap Reload page to continue.";
                tab.needsReload = false;
                continue;
            }
            if (reset.restore.contains(tab)) {
                tab.navigationStopped = false;
                tab.web.getSettings().setBlockNetworkLoads(
                        ConnectionSelection.hasSelection(this) && !runtime.supported);
                if (tab == current() && resumed) tab.web.onResume();
            } else {
                tab.error = "Page loading was paused. Tap Reload page to continue.";
                tab.needsReload = false;
            }
        }
        if (success && reset.reload && resumed && activityStarted && current() == reset.tab
                && reset.url.equals(reset.tab.url)) {
            reloadCurrent();
            toast("Website data reset.");
            return;
        }
        showTab(selected);
        updateChrome();
        toast(success
                ? "Website data reset. Reload the page when you are ready."
                : "Website reset could not complete. Try again after updating WebView.");
    }

    /**
     * Clears browsing data after confirmation. Full storage deletion is used when the WebView
     * supports it, otherwise only WebStorage and cookies are removed. clearingData stays set until
     * the asynchronous removal reports back.
     */
    private void confirmClearData() {
        if (runtime.clearingData) {
            toast("Finishing browsing-data removal…");
            return;
        }
        boolean fullRemoval;
        try {
            fullRemoval = WebViewFeature.isFeatureSupported("DELETE_BROWSING_DATA");
        } catch (RuntimeException error) {
            fullRemoval = false;
        }
        String body = "This closes every tab and clears cookies, WebView cache, recent history and saved tab URLs. "
                + "Websites will sign you out. Bookmarks, downloaded files and browser settings stay.";
        body += fullRemoval
                ? " Website storage will also be fully removed."
                : "\n\nThis WebView version has limited storage-clearing support. Some site storage may remain. "
                + "For complete removal, update WebView or use Android Settings → Apps → The Amazing Browser → Storage → Clear storage "
                + "(also removes bookmarks and settings).";
        boolean complete = fullRemoval;
        new AlertDialog.Builder(this)
                .setTitle("Clear browsing data?")
                .setMessage(body)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear data", (dialog, which) -> {
                    if (runtime.clearingData) {
                        toast("Finishing browsing-data removal…");
                        return;
                    }
                    runtime.clearingData = true;
                    BrowserPerformance.get().clear();
                    cancelFile();
                    // Each tab's cache, history and form data are cleared before its WebView is
                    // destroyed. The list then becomes a single blank tab.
                    for (Tab tab : tabs) {
                        if (tab.web != null) {
                            tab.web.clearCache(true);
                            tab.web.clearHistory();
                            tab.web.clearFormData();
                        }
                        destroyWeb(tab);
                    }
                    tabs.clear();
                    tabs.add(new Tab());
                    selected = 0;
                    // A temporary WebView clears the shared cache and form data even when no tab
                    // had a WebView.
                    WebView temporary = new WebView(this);
                    temporary.clearCache(true);
                    temporary.clearHistory();
                    temporary.clearFormData();
                    temporary.destroy();
                    store.prefs.edit().remove("history").remove("tabs").remove("selectedTab").apply();
                    showTab(0);
                    if (complete) {
                        WebStorageCompat.deleteBrowsingData(WebStorage.getInstance(), () -> {
                            runtime.clearingData = false;
                            if (!destroyed) toast("Browsing data cleared.");
                        });
                    } else {
                        WebStorage.getInstance().deleteAllData();
                        CookieManager.getInstance().removeAllCookies(value -> {
                            CookieManager.getInstance().flush();
                            runtime.clearingData = false;
                            if (!destroyed) {
                                toast("Cookies, cache and history cleared. Some site storage may remain on this WebView version.");
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * On API 29 and later, asks for the browser role when it is available and not yet held
     * (request 61). Otherwise it opens the system default-apps settings, and if that fails it
     * shows a toast with directions.
     */
    private void defaultBrowser() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager roles = getSystemService(RoleManager.class);
                if (roles.isRoleAvailable(RoleManager.ROLE_BROWSER) && !roles.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_BROWSER), 61);
                    return;
                }
            }
            startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        } catch (RuntimeException error) {
            toast("Open Android Settings → Apps → Default apps → Browser.");
        }
    }

    /**
     * Splits the details text at blank lines into twelve pages that match topics by index. Index
     * 5, the connection-merging page, gets the reliable-browsing text appended.
     */
    private void showPrivacy() {
        String[] pages = (
                "Your pages are rendered by Android System WebView. Keep WebView or Chrome updated. This app has no account, app ads or remote browsing gateway. "
                        + "Opening Cast uses Google Cast services for device discovery, sessions and documented device/app diagnostics; Google policies apply. Websites and your chosen search provider receive "
                        + "normal visits and their own policies apply. Searches go to DuckDuckGo only when you submit them; there are no search suggestions or app-driven preloads.\n\n"
                        + "Cookies and site storage are kept by WebView. Third-party cookies are off. Open-tab URLs and bookmarks are stored privately on this phone with app backup disabled. "
                        + "Recent history is optional and off by default. This is not an incognito browser.\n\n"
                        + "Ad blocking is off by default. Your saved choice is kept. When enabled, it uses a small known domain list. Light mode blocks network images. The standard Chromium cache respects website cache headers; private pages are not forced into a cache.\n\n"
                        + "On supported WebView versions, web connections go through a loopback proxy on this phone. HTTPS remains encrypted end-to-end. The proxy supports public HTTPS on ports 443, 8080 and 8443. HTTP links are upgraded; HTTP-only and private-network sites are unsupported. There is no insecure fallback.\n\n"
                        + "Network scheduling runs automatically and gives browsing priority over competing managed transfers. Calls, latency and device resource pressure can reduce transfer work. Capacity is estimated from app-managed I/O. Page performance keeps up to 64 numeric navigation samples in memory, without URLs or page contents. Browsing, Downloads and Uploads each have their own saved mode. Browsing mode controls parallel DNS lookups and the wait before trying another public server address. Download and Upload modes set worker limits for their respective managed transfers. Standard+, Balanced, Performance and Beast Mode allow up to 4, 8, 16 and 32 workers for eligible transfers. File size, server support, connection priority and device conditions can reduce that number. With Known connection speed enabled, those presets target 25%, 50%, 75% and 99% of configured speed for each activity. Supported app traffic shares the connection’s total budget. Unknown directions remain uncapped. Higher presets can use more connections, battery or data. Speed tests are optional. Optional saved speed-test estimates only help distribute work across selected connections; unmeasured connections remain usable. Managed downloads adapt admission of new range requests from observed useful throughput. Existing healthy requests finish safely. These preset identifiers describe concurrency. Adaptive scheduling paces supported app traffic within learned budgets. ISP limits, server limits and physical radio capacity still apply. Other apps, WebRTC, older Android-managed downloads and hotspot traffic that bypasses the sharing proxy are outside these controls.\n\n"
                        + "Merge connections can place separate browser connections and download parts on different selected Internet networks exposed by Android. Each connection still uses one network. Wi-Fi 2 requires two distinct simultaneous Internet Wi-Fi networks; dual-band alone is insufficient. Bluetooth requires Internet tethering from another device. Enable USB tethering on the device sharing internet, then connect a data cable to this receiving phone. Opening Connections asks Android to bring up the wired link. Select USB tethering for a recognized USB link. If this phone reports the cable as Ethernet, tap Use Ethernet-reported cable, then Save. The app can try a configured wired link that Android uses as its default while internet validation is pending. Cellular and tethering data charges may apply. If no selected connection is ready, new app traffic cannot start on an unselected network. Connect a selected network, then reload pages; active downloads reconnect automatically. WebView proxy support is required for selected browser routing. Applying choices lets active downloads reconnect automatically using the updated selection. Open page connections close; reload pages to continue. Resumable uploads recover on an available connection. If the destination may already have received an ordinary upload, check it before retrying.\n\n"
                        + "New file downloads automatically use up to 32 verified parts for large supported files and a visible background transfer. Temporary connection failures wait and retry automatically. Completed files are copied to Downloads / The Amazing Browser (choose Downloads once on Android 8/9); those public copies remain after uninstall. A private recovery copy is kept as well. Smaller files use fewer parts; unsupported servers use one connection. File links and progress are saved privately for resume; downloads do not copy browser cookies or sign-in credentials. Speed tests use up to 25 MB per tested connection with Cloudflare, only after your confirmation. The combined test runs selected connections together; live rates show app traffic, not the whole phone.\n\n"
                        + "Hotspot setup offers an optional local sharing proxy for trusted, paired devices. Android still controls the hotspot radio and Wi-Fi generation. The receiving device must first pair, then use the displayed manual proxy address. Only supported proxy-aware web traffic uses the current selected paths and performance mode; games, calls, UDP and apps ignoring the proxy can bypass it. Pairing codes grant session access and must remain private. Stop sharing to revoke paired access, and remove the receiving device proxy when finished. Mobile data charges may apply.\n\n"
                        + "Cast opens the device picker directly. It shows compatible Google Cast receivers, not every device on Wi-Fi. Exposed page video links are read only after your Cast gesture. Completed managed videos also have Cast file in Downloads and Saved files; the selected receiver streams the saved file from your phone over local HTTP on the shared Wi-Fi. Keep the phone connected. This does not upload the file to our servers or expose the rest of the folder. Casting does not mirror the screen or bypass protected players. Cross-origin embedded players, page-only streams and sign-in requirements can prevent casting. Browser cookies and sign-in headers are not copied. Direct TV playback is fetched by the TV and is outside this phone's connection choices and performance mode. Supported video relayed through this phone uses its selected connections and performance mode; keep the phone connected while relaying. The Google Cast SDK contacts Google for its discovery and session functions and documented diagnostics.\n\n"
                        + "Camera, microphone and location requests are denied. File selection uses Android’s file picker. Uploads lists website file handoffs as metadata only: filename, size when available and website origin. The website controls that transfer; this app does not observe its file progress or completion. Managed uploads require a file or source link and a receiving upload link. Source links, upload links and progress are stored privately. Prepared source copies are removed after server success or when you remove the record. Stopped uploads may retain a private copy for an explicit retry; retrying can send the file again. Upload links may contain private tokens, so share them carefully. Managed uploads do not require a speed test. They use the current connection setup and Upload mode. Automatic checks for supported tus parallel uploads before sending; ordinary PUT and form POST still send one stream. Tus session links and offsets stay private for automatic recovery and manual Resume. Confirmed rate measures server-acknowledged progress, not instantaneous wire speed. Uncertain creation or finalization results require checking the destination rather than replaying. Removing a record does not delete destination files or unfinished parts. External app links always require a gesture and confirmation. SSL warnings cannot be bypassed.\n\n"
                        + "Server backup is optional and off for each new managed download or upload. Checking it copies the file and, for a source link, that link to our Spaceship servers in Singapore and the US. Each server keeps a verified copy before the phone download or destination upload starts, so preparation adds a delay. Website file-picker handoffs are never backed up. The limit is 10 GB per file within a shared 50 GB pool, not a reservation for each person; full or unavailable servers can prevent a backup. Phone backup and restore traffic is subject to app network scheduling and can incur data charges. Server capture and replication use server traffic. Private access details stay in the app; there is no public file link or server file list. Access ends 72 hours after first server acceptance, including preparation, and retrying does not extend it. The service deletes expired data; a powered-off server can physically clean up only after it restarts. Delete server backup requests removal of both copies, retaining a pending request while a server is unreachable. Files already saved on the phone and files sent to an upload destination are unchanged. Uninstall removes the phone's private records and deletion controls; server expiry still applies. Backup lets this app resume from a verified source; an ordinary upload destination still starts from the beginning on an explicit Retry. No automatic destination replay or fallback to a direct source occurs. These limits describe the running service, not a guarantee about any hosting-provider disaster-recovery snapshot.\n\n"
                        + "The AI advisor is on by default. Existing saved off choices are kept. You can turn it off in Settings under Advanced → AI advisor. "
                        + "While on, performance settings, the number of ready approved connections and numeric transfer measurements are sent through Lakeside Relay to OpenAI. AI requests omit visited URLs, file names, file contents and browsing history. The server requests no stored OpenAI response. OpenAI processing and retention policies still apply. Advice is checked against your approved connections, saved modes, transfer limits and server capabilities. Local tuning remains available if the service is unavailable."
        ).split("\n\n");
        pages[5] += " Reliable browsing is off by default when no choice has been saved. "
                + "An existing On or Off choice is kept. With it off, new encrypted page "
                + "connections can use different available selected networks for website "
                + "resources. A website may reuse one encrypted connection for several "
                + "resources. Turning it on keeps websites on one selected connection while "
                + "that connection is available. New page loads can use another available "
                + "selected connection if the first is lost. Open pages may need Reload. "
                + "Downloads and uploads keep their own connection settings. Wi-Fi and "
                + "mobile data are selected by default when no connection choices have "
                + "been saved. Mobile data charges may apply. Existing saved connection "
                + "choices, including an empty selection, are kept. Bluetooth tethering, "
                + "USB tethering and Ethernet / USB cable are used only after you select "
                + "them. With no selected connections, Android chooses the network. "
                + "Saving a change stops open pages until you reload them.";
        String[] topics = {
                "Websites & services", "Data on this phone", "Ads & images", "Secure connections",
                "Performance modes", "Merge connections", "Downloads & speed tests", "Hotspot sharing", "Video casting", "Files & uploads", "Optional server backups", "AI advisor"
        };
        new AlertDialog.Builder(this)
                .setTitle("Privacy & browser details")
                .setItems(topics, (dialog, which) -> new AlertDialog.Builder(this)
                        .setTitle(topics[which])
                        .setMessage(pages[which])
                        .setPositiveButton("Done", null)
                        .show())
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Reads a bundled notice in 2,048-byte chunks, up to 30,000 bytes. For example, after 14 full
     * reads the output holds 28,672 bytes, so the next read asks for only 1,328. A missing asset
     * shows a toast.
     */
    private void showNotices() {
        String[] files = {
                "THIRD-PARTY-NOTICES.txt",
                "APACHE-2.0.txt",
                "DESUGAR-LICENSE.txt",
                "ZXING-LICENSE.txt",
                "PUBLIC-SUFFIX-NOTICE.txt",
                "PUBLIC-SUFFIX-MPL-2.0.txt"
        };
        new AlertDialog.Builder(this)
                .setTitle("Open-source notices")
                .setItems(files, (dialog, which) -> {
                    try (
                            InputStream input = getAssets().open("licenses/" + files[which]);
                            ByteArrayOutputStream output = new ByteArrayOutputStream()
                    ) {
                        byte[] buffer = new byte[2_048];
                        while (output.size() < 30_000) {
                            int count = input.read(buffer, 0,
                                    Math.min(buffer.length, 30_000 - output.size()));
                            if (count <= 0) break;
                            output.write(buffer, 0, count);
                        }
                        new AlertDialog.Builder(this)
                                .setTitle(files[which])
                                .setMessage(output.toString("UTF-8"))
                                .setPositiveButton("Done", null)
                                .show();
                    } catch (IOException error) {
                        toast("License notices are bundled in the source package.");
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Clears focus first, so updateChrome can write the tab's URL back into the field, then hides
     * the keyboard.
     */
    private void hideKeyboard() {
        address.clearFocus();
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(address.getWindowToken(), 0);
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(sizeSp);
        result.setTextColor(BrowserUi.resolve(this, color));
        result.setLineSpacing(dp(3), 1);
        if (bold) result.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return result;
    }

    private Button button(String caption, boolean primary) {
        return BrowserUi.button(this, caption, primary);
    }

    private EditText field(String hint, String value, boolean numeric) {
        EditText field = new EditText(this);
        field.setTextColor(BrowserUi.resolve(this, WHITE));
        field.setHintTextColor(BrowserUi.resolve(this, MUTED));
        field.setTextSize(16);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setText(value);
        field.setMinHeight(dp(54));
        field.setPadding(dp(14), dp(10), dp(14), dp(10));
        field.setBackground(shape(NAVY, 12));
        field.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT);
        return field;
    }

    private LinearLayout card(LinearLayout parent, int topDp) {
        LinearLayout card = column();
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        card.setBackground(shape(CARD, 14));
        add(parent, card, topDp);
        return card;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        return BrowserUi.shape(this, color, radiusDp);
    }

    /**
     * Adds the view at full width and content height, with the top margin given in dp.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(8) gives 22.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * State of one site reset: the tab and URL it began on, the idle tabs to restore, and the site
     * family that the removal reported. reload starts true and is cleared by
     * cancelSiteResetReload.
     */
    private static final class SiteReset {
        final Tab tab;
        final String url;
        final ArrayList<Tab> restore = new ArrayList<>();
        boolean reload = true;
        String site;

        SiteReset(Tab initialTab, String initialUrl) {
            tab = initialTab;
            url = initialUrl;
        }
    }
}
