/*
 * Asks a remote HTTPS endpoint for two kinds of tuning advice. The first is a per-network profile
 * requested through requestProfile. The second is a download-worker count built from throughput
 * samples passed to suggest. Both paths record state under the instance lock and hand the network
 * call to one daemon worker thread, which runs exchange. Each request captures a generation
 * counter, and the result is dropped if that counter has moved. reset and networkChanged bump
 * these counters and disconnect any in-flight connection. The enabled flag and profile consent
 * persist in shared preferences, and profile results reach listeners on the main looper.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NetworkAdvisor implements NetworkAdviceBridge.Provider {
    static final String ENDPOINT = "https://advisor.example/browser-advisor/v1/advice";
    private static final String PREFS = "network_advisor";
    /**
     * Static and shared by every instance, this pool runs the timeout tasks and the off-thread
     * disconnects issued by reset, networkChanged and requestProfile. Its threads are daemons, so
     * they do not keep the process alive.
     */
    private static final ScheduledExecutorService deadlines = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "optional-advice-deadline");
        thread.setDaemon(true);
        return thread;
    });
    private static NetworkAdvisor instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker means at most one exchange runs at a time, so profile and sample requests
     * queue behind each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "optional-network-advice");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Each flag allows one queued or running request of its kind. It is claimed by compareAndSet
     * before submitting and released in the worker's finally block, or straight away if submission
     * is rejected.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private final AtomicBoolean profilePending = new AtomicBoolean();
    /**
     * Serializes setEnabled so that concurrent toggles cannot interleave their preference writes
     * and state changes.
     */
    private final Object configuration = new Object();
    /**
     * These are elapsedRealtime instants before which no new request of that kind is submitted;
     * zero allows one at once.
     */
    private volatile long nextRequest;
    private volatile long nextProfileRequest;
    private volatile String status = "Off";
    private volatile boolean paused = true;
    private volatile boolean profileConsent;
    private volatile NetworkAdviceBridge.Profile localProfile;
    private volatile NetworkAdviceBridge.Profile remoteProfile;
    /**
     * While this is non-null, profile mode is in use and suggest returns 0 without collecting
     * evidence.
     */
    private volatile NetworkProfileAdvice.State profileState;
    private volatile long profileExpires;
    /**
     * Bumped whenever the profile inputs or the network change; a profile request whose captured
     * value no longer matches is discarded.
     */
    private volatile long profileGeneration;
    private volatile int adviceMode;
    private volatile int adviceCeiling;
    private volatile int adviceWorkers;
    private volatile int proposed;
    private volatile long expires;
    private volatile long generation;
    /**
     * Holds the connection of the running exchange. activeProfile says which kind it serves, so
     * reset can abort only sample requests and networkChanged only profile requests.
     */
    private volatile HttpsURLConnection active;
    private boolean activeProfile;

    // Throughput evidence collected from recent samples before an advice request.
    private double evidenceMbits;
    private double evidenceSeconds;
    private int evidenceErrors;
    /**
     * Evidence from a gap longer than three seconds, or gathered under different mode or worker
     * values, is thrown away rather than merged.
     */
    private long lastObservation;
    private int evidenceMode;
    private int evidenceWorkers;
    private int evidenceCeiling;
    private static final long PROFILE_LIFETIME = 10L * 60L * 1000L;
    /**
     * A remote profile is only refreshed once less than this remains of its lifetime, that is,
     * from five minutes after it arrived.
     */
    private static final long PROFILE_REFRESH_INTERVAL = 5L * 60L * 1000L;

    /**
     * Lazily creates the singleton from the application context and installs it as the bridge
     * provider exactly once, guarded by the class lock.
     */
    static synchronized NetworkAdvisor get(Context context) {
        if (instance == null) {
            instance = new NetworkAdvisor(context.getApplicationContext());
            NetworkAdviceBridge.install(instance);
        }
        return instance;
    }

    private NetworkAdvisor(Context context) {
        this.context = context;
        // load runs before the callback is registered because the callback calls networkChanged,
        // which reads the enabled state.
        load();
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            if (manager != null) {
                manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) { networkChanged(); }
                    @Override public void onLost(Network network) { networkChanged(); }
                });
            }
        } catch (RuntimeException ignored) {
            // Registration is optional; failures are ignored.
        }
    }

    boolean enabled() { return !paused && profileConsent; }
    boolean hasProfileConsent() { return profileConsent; }
    String status() { return status; }

    /**
     * Enabling also grants profile consent; disabling pauses but keeps consent. The result is
     * always true. networkChanged drops any profile and aborts in-flight work, and both throttles
     * are zeroed so the next call may request at once.
     */
    boolean setEnabled(boolean value) {
        synchronized (configuration) {
            if (enabled() == value) return true;
            paused = !value;
            if (value) profileConsent = true;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", value)
                    .putBoolean("profileConsent", profileConsent)
                    .remove("access").remove("paused").apply();
            networkChanged();
            synchronized (this) {
                nextProfileRequest = 0;
                nextRequest = 0;
                status = value ? "Ready · automatic tuning" : "Off";
            }
            return true;
        }
    }

    void disable() { setEnabled(false); }

    /**
     * A first run, with no consent, defaults marker or legacy keys, turns on both consent and
     * enabled. Otherwise enabled defaults to legacyActive: consent plus a non-empty stored access
     * value that was not paused. The result is written back with defaultsApplied, so later loads
     * are never first runs, and the legacy keys are dropped.
     */
    private void load() {
        SharedPreferences saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean firstRun = !saved.getBoolean("defaultsApplied", false)
                && !saved.getBoolean("profileConsent", false)
                && !saved.contains("access") && !saved.contains("paused");
        profileConsent = firstRun || saved.getBoolean("profileConsent", false);
        boolean legacyActive = profileConsent && !saved.getString("access", "").isEmpty()
                && !saved.getBoolean("paused", false);
        paused = !profileConsent || !(firstRun || saved.getBoolean("enabled", legacyActive));
        status = paused ? "Off" : "Ready · automatic tuning";
        saved.edit().putBoolean("enabled", !paused)
                .putBoolean("profileConsent", profileConsent)
                .putBoolean("defaultsApplied", true)
                .remove("access").remove("paused").apply();
    }

    /**
     * Bumping generation makes requestCurrent reject any sample result still in flight. The
     * connection is disconnected on the deadlines pool so the calling thread is not blocked.
     */
    @Override public void reset() {
        HttpsURLConnection connection;
        synchronized (this) {
            generation++;
            proposed = 0;
            expires = 0;
            evidenceMbits = 0;
            evidenceSeconds = 0;
            evidenceErrors = 0;
            lastObservation = 0;
            connection = activeProfile ? null : active;
        }
        if (connection != null) deadlines.execute(connection::disconnect);
    }

    /**
     * Clears both kinds of advice. If a local profile had been active, BrowserRuntime is asked to
     * resync its mode on the main thread.
     */
    @Override public void networkChanged() {
        reset();
        boolean changed;
        HttpsURLConnection connection;
        synchronized (this) {
            profileGeneration++;
            changed = localProfile != null;
            profileState = null;
            remoteProfile = null;
            localProfile = null;
            profileExpires = 0;
            connection = activeProfile ? active : null;
            if (enabled()) status = "Ready · automatic tuning";
        }
        if (connection != null) deadlines.execute(connection::disconnect);
        if (changed) main.post(() -> BrowserRuntime.get().syncMode(context));
    }

    @Override public NetworkAdviceBridge.Profile currentProfile() {
        if (!enabled()) return null;
        NetworkAdviceBridge.Profile remote = remoteProfile;
        // A remote profile wins only until profileExpires; afterwards the local fallback built
        // from the same state is used.
        if (remote != null && SystemClock.elapsedRealtime() < profileExpires) return remote;
        return localProfile;
    }

    /**
     * Serves a local fallback profile at once, then may fetch a remote one. A state different from
     * the last one rebuilds the fallback and aborts the old profile request. A remote fetch is
     * submitted at most once per 60 seconds and only when no remote profile has more than five
     * minutes left. For example, a profile received at time t expires at t+600000 and may be
     * refreshed from t+300000.
     */
    void requestProfile(int mode, boolean metered, boolean roaming, int workers,
            Consumer<NetworkAdviceBridge.Profile> listener) {
        if (!enabled()) return;
        NetworkProfileAdvice.State state = new NetworkProfileAdvice.State(
                mode, metered, roaming, workers);
        ConnectionNetworks networks = ConnectionNetworks.get(context);
        long requestGeneration;
        synchronized (this) {
            if (!enabled()) return;
            if (!state.equals(profileState)) {
                profileGeneration++;
                profileState = state;
                localProfile = NetworkProfileAdvice.fallback(state);
                remoteProfile = null;
                profileExpires = 0;
                status = "Local automatic tuning";
                // The method reference captures the current connection now, while the lock is
                // held.
                if (activeProfile && active != null) deadlines.execute(active::disconnect);
            }
            requestGeneration = profileGeneration;
        }
        publishProfile(listener, requestGeneration);
        long now = SystemClock.elapsedRealtime();
        // Without a transfer route only the local fallback is ever served.
        if (!networks.hasTransferRoute()) return;
        synchronized (this) {
            if (requestGeneration != profileGeneration || !enabled()
                    || now < nextProfileRequest
                    || (remoteProfile != null && now < profileExpires - PROFILE_REFRESH_INTERVAL)
                    || !profilePending.compareAndSet(false, true)) return;
            // The throttle is set before submitting, so even a rejected submission waits 60
            // seconds.
            nextProfileRequest = now + 60_000L;
        }
        try {
            executor.execute(() -> requestProfile(state, networks, requestGeneration, listener));
        } catch (RuntimeException unavailable) {
            profilePending.set(false);
        }
    }

    /**
     * Delivery is skipped if the profile generation changed or advice was disabled before it runs.
     * It runs inline on the main thread and is posted otherwise.
     */
    private void publishProfile(Consumer<NetworkAdviceBridge.Profile> listener, long requested) {
        Runnable deliver = () -> {
            if (requested != profileGeneration || !enabled()) return;
            listener.accept(currentProfile());
        };
        if (Looper.myLooper() == main.getLooper()) deliver.run();
        else main.post(deliver);
    }

    /**
     * Returns the cached proposal only while it is unexpired and was made for this sample's mode,
     * ceiling and active worker count; otherwise it returns 0, meaning no advice. An active
     * download cap clears all advice and evidence.
     */
    @Override public synchronized int suggest(NetworkAdviceBridge.Sample sample) {
        if (!enabled() || profileState != null) return 0;
        if (BandwidthSettings.downloadCapActive()) {
            proposed = 0; expires = 0;
            evidenceMbits = 0; evidenceSeconds = 0; evidenceErrors = 0; lastObservation = 0;
            status = "Local tuning active · download cap set";
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        int current = now < expires && adviceMode == sample.mode()
                && adviceCeiling == sample.serverWorkerCeiling()
                && adviceWorkers == sample.activeWorkers() ? proposed : 0;
        // Network errors while the proposal exceeds the current worker count cancel that proposal
        // immediately.
        if (sample.networkErrors() > 0 && proposed > sample.activeWorkers()) {
            proposed = 0;
            current = 0;
        }

        if (now - lastObservation > 3_000L || evidenceMode != sample.mode()
                || evidenceWorkers != sample.activeWorkers()
                || evidenceCeiling != sample.serverWorkerCeiling()) {
            evidenceMbits = 0;
            evidenceSeconds = 0;
            evidenceErrors = 0;
        }
        lastObservation = now;
        evidenceMode = sample.mode();
        evidenceWorkers = sample.activeWorkers();
        evidenceCeiling = sample.serverWorkerCeiling();
        evidenceSeconds += sample.sampleSeconds();
        // The sum stores megabits, that is rate times seconds, so dividing by evidenceSeconds
        // later gives a time-weighted mean. For example, 10 Mbps for 2 s plus 20 Mbps for 3 s
        // gives 80 over 5 s, which is 16 Mbps.
        evidenceMbits += sample.downloadMbps() * sample.sampleSeconds();
        evidenceErrors = Math.min(100, evidenceErrors + sample.networkErrors());
        // The window is capped at 120 seconds by scaling the total proportionally, which keeps the
        // mean: 1300 over 130 s becomes 1200 over 120 s, still 10 Mbps.
        if (evidenceSeconds > 120) {
            evidenceMbits *= 120 / evidenceSeconds;
            evidenceSeconds = 120;
        }
        // A request needs at least five seconds of evidence, an expired throttle and no pending
        // request.
        if (evidenceSeconds < 5 || now < nextRequest || !pending.compareAndSet(false, true)) return current;
        nextRequest = now + 60_000L;
        long requestGeneration = generation;
        // The aggregate carries the mean rate and the accumulated seconds and errors. Evidence is
        // then cleared so the next request is built from fresh samples.
        NetworkAdviceBridge.Sample aggregate = new NetworkAdviceBridge.Sample(
                sample.mode(), evidenceMbits / evidenceSeconds, evidenceSeconds,
                sample.activeWorkers(), sample.serverWorkerCeiling(), evidenceErrors);
        evidenceMbits = 0;
        evidenceSeconds = 0;
        evidenceErrors = 0;
        try {
            executor.execute(() -> request(aggregate, requestGeneration));
        } catch (RuntimeException rejected) {
            pending.set(false);
        }
        return current;
    }

    static JSONObject payload(NetworkAdviceBridge.Sample sample) throws Exception {
        return new JSONObject()
                .put("mode", sample.mode())
                .put("downloadMbps", sample.downloadMbps())
                .put("sampleSeconds", sample.sampleSeconds())
                .put("activeWorkers", sample.activeWorkers())
                .put("serverWorkerCeiling", sample.serverWorkerCeiling())
                .put("networkErrors", sample.networkErrors());
    }

    /**
     * Any response that is not accepted yields 0. The worker count must be an integral number from
     * 1 to the ceiling, so 3.0 passes and 3.5 fails. The reason must be stable, congestion or
     * underutilized. A reduce must go below the active count. An increase may add at most two
     * workers, and only with at least five seconds of evidence and no errors. For example, with 4
     * active and a ceiling of 8, an increase to 6 passes and 7 fails. A missing advice object or
     * field throws, which request treats as a failure.
     */
    static int validatedAdvice(JSONObject response, NetworkAdviceBridge.Sample sample) throws Exception {
        if (!response.optBoolean("available", false)) return 0;
        JSONObject advice = response.getJSONObject("advice");
        Object value = advice.get("downloadWorkers");
        if (!(value instanceof Number number) || number.doubleValue() != number.intValue()) return 0;
        int workers = number.intValue();
        if (workers < 1 || workers > sample.serverWorkerCeiling()) return 0;
        String action = advice.getString("action");
        String reason = advice.getString("reason");
        if (!Set.of("stable", "congestion", "underutilized", "insufficient_evidence")
                .contains(reason) || reason.equals("insufficient_evidence")) return 0;
        switch (action) {
            case "reduce" -> {
                return workers < sample.activeWorkers() ? workers : 0;
            }
            case "increase" -> {
                return workers > sample.activeWorkers()
                        && workers <= sample.activeWorkers() + 2
                        && sample.sampleSeconds() >= 5
                        && sample.networkErrors() == 0 ? workers : 0;
            }
            default -> { return 0; }
        }
    }

    /**
     * Only the delta-seconds form with one to nine digits is honoured; any other form yields 0.
     * The value is capped at one day, so "120" gives 120000 ms.
     */
    static long retryDelayMillis(String header) {
        if (header == null || !header.trim().matches("[0-9]{1,9}")) return 0;
        return Math.min(86_400L, Long.parseLong(header.trim())) * 1_000L;
    }

    private boolean requestCurrent(long requestGeneration, boolean profile) {
        return enabled() && (profile ? requestGeneration == profileGeneration
                : requestGeneration == generation && profileState == null);
    }

    /**
     * Returns null when the request became stale or was aborted, and throws on HTTP, size or parse
     * failures. Staleness is rechecked between steps because reset and networkChanged can run
     * concurrently. The connection is recorded as active only after a locked recheck, so a reset
     * that follows always sees it.
     */
    private JSONObject exchange(JSONObject requestPayload, long requestGeneration,
            boolean profile) throws Exception {
        AtomicBoolean aborted = new AtomicBoolean();
        ScheduledFuture<?> timeout = null;
        HttpsURLConnection connection = null;
        try {
            if (!requestCurrent(requestGeneration, profile)
                    || (!profile && BandwidthSettings.downloadCapActive())) return null;
            ConnectionNetworks.Route route = ConnectionNetworks.get(context).choose();
            connection = (HttpsURLConnection) route.openConnection(new URL(ENDPOINT));
            synchronized (this) {
                if (!requestCurrent(requestGeneration, profile)) return null;
                active = connection;
                activeProfile = profile;
            }
            // This ten-second deadline bounds the whole exchange on top of the separate connect
            // and read timeouts below.
            timeout = deadline(connection, aborted, 10_000L);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            // Redirects are not followed, so a redirect status counts as a non-200 failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = requestPayload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            // checkAvailable is called on the route after each I/O step and during reading.
            route.checkAvailable();
            if (!requestCurrent(requestGeneration, profile)
                    || (!profile && BandwidthSettings.downloadCapActive())) return null;
            try (OutputStream output = connection.getOutputStream()) {
                if (!requestCurrent(requestGeneration, profile)) return null;
                output.write(body);
            }
            route.checkAvailable();

            // On 429 or 503, a numeric Retry-After pushes the throttle later. Math.max ensures it
            // never shortens the 60-second spacing. An aborted request returns null instead of
            // throttling. Every other non-200 status throws, so the caller records the service as
            // unavailable.
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                long delay = status == 429 || status == 503
                        ? retryDelayMillis(connection.getHeaderField("Retry-After")) : 0L;
                synchronized (this) {
                    if (!requestCurrent(requestGeneration, profile) || aborted.get()) return null;
                    long ready = SystemClock.elapsedRealtime() + delay;
                    if (profile) nextProfileRequest = Math.max(nextProfileRequest, ready);
                    else nextRequest = Math.max(nextRequest, ready);
                }
                throw new IOException();
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    route.checkAvailable();
                    if (!requestCurrent(requestGeneration, profile) || aborted.get()) return null;
                    // Response bodies above 8192 bytes are rejected.
                    if (received.size() + count > 8192) throw new IOException();
                    received.write(buffer, 0, count);
                }
            }
            route.checkAvailable();
            if (aborted.get() || !requestCurrent(requestGeneration, profile)) return null;
            return new JSONObject(received.toString(StandardCharsets.UTF_8.name()));
        } finally {
            if (timeout != null) timeout.cancel(false);
            if (connection != null) connection.disconnect();
            synchronized (this) {
                // Only clears the active slot if it still refers to this connection.
                if (active == connection) {
                    active = null;
                    activeProfile = false;
                }
            }
        }
    }

    /**
     * Stores the validated result, including 0 for no change, for 30 seconds, keyed by mode,
     * ceiling and active worker count as checked in suggest. A failure clears any proposal. The
     * pending flag is released in every case.
     */
    private void request(NetworkAdviceBridge.Sample sample, long requestGeneration) {
        try {
            JSONObject response = exchange(payload(sample), requestGeneration, false);
            if (response == null) return;
            int reviewed = validatedAdvice(response, sample);
            synchronized (this) {
                if (!requestCurrent(requestGeneration, false) || BandwidthSettings.downloadCapActive()) return;
                adviceMode = sample.mode();
                adviceCeiling = sample.serverWorkerCeiling();
                adviceWorkers = sample.activeWorkers();
                proposed = reviewed;
                expires = SystemClock.elapsedRealtime() + 30_000L;
                status = reviewed > 0
                        ? "Connected · local checks validate advice"
                        : "Local tuning active · no AI change needed";
            }
        } catch (Exception connectionFailed) {
            synchronized (this) {
                if (!requestCurrent(requestGeneration, false)) return;
                proposed = 0;
                expires = 0;
                status = "Local tuning active · AI currently unavailable";
            }
        } finally {
            pending.set(false);
        }
    }

    /**
     * A validated profile stays active for PROFILE_LIFETIME, and a main-thread timer then tries to
     * expire it. An invalid response is treated like a failure. The failure status is only shown
     * while the local fallback is what is being served. Listeners are notified on both outcomes.
     */
    private void requestProfile(NetworkProfileAdvice.State state, ConnectionNetworks networks,
            long requestGeneration, Consumer<NetworkAdviceBridge.Profile> listener) {
        try {
            JSONObject response = exchange(NetworkProfileAdvice.payload(
                    state, networks.liveTraffic()), requestGeneration, true);
            if (response == null) return;
            NetworkAdviceBridge.Profile validated = NetworkProfileAdvice.validate(response, state);
            if (validated == null) throw new IOException("No valid profile received.");
            synchronized (this) {
                if (!requestCurrent(requestGeneration, true)) return;
                profileExpires = SystemClock.elapsedRealtime() + PROFILE_LIFETIME;
                remoteProfile = validated;
                status = "GPT-6.2 Sol advice active";
            }
            main.postDelayed(() -> expireProfile(validated, requestGeneration), PROFILE_LIFETIME);
            publishProfile(listener, requestGeneration);
        } catch (Exception unavailable) {
            synchronized (this) {
                if (requestCurrent(requestGeneration, true) && currentProfile() == localProfile) {
                    status = "Local automatic tuning · AI currently unavailable";
                }
            }
            publishProfile(listener, requestGeneration);
        } finally {
            profilePending.set(false);
        }
    }

    /**
     * Expiry is skipped if the generation changed, a different remote profile replaced this one,
     * or profileExpires was moved later. Otherwise the runtime resyncs to the local fallback.
     */
    private void expireProfile(NetworkAdviceBridge.Profile expired, long requestGeneration) {
        synchronized (this) {
            if (requestGeneration != profileGeneration || remoteProfile != expired
                    || SystemClock.elapsedRealtime() < profileExpires) return;
            remoteProfile = null;
            status = "Local automatic tuning";
        }
        BrowserRuntime.get().syncMode(context);
    }

    /**
     * aborted is set before disconnecting so that exchange returns null instead of applying a
     * Retry-After delay or parsing a partial body.
     */
    static ScheduledFuture<?> deadline(HttpsURLConnection connection, AtomicBoolean aborted,
            long milliseconds) {
        return deadlines.schedule(() -> {
            aborted.set(true);
            connection.disconnect();
        }, milliseconds, TimeUnit.MILLISECONDS);
    }
}
