/*
 * Keeps one process-wide browser runtime that starts a local proxy on a single worker thread and
 * points WebView at it through a proxy override. prepare queues completion callbacks, and finish
 * runs them once startup succeeds, is unsupported or fails. The route selection object is shared
 * between this class and the proxy, so stable-connection and merge changes are pushed into it in
 * place. The proxy's budget is also adjusted in place, without restarting the proxy. syncMode
 * re-applies the connection priority and advisor settings whenever the mode may have changed.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.BrowserProxy;
import com.zenretec.amazingfastbrowsing.net.BrowserRoutes;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.RateSettings;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.net.TrafficPriority;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BrowserRuntime {
    /**
     * Created lazily by get; the rest of the app reads proxy, routing and the status flags through
     * this single instance.
     */
    private static BrowserRuntime instance;

    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> callbacks = new ArrayList<>();
    BrowserProxy proxy;
    RateSettings settings;
    /**
     * Written on the main thread once prepare builds the routes, and read by the settings methods.
     * It stays null until then, and it also stays null when proxy override is unsupported.
     */
    private volatile BrowserRoutes routing;
    /**
     * Remembers the merge permission from the last sync, so routes are cleared only when that
     * permission actually flips. It starts true, so a first sync that disallows merging clears the
     * routes.
     */
    private boolean allowMerge = true;
    volatile boolean supported;
    volatile boolean ready;
    volatile boolean starting;
    volatile String error = "";
    volatile boolean budgetEnabled;
    volatile boolean clearingData;

    static synchronized BrowserRuntime get() {
        if (instance == null) instance = new BrowserRuntime();
        return instance;
    }

    /**
     * callbacks has no lock, and the asynchronous paths call finish through the main handler, so
     * prepare should be called on the main looper too. Each done is run exactly once, either right
     * away or from finish.
     */
    void prepare(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        syncMode(app);
        // Nothing in this class clears error, so after a failed start every later call returns at
        // once without retrying.
        if (ready || !error.isEmpty()) {
            done.run();
            return;
        }
        callbacks.add(done);
        // A second caller during startup only queues its callback. The single pending start will
        // run it.
        if (starting) return;
        starting = true;
        try {
            supported = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
        } catch (RuntimeException e) {
            supported = false;
        }
        // Without proxy override the runtime reports ready with no proxy, so callers must not
        // assume proxy is set when ready is true.
        if (!supported) {
            ready = true;
            starting = false;
            finish();
            return;
        }
        // The same routes object goes to the proxy and to the routing field, so later setStable
        // and clear calls reach the running proxy.
        BrowserRoutes selectedRoutes = new BrowserRoutes(ConnectionNetworks.get(app));
        selectedRoutes.setStable(stableConnection(app));
        routing = selectedRoutes;
        // The proxy is built and started off the main thread. start returns the local port, which
        // is needed for the proxy rule below.
        worker.execute(() -> {
            try {
                SharedRateBudget tuned = BandwidthSettings.budget(app,
                        PerformanceTuning.Workload.BROWSING);
                BrowserProxy started = new BrowserProxy(
                        tuned.withPriority(AdaptiveBandwidthController.Priority.INTERACTIVE),
                        selectedRoutes);
                int port = started.start();
                main.post(() -> {
                    try {
                        proxy = started;
                        // removeImplicitRules drops WebView's default bypass for localhost and
                        // link-local hosts, so those requests also go through the local proxy.
                        ProxyConfig config = new ProxyConfig.Builder()
                                .addProxyRule("http://127.0.0.1:" + port)
                                .removeImplicitRules()
                                .build();
                        // main::post makes the completion listener run on the main thread. ready
                        // is set only after WebView confirms the override, and then syncMode runs
                        // again now that proxy exists.
                        ProxyController.getInstance().setProxyOverride(
                                config, main::post, () -> {
                                    ready = true;
                                    starting = false;
                                    syncMode(app);
                                    finish();
                                });
                    } catch (RuntimeException e) {
                        started.close();
                        error = "The local browser connection could not be installed. "
                                + "Restart the app or update Android System WebView.";
                        starting = false;
                        finish();
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    error = "The local browser connection could not start. "
                            + "Close and reopen the app to retry.";
                    starting = false;
                    finish();
                });
            }
        });
    }

    /**
     * The queue is copied and cleared before running callbacks, so a callback that calls prepare
     * again adds to a fresh list and is not run twice in this loop.
     */
    private void finish() {
        List<Runnable> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Runnable callback : waiting) callback.run();
    }

    /**
     * Priority order: REDUNDANT traffic priority always forces stable; otherwise an advisor
     * profile, if present, decides; only when there is none is the user's saved switch used.
     */
    boolean stableConnection(Context context) {
        if (ConnectionPrioritySettings.selected(context) == TrafficPriority.REDUNDANT) {
            return true;
        }
        NetworkAdviceBridge.Profile advisor = NetworkAdviceBridge.effectivePolicy();
        return advisor == null
                ? manualStableConnection(context)
                : advisor.reliableBrowsing();
    }

    boolean manualStableConnection(Context context) {
        try {
            return context.getApplicationContext()
                    .getSharedPreferences("browser", Context.MODE_PRIVATE)
                    .getBoolean("stableConnection", false);
        } catch (ClassCastException removedSettingType) {
            return false;
        }
    }

    /**
     * The saved switch may not change the effective value, for example under REDUNDANT priority.
     * The proxy's connections are dropped only when the effective value on the routes actually
     * flips.
     */
    void setStableConnection(Context context, boolean enabled) {
        Context app = context.getApplicationContext();
        app.getSharedPreferences("browser", Context.MODE_PRIVATE).edit()
                .putBoolean("stableConnection", enabled).apply();
        boolean effective = stableConnection(context);
        BrowserRoutes selectedRoutes = routing;
        boolean changed = selectedRoutes != null && selectedRoutes.isStable() != effective;
        if (selectedRoutes != null) selectedRoutes.setStable(effective);
        if (changed) {
            BrowserProxy current = proxy;
            if (current != null) current.disconnectAll();
        }
    }

    /**
     * Runs the setting appliers in a fixed order and then re-syncs routing. It clears the cached
     * RateSettings, and it turns the budget on at the live proxy if one exists.
     */
    void syncMode(Context context) {
        ConnectionPrioritySettings.apply(context);
        NetworkAdvisor.get(context);
        BandwidthSettings.sharedBudget(context);
        syncAdvisorRouting(context);
        settings = null;
        budgetEnabled = false;
        BrowserProxy current = proxy;
        if (current != null) current.setBudgetEnabled(true);
    }

    private void syncAdvisorRouting(Context context) {
        BrowserRoutes selectedRoutes = routing;
        boolean stable = stableConnection(context);
        boolean mergeAllowed = ConnectionSelection.allowsMerging();
        if (selectedRoutes != null && allowMerge != mergeAllowed) {
            selectedRoutes.clear();
        }
        if (selectedRoutes != null) selectedRoutes.setStable(stable);
        allowMerge = mergeAllowed;
    }

    /**
     * Returns the retained route's pathKey only when it is a ConnectionNetworks.Route. Otherwise,
     * and before routing exists, it returns an empty string.
     */
    String stablePathKey() {
        BrowserRoutes selectedRoutes = routing;
        if (selectedRoutes == null) return "";
        ConnectionRoute route = selectedRoutes.retainedIfAvailable();
        return route instanceof ConnectionNetworks.Route
                ? ((ConnectionNetworks.Route) route).pathKey
                : "";
    }
}
