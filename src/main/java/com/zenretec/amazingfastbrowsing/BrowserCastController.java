/*
 * Casts web page videos or downloaded files from the browser activity to a Google Cast device. A
 * request starts in show() or castDownload(), which sets up the shared CastContext once. It then
 * opens a device chooser, or, when a session is already connected, begins playback or shows a
 * panel of videos found through Host. The session listener resumes a stored choice after the
 * chooser's connection succeeds. Each asynchronous step captures an epoch ticket and the session
 * id, and its result is dropped when either has changed or the controller is hidden or closed.
 * Relayed playback gets a stream URL from CastRelayService; direct playback first checks that the
 * video host resolves only to allowed public addresses.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The owning activity must call onStart and onStop around visibility, and close once at the end.
 * After close, every public entry point and every asynchronous callback returns early through the
 * closed flag.
 */
final class BrowserCastController implements AutoCloseable {
    /**
     * Host supplies page videos asynchronously through a consumer and tells whether a discovery
     * result still matches the page on screen. pause is called only after a cast load of a page
     * video succeeds.
     */
    interface Host {
        void discover(Consumer<PageVideos.Result> consumer);

        boolean isCurrent(PageVideos.Result result);

        void pause(PageVideos.Video video);
    }

    /**
     * A video chosen but not yet loaded, kept while the user picks a device. Page videos use
     * downloadId 0 and take title and mime from the video. Downloads carry a negative id, with
     * result and video null.
     */
    private record Pending(PageVideos.Result result, PageVideos.Video video, boolean relay, long downloadId,
            String title, String mime) {
        Pending(PageVideos.Result result, PageVideos.Video video, boolean relay) {
            this(result, video, relay, 0L, video.title, video.mime);
        }

        /**
         * True only for downloads, because castDownload accepts only negative ids and the
         * three-argument constructor always stores 0.
         */
        boolean local() {
            return downloadId < 0;
        }
    }

