/*
 * Runs a foreground service that shares this phone's connection through a local proxy bound to a
 * hotspot address. The static start, stop and snapshot methods are the entry points. start records
 * a pending Request and launches the service. onStartCommand claims that request by its token,
 * takes a network lease and a wake lock, and starts the proxy on a single worker thread. Once the
 * proxy is up, a heartbeat on the main looper checks every two seconds that the address and proxy
 * still hold, renews the wake lock and refreshes the notification. The static callers and the
 * instance share live, pending, last and active, and every exit path goes through shutdown, which
 * acts once per instance.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenretec.amazingfastbrowsing.net.HotspotProxy;
import com.zenretec.amazingfastbrowsing.net.HotspotRouteConnector;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;

public final class HotspotSharingService extends Service {
    static final int PORT = 8788;

    /**
     * Immutable status for the screen. idle() builds the stopped form, and snapshot() builds the
     * running form from the live Run.
     */
    static final class Snapshot {
        final boolean running, starting;
        final String message, host, code;
        final int port, clients, activeConnections;
        final long downloadedBytes, uploadedBytes;
        Snapshot(boolean running, boolean starting, String message, String host,
                 String code, int port, int clients, int activeConnections,
                 long downloadedBytes, long uploadedBytes) {
            this.running = running; this.starting = starting; this.message = message;
            this.host = host; this.code = code; this.port = port; this.clients = clients;
            this.activeConnections = activeConnections; this.downloadedBytes = downloadedBytes;
            this.uploadedBytes = uploadedBytes;
        }
    }

    private static final String CHANNEL = "browser-connection-sharing";
    private static final String STOP = "stop-browser-sharing";
    private static final int NOTICE = 18;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so the
     * static methods can reach the current service.
     */
    private static volatile HotspotSharingService live;
    /**
     * A request made by start that onStartCommand has not claimed yet. While it is non-null, start
     * refuses a second session.
     */
    private static Request pending;
    /**
     * Returned by snapshot whenever no usable run exists. Every start failure and every stop path
     * overwrites it with its message.
     */
    private static volatile Snapshot last = idle("Turn on your phone’s hotspot to get started.");

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so proxy starts never run on the main thread and never overlap. onDestroy
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Checks whether the chosen hotspot address is still usable; replaceable.
    BiPredicate<Context, HotspotAddresses.Candidate> addressAvailable = HotspotAddresses::available;
    /**
     * Set once by shutdown and never reset, so an instance serves at most one session. start
     * refuses while a live instance is closing.
     */
    private volatile boolean closing;
    private volatile Run active;
    private ConnectionNetworks.Lease lease;
    private PowerManager.WakeLock wake;
    /**
     * Both hold elapsedRealtime values: renewAt is when the wake lock is next renewed, and
     * notifiedAt is the last notification refresh, which starts at zero.
     */
    private long renewAt, notifiedAt;

    /**
     * Ties one session together. The token links the start intent, the notification's stop action
     * and the run. The code is 16 random bytes in unpadded URL-safe Base64, which gives 22
     * characters (128 bits / 6 bits per character, rounded up).
     */
    private static final class Request {
        final String token = UUID.randomUUID().toString();
        final HotspotAddresses.Candidate candidate;
        final String code;
        Request(HotspotAddresses.Candidate candidate) {
            this.candidate = candidate;
            byte[] secret = new byte[16];
            new SecureRandom().nextBytes(secret);
            code = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        }
    }

    /**
     * One proxy session. The connector chooses outbound networks through ConnectionNetworks within
     * the browsing bandwidth budget. The proxy listens on the candidate's address and PORT with
     * the request's code, and checks peers with the candidate's allowsPeer.
     */
    private final class Run {
        final Request request;
        final HotspotRouteConnector connector;
        final HotspotProxy proxy;
        /**
         * ready is set on the main thread only after proxy.start returns. The heartbeat treats a
         * stopped proxy as a failure only once ready is true.
         */
        volatile boolean cancelled, ready;
        Run(Request request) {
            this.request = request;
            connector = new HotspotRouteConnector(ConnectionNetworks.get(HotspotSharingService.this)::choose,
                    BandwidthSettings.budget(HotspotSharingService.this,
                            PerformanceTuning.Workload.BROWSING), HotspotAddresses::isPhoneAddress);
            proxy = new HotspotProxy(request.candidate.address, PORT, request.code, connector,
                    request.candidate::allowsPeer);
        }
        /**
         * Marks the run cancelled before closing anything, so a start callback still in flight
         * sees the flag and does not mark the run ready.
         */
        void close() { cancelled = true; connector.close(); proxy.close(); }
    }

    /**
     * Reposts itself every two seconds until a check ends the session or shutdown removes all
     * main-thread callbacks.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            Run run = active;
            if (closing || run == null) return;
            // The address check comes first, so losing the hotspot address ends the session even
            // while the proxy still runs.
            if (!addressAvailable.test(HotspotSharingService.this, run.request.candidate)) {
                shutdown("The local connection changed. Turn on your hotspot and start sharing again.");
                return;
            }
            if (run.ready && !run.proxy.isRunning()) {
                shutdown("Sharing stopped. Start a new session to reconnect your devices.");
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Each renewal acquires the lock for ten minutes, and a new renewal is due after five,
            // so the lock is refreshed well before its timeout while heartbeats keep coming.
            if (now >= renewAt) renewWake();
            // Refreshes at most once per ten seconds. With two-second ticks that is roughly every
            // fifth heartbeat.
            if (now - notifiedAt >= 10_000L) {
                try {
                    getSystemService(NotificationManager.class).notify(NOTICE,
                            notification(run.request.token, BandwidthSettings.mode(HotspotSharingService.this).label
                                    + " · " + run.proxy.clientCount() + " paired devices"));
                } catch (RuntimeException ignored) {}
                // Updated even when notify threw, so a failing notification is not retried on
                // every tick.
                notifiedAt = now;
            }
            main.postDelayed(this, 2_000L);
        }
    };

    /**
     * Returns null once the service launch is requested; otherwise it returns the message to show.
     * It refuses while a request is pending or while the live instance has an active run or is
     * closing.
     */
    static String start(Context context, String hotspotAddress) {
        if (pending != null || (live != null && (live.active != null || live.closing))) {
            return "Sharing is already running or stopping. Try again in a moment.";
        }
        HotspotAddresses.Candidate candidate = HotspotAddresses.find(context, hotspotAddress);
        if (candidate == null) return "That local connection is unavailable. Turn on your hotspot and check again.";
        Request request = new Request(candidate);
        // Set before the launch so onStartCommand can match the intent's token against it.
        pending = request;
        last = idle("Starting sharing…");
        try {
            context.startForegroundService(new Intent(context, HotspotSharingService.class)
                    .putExtra("request", request.token));
            return null;
        } catch (RuntimeException exception) {
            // Clears pending only if it is still this request, leaving any newer one untouched.
            if (pending == request) pending = null;
            last = idle("Android could not start sharing. Keep this screen open and try again.");
            return last.message;
        }
    }

    static void stop(Context context) {
        stop(context, "Sharing stopped. Paired devices have been cleared. Remove the proxy setting on the other device when finished.");
    }

    /**
     * Clears pending first, so a start intent still queued finds no matching request and shuts the
     * service down rather than starting. It then stops the live instance and the service.
     */
    static void stop(Context context, String message) {
        pending = null;
        last = idle(message);
        HotspotSharingService service = live;
        if (service != null) service.shutdown(message);
        context.stopService(new Intent(context, HotspotSharingService.class));
    }

    /**
     * Returns last unless a run exists and neither the service is closing nor the run is
     * cancelled. In that case it reads live counters from the proxy.
     */
    static Snapshot snapshot() {
        HotspotSharingService service = live;
        Run run = service == null ? null : service.active;
        if (run == null || service.closing || run.cancelled) return last;
        // Picks the message in this order: not ready means starting; ready with zero available
        // paths means waiting; otherwise the session is ready to pair.
        String message = !run.ready ? "Starting sharing…"
                : service.availablePaths() == 0 ?
                "Sharing is on. Waiting for a selected Internet connection."
                : "Sharing is on. Connect and pair your other device.";
        return new Snapshot(true, !run.ready, message, run.request.candidate.host,
                run.request.code, run.proxy.port(), run.proxy.clientCount(),
                run.proxy.activeConnections(), run.proxy.downloadedBytes(), run.proxy.uploadedBytes());
    }

    @Override public void onCreate() {
        super.onCreate();
        live = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Shared browser connection", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action. It shuts down only if its token matches the active run,
        // or, when there is no run, if nothing is pending or the pending token matches. A stale
        // notification from an older session therefore cannot end a newer one.
        if (intent != null && STOP.equals(intent.getAction())) {
            Run current = active; String token = intent.getStringExtra("request");
            if (current != null ? current.request.token.equals(token)
                    : pending == null || pending.token.equals(token))
                shutdown("Sharing stopped. Paired devices have been cleared.");
            return START_NOT_STICKY;
        }
        Request request = pending;
        // Any other intent must carry the pending token. A mismatched or empty intent is ignored,
        // and the service stops itself only when it has nothing active or pending.
        if (closing || request == null || intent == null
                || !request.token.equals(intent.getStringExtra("request"))) {
            if (active == null && pending == null)
                shutdown("Sharing is off. Open Hotspot sharing to start a new session.");
            return START_NOT_STICKY;
        }
        // Cleared before anything else, so the same request can never be claimed twice.
        pending = null;
        if (active != null) return START_NOT_STICKY;
        try {
            Notification notification = notification(request.token, "Preparing your shared connection…");
            // Enters the foreground right after being started as a foreground service. From Q
            // onward it also declares the connected-device type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTICE, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else startForeground(NOTICE, notification);
            // Rechecks the address now, because it may have changed since start. It comes after
            // startForeground, so a failure never stops the service before it is in the
            // foreground. Throwing routes the failure into the shared catch below.
            if (!addressAvailable.test(this, request.candidate)) {
                throw new IllegalStateException();
            }
            lease = ConnectionNetworks.get(this).retain();
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null) {
                wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":sharing");
                // Not reference-counted, so the repeated timed acquires from renewWake do not
                // stack, and one release frees the lock.
                wake.setReferenceCounted(false);
                renewWake();
            }
            // Assigned before the worker runs, so a shutdown during proxy start can still find
            // this run and close it.
            Run run = active = new Run(request);
            worker.execute(() -> {
                try {
                    run.proxy.start();
                    main.post(() -> {
                        // Runs on the main thread. If the session ended or was replaced while the
                        // proxy was starting, it closes this orphaned run instead of marking it
                        // ready and starting the heartbeat.
                        if (closing || active != run || run.cancelled) { run.close(); return; }
                        run.ready = true; main.post(heartbeat);
                    });
                } catch (Exception exception) {
                    // Closed on the worker right away. The failure message is posted only if this
                    // run is still the active one, so a newer session's state is not overwritten.
                    run.close();
                    main.post(() -> {
                        if (!closing && active == run)
                            shutdown("Could not start sharing on this connection. Check your hotspot, or close another app using port " + PORT + ", then try again.");
                    });
                }
            });
        } catch (RuntimeException exception) {
            // Covers startForeground, the address check, the lease, the wake lock and Run
            // construction. Any of these throwing ends the session with one message.
            shutdown("Android could not start sharing. Check your hotspot and connection setup, then try again.");
        }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Renewal timestamps are always advanced, even when no lock exists or acquire throws, so the
     * heartbeat does not retry on every tick.
     */
    private void renewWake() {
        try {
            if (wake != null) wake.acquire(10 * 60_000L);
        } catch (RuntimeException ignored) {}
        renewAt = SystemClock.elapsedRealtime() + 5 * 60_000L;
    }

    /**
     * With a user selection, it counts the networks that are both selected and available. Without
     * one, it returns 1 if the active network has Internet and is validated, and 0 otherwise,
     * including when anything throws.
     */
    private int availablePaths() {
        if (ConnectionSelection.hasSelection(this)) {
            int count = 0;
            for (ConnectionNetworks.Status status : ConnectionNetworks.get(this).snapshot())
                if (status.selected && status.available) count++;
            return count;
        }
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager == null
                    ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 0;
        } catch (RuntimeException exception) { return 0; }
    }

    /**
     * Both PendingIntents use NOTICE as the request code with FLAG_UPDATE_CURRENT. Because the
     * stop intent's data URI contains the token, each session gets a distinct stop PendingIntent
     * instead of having its extras replaced.
     */
    private Notification notification(String token, String detail) {
        PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                new Intent(this, HotspotActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, NOTICE,
                new Intent(this, HotspotSharingService.class).setAction(STOP)
                        .setData(Uri.parse("amazingfastbrowsing://stop-sharing/" + token))
                        .putExtra("request", token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_hotspot)
                .setContentTitle("Browser connection sharing").setContentText(detail)
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build())
                .build();
    }

    /**
     * Runs at most once per instance. It marks closing, records the message, drops the heartbeat
     * and any posted start callbacks, closes the run, releases the wake lock and lease, then
     * leaves the foreground and stops.
     */
    private void shutdown(String message) {
        if (closing) return;
        closing = true; last = idle(message); main.removeCallbacksAndMessages(null);
        if (pending != null) { pending = null; }
        Run run = active; active = null; if (run != null) run.close();
        if (wake != null) { try { if (wake.isHeld()) wake.release(); } catch (RuntimeException ignored) {} wake = null; }
        if (lease != null) { lease.close(); lease = null; }
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    /**
     * Ends the session when the app's task is swiped away, so sharing does not outlive the app.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        shutdown("Sharing stopped when the app was closed. Start again to pair your devices.");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * shutdown does nothing here if it has already run. shutdownNow interrupts a proxy start still
     * on the worker. live is cleared only if it still refers to this instance.
     */
    @Override public void onDestroy() {
        shutdown("Sharing stopped. Start a new session when ready.");
        worker.shutdownNow(); if (live == this) live = null; super.onDestroy();
    }

    /**
     * A stopped snapshot with an empty host and code and zeroed counters. It still reports PORT.
     */
    private static Snapshot idle(String message) {
        return new Snapshot(false, false, message, "", "", PORT, 0, 0, 0L, 0L);
    }
}
