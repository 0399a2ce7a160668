/*
 * Keeps a live view of Android's non-VPN internet networks, binds each selected connection path to
 * its own usable network, and hands out Route objects that resolve names, open sockets and meter
 * bytes on that network or on the phone default. Leases count observers: retain, close and changes
 * to the "paths" preference all run reconcile on the main looper, which registers or retires
 * ConnectivityManager callbacks. Those callbacks update Candidate records and then call changed(),
 * which reassigns paths and bumps per-path epochs. A Route captures the generation and epochs when
 * it is made, and checkAvailable rejects it once they move, so a stale route fails instead of
 * silently using another network. Shared state is guarded by the instance monitor.
 */
package com.zenretec.amazingfastbrowsing;

import static android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_USB;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.ConnectionTraffic;
import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning.Workload;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.net.SpeedProbe;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Tracks Android cellular, Wi-Fi, Bluetooth and wired networks for the selected connection paths. */
public final class ConnectionNetworks implements ConnectionRoute.Provider {
    /**
     * Key and network id used for phone-default routes and for the automatic traffic counter, so
     * it must not clash with any path key.
     */
    private static final String AUTOMATIC_KEY = "default";
    /**
     * Interface names such as usb0, rndis1 or ncm0 count as USB cables even when the sysfs driver
     * lookup finds nothing; matches() requires the whole name to fit.
     */
    private static final Pattern USB_INTERFACE =
            Pattern.compile("(?:usb|rndis|ncm)[0-9]+");
    /**
     * Limits a name to 1 to 15 letters, digits, underscores, dashes or dots, with no leading dot
     * and no slash, so the sysfs path built from it stays one entry under /sys/class/net.
     */
    private static final Pattern INTERFACE_NAME =
            Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,14}");

    /**
     * Immutable per-path display record: rates are zero unless the path is selected, available and
     * has a traffic sample, and working also needs the sample's own working flag.
     */
    public static final class Status {
        public final ConnectionSelection.Path path;
        public final boolean selected, available, working;
        public final String message, networkId;
        public final double downloadBytesPerSecond, uploadBytesPerSecond;
        public final long downloadedBytes, uploadedBytes;

        Status(ConnectionSelection.Path path, boolean selected, boolean available,
               String message, String networkId) {
            this(path, selected, available, message, networkId, null);
        }

        Status(ConnectionSelection.Path path, boolean selected, boolean available,
               String message, String networkId, ConnectionTraffic.Sample traffic) {
            this.path = path; this.selected = selected; this.available = available;
            this.message = message; this.networkId = networkId;
            working = selected && available && traffic != null && traffic.working;
            downloadBytesPerSecond = selected && available && traffic != null
                    ? traffic.downloadBytesPerSecond : 0;
            uploadBytesPerSecond = selected && available && traffic != null
                    ? traffic.uploadBytesPerSecond : 0;
            // Cumulative byte counts are taken from any sample passed in, unlike the rates, which
            // also depend on selected and available.
            downloadedBytes = traffic != null ? traffic.downloadedBytes : 0;
            uploadedBytes = traffic != null ? traffic.uploadedBytes : 0;
        }
    }

    /** Routed sockets for the exact target network of one selected path, or the phone default. */
    public final class Route implements ConnectionRoute {
        /**
         * A null path means the phone default route; network is then null and explicit is false.
         */
        private final ConnectionSelection.Path path;
        private final Network network;
        private final Workload workload;
        /**
         * Set only for download and upload choices made with no saved selection; it makes
         * checkAvailable also require a default network and reject routes while an applied path
         * selection still exists.
         */
        private final boolean watchDefault;
        /**
         * Counters captured at creation; checkAvailable and recordTransfer compare them with the
         * live values to detect any reconcile or reassignment since.
         */
        private final int routeGeneration, routeEpoch;
        private final long automaticRevision;
        /**
         * Captured once so bytes recorded later are credited to the assignment that existed when
         * the route was made, not to a newer one.
         */
        private final String trafficIdentity;
        /** Android <code>Network.getNetworkHandle()</code>, or <code>default</code>. */
        public final String networkId;
        public final boolean explicit;
        public final String pathKey;
        public final String label;

        /**
         * Callers pass a non-null network whenever path is non-null, because getNetworkHandle is
         * called on it for explicit routes.
         */
        private Route(ConnectionSelection.Path path, Network network,
                      boolean watchDefault, Workload workload) {
            this.path = path; this.network = network; explicit = path != null;
            this.workload = workload;
            this.watchDefault = watchDefault;
            // All snapshots are taken under one lock so generation, epoch and traffic identity
            // describe the same moment.
            synchronized (ConnectionNetworks.this) {
                routeGeneration = generation;
                routeEpoch = path != null
                        ? assignmentEpoch.getOrDefault(path, 0) : 0;
                automaticRevision = automaticEpoch;
                trafficIdentity = path == null ? automaticTrafficIdentity()
                        : trafficIdentity(path);
            }
            pathKey = explicit ? path.key : AUTOMATIC_KEY;
            label = explicit ? path.label : "Phone default";
            networkId = explicit ? Long.toString(network.getNetworkHandle())
                    : AUTOMATIC_KEY;
        }

        @Override
        public void checkAvailable() throws IOException {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Connection stopped");
            EnumSet<ConnectionSelection.Path> selected =
                    ConnectionSelection.selected(context);
            synchronized (ConnectionNetworks.this) {
                if (routeGeneration != generation
                        || (!explicit && automaticRevision != automaticEpoch))
                    throw new ConnectionRoute.UnavailableException(
                            "Connections changed. Waiting for the current selection.");
                // A default-watching route made while the saved selection is already empty but the
                // applied selection still holds paths is refused until reconcile applies the empty
                // selection.
                if (watchDefault && running && !runningSelection.isEmpty())
                    throw new ConnectionRoute.UnavailableException(
                            "Connections changed. Waiting for the current selection.");
            }
            if (!explicit) {
                // Once any path is saved, phone-default routes stop working, so callers move to
                // the explicit paths.
                if (!selected.isEmpty())
                    throw new ConnectionRoute.UnavailableException(
                            "Connections changed. Reload or resume to use the selected paths.");
                // The Android backend caches this answer for 250 ms, so a just-lost default may
                // still pass briefly.
                if (watchDefault && !backend.defaultAvailable())
                    throw new ConnectionRoute.UnavailableException(
                            "Waiting for an internet connection.");
                return;
            }
            synchronized (ConnectionNetworks.this) {
                // An explicit route stays valid only while its path is still saved, no
                // reassignment or deselection bumped its epoch, the same network is still assigned
                // and that network is still usable.
                if (!selected.contains(path)
                        || routeEpoch != assignmentEpoch.getOrDefault(path, 0)
                        || !network.equals(assigned.get(path))
                        || !eligible(network))
                    throw new ConnectionRoute.UnavailableException(label
                            + " disconnected or is no longer selected. Reload or resume when it is available.");
            }
        }

        @Override
        public InetAddress[] resolve(String host) throws IOException {
            // The check is repeated after the lookup, and also before rethrowing a lookup error,
            // so a route change is reported as UnavailableException instead of the raw lookup
            // failure.
            checkAvailable();
            long start = System.nanoTime();
            InetAddress[] addresses;
            try {
                addresses = explicit ? network.getAllByName(host)
                        : InetAddress.getAllByName(host);
            } catch (IOException e) {
                checkAvailable(); throw e;
            }
            // DNS time is recorded in nanoseconds and only for successful lookups.
            AdaptiveNetwork.get(context).controller().recordDns(
                    System.nanoTime() - start);
            checkAvailable(); return addresses;
        }

        @Override
        public Socket createSocket() throws IOException {
            checkAvailable();
            Socket socket = explicit ? network.getSocketFactory().createSocket()
                    : new Socket();
            // If the route became unavailable while the socket was created, the socket is closed
            // before the exception propagates, so the caller never holds a socket for a stale
            // route.
            try { checkAvailable(); return socket; }
            catch (IOException exception) {
                try { socket.close(); } catch (IOException ignored) {}
                throw exception;
            }
        }

        /**
         * Proxy.NO_PROXY makes the connection direct; explicit routes open it through the assigned
         * Network so it is bound there.
         */
        public URLConnection openConnection(URL url) throws IOException {
            checkAvailable();
            URLConnection connection = explicit
                    ? network.openConnection(url, Proxy.NO_PROXY)
                    : url.openConnection(Proxy.NO_PROXY);
            checkAvailable(); return connection;
        }

        /**
         * Adapts this route to SpeedProbe; the cast means only HTTPS URLs work, since any other
         * URL connection throws ClassCastException.
         */
        public SpeedProbe.ConnectionFactory probeFactory() {
            return new SpeedProbe.ConnectionFactory() {
                @Override public HttpsURLConnection open(URL url)
                        throws IOException { return (HttpsURLConnection) Route.this.openConnection(url); }
                @Override public void checkAvailable() throws IOException {
                    Route.this.checkAvailable();
                }

                @Override public void recordTransfer(int bytes, boolean upload) {
                    Route.this.recordTransfer(bytes, upload);
                }
            };
        }

        @Override
        public void recordTransfer(int bytes, boolean upload) {
            if (bytes <= 0) return;
            synchronized (ConnectionNetworks.this) {
                if (routeGeneration != generation
                        || (!explicit && automaticRevision != automaticEpoch))
                    return;
                if (explicit && (routeEpoch != assignmentEpoch
                        .getOrDefault(path, 0)
                        || !runningSelection.contains(path)
                        || !network.equals(assigned.get(path))
                        || !eligible(network))) return;
                // Recorded under the lock so the staleness checks above and the record happen
                // atomically; the adaptive controller is told afterwards, outside the lock.
                traffic.record(pathKey, trafficIdentity, bytes, upload);
            }
            AdaptiveNetwork.get(context).recordBytes(bytes, upload);
        }

        @Override
        public void acquire(int bytes, boolean upload, SharedRateBudget.Check cancelled)
                throws IOException {
            checkAvailable();
            cancelled.check();
            if (explicit) BandwidthSettings.acquirePath(
                    context, pathKey, workload, bytes, upload, () -> {
                checkAvailable();
                cancelled.check();
            });
            checkAvailable();
            cancelled.check();
        }
    }

    /** Return-owned connectivity observation with explicit deterministic close. */
    public final class Lease implements AutoCloseable {
        /**
         * Whether this lease also counted toward wiredDiscoveryLeases, so close decrements the
         * matching counter.
         */
        private final boolean wiredDiscovery;
        /**
         * Makes close idempotent; a second close would otherwise drive the counters negative.
         */
        private boolean closed;
        private Lease(boolean wiredDiscovery) {
            this.wiredDiscovery = wiredDiscovery;
        }

        @Override
        public void close() {
            synchronized (ConnectionNetworks.this) {
                if (closed) return; closed = true; leases--;
                if (wiredDiscovery) wiredDiscoveryLeases--;
            }
            dispatch(ConnectionNetworks.this::reconcile);
        }
    }

    /**
     * Process-wide instance, created lazily by get and never replaced.
     */
    private static ConnectionNetworks instance;

    private final Context context;
    private final Backend backend;
    private final Handler main;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Every network reported by the broad observation callback. Insertion order is kept, so when
     * several networks fit one path, changed() gives it the earliest reported one.
     */
    private final Map<Network, Candidate> candidates = new LinkedHashMap<>();
    /**
     * Path to network; a network appears under at most one path, because changed() tracks taken
     * networks.
     */
    private final EnumMap<ConnectionSelection.Path, Network> assigned =
            new EnumMap<>(ConnectionSelection.Path.class);
    /**
     * Per-path counter bumped whenever the path's assigned network changes or the path enters or
     * leaves the applied selection; routes and traffic identities embed it.
     */
    private final EnumMap<ConnectionSelection.Path, Integer> assignmentEpoch =
            new EnumMap<>(ConnectionSelection.Path.class);
    private final ConnectionTraffic traffic = new ConnectionTraffic();
    /**
     * Random per-instance prefix, so traffic identities from different instances differ even when
     * their counters match.
     */
    private final String lifetime = UUID.randomUUID().toString();
    /**
     * Transport to user message after a request failed or Android reported it unavailable; while
     * present, reconcile does not request that transport again, until it leaves the wanted set.
     */
    private final Map<Integer, String> requestErrors = new HashMap<>();
    /**
     * Transport to the requestNetwork callback that keeps that transport requested while any
     * selected path needs it.
     */
    private final Map<Integer, ConnectivityManager.NetworkCallback> retainedCallbacks =
            new HashMap<>();
    /**
     * Smooth weighted round-robin state for browsing and downloads; the upload maps below are kept
     * apart so the two directions schedule independently.
     */
    private final EnumMap<ConnectionSelection.Path, Double>
            scheduleWeights = new EnumMap<>(ConnectionSelection.Path.class);
    private final EnumMap<ConnectionSelection.Path, Double>
            scheduleCredits = new EnumMap<>(ConnectionSelection.Path.class);
    private final EnumMap<ConnectionSelection.Path, Double>
            uploadWeights = new EnumMap<>(ConnectionSelection.Path.class);
    private final EnumMap<ConnectionSelection.Path, Double>
            uploadCredits = new EnumMap<>(ConnectionSelection.Path.class);

    /**
     * Broad callback that fills candidates; defaultObservation separately tracks the phone default
     * network.
     */
    private ConnectivityManager.NetworkCallback observation;
    private ConnectivityManager.NetworkCallback defaultObservation;
    /**
     * Shown in place of any per-path message when the broad observation could not be registered.
     */
    private String observationError;
    /**
     * running mirrors leases > 0 as of the last reconcile; discoveringWired records whether wired
     * transports were requested for discovery leases.
     */
    private boolean running, discoveringWired;
    /**
     * generation bumps only when observation starts or stops, invalidating every route and
     * callback made before.
     */
    private int generation, leases, wiredDiscoveryLeases;
    /**
     * Bumped when the applied selection flips between empty and non-empty, invalidating
     * phone-default routes.
     */
    private long automaticEpoch;
    /**
     * Bumped on every relevant preference change, before reconcile runs, so open connection scopes
     * fail at once.
     */
    private long selectionRevision;
    /**
     * Path kept sticky across calls while merging is off, so single-path browsing does not hop
     * between networks.
     */
    private ConnectionSelection.Path singlePath;
    /**
     * Phone default network, tracked only while a wired path may be wanted; null otherwise.
     */
    private Network activeDefault;
    /**
     * Selection applied by the last reconcile; it can lag the saved preference until the posted
     * reconcile runs.
     */
    private EnumSet<ConnectionSelection.Path> runningSelection =
            EnumSet.noneOf(ConnectionSelection.Path.class);

    /** Per-path statuses with the combined download and upload rates. */
    record LiveTraffic(List<Status> paths, boolean automatic, double down, double up) {
    }

    /**
     * With no saved selection the rates come from the automatic counter; otherwise they are the
     * sum over statuses, which contribute zero unless selected, available and applied. Example:
     * paths at 1.5 and 0.5 MB/s give down = 2.0 MB/s.
     */
    synchronized LiveTraffic liveTraffic() {
        EnumSet<ConnectionSelection.Path> selected =
                ConnectionSelection.selected(context);
        List<Status> paths = snapshot(selected);
        if (selected.isEmpty()) {
            ConnectionTraffic.Sample sample =
                    traffic.sample(AUTOMATIC_KEY, automaticTrafficIdentity());
            return new LiveTraffic(paths, true, sample.downloadBytesPerSecond,
                    sample.uploadBytesPerSecond);
        }
        double down = 0;
        double up = 0;
        for (Status path : paths) {
            down += path.downloadBytesPerSecond;
            up += path.uploadBytesPerSecond;
        }
        return new LiveTraffic(paths, false, down, up);
    }

    /**
     * Real backend over ConnectivityManager; a null manager makes observe and request throw
     * IllegalStateException.
     */
    private static final class AndroidBackend implements Backend {
        final ConnectivityManager manager;
        private boolean checkedDefault, defaultPresent;
        private long defaultCheckedAt;

        AndroidBackend(ConnectivityManager manager) { this.manager = manager; }

        @Override
        public boolean usbTetherDriver(String networkInterface) {
            return hasUsbTetherDriver(networkInterface);
        }

        @Override
        public synchronized boolean defaultAvailable() {
            long now = System.nanoTime();
            // Queries Android at most once per 250 ms (250,000,000 ns); a call 100 ms after the
            // last query returns the cached answer. Subtracting nanoTime values stays correct
            // across wraparound.
            if (!checkedDefault || now - defaultCheckedAt >= 250_000_000L) {
                defaultPresent = manager != null
                        && manager.getActiveNetwork() != null;
                defaultCheckedAt = now;
                checkedDefault = true;
            }
            return defaultPresent;
        }

        /**
         * Every observed or requested network must offer internet and must not be a VPN.
         */
        private NetworkRequest.Builder request() {
            return new NetworkRequest.Builder()
                    .addCapability(NET_CAPABILITY_INTERNET)
                    .addCapability(NET_CAPABILITY_NOT_VPN);
        }

        @Override
        public void observe(ConnectivityManager.NetworkCallback callback, Handler handler) {
            if (manager == null) throw new IllegalStateException(
                    "Android connectivity service unavailable");
            // Observes matching networks without asking Android to bring any up; events arrive on
            // the given handler.
            manager.registerNetworkCallback(request().build(), callback, handler);
        }

        @Override
        public boolean observeDefault(ConnectivityManager.NetworkCallback callback,
                                      Handler handler) {
            // A null manager throws NullPointerException here, which reconcile catches as a failed
            // registration.
            manager.registerDefaultNetworkCallback(callback, handler); return true;
        }

        @Override
        public void request(int transport, ConnectivityManager.NetworkCallback callback,
                            Handler handler) {
            if (manager == null) throw new IllegalStateException(
                    "Android connectivity service unavailable");
            // Asks Android to bring up and keep a network of this transport for as long as the
            // callback stays registered.
            manager.requestNetwork(request().addTransportType(transport).build(),
                    callback, handler);
        }

        @Override
        public void unregister(ConnectivityManager.NetworkCallback callback) {
            if (manager != null) manager.unregisterNetworkCallback(callback);
        }
    }

    /**
     * What the callbacks have reported about one network; fields stay at their defaults until the
     * matching callback arrives.
     */
    private static final class Candidate {
        final Network network;
        NetworkCapabilities caps;
        boolean linkKnown, provisioned, blockedKnown, blocked;
        String interfaceName;
        boolean usbTetherDriver;

        Candidate(Network network) {
            this.network = network;
            // Blocked-status callbacks exist only from Android Q, so older releases treat status
            // as known and unblocked; on Q and later a network stays unusable until the first
            // report.
            blockedKnown = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        }

        /**
         * USB classification is tested first, so a USB-tethered cable reported as Ethernet matches
         * only USB. Plain Ethernet also needs link properties. Wired paths never match wireless
         * transports, and WIFI and WIFI2 both match any Wi-Fi network.
         */
        boolean matches(ConnectionSelection.Path path) {
            if (caps == null) return false;
            if (isUsbNetwork(caps, interfaceName, usbTetherDriver))
                return path == ConnectionSelection.Path.USB;
            if (caps.hasTransport(TRANSPORT_ETHERNET))
                return path == ConnectionSelection.Path.ETHERNET && linkKnown;
            if (path == ConnectionSelection.Path.USB
                    || path == ConnectionSelection.Path.ETHERNET) return false;
            return caps.hasTransport(transport(path));
        }

        /**
         * On Android 15 and later, networks with capability number 36 are also excluded.
         */
        boolean internetTransport() {
            return caps != null
                    && caps.hasCapability(NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NET_CAPABILITY_NOT_VPN)
                    && !caps.hasTransport(TRANSPORT_VPN)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                    || !caps.hasCapability(36));
        }

        /**
         * A validated network is usable when not blocked or captive. An unvalidated one qualifies
         * only if it has a usable default route, is the current phone default and is Ethernet, or
         * USB on Android S and later; unvalidated wireless networks are never usable.
         */
        boolean usable(Network activeDefault) {
            if (!internetTransport() || !blockedKnown || blocked
                    || caps.hasCapability(NET_CAPABILITY_CAPTIVE_PORTAL)) return false;
            if (caps.hasCapability(NET_CAPABILITY_VALIDATED)) return true;
            return provisioned && network.equals(activeDefault)
                    && (caps.hasTransport(TRANSPORT_ETHERNET) || (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.S
                    && caps.hasTransport(TRANSPORT_USB)));
        }
    }

    /** Creates an independent instance; production code uses {@link #get}. */
    ConnectionNetworks(Context context, Backend backend, Handler main) {
        // The application context is kept so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        this.backend = backend;
        this.main = main;
        // A null key means the preferences were cleared. The revision bumps under the lock
        // immediately, so connection scopes fail even before the posted reconcile applies the
        // change.
        preferenceListener = (preferences, key) -> {
            if (!"paths".equals(key) && key != null) return;
            synchronized (this) { selectionRevision++; }
            dispatch(this::reconcile);
        };
        // The field holds the listener strongly, which matters because SharedPreferences does not
        // keep strong references to registered listeners.
        ConnectionSelection.prefs(this.context)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /** Constructs the normal Android-backed singleton. */
    public static synchronized ConnectionNetworks get(Context context) {
        // The first caller's context builds the instance; later contexts are ignored.
        if (instance == null) instance = new ConnectionNetworks(context);
        return instance;
    }

    private ConnectionNetworks(Context context) {
        this(context,
                new AndroidBackend(context.getApplicationContext()
                        .getSystemService(ConnectivityManager.class)),
                new Handler(Looper.getMainLooper()));
    }

    /** Retains observation; safe to call from any thread. */
    public Lease retain() { return retain(false); }

    /** Also starts a transient scan for an already connected wired peer. */
    public Lease retainForWiredDiscovery() { return retain(true); }

    /**
     * The counters rise before reconcile is dispatched, so reconcile sees this lease.
     */
    private Lease retain(boolean wired) {
        synchronized (this) { leases++; if (wired) wiredDiscoveryLeases++; }
        dispatch(this::reconcile);
        return new Lease(wired);
    }

    /**
     * Reconcile runs only through here, and all callbacks are registered with the main handler, so
     * reconcile and every callback body run on the main looper thread one at a time.
     */
    private void dispatch(Runnable command) {
        if (Looper.myLooper() == main.getLooper()) command.run();
        else main.post(command);
    }

    /** Atomic status snapshot for display; safe to call from any thread. */
    public synchronized List<Status> snapshot() {
        return snapshot(ConnectionSelection.selected(context));
    }

    /**
     * The caller holds the lock. When the saved selection differs from the applied one, no traffic
     * sample is passed, so every rate reads zero until reconcile catches up.
     */
    private List<Status> snapshot(EnumSet<ConnectionSelection.Path> selected) {
        boolean applied = runningSelection.equals(selected);
        List<Status> out = new ArrayList<>();
        for (ConnectionSelection.Path path : ConnectionSelection.Path.values()) {
            Network network = assigned.get(path);
            boolean available = eligible(network);
            String message = available ? "Available" : unavailable(path);
            // An available network that lacks validation can only have passed usable() through the
            // wired phone-default rule, hence this message.
            if (available && !candidates.get(network).caps.hasCapability(
                    NET_CAPABILITY_VALIDATED))
                message = "Android uses this cable as its default. "
                        + "Android has not verified internet access.";
            out.add(new Status(path, selected.contains(path), available,
                    message, available ? Long.toString(network.getNetworkHandle()) : "",
                    applied && selected.contains(path) && available
                            ? traffic.sample(path.key, trafficIdentity(path)) : null));
        }
        return Collections.unmodifiableList(out);
    }

    /** True only if at least one selected path is usable; empty selects Auto. */
    public boolean hasReadySelectedRoute() {
        EnumSet<ConnectionSelection.Path> selected =
                ConnectionSelection.selected(context);
        if (selected.isEmpty()) return true;
        synchronized (this) {
            if (!runningSelection.equals(selected)) return false;
            for (ConnectionSelection.Path path : selected)
                if (eligible(assigned.get(path))) return true;
            return false;
        }
    }

    /** Current selected-route readiness without the ConnectivityManager side effects. */
    boolean hasTransferRoute() {
        if (ConnectionSelection.hasSelection(context))
            return hasReadySelectedRoute();
        return backend.defaultAvailable();
    }

    /**
     * Chooses a browsing route: the phone default when nothing is selected,
     * otherwise one selected path, weighted by its configured bandwidth.
     */
    @Override
    public Route choose() throws IOException {
        return choose(false, false, Workload.BROWSING);
    }

    Route chooseDownload() throws IOException {
        return chooseDownload(Workload.DOWNLOAD);
    }

    /**
     * Downloads and uploads watch the automatic route, so a missing phone default fails at once
     * instead of at first use.
     */
    Route chooseDownload(Workload workload) throws IOException {
        return choose(false, true, workload);
    }

    @Override
    public ConnectionRoute.Scope beginConnection() throws IOException {
        EnumSet<ConnectionSelection.Path> selected =
                ConnectionSelection.selected(context);
        int capturedGeneration; long capturedRevision;
        synchronized (this) {
            capturedGeneration = generation;
            capturedRevision = selectionRevision;
        }
        ConnectionRoute.Scope scope = new ConnectionRoute.Scope() {
            @Override public void check() throws IOException {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Connection stopped");
                EnumSet<ConnectionSelection.Path> current =
                        ConnectionSelection.selected(context);
                synchronized (ConnectionNetworks.this) {
                    if (capturedGeneration != generation
                            || capturedRevision != selectionRevision
                            || !selected.equals(current)
                            || (!selected.isEmpty()
                            && !selected.equals(runningSelection)))
                        throw new InterruptedIOException(
                                "Connection choices changed. Start a new page connection.");
                }
            }

            @Override public ConnectionRoute choose() throws IOException {
                check();
                Route route = ConnectionNetworks.this.choose();
                check();
                return route;
            }

            // Recovery is allowed only with explicit paths; a phone-default scope has no
            // alternative to move to.
            @Override public boolean allowsRouteRecovery() {
                return !selected.isEmpty();
            }
        };
        // Checked once before returning, so a scope already stale when made is never handed out.
        scope.check();
        return scope;
    }

    public Route chooseUpload() throws IOException {
        return chooseUpload(Workload.UPLOAD);
    }

    Route chooseUpload(Workload workload) throws IOException {
        return choose(true, true, workload);
    }

    private Route choose(boolean upload, boolean watchAutomatic,
                         Workload workload) throws IOException {
        EnumSet<ConnectionSelection.Path> selected =
                ConnectionSelection.selected(context);
        // With no selection, browsing routes are returned unchecked, while download and upload
        // routes are checked now.
        if (selected.isEmpty()) {
            Route route = new Route(null, null, watchAutomatic, workload);
            if (watchAutomatic) route.checkAvailable();
            return route;
        }
        EnumMap<ConnectionSelection.Path, Double> weights =
                new EnumMap<>(ConnectionSelection.Path.class);
        EnumMap<ConnectionSelection.Path, String> configured =
                new EnumMap<>(ConnectionSelection.Path.class);
        EnumMap<ConnectionSelection.Path, String> networks =
                new EnumMap<>(ConnectionSelection.Path.class);
        // Bandwidth settings are read outside the lock and then used with state checked under it.
        for (ConnectionSelection.Path path : selected) {
            weights.put(path, upload
                    ? BandwidthSettings.pathUploadMbps(context, path.key)
                    : BandwidthSettings.pathDownloadMbps(context, path.key));
            configured.put(path, BandwidthSettings.pathLifetime(context, path.key));
            networks.put(path, BandwidthSettings.pathNetwork(context, path.key));
        }
        synchronized (this) {
            // The saved selection is read again under the lock, so weights read above belong to
            // the selection that is applied now.
            if (!runningSelection.equals(selected)
                    || !ConnectionSelection.selected(context).equals(selected))
                throw new ConnectionRoute.UnavailableException(
                        "Connections changed. Waiting for the current selection.");
            EnumMap<ConnectionSelection.Path, Double> persistentWeights =
                    upload ? uploadWeights : scheduleWeights;
            EnumMap<ConnectionSelection.Path, Double> persistentCredits =
                    upload ? uploadCredits : scheduleCredits;
            // Paths whose assigned network is missing or unusable drop out of scheduling.
            weights.keySet().removeIf(path -> !eligible(assigned.get(path)));
            if (weights.isEmpty())
                throw new ConnectionRoute.UnavailableException(
                        "The selected connections are unavailable. "
                                + "Waiting for a selected connection.");
            // Without merging, the previous single path stays while usable; otherwise the first
            // usable path in enum order takes over.
            if (!ConnectionSelection.allowsMerging()) {
                if (!weights.containsKey(singlePath))
                    singlePath = weights.keySet().iterator().next();
                return new Route(singlePath, assigned.get(singlePath),
                        false, workload);
            }
            singlePath = null;
            // A configured weight applies only while it was saved for this exact
            // assignment and network; otherwise the path gets the fallback weight.
            weights.replaceAll((path, weight) -> trafficIdentity(path).equals(configured.get(path))
                    && Long.toString(assigned.get(path).getNetworkHandle())
                    .equals(networks.get(path)) ? weight : 0.0);
            // Unconfigured paths get the mean of the configured weights. Example: WIFI 40,
            // CELLULAR 0 and BLUETOOTH 20 give known 60 over 2, fallback 30, so weights become 40,
            // 30, 20; if none is configured, each gets 1.0.
            double known = 0, fallback = 0; int knownCount = 0;
            for (double weight : weights.values())
                if (weight > 0) { known += weight; knownCount++; }
            fallback = knownCount == 0 ? 1.0 : known / knownCount;
            for (EnumMap.Entry<ConnectionSelection.Path, Double> entry
                    : weights.entrySet())
                entry.setValue(entry.getValue() > 0 ? entry.getValue() : fallback);
            // Credits are discarded whenever the weight set changes, so credit built under old
            // weights cannot skew the new split.
            if (!persistentWeights.equals(weights)) {
                persistentWeights.clear();
                persistentWeights.putAll(weights);
                persistentCredits.clear();
            }
            // Smooth weighted round robin: each call adds every weight to its credit, picks the
            // highest credit and subtracts the total from it. With 40, 30, 20 (total 90) the first
            // call picks WIFI (40 → -50), the second CELLULAR (60 → -30), the third BLUETOOTH (60
            // → -30). Credits always sum to zero afterwards, and ties go to the earlier enum path.
            ConnectionSelection.Path best = null; double bestCredit = Double.NEGATIVE_INFINITY;
            double total = 0;
            for (EnumMap.Entry<ConnectionSelection.Path, Double> entry
                    : weights.entrySet()) {
                ConnectionSelection.Path path = entry.getKey();
                double weight = entry.getValue();
                total += weight;
                double credit = persistentCredits.getOrDefault(path, 0.0) + weight;
                persistentCredits.put(path, credit);
                if (credit > bestCredit) { bestCredit = credit; best = path; }
            }
            persistentCredits.put(best, persistentCredits.get(best) - total);
            return new Route(best, assigned.get(best), false, workload);
        }
    }

    /** Verifies one saved path without using the current multi-path fallback. */
    public synchronized Route routeFor(ConnectionSelection.Path path)
            throws IOException {
        if (path == null
                || !ConnectionSelection.selected(context).contains(path)
                || !eligible(assigned.get(path)))
            throw new ConnectionRoute.UnavailableException(
                    "The selected connection is unavailable. "
                            + "Check Connections and Android network settings.");
        return new Route(path, assigned.get(path), false, Workload.BROWSING);
    }

    /**
     * Applies the saved selection and lease counts: it computes wanted transports, returns early
     * when nothing differs, and under the lock updates counters, epochs and callback bookkeeping.
     * Outside the lock it unregisters retired callbacks and registers new ones, then recomputes
     * assignments.
     */
    private void reconcile() {
        EnumSet<ConnectionSelection.Path> selected =
                ConnectionSelection.selected(context);
        List<ConnectivityManager.NetworkCallback> retire = new ArrayList<>();
        Set<Integer> wanted = new LinkedHashSet<>();
        // WIFI and WIFI2 map to the same transport, and the set removes duplicates, so one Wi-Fi
        // request serves both.
        for (ConnectionSelection.Path path : selected)
            if (path != ConnectionSelection.Path.USB
                    && path != ConnectionSelection.Path.ETHERNET)
                wanted.add(transport(path));
        boolean changedPaths, startingGlobal;
        int reconcileGeneration;
        ConnectivityManager.NetworkCallback nextDefault;
        synchronized (this) {
            boolean wiredWanted = wiredDiscoveryLeases > 0;
            // Running with the same selection and the same wired-discovery need leaves nothing to
            // do.
            if (running && leases > 0 && runningSelection.equals(selected)
                    && wiredWanted == discoveringWired) return;
            if (!running && leases == 0) return;
            // USB cables can appear with Ethernet transport, so wanting USB also requests
            // Ethernet; the USB transport constant exists only from Android S.
            boolean usbWanted = wiredWanted
                    || selected.contains(ConnectionSelection.Path.USB);
            if (usbWanted || selected.contains(ConnectionSelection.Path.ETHERNET))
                wanted.add(TRANSPORT_ETHERNET);
            if (usbWanted && Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.S)
                wanted.add(TRANSPORT_USB);
            // True on start, on stop and on any selection change; it clears scheduling state and
            // notifies the network advisers.
            changedPaths = !running || leases == 0
                    || !runningSelection.equals(selected);
            discoveringWired = wiredWanted;
            startingGlobal = !running && leases > 0;
            // Here leases == 0 implies running, since the stopped case returned above, so the
            // generation bumps only on start or stop; a selection change alone keeps routes for
            // unchanged paths valid.
            boolean callbackTopologyChanged = startingGlobal || leases == 0;
            if (callbackTopologyChanged) generation++;
            reconcileGeneration = generation;
            boolean defaultNeeded = leases > 0
                    && (usbWanted || selected.contains(
                    ConnectionSelection.Path.ETHERNET));
            // The phone default network is watched only while wired paths may be in use.
            if (defaultNeeded && defaultObservation == null) {
                nextDefault = observeDefault(reconcileGeneration);
                defaultObservation = nextDefault;
            } else if (!defaultNeeded && defaultObservation != null) {
                retire.add(defaultObservation);
                defaultObservation = null; activeDefault = null; nextDefault = null;
            } else nextDefault = null;
            // With no leases every transport is dropped, so the removeIf below retires all request
            // callbacks too.
            if (leases == 0) {
                wanted.clear();
                if (observation != null) retire.add(observation);
                observation = null;
                candidates.clear();
                assigned.clear();
                observationError = null;
            }
            retainedCallbacks.entrySet().removeIf(entry -> {
                if (wanted.contains(entry.getKey())) return false;
                retire.add(entry.getValue()); return true;
            });
            // Errors for transports no longer wanted are forgotten, so selecting the path again
            // retries the request.
            requestErrors.keySet().retainAll(wanted);
            // Paths entering or leaving the applied selection bump their epoch, ending explicit
            // routes made for them.
            for (ConnectionSelection.Path path : ConnectionSelection.Path.values()) {
                if (runningSelection.contains(path) != selected.contains(path))
                    assignmentEpoch.put(path,
                            assignmentEpoch.getOrDefault(path, 0) + 1);
            }
            if (runningSelection.isEmpty() != selected.isEmpty()) automaticEpoch++;
            if (!selected.contains(singlePath)) singlePath = null;
            runningSelection = selected;
            running = leases > 0;
            // The automatic counter is bound only while running with an empty selection; null
            // unbinds it.
            traffic.bind(AUTOMATIC_KEY,
                    running && selected.isEmpty() ? automaticTrafficIdentity() : null);
            if (changedPaths) {
                scheduleWeights.clear();
                scheduleCredits.clear();
                uploadWeights.clear();
                uploadCredits.clear();
            }
        }
        if (changedPaths) {
            NetworkAdviceBridge.networkChanged();
            AdaptiveNetwork.get(context).controller().networkChanged();
        }
        // Unregistration errors are ignored so one failure does not prevent the remaining
        // registrations.
        for (ConnectivityManager.NetworkCallback callback : retire) try {
            backend.unregister(callback);
        } catch (RuntimeException ignored) {}

        // The field is set only after registration succeeds; on failure the error message replaces
        // every path's status.
        if (startingGlobal) {
            ConnectivityManager.NetworkCallback nextObservation = observer(reconcileGeneration);
            try {
                backend.observe(nextObservation, main);
                synchronized (this) { observation = nextObservation; }
            } catch (RuntimeException e) {
                synchronized (this) { observationError =
                        "Android could not expose internet connections to this app."; }
            }
        }
        if (nextDefault != null) {
            boolean observed;
            try { observed = backend.observeDefault(nextDefault, main); }
            catch (RuntimeException e) { observed = false; }
            // Clearing defaultObservation lets the next reconcile that needs it try registering
            // again.
            if (!observed) {
                synchronized (this) {
                    defaultObservation = null;
                    activeDefault = null;
                }
            }
        }
        for (int transport : wanted) {
            ConnectivityManager.NetworkCallback callback;
            synchronized (this) {
                // A transport already held or marked failed is skipped; a failed request records
                // an error and is not retried while still wanted.
                if (retainedCallbacks.containsKey(transport)
                        || requestErrors.containsKey(transport)) continue;
                callback = retained(reconcileGeneration, transport);
                retainedCallbacks.put(transport, callback);
            }
            try {
                backend.request(transport, callback, main);
            } catch (RuntimeException e) {
                synchronized (this) {
                    retainedCallbacks.remove(transport);
                    requestErrors.put(transport,
                            "Android denied or could not retain this connection.");
                }
            }
        }
        // Runs even when nothing was registered, so assignments and traffic bindings reflect the
        // new selection and running state.
        changed();
    }

    /**
     * Callbacks made for an older generation, or arriving while stopped, change nothing.
     */
    private synchronized boolean isCurrent(int value) {
        return running && generation == value;
    }

    private ConnectivityManager.NetworkCallback observeDefault(int value) {
        return new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                synchronized (ConnectionNetworks.this) {
                    // The callback must also still be the current default observer; a repeat
                    // report of the same network skips changed().
                    if (!isCurrent(value) || defaultObservation != this
                            || network.equals(activeDefault)) return;
                    activeDefault = network;
                }
                changed();
            }

            @Override public void onLost(Network network) {
                synchronized (ConnectionNetworks.this) {
                    if (!isCurrent(value) || defaultObservation != this
                            || !network.equals(activeDefault)) return;
                    activeDefault = null;
                }
                changed();
            }
        };
    }

    private ConnectivityManager.NetworkCallback observer(int value) {
        return new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                synchronized (ConnectionNetworks.this) {
                    if (!isCurrent(value)) return;
                    // putIfAbsent keeps capabilities already recorded for the network.
                    candidates.putIfAbsent(network, new Candidate(network));
                }
                changed();
            }

            @Override public void onCapabilitiesChanged(Network network,
                                                        NetworkCapabilities capabilities) {
                synchronized (ConnectionNetworks.this) {
                    if (!isCurrent(value)) return;
                    // The capabilities are copied into the candidate.
                    candidates.computeIfAbsent(network, Candidate::new).caps =
                            new NetworkCapabilities(capabilities);
                }
                changed();
            }

            @Override public void onLinkPropertiesChanged(Network network,
                                                          LinkProperties link) {
                synchronized (ConnectionNetworks.this) {
                    if (!isCurrent(value)) return;
                    // Returns early when neither the interface name nor provisioning changed; the
                    // sysfs driver lookup runs only when the name changes.
                    Candidate candidate = candidates.computeIfAbsent(network, Candidate::new);
                    String newName = link.getInterfaceName();
                    boolean newProvisioned = hasInternetRoute(link);
                    boolean sameInterface = Objects.equals(candidate.interfaceName, newName);
                    if (candidate.linkKnown && sameInterface
                            && candidate.provisioned == newProvisioned) return;
                    candidate.linkKnown = true;
                    if (!sameInterface) {
                        candidate.interfaceName = newName;
                        candidate.usbTetherDriver = backend.usbTetherDriver(newName);
                    }
                    candidate.provisioned = newProvisioned;
                }
                changed();
            }

            @Override public void onBlockedStatusChanged(Network network, boolean isBlocked) {
                synchronized (ConnectionNetworks.this) {
                    if (!isCurrent(value)) return;
                    Candidate candidate = candidates.computeIfAbsent(network, Candidate::new);
                    candidate.blockedKnown = true; candidate.blocked = isBlocked;
                }
                changed();
            }

            @Override public void onLost(Network network) {
                synchronized (ConnectionNetworks.this) {
                    if (!isCurrent(value)) return;
                    // Removing the candidate makes the following changed() drop any assignment to
                    // this network.
                    candidates.remove(network);
                }
                changed();
            }
        };
    }

    /**
     * The request callback only keeps the transport requested and reports failure; network details
     * are read from the broad observation callback.
     */
    private ConnectivityManager.NetworkCallback retained(int value, int requestedTransport) {
        return new ConnectivityManager.NetworkCallback() {
            @Override public void onUnavailable() {
                synchronized (ConnectionNetworks.this) {
                    // The identity check ignores a callback that was already replaced or retired
                    // for this transport.
                    if (!isCurrent(value) || retainedCallbacks.get(requestedTransport) != this)
                        return;
                    requestErrors.put(requestedTransport,
                            "Android reports this connection unavailable. Connect it in Android Settings.");
                }
                changed();
            }
        };
    }

    /**
     * Drops assignments whose network is no longer usable or no longer fits the path, fills empty
     * paths in a fixed priority order with the first usable, matching, unassigned candidate, bumps
     * epochs for paths whose network changed and rebinds traffic counters.
     */
    private void changed() {
        boolean unchanged;
        synchronized (this) {
            EnumMap<ConnectionSelection.Path, Network> old = new EnumMap<>(assigned);
            // candidates.get is non-null here because eligible has just returned true.
            assigned.entrySet().removeIf(entry -> !eligible(entry.getValue())
                    || !candidates.get(entry.getValue()).matches(entry.getKey()));
            // Networks already assigned stay reserved, so WIFI and WIFI2 always get distinct
            // networks and a single Wi-Fi network goes to WIFI first.
            Set<Network> taken = new HashSet<>(assigned.values());
            ConnectionSelection.Path[] order = {ConnectionSelection.Path.WIFI,
                    ConnectionSelection.Path.WIFI2, ConnectionSelection.Path.CELLULAR,
                    ConnectionSelection.Path.BLUETOOTH, ConnectionSelection.Path.USB,
                    ConnectionSelection.Path.ETHERNET};
            for (ConnectionSelection.Path path : order) {
                if (assigned.containsKey(path)) continue;
                for (Candidate candidate : candidates.values()) {
                    if (candidate.usable(activeDefault) && candidate.matches(path)
                            && taken.add(candidate.network)) {
                        assigned.put(path, candidate.network); break;
                    }
                }
            }
            // When Ethernet is selected without USB, a USB-classified cable that
            // Android reports with Ethernet transport fills the Ethernet path.
            if (runningSelection.contains(ConnectionSelection.Path.ETHERNET)
                    && !runningSelection.contains(ConnectionSelection.Path.USB)
                    && !assigned.containsKey(ConnectionSelection.Path.ETHERNET)) {
                for (Candidate candidate : candidates.values()) {
                    if (candidate.linkKnown && candidate.usable(activeDefault)
                            && candidate.matches(ConnectionSelection.Path.USB)
                            && candidate.caps.hasTransport(TRANSPORT_ETHERNET)) {
                        // Two-argument remove clears USB only if it still points at this network.
                        assigned.remove(ConnectionSelection.Path.USB,
                                candidate.network);
                        assigned.put(ConnectionSelection.Path.ETHERNET,
                                candidate.network);
                        break;
                    }
                }
            }
            // A path's counter stays bound only while it is applied and usable, under the identity
            // of its current assignment.
            for (ConnectionSelection.Path path : ConnectionSelection.Path.values()) {
                if (!Objects.equals(old.get(path), assigned.get(path)))
                    assignmentEpoch.put(path,
                            assignmentEpoch.getOrDefault(path, 0) + 1);
                traffic.bind(path.key, runningSelection.contains(path)
                        && eligible(assigned.get(path)) ? trafficIdentity(path) : null);
            }
            unchanged = old.equals(assigned);
        }
        if (!unchanged) {
            NetworkAdviceBridge.networkChanged();
            AdaptiveNetwork.get(context).controller().networkChanged();
        }
        // Bandwidth settings are notified on every call, even when no assignment changed.
        BandwidthSettings.networksChanged(context);
    }

    /** Traffic identity of a selected, available path; empty otherwise. */
    synchronized String budgetIdentity(String pathKey) {
        for (ConnectionSelection.Path path : ConnectionSelection.Path.values())
            if (path.key.equals(pathKey))
                return runningSelection.contains(path)
                        && eligible(assigned.get(path)) ? trafficIdentity(path) : "";
        return "";
    }

    /**
     * Identity of a path's current assignment: the per-instance id, the network
     * generation, the path's assignment epoch and the assigned network handle.
     */
    private String trafficIdentity(ConnectionSelection.Path path) {
        Network network = assigned.get(path);
        // For generation 3, epoch 2 and no assigned network, the identity ends in ":3:2:".
        return lifetime + ':' + generation + ':'
                + assignmentEpoch.getOrDefault(path, 0) + ':'
                + (network == null ? "" : network.getNetworkHandle());
    }

    private String automaticTrafficIdentity() {
        return lifetime + ':' + generation + ':' + automaticEpoch + ":automatic";
    }

    /**
     * A null or unknown network is never eligible, and nothing is eligible while stopped.
     */
    private boolean eligible(Network network) {
        Candidate candidate = network == null ? null : candidates.get(network);
        return running && candidate != null && candidate.usable(activeDefault);
    }

    /**
     * A network counts as provisioned when some default route matches one of its local addresses
     * that is neither tentative nor failed duplicate detection and is not wildcard, link-local,
     * loopback, multicast or broadcast. A default route matches only addresses of its own family,
     * so an IPv6 default needs a usable IPv6 address.
     */
    private static boolean hasInternetRoute(LinkProperties link) {
        for (RouteInfo route : link.getRoutes()) {
            if (!route.isDefaultRoute()) continue;
            for (LinkAddress local : link.getLinkAddresses()) {
                InetAddress address = local.getAddress();
                int unroutableFlags = OsConstants.IFA_F_TENTATIVE
                        | OsConstants.IFA_F_DADFAILED;
                if ((local.getFlags() & unroutableFlags) != 0) continue;
                if (!route.matches(address) || address.isAnyLocalAddress()
                        || address.isLinkLocalAddress()
                        || address.isLoopbackAddress()
                        || address.isMulticastAddress()
                        || "255.255.255.255".equals(address.getHostAddress())) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * On Android S and later the USB transport settles it; otherwise an Ethernet network counts as
     * USB when its interface name fits the USB pattern or sysfs shows a USB driver.
     */
    static boolean isUsbNetwork(NetworkCapabilities caps, String interfaceName,
                                boolean usbDriver) {
        if (caps == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && caps.hasTransport(TRANSPORT_USB)) return true;
        return caps.hasTransport(TRANSPORT_ETHERNET)
                && interfaceName != null
                && (usbDriver || USB_INTERFACE.matcher(interfaceName).matches());
    }

    /**
     * Reads two sysfs symlinks of the interface's device: a known USB Ethernet driver name, or a
     * device whose subsystem is usb, identifies a USB link.
     */
    static boolean hasUsbTetherDriver(String interfaceName) {
        if (interfaceName == null
                || !INTERFACE_NAME.matcher(interfaceName).matches()) return false;
        String device = "/sys/class/net/" + interfaceName + "/device/";
        return usbEthernetDriver(linkName(device + "driver"))
                || "usb".equals(linkName(device + "subsystem"));
    }

    /** Kernel drivers used for USB Ethernet tethering. */
    static boolean usbEthernetDriver(String driver) {
        switch (driver) {
            case "cdc_ether": case "cdc_ncm": case "cdc_eem":
            case "rndis_host": case "ipheth": return true;
            default: return false;
        }
    }

    /**
     * Returns the last component of the symlink target, for example "cdc_ether" for a target
     * ending in "/drivers/cdc_ether", or "" when the link cannot be read.
     */
    private static String linkName(String path) {
        try {
            String target = Os.readlink(path);
            return target.substring(target.lastIndexOf('/') + 1);
        } catch (ErrnoException | SecurityException ignored) { return ""; }
    }

    /**
     * Messages are picked in priority order: stopped, observation failure, wired-specific reasons,
     * request errors, then a generic message for the path.
     */
    private String unavailable(ConnectionSelection.Path path) {
        if (!running) return "Open Connections or keep the app active to check availability.";
        if (observationError != null) return observationError;
        if (path == ConnectionSelection.Path.USB
                || path == ConnectionSelection.Path.ETHERNET)
            return wiredUnavailable(path);
        String err = requestErrors.get(transport(path));
        if (err != null) return err;
        if (path == ConnectionSelection.Path.WIFI2)
            return "Android has not exposed a second distinct Wi-Fi internet network.";
        if (path == ConnectionSelection.Path.BLUETOOTH)
            return "No validated Bluetooth internet connection from another device.";
        return "No validated " + path.label + " internet connection is available.";
    }

    /**
     * First reports a USB cable already used under the Ethernet path; then, among candidates with
     * an internet transport that fit the path, blocked outranks captive portal, which outranks
     * merely waiting for validation.
     */
    private String wiredUnavailable(ConnectionSelection.Path path) {
        if (path == ConnectionSelection.Path.USB
                && eligible(assigned.get(ConnectionSelection.Path.ETHERNET))
                && candidates.get(assigned.get(ConnectionSelection.Path.ETHERNET))
                .matches(ConnectionSelection.Path.USB))
            return "This USB cable is in use under Ethernet / USB cable.";
        boolean wired = false, captive = false, blocked = false;
        for (Candidate candidate : candidates.values()) {
            if (!candidate.internetTransport() || !candidate.matches(path)) continue;
            wired = true;
            captive |= candidate.caps.hasCapability(NET_CAPABILITY_CAPTIVE_PORTAL);
            blocked |= candidate.blockedKnown && candidate.blocked;
        }
        if (blocked) return "Cable detected. Android is blocking this app on the wired connection.";
        if (captive) return "Cable detected. Sign in to the wired network in Android network settings.";
        if (wired) return "Cable detected. Waiting for Android to confirm internet access.";
        if (path == ConnectionSelection.Path.USB
                && eligible(assigned.get(ConnectionSelection.Path.ETHERNET)))
            return "Android reports this cable as Ethernet. Select Ethernet / USB cable to use it.";
        if (path == ConnectionSelection.Path.USB)
            return "Waiting for an incoming USB internet connection.";
        return "Waiting for an incoming Ethernet internet connection.";
    }

    /**
     * Callers filter out USB and ETHERNET before calling, so the exception marks only a misuse.
     */
    private static int transport(ConnectionSelection.Path path) {
        switch (path) {
            case WIFI: case WIFI2: return TRANSPORT_WIFI;
            case CELLULAR: return TRANSPORT_CELLULAR;
            case BLUETOOTH: return TRANSPORT_BLUETOOTH;
            default: throw new IllegalArgumentException(
                    "Wired connections are managed by Android Settings");
        }
    }

    /**
     * Connectivity seam used by the class; the defaults report a default network as always
     * present, never track the default network, which keeps activeDefault null so unvalidated
     * cables are never usable, and find no USB drivers.
     */
    interface Backend {
        default boolean defaultAvailable() { return true; }
        void observe(ConnectivityManager.NetworkCallback callback, Handler handler);
        default boolean observeDefault(ConnectivityManager.NetworkCallback callback,
                                       Handler handler) { return false; }
        void request(int transport, ConnectivityManager.NetworkCallback callback, Handler handler);
        void unregister(ConnectivityManager.NetworkCallback callback);
        /** Whether the interface is backed by a USB Ethernet driver. */
        default boolean usbTetherDriver(String interfaceName) { return false; }
    }
}