    private final FragmentActivity activity;
    private final Host host;
    /**
     * The worker's link check posts its outcome back through this handler, so controller state is
     * read and changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One background thread, used as the executor for CastContext setup and for the blocking DNS
     * lookup in begin; close shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private DeviceChooser chooser;
    private CastContext cast;
    // Incremented to invalidate callbacks belonging to earlier requests.
    private long epoch;
    /**
     * The choice waiting for a connected session; begin clears it before acting so a later session
     * callback cannot replay it.
     */
    private Pending pending;
    /**
     * Set while CastContext setup is in flight, so repeated Cast taps do not start a second setup.
     */
    private boolean initializing;
    /**
     * Set when this controller opens the chooser; only then do session start and resume callbacks
     * continue the request.
     */
    private boolean connectRequested;
    private boolean visible;
    /**
     * Whether a show or castDownload request still wants ready() to run once setup finishes;
     * cancelRequest clears it.
     */
    private boolean requestActive;
    private boolean closed;
    /**
     * True while a relay stream is being prepared, so onStop can stop the relay service before it
     * finishes.
     */
    private boolean preparing;
    /**
     * Registered only after CastContext setup succeeds, and removed in close.
     */
    private final SessionManagerListener<CastSession> sessions = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // Sessions this controller did not ask for are ignored here. After a requested
            // connect, the stored choice is played, or the panel opens with auto-play allowed.
            if (connectRequested) {
                connectRequested = false;
                dismissChooser();
                if (pending != null) {
                    begin(pending);
                } else if (visible) {
                    showPanel(true);
                }
            }
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            // A failed connect drops the stored choice; the error code from the framework is shown
            // to the user.
            cancelRequest();
            dismissChooser();
            if (visible) {
                message("Could not connect", "Keep both devices on the same Wi-Fi and try again. Guest networks may block discovery. Error " + error + ".");
            }
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // While a connect from the chooser is outstanding, for example when the old session
            // ends during a device switch, the stored choice is kept for the new session. The
            // relay is always stopped.
            if (!connectRequested) {
                cancelRequest();
            }
            CastRelayService.stop(activity);
            if (visible) {
                toast("Casting disconnected");
            }
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is handled like a new one, but only when this controller requested
            // the connect.
            if (connectRequested) {
                connectRequested = false;
                dismissChooser();
                if (pending != null) {
                    begin(pending);
                } else if (visible) {
                    showPanel(true);
                }
            }
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            cancelRequest();
            dismissChooser();
            CastRelayService.stop(activity);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            // A suspended session stops the relay and cancels the request unless a connect is
            // still pending.
            if (!connectRequested) {
                cancelRequest();
            }
            CastRelayService.stop(activity);
        }
    };

    BrowserCastController(FragmentActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    void onStart() {
        visible = true;
    }

    /**
     * Cancels the request, stops a relay that is still preparing, and closes both dialogs, so
     * nothing pops up while the activity is hidden.
     */
    void onStop() {
        visible = false;
        cancelRequest();
        if (preparing) {
            CastRelayService.stop(activity);
            preparing = false;
        }
        dismiss();
        dismissChooser();
    }

    boolean connected() {
        CastSession session = session();
        return session != null && session.isConnected();
    }

    /**
     * Each tap starts a fresh request and discards any earlier stored choice before setup
     * continues.
     */
    void show() {
        if (closed || !visible) {
            return;
        }
        cancelRequest();
        requestActive = true;
        initialize();
    }

    /**
     * Only negative ids other than Long.MIN_VALUE with an MP4 or WebM type are cast. For example,
     * id -7 named "clip.mp4" with type null becomes a stored local choice, and id 12 shows the
     * error message.
     */
    void castDownload(long id, String name, String contentType) {
        if (closed || !visible) return;
        cancelRequest();
        String mime = downloadMime(name, contentType);
        if (id < 0 && id != Long.MIN_VALUE && !mime.isEmpty()) {
            pending = new Pending(null, null, true, id, BrowserPolicy.safeText(name, 120), mime);
            requestActive = true;
            initialize();
        } else {
            message("Cannot cast this file", "Choose a completed MP4 or WebM video downloaded by this app.");
        }
    }

    /**
     * The declared type wins when it is MP4 or WebM. A missing or generic binary type falls back
     * to the file name's extension, and any other declared type returns an empty string. For
     * example, "Video/MP4; codecs=avc1" gives "video/mp4", "text/html" with "a.mp4" gives "", and
     * null with "Clip.WEBM" gives "video/webm".
     */
    static String downloadMime(String name, String contentType) {
        String base = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (base.equals("video/mp4") || base.equals("video/webm")) return base;
        if (!base.isEmpty() && !base.equals("application/octet-stream") && !base.equals("application/binary")) {
            return "";
        }
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4")) return "video/mp4";
        return lower.endsWith(".webm") ? "video/webm" : "";
    }

    /**
     * After the first success, the cached CastContext is reused directly. While setup is running,
     * a repeat call only shows a toast; because requestActive stays set, the success listener
     * still calls ready().
     */
    private void initialize() {
        if (cast != null) {
            ready();
            return;
        }
        if (initializing) {
            toast("Preparing Google Cast…");
            return;
        }
        // Without Play services the shared CastContext cannot be created, so the user is told why
        // and nothing else changes.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            message("Google Cast needs Google Play services", "Install or update Google Play services on this phone, then try Cast again. Your browser still works without casting.");
            return;
        }
        initializing = true;
        toast("Preparing Google Cast…");
        try {
            CastContext.getSharedInstance(activity.getApplicationContext(), worker)
                .addOnSuccessListener(result -> {
                    initializing = false;
                    if (closed) {
                        return;
                    }
                    cast = result;
                    cast.getSessionManager().addSessionManagerListener(sessions, CastSession.class);
                    // The request may have been cancelled or the activity hidden while setup ran;
                    // in that case the context is kept but nothing is shown.
                    if (visible && requestActive) {
                        ready();
                    }
                })
                .addOnFailureListener(error -> {
                    initializing = false;
                    if (!closed && visible) {
                        message("Cast unavailable", "Google Cast could not initialize. Check Google Play services and your connection, then try again.");
                    }
                });
        } catch (RuntimeException error) {
            initializing = false;
            message("Cast unavailable", "Google Cast could not initialize on this phone.");
        }
    }

    /**
     * Routes an active request to the device picker when there is no connection, to playback when
     * a choice is stored, and otherwise to the video panel without auto-play.
     */
    private void ready() {
        if (closed || !visible || !requestActive) {
            return;
        }
        if (!connected()) {
            showDevicePicker();
        } else if (pending != null) {
            begin(pending);
        } else {
            showPanel(false);
        }
    }

    /**
     * Returns null before setup and whenever the session manager throws, so callers only need a
     * null check.
     */
    private CastSession session() {
        try {
            return cast == null ? null : cast.getSessionManager().getCurrentCastSession();
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * A fragment shown after the state is saved would fail its transaction, so the picker is
     * skipped then. Setting connectRequested lets the session listener continue the request, and
     * cancelling the chooser cancels the request.
     */
    private void showDevicePicker() {
        if (closed || !visible || cast == null || activity.getSupportFragmentManager().isStateSaved()) return;
        dismiss();
        dismissChooser();
        connectRequested = true;
        chooser = deviceChooser(cast.getMergedSelector());
        chooser.cancelled = this::cancelRequest;
        chooser.show(activity.getSupportFragmentManager(), "browser-cast-devices");
    }

    static DeviceChooser deviceChooser(MediaRouteSelector selector) {
        DeviceChooser chooser = new DeviceChooser();
        chooser.setRouteSelector(selector);
        return chooser;
    }

    /**
     * Raising epoch makes in-flight discovery, relay and link-check callbacks see a stale ticket
     * and do nothing.
     */
    private void cancelRequest() {
        ++epoch;
        pending = null;
        connectRequested = false;
        requestActive = false;
    }

    /**
     * The cancel hook is cleared before dismissal; otherwise onDismiss could treat a successful
     * connection as a cancel and drop the request just resumed.
     */
    private void dismissChooser() {
        if (chooser != null) {
            chooser.cancelled = null;
            chooser.dismissAllowingStateLoss();
            chooser = null;
        }
    }

    /**
     * Auto-play is allowed only right after a requested connection. If the current page has
     * exactly one castable video, it plays at once, relayed when it is progressive. Otherwise, or
     * when the page changed meanwhile, the panel is rendered.
     */
    private void showPanel(boolean allowAutoPlay) {
        if (closed || !visible) {
            return;
        }
        final long ticket = ++epoch;
        pending = null;
        // With no host there are no page videos, so the panel only points the user to Downloads.
        if (host == null) {
            render(PageVideos.empty(null, 0, "", "Open a completed video in Downloads and tap Cast file."));
            return;
        }
        host.discover(current -> {
            if (closed || !visible || ticket != epoch) {
                return;
            }
            if (allowAutoPlay && host.isCurrent(current)) {
                List<PageVideos.Video> videos = current.videos.stream().filter(PageVideos.Video::castable).toList();
                if (videos.size() == 1) {
                    PageVideos.Video video = videos.get(0);
                    begin(new Pending(current, video, progressive(video)));
                    return;
                }
            }
            render(host.isCurrent(current) ? current : PageVideos.empty(null, 0, "", "Open a page and play a video, then tap Cast again."));
        });
    }

    /**
     * Builds the video panel from scratch, replacing any open dialog. The last relay failure is
     * listed first and the connected device name is shown in place of "Choose device".
     */
    private void render(PageVideos.Result result) {
        dismiss();
        LinearLayout root = column();
        String relayError = CastRelayService.lastFailure();
        if (!relayError.isEmpty()) {
            root.addView(text(relayError, 14));
        }
        String deviceName = "Choose device";
        CastSession session = session();
        if (session != null && session.isConnected() && session.getCastDevice() != null) {
            deviceName = session.getCastDevice().getFriendlyName();
        }
        root.addView(text(BrowserPolicy.safeText(deviceName, 90), 17));
        Button change = button("Change device");
        change.setOnClickListener(view -> showDevicePicker());
        root.addView(change);
        if (connected()) {
            Button controls = button("Playback controls");
            controls.setOnClickListener(view -> {
                dismiss();
                activity.startActivity(new Intent(activity, CastControlsActivity.class));
            });
            root.addView(controls);
            Button stop = button("Stop casting");
            // Raising epoch and clearing the choice makes callbacks from the session being ended
            // return without loading anything.
            stop.setOnClickListener(view -> {
                ++epoch;
                pending = null;
                CastRelayService.stop(activity);
                cast.getSessionManager().endCurrentSession(true);
                dismiss();
            });
            root.addView(stop);
        }
        if (result.videos.isEmpty()) {
            root.addView(text("No playable video on this page. Start a video and tap Cast again, or open Downloads to cast a saved video.", 15));
        }
        for (PageVideos.Video video : result.videos) {
            root.addView(text(BrowserPolicy.safeText(video.title, 100), 17));
            root.addView(text(BrowserPolicy.host(video.url), 13));
            // Videos that cannot be cast show their reason and get no buttons.
            if (!video.castable()) {
                root.addView(text(video.reason, 14));
                continue;
            }
            Button play = button("Play");
            play.setOnClickListener(view -> choose(result, video, progressive(video)));
            root.addView(play);
            // Only progressive videos offer a choice; their Play button relays, and every other
            // video is sent directly to the TV.
            if (progressive(video)) {
                Button options = button("Playback options");
                options.setOnClickListener(view -> playbackOptions(result, video));
                root.addView(options);
            }
        }
        if (result.inaccessibleFrames > 0) {
            root.addView(text("Some embedded players cannot be read. Open the video’s own website and try again.", 14));
        }
        root.addView(text("Keep your phone on the same trusted Wi-Fi while streaming through it.", 13));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Choose a video")
            .setView(scroll)
            .setNegativeButton("Close", null)
            .setNeutralButton("Help", (view, which) -> showHelp())
            .create();
        dialog.show();
    }

    /**
     * True only for non-live MP4 or WebM. A live MP4 or an HLS stream returns false and is always
     * played directly.
     */
    static boolean progressive(PageVideos.Video video) {
        return !video.live && ("video/mp4".equals(video.mime) || "video/webm".equals(video.mime));
    }

    private void playbackOptions(PageVideos.Result result, PageVideos.Video video) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Play video")
            .setItems(new String[] {"Stream through phone", "Play directly on TV"}, (picker, which) -> choose(result, video, which == 0))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showHelp() {
        message("Cast help", "Choose a Google Cast or Chromecast built-in device on the same Wi-Fi. AirPlay-only and Miracast-only devices are not supported. Guest Wi-Fi may block discovery.\n\nMP4/WebM videos can stream through this phone using your selected connections; mobile data may be used. Direct TV playback uses the TV's connection. Protected and sign-in-only videos may need the website's own Cast button.");
    }

    /**
     * The result is checked again because the page may have changed since the panel opened. The
     * choice is stored so it survives the device chooser, after which the session listener calls
     * begin.
     */
    private void choose(PageVideos.Result result, PageVideos.Video video, boolean relay) {
        if (!host.isCurrent(result)) {
            dismiss();
            toast("The page changed. Tap Cast again.");
            return;
        }
        pending = new Pending(result, video, relay);
        if (!connected()) {
            showDevicePicker();
        } else {
            begin(pending);
        }
    }

    /**
     * Clears the stored choice first, then checks that the page, visibility and device still hold.
     * It captures a fresh ticket and the session id, so each later callback can tell whether it
     * still belongs to this attempt.
     */
    private void begin(Pending chosen) {
        pending = null;
        if (chosen == null || !visible || !choiceCurrent(chosen)) {
            toast("The page changed. Tap Cast again.");
            return;
        }
        CastSession session = session();
        if (session == null || !session.isConnected() || session.getCastDevice() == null) {
            toast("Choose a Cast device first.");
            return;
        }
        dismiss();
        final long ticket = ++epoch;
        final String sessionId = session.getSessionId();
        if (chosen.relay()) {
            CastLan lan;
            try {
                // Any exception while finding the shared network ends the attempt and shows its
                // message.
                lan = CastLan.find(activity, session.getCastDevice().getInetAddress());
            } catch (Exception error) {
                message("Phone streaming unavailable", error.getMessage());
                return;
            }
            preparing = true;
            toast(chosen.local() ? "Keep your phone on the same Wi-Fi while casting." : "Preparing video through your selected connections…");
            CastRelayService.Callback callback = new CastRelayService.Callback() {
                @Override
                public void ready(String url) {
                    // preparing is cleared only for the current attempt, because a newer begin may
                    // have its own relay still preparing.
                    if (ticket == epoch) {
                        preparing = false;
                    }
                    if (valid(ticket, sessionId, chosen)) {
                        load(chosen, url, ticket, sessionId);
                    } else {
                        // A stream that became ready for a stale attempt is stopped by its URL
                        // instead of stopping the relay outright.
                        CastRelayService.stopIfCurrent(activity, url);
                    }
                }

                @Override
                public void failed(String error) {
                    if (ticket == epoch) {
                        preparing = false;
                    }
                    if (closed || !visible || ticket != epoch) return;
                    // Downloads have no direct fallback; a page video can retry with a direct
                    // choice from the same result and video.
                    if (chosen.local()) {
                        message("Cannot cast this file", error);
                        return;
                    }
                    dismiss();
                    dialog = new AlertDialog.Builder(activity)
                        .setTitle("Phone streaming unavailable")
                        .setMessage(error)
                        .setNegativeButton("Close", null)
                        .setPositiveButton("Play on TV", (picker, which) -> begin(new Pending(chosen.result, chosen.video, false)))
                        .show();
                }
            };
            if (chosen.local()) {
                CastRelayService.prepareDownload(activity, lan, sessionId, chosen.downloadId, callback);
            } else {
                CastRelayService.prepare(activity, lan, sessionId, chosen.video.url, chosen.mime, chosen.title, callback);
            }
            return;
        }
        // Direct playback stops any running relay before checking the link.
        CastRelayService.stop(activity);
        toast("Checking video link…");
        worker.execute(() -> {
            try {
                URI video = new URI(chosen.video.url);
                if (!"https".equalsIgnoreCase(video.getScheme()) || video.getHost() == null || video.getUserInfo() != null) {
                    throw new Exception();
                }
                InetAddress[] addresses = InetAddress.getAllByName(video.getHost());
                if (addresses.length == 0) {
                    throw new Exception();
                }
                for (InetAddress address : addresses) {
                    if (!PublicAddressPolicy.allows(address)) {
                        throw new Exception();
                    }
                }
                // The DNS lookup can take a while, so the ticket, session and page are checked
                // again on the main thread before loading.
                main.post(() -> {
                    if (valid(ticket, sessionId, chosen)) {
                        load(chosen, chosen.video.url, ticket, sessionId);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!closed && visible && ticket == epoch) {
                        message("Video link unavailable", "Only publicly reachable HTTPS videos can be cast. This video’s address could not be verified.");
                    }
                });
            }
        });
    }

    /**
     * Downloads do not depend on the page, so only page choices need the host to confirm the
     * result is current.
     */
    private boolean choiceCurrent(Pending chosen) {
        return chosen.local() || (host != null && host.isCurrent(chosen.result));
    }

    /**
     * Combines every condition a late callback needs: the controller is open and visible, the
     * ticket is current, the choice is still valid, and the same session id is still connected.
     */
    private boolean valid(long ticket, String sessionId, Pending chosen) {
        CastSession session = session();
        return !closed && visible && ticket == epoch && choiceCurrent(chosen) && session != null && session.isConnected() && Objects.equals(sessionId, session.getSessionId());
    }

    /**
     * Without a remote media client, a relay stream is released and nothing loads. Live streaming
     * and duration apply only to page videos. A non-live page video resumes from its page position
     * clamped at zero; for example, -500 becomes 0, while downloads always start at 0.
     */
    private void load(Pending chosen, String streamUrl, long ticket, String sessionId) {
        CastSession session = session();
        RemoteMediaClient remote = session == null ? null : session.getRemoteMediaClient();
        if (remote == null) {
            if (chosen.relay()) {
                CastRelayService.stopIfCurrent(activity, streamUrl);
            }
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, BrowserPolicy.safeText(chosen.title, 120));
        boolean live = !chosen.local() && chosen.video.live;
        MediaInfo.Builder info = new MediaInfo.Builder(streamUrl)
            .setContentType(chosen.mime)
            .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata);
        if (!chosen.local() && chosen.video.durationMs > 0 && !live) {
            info.setStreamDuration(chosen.video.durationMs);
        }
        MediaLoadRequestData request = new MediaLoadRequestData.Builder()
            .setMediaInfo(info.build())
            .setAutoplay(true)
            .setCurrentTime(chosen.local() || live ? 0 : Math.max(0, chosen.video.positionMs))
            .build();
        try {
            // The load result arrives after a delay, so it is checked again. A stale or failed
            // load releases the relay stream, and a success marks the stream loaded and pauses the
            // page's own video.
            remote.load(request).setResultCallback(result -> {
                if (!valid(ticket, sessionId, chosen)) {
                    if (chosen.relay()) {
                        CastRelayService.stopIfCurrent(activity, streamUrl);
                    }
                    return;
                }
                if (result.getStatus().isSuccess()) {
                    if (chosen.relay()) {
                        CastRelayService.markLoaded(streamUrl);
                    }
                    if (!chosen.local()) {
                        host.pause(chosen.video);
                    }
                    toast(chosen.relay() ? "Casting through your phone" : "Playing directly on your TV");
                } else {
                    if (chosen.relay()) {
                        CastRelayService.stopIfCurrent(activity, streamUrl);
                    }
                    message("The device could not play this video", "Check the shared Wi-Fi, video format and server access. Protected or sign-in-only videos may need the website’s own Cast feature. Error " + result.getStatus().getStatusCode() + ".");
                }
            });
        } catch (RuntimeException error) {
            // A runtime exception from load also releases the relay stream before the user is
            // asked to reconnect.
            if (chosen.relay()) {
                CastRelayService.stopIfCurrent(activity, streamUrl);
            }
            message("Casting stopped", "Reconnect the Cast device and try again.");
        }
    }

    private LinearLayout column() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(8), dp(20), dp(16));
        return root;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(BrowserUi.resolve(activity, BrowserActivity.WHITE));
        view.setPadding(0, dp(7), 0, dp(7));
        return view;
    }

    private Button button(String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        return button;
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, at density 2.625,
     * dp(20) gives round(52.5) = 53.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Toasts and dialogs appear only while the controller is visible and not closed, so stale
     * callbacks stay silent.
     */
    private void toast(String value) {
        if (!closed && visible) {
            Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only one dialog is tracked, so a message replaces whatever panel or prompt is open.
     */
    private void message(String title, String body) {
        if (!closed && visible) {
            dismiss();
            dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
        }
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * onStop runs first while closed is still false, so its cleanup is not skipped. Then the
     * listener is removed, posted runnables are dropped, and the worker is interrupted.
     */
    @Override
    public void close() {
        onStop();
        closed = true;
        if (cast != null) {
            cast.getSessionManager().removeSessionManagerListener(sessions, CastSession.class);
        }
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * Records the selected route when created. On dismissal, an unchanged route, or a route that
     * does not match the cast selector, counts as a cancel.
     */
    public static final class DeviceChooser extends MediaRouteChooserDialogFragment {
        Runnable cancelled;
        private String initialRouteId;

        @Override
        public Dialog onCreateDialog(Bundle state) {
            // The route selected at creation is the baseline; a different route at dismissal means
            // the user picked a device.
            initialRouteId = MediaRouter.getInstance(requireContext()).getSelectedRoute().getId();
            return super.onCreateDialog(state);
        }

        @Override
        public androidx.mediarouter.app.MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle state) {
            // The theme follows the browser's dark or light setting.
            return new androidx.mediarouter.app.MediaRouteChooserDialog(new ContextThemeWrapper(context, BrowserTheme.isDark(context) ? R.style.CastDialogTheme : R.style.CastDialogThemeLight));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            notifyCancelled();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Context context = getContext();
            if (context != null) {
                MediaRouter.RouteInfo selected = MediaRouter.getInstance(context).getSelectedRoute();
                // A Cancel tap can trigger both onCancel and this check; notifyCancelled makes
                // sure the hook runs at most once.
                if (Objects.equals(initialRouteId, selected.getId()) || !selected.matchesSelector(getRouteSelector())) {
                    notifyCancelled();
                }
            }
            super.onDismiss(dialog);
        }

        /**
         * The hook is cleared before it runs, so repeated cancel or dismiss events run it at most
         * once.
         */
        private void notifyCancelled() {
            Runnable action = cancelled;
            cancelled = null;
            if (action != null) {
                action.run();
            }
        }
    }
}
