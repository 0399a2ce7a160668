package com.zenretec.amazingfastbrowsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Looper;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's part under Robolectric, shared by the start and the tests, and nothing more: it
 * presents the phone's networks, runs the jobs that JobScheduler was given and the services that
 * were started, and stops them as Android would.
 */
public final class Phone {
    /** The test LAN's bridge: the phone's Wi-Fi side (stubs/hosts). */
    static final String WIFI_INTERFACE = "afblan0";

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<Integer, ServiceController<? extends JobService>> jobs = new HashMap<>();
    private static final Map<Integer, JobParameters> jobParameters = new HashMap<>();
    private static final Map<Integer, JobInfo> jobInfos = new HashMap<>();
    /** The newest start id of each started service. */
    private static final Map<String, Integer> starts = new HashMap<>();
    private static final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();
    private static final List<Network> networks = new ArrayList<>();
    private static Application application;
    /** The wall-clock time up to which the phone's clock has been moved. */
    private static long clockAt;

    private Phone() {
    }

    /** A Wi-Fi network on the test LAN (with its real address) and a cellular one, both validated. */
    public static void connect() {
        application = RuntimeEnvironment.getApplication();
        services.clear();
        jobs.clear();
        jobParameters.clear();
        jobInfos.clear();
        starts.clear();
        told.clear();
        networks.clear();
        clockAt = System.currentTimeMillis();
        mediaPlayer();
        PhoneMediaStore.install(new java.io.File(application.getFilesDir().getParentFile(), "shared-storage"));
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        // Robolectric finds the default network by the active network's type: Wi-Fi's id is its type.
        shadow.clearAllNetworks();
        Network wifi = network(shadow, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI,
                ConnectivityManager.TYPE_WIFI, WIFI_INTERFACE, lanAddress());
        Network cellular = network(shadow, 101, NetworkCapabilities.TRANSPORT_CELLULAR,
                ConnectivityManager.TYPE_MOBILE, "rmnet0", null);
        networks.add(cellular);
        networks.add(wifi);
        shadow.setActiveNetworkInfo(manager.getNetworkInfo(wifi));
        shadow.setDefaultNetworkActive(true);
    }

