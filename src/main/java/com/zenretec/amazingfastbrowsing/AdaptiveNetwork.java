/*
 * Keeps one shared sampler for the whole process. Once a second it reads device network
 * throughput, process CPU use, battery, thermal state, heap, free storage and call state, and
 * keeps these for telemetry(). It also folds them into a single resource-pressure value that it
 * passes to the shared bandwidth controller. get() creates the instance and starts sampling, and
 * recordBytes() restarts it. The sample loop runs on the main looper and reposts itself until the
 * controller has been idle for 30 ticks in a row; it then clears the scheduled flag so the next
 * get or recordBytes call posts it again.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;

final class AdaptiveNetwork {
    /**
     * Values as of the last sample. Throughput, CPU and battery stay -1 until a reading exists;
     * throughput is also -1 when the traffic counters are unsupported or went backwards.
     */
    record Telemetry(double deviceDownMbps, double deviceUpMbps, double cpuPercent, int batteryPercent,
            int thermalStatus, boolean callActive, double heapMb, double diskMb) {}

    private static AdaptiveNetwork instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdaptiveBandwidthController controller = AdaptiveBandwidthController.shared();
    /**
     * True while the sample runnable is posted or running; guarded by the instance lock, so at
     * most one loop is pending.
     */
    private boolean scheduled;
    private int idleTicks;
    private String networkIdentity;
    /**
     * lastAt of 0 means no earlier sample exists, so the first tick only records baselines and
     * computes no rates.
     */
    private long lastRx = -1, lastTx = -1, lastAt;
    private long lastCpu;
    private double deviceDown = -1, deviceUp = -1, cpu = -1, heapMb, diskMb;
    private int battery = -1, thermal;
    private boolean callActive;
    private final Runnable sample = new Runnable() {
        @Override public void run() {
            sampleResources();
            AdaptiveBandwidthController.Snapshot snap = controller.snapshot();
            synchronized (AdaptiveNetwork.this) {
                boolean busy = snap.browsingPriority() || snap.download().activeRequests() > 0
                        || snap.upload().activeRequests() > 0 || snap.download().actualMbps() > 0
                        || snap.upload().actualMbps() > 0;
                // Any queued request, measured throughput or browsing priority resets the count,
                // so sampling stops only after about 30 seconds with no activity at the 1000 ms
                // spacing.
                idleTicks = busy ? 0 : idleTicks + 1;
                if (idleTicks >= 30) {
                    // The loop is not reposted; ensureSampling can start it again because
                    // scheduled is now false.
                    scheduled = false;
                } else {
                    main.postDelayed(this, 1000L);
                }
            }
        }
    };

    private AdaptiveNetwork(Context context) {
        this.context = context;
        controller.configure(AdaptiveBandwidthController.Settings.balanced());
        ConnectionPrioritySettings.apply(context);
    }

    static synchronized AdaptiveNetwork get(Context context) {
        // Storing the application context keeps the singleton from holding the caller's activity.
        if (instance == null) instance = new AdaptiveNetwork(context.getApplicationContext());
        instance.ensureSampling();
        return instance;
    }

    AdaptiveBandwidthController controller() { return controller; }

    void recordBytes(int bytes, boolean upload) {
        controller.recordBytes(bytes, upload);
        ensureSampling();
    }

    synchronized Telemetry telemetry() {
        return new Telemetry(deviceDown, deviceUp, cpu, battery, thermal, callActive, heapMb, diskMb);
    }

    private synchronized void ensureSampling() {
        if (scheduled) return;
        scheduled = true;
        main.post(sample);
    }

    private void sampleResources() {
        String identity;
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        if (cm == null) {
            identity = "unavailable";
        } else {
            identity = String.valueOf(cm.getActiveNetwork());
        }
        // A change in the active network's string form tells the controller the network changed.
        // The first sample only records the identity.
        if (networkIdentity != null && !networkIdentity.equals(identity)) {
            controller.networkChanged();
        }
        networkIdentity = identity;
        long now = android.os.SystemClock.elapsedRealtime();
        long cpuNow = android.os.Process.getElapsedCpuTime();
        long rx = android.net.TrafficStats.getTotalRxBytes();
        long tx = android.net.TrafficStats.getTotalTxBytes();
        // Pressure is the largest triggered threshold, not a sum. For example, a 10% battery that
        // is not charging (0.35) plus moderate thermal status (0.6) gives 0.6.
        double pressure = 0.0;
        synchronized (this) {
            if (lastAt > 0 && now > lastAt) {
                double seconds = (now - lastAt) / 1000d;
                deviceDown = rate(rx, lastRx, seconds);
                deviceUp = rate(tx, lastTx, seconds);
                // Process CPU milliseconds divided by wall milliseconds. For example, 500 ms of
                // CPU over 1000 ms gives 50. The result is clamped to 0–100, so use across several
                // cores caps at 100.
                cpu = Math.max(0, Math.min(100, (cpuNow - lastCpu) * 100d / (now - lastAt)));
                if (cpu > 85) pressure = Math.max(pressure, 0.4);
            }
            lastAt = now; lastCpu = cpuNow; lastRx = rx; lastTx = tx;
            BatteryManager battManager = context.getSystemService(BatteryManager.class);
            if (battManager != null) {
                int level = battManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Capacity outside 0–100 is stored as -1 and never triggers the low-battery rule.
                battery = level >= 0 && level <= 100 ? level : -1;
                if (battery >= 0 && battery <= 15 && !battManager.isCharging()) {
                    pressure = Math.max(pressure, 0.35);
                }
            }
            PowerManager power = context.getSystemService(PowerManager.class);
            if (power != null) {
                if (power.isPowerSaveMode()) pressure = Math.max(pressure, 0.35);
                // The thermal status call needs Android Q or later; older devices keep thermal at
                // 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    thermal = power.getCurrentThermalStatus();
                    if (thermal >= PowerManager.THERMAL_STATUS_MODERATE)
                        pressure = Math.max(pressure, 0.6);
                }
            }
            Runtime runtime = Runtime.getRuntime();
            double used = runtime.totalMemory() - runtime.freeMemory();
            heapMb = used / 1_048_576d;
            diskMb = context.getFilesDir().getUsableSpace() / 1_048_576d;
            // Heap above 90% of the runtime maximum counts as memory pressure.
            if (used > runtime.maxMemory() * 0.90) {
                pressure = Math.max(pressure, 0.50);
            }
            // Under 32 MB of usable space in the files directory gives the strongest pressure,
            // 0.65.
            if (diskMb < 32) pressure = Math.max(pressure, 0.65);
            android.media.AudioManager audio = context.getSystemService(android.media.AudioManager.class);
            callActive = audio != null && (audio.getMode() == android.media.AudioManager.MODE_IN_COMMUNICATION
                    || audio.getMode() == android.media.AudioManager.MODE_IN_CALL);
            if (callActive) pressure = Math.max(pressure, 0.5);
        }
        // Called outside the lock once every reading has been folded in.
        controller.setResourcePressure(pressure);
    }

    private static double rate(long current, long previous, double seconds) {
        if (current < 0 || previous < 0 || current < previous) return -1;
        // Converts a byte delta to megabits per second. For example, 2,500,000 bytes over 2 s is
        // 20,000,000 bits / 2 / 1e6 = 10 Mbps. A negative counter or a drop returns -1.
        return (current - previous) * 8d / seconds / 1_000_000d;
    }
}