    private static Network network(ShadowConnectivityManager shadow, int id, int transport, int type,
                                   String interfaceName, LinkAddress address) {
        Network network = new Network(id);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadow.addNetwork(network, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities caps = shadowOf(capabilities);
        caps.addTransportType(transport);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
        if (transport == NetworkCapabilities.TRANSPORT_WIFI) {
            caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        shadow.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(interfaceName);
        if (address != null) link.addLinkAddress(address);
        link.addRoute(new android.net.RouteInfo(new android.net.IpPrefix("0.0.0.0/0"), null,
                interfaceName, android.net.RouteInfo.RTN_UNICAST));
        shadow.setLinkProperties(network, link);
        return network;
    }

    /**
     * The platform's player plays what it is given: each file source, read once when it is set,
     * gets the duration that its MP4 header gives, and a file that is neither MP4 nor WebM is
     * refused as the player's source. Other sources play with no known duration.
     */
    private static void mediaPlayer() {
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            String source;
            try {
                java.lang.reflect.Field number = java.io.FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                source = java.nio.file.Files.readSymbolicLink(java.nio.file.Path.of("/proc/self/fd/" + number.getInt(descriptor)))
                        + "@" + offset;
            } catch (ReflectiveOperationException | java.io.IOException unknown) {
                return descriptor + "@" + offset;
            }
            int duration = duration(source);
            if (duration < 0) {
                ShadowMediaPlayer.addException(DataSource.toDataSource(source), new java.io.IOException("setDataSource failed."));
            } else {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 100));
            }
            return source;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 100));
    }

    /** The duration in ms from a file's MP4 movie header (mvhd), 0 if none, or -1 for a file that is no video. */
    private static int duration(String source) {
        try {
            int at = source.lastIndexOf('@');
            java.io.File file = new java.io.File(source.substring(0, at));
            long offset = Long.parseLong(source.substring(at + 1));
            byte[] head = new byte[(int) Math.min(4_000_000, file.length() - offset)];
            try (java.io.RandomAccessFile input = new java.io.RandomAccessFile(file, "r")) {
                input.seek(offset);
                input.readFully(head);
            }
            java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(head);
            boolean mp4 = head.length > 8 && new String(head, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("ftyp");
            if (!mp4 && (head.length < 4 || bytes.getInt(0) != 0x1A45DFA3)) return -1;
            for (int i = 4; i + 32 < head.length; i++) {
                if (head[i] == 'm' && head[i + 1] == 'v' && head[i + 2] == 'h' && head[i + 3] == 'd') {
                    boolean wide = head[i + 4] == 1;
                    long scale = bytes.getInt(i + (wide ? 24 : 16)) & 0xffffffffL;
                    long length = wide ? bytes.getLong(i + 28) : bytes.getInt(i + 20) & 0xffffffffL;
                    return scale == 0 ? 0 : (int) (length * 1000 / scale);
                }
            }
        } catch (Exception unreadable) {
            // Unknown length: the player reports none.
        }
        return 0;
    }

    /** The address of the test LAN's bridge on this machine, when the test hosts are up. */
    private static LinkAddress lanAddress() {
        try {
            NetworkInterface lan = NetworkInterface.getByName(WIFI_INTERFACE);
            if (lan == null) return null;
            for (InterfaceAddress address : lan.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    return new LinkAddress(address.getAddress(), address.getNetworkPrefixLength());
                }
            }
        } catch (Exception missing) {
            // No LAN: Wi-Fi has no local address.
        }
        return null;
    }

    /**
     * Does what Android does between two looks at the screen: tells new network callbacks about
     * the networks, runs jobs and started services, stops what was stopped, and runs the main
     * looper's due work.
     */
    public static void step() {
        deliverNetworks();
        runJobs();
        runServices();
        long now = System.currentTimeMillis();
        // The phone's clock keeps pace with real time, so its timers run as they would.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clockAt)));
        clockAt = now;
    }

    /** Lets phone time pass at once, as if the person waited that long. */
    public static void pass(java.time.Duration time) {
        step();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        step();
    }

    /**
     * Each new callback hears of the networks its request matches; a default-network callback
     * hears only of the default network (Wi-Fi), as on Android.
     */
    private static void deliverNetworks() {
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        Map<ConnectivityManager.NetworkCallback, Object> registrations =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        Network active = manager.getActiveNetwork();
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> registration : new ArrayList<>(registrations.entrySet())) {
            ConnectivityManager.NetworkCallback callback = registration.getKey();
            if (!told.add(callback)) continue;
            NetworkRequest request = ReflectionHelpers.getField(registration.getValue(), "request");
            for (Network network : networks) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (request == null ? !network.equals(active) : !request.canBeSatisfiedBy(capabilities)) continue;
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
                callback.onLinkPropertiesChanged(network, manager.getLinkProperties(network));
                callback.onBlockedStatusChanged(network, false);
            }
        }
        told.retainAll(registrations.keySet());
    }

    /**
     * User-initiated jobs run as soon as they are scheduled; a finished job's service ends, and
     * its notification follows its end policy. A job finished with a reschedule request runs
     * again after its backoff. A job scheduled again while it runs is stopped first, then started
     * anew, as on Android.
     */
    @SuppressWarnings("unchecked")
    private static void runJobs() {
        JobScheduler scheduler = application.getSystemService(JobScheduler.class);
        for (Map.Entry<Integer, ServiceController<? extends JobService>> running : new ArrayList<>(jobs.entrySet())) {
            ShadowPhoneJobService shadow = (ShadowPhoneJobService) shadowOf(running.getValue().get());
            if (shadow.getIsJobFinished()) {
                int id = running.getKey();
                jobs.remove(id);
                jobParameters.remove(id);
                shadow.jobEnded();
                running.getValue().destroy();
                JobInfo job = jobInfos.get(id);
                if (shadow.getIsRescheduleNeeded()) new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!jobs.containsKey(id) && scheduler.getPendingJob(id) == null) scheduler.schedule(job);
                }, job.getInitialBackoffMillis());
            }
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            ServiceController<? extends JobService> previous = jobs.remove(job.getId());
            if (previous != null) {
                previous.get().onStopJob(jobParameters.remove(job.getId()));
                ((ShadowPhoneJobService) shadowOf(previous.get())).jobEnded();
                previous.destroy();
            }
            jobInfos.put(job.getId(), job);
            try {
                Class<? extends JobService> type = (Class<? extends JobService>)
                        Class.forName(job.getService().getClassName());
                ServiceController<? extends JobService> controller = Robolectric.buildService(type).create();
                JobParameters parameters = parameters(job);
                jobs.put(job.getId(), controller);
                jobParameters.put(job.getId(), parameters);
                controller.get().onStartJob(parameters);
            } catch (ReflectiveOperationException missing) {
                throw new IllegalStateException(missing);
            }
        }
    }

    private static JobParameters parameters(JobInfo job) {
        PersistableBundle extras = job.getExtras() == null ? new PersistableBundle() : job.getExtras();
        return new JobParameters(new Binder(), null, job.getId(), extras, job.getTransientExtras(),
                job.getClipData(), job.getClipGrantFlags(), false, false, job.isUserInitiated(),
                null, null, application.getSystemService(ConnectivityManager.class).getActiveNetwork());
    }

    /** Started services get onStartCommand; services stopped by stopService or stopSelf end. */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            ComponentName component = started.getComponent();
            if (component == null) continue;
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(component.getClassName()), started).create();
                    services.put(component.getClassName(), controller);
                    starts.put(component.getClassName(), 0);
                }
                // Each start has its own id; stopSelfResult stops the service only for the newest.
                int startId = starts.merge(component.getClassName(), 1, Integer::sum);
                if (shadowOf(controller.get()) instanceof ShadowPhoneJobService job) job.newestStart = startId;
                controller.withIntent(started).startCommand(0, startId);
            } catch (ReflectiveOperationException missing) {
                throw new IllegalStateException(missing);
            }
        }
        Intent stopped;
        while ((stopped = shadowOf(application).getNextStoppedService()) != null) {
            if (stopped.getComponent() == null) continue;
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Map.Entry<String, ServiceController<? extends Service>> running : new ArrayList<>(services.entrySet())) {
            ShadowService shadow = shadowOf(running.getValue().get());
            if (shadow.isStoppedBySelf()) {
                services.remove(running.getKey());
                running.getValue().destroy();
            }
        }
    }

    /** The action with that title on any posted notification, or null. */
    public static android.app.Notification.Action notificationAction(String title) {
        android.app.NotificationManager manager = application.getSystemService(android.app.NotificationManager.class);
        for (android.service.notification.StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            android.app.Notification.Action[] actions = posted.getNotification().actions;
            if (actions == null) continue;
            for (android.app.Notification.Action action : actions) {
                if (title.contentEquals(action.title)) return action;
            }
        }
        return null;
    }

    /** What the launcher does: starts the app's launcher activity. */
    public static BrowserActivity launch() {
        Intent launcher = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, launcher).setup().get();
        step();
        return browser;
    }

    /** Opens the activity that the app last started, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> T follow() throws ClassNotFoundException {
        Intent next = shadowOf(application).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        step();
        return activity;
    }

    /** Steps the phone every 100 ms until the condition holds or the time runs out. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        step();
        return condition.getAsBoolean();
    }

}
