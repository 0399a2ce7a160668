/*
 * Maps the performance levels 25, 50, 75 and 99 to fixed profiles and keeps a separate active
 * profile for browsing, download and upload. The three choices sit in one immutable Profiles
 * record behind a volatile field, so setLevels swaps them together and a reader always sees a
 * consistent set. Worker counts pass through the current traffic priority, and DNS executors are
 * built from, or resized to, the chosen profile's concurrency.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One source of truth for the profiles used by browsing, download, and upload.
 *
 * <p>The four modes scale DNS concurrency, address fallback, and transfer workers.</p>
 */
public final class PerformanceTuning {
    public enum Workload { BROWSING, DOWNLOAD, UPLOAD }

    private static final Profile FAST;
    private static final Profile ULTRA;
    private static final Profile PLUS;
    private static final Profile MAX;
    static {
        FAST = new Profile(25, 2, 500, 4);
        ULTRA = new Profile(50, 4, 250, 8);
        PLUS = new Profile(75, 6, 150, 16);
        MAX = new Profile(99, 8, 100, 32);
    }

    /**
     * Every workload starts on the level 25 profile until a level is set.
     */
    private static volatile Profiles profiles = new Profiles(FAST, FAST, FAST);

    private PerformanceTuning() {}

    public static Profile current() {
        return current(Workload.BROWSING);
    }

    public static Profile current(Workload workload) {
        Profiles current = profiles;
        return switch (workload) {
            case BROWSING -> current.browsing();
            case DOWNLOAD -> current.download();
            case UPLOAD -> current.upload();
        };
    }

    public static int downloadWorkers() {
        // Example: download at level 99 selects 32 workers; under STREAMING priority this returns
        // 4, under REDUNDANT 8, under SPEED 32.
        return transferWorkers(current(Workload.DOWNLOAD).downloadWorkers);
    }

    public static int uploadWorkers() {
        return transferWorkers(current(Workload.UPLOAD).uploadWorkers);
    }

    private static int transferWorkers(int selectedWorkers) {
        // Redundant and streaming priorities cap the selected worker count.
        return switch (TrafficPriority.current()) {
            case SPEED -> selectedWorkers;
            case REDUNDANT -> Math.min(selectedWorkers, 8);
            case STREAMING -> Math.min(selectedWorkers, 4);
        };
    }

    public static void setLevel(int level) {
        setLevels(level, level, level);
    }

    public static void setLevels(int browsingLevel, int downloadLevel, int uploadLevel) {
        // All three levels are resolved before the field is written, so one invalid level throws
        // and leaves every workload on its previous profile.
        profiles = new Profiles(
                profileFor(browsingLevel), profileFor(downloadLevel), profileFor(uploadLevel));
    }

    private static Profile profileFor(int level) {
        return switch (level) {
            case 25 -> FAST;
            case 50 -> ULTRA;
            case 75 -> PLUS;
            case 99 -> MAX;
            default -> throw new IllegalArgumentException("Choose one of the four performance modes.");
        };
    }

    public static ThreadPoolExecutor dnsExecutor(String threadName, int queueCapacity) {
        return dnsExecutor(threadName, queueCapacity, Workload.BROWSING);
    }

    public static ThreadPoolExecutor dnsExecutor(
            String threadName, int queueCapacity, Workload workload) {
        int concurrency = current(workload).dnsConcurrency;
        // Core and maximum sizes are equal, so the pool never grows past dnsConcurrency; once the
        // bounded queue of queueCapacity tasks is full, AbortPolicy makes execute throw
        // RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                concurrency, concurrency, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                runnable -> {
                    Thread thread = new Thread(runnable, threadName);
                    // Daemon threads keep idle resolvers from holding the JVM open; every thread
                    // in the pool gets the same name.
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // With core timeout enabled, even core threads exit after 30 idle seconds, so an unused
        // executor holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static void tuneDnsExecutor(ThreadPoolExecutor executor) {
        tuneDnsExecutor(executor, Workload.BROWSING);
    }

    public static void tuneDnsExecutor(ThreadPoolExecutor executor, Workload workload) {
        // Locking on the executor serializes retunes that also lock it, and a shut-down executor
        // is left untouched.
        synchronized (executor) {
            if (executor.isShutdown()) return;
            int desired = current(workload).dnsConcurrency;
            // Raise the maximum first so the core size never exceeds it.
            if (desired > executor.getMaximumPoolSize())
                executor.setMaximumPoolSize(desired);
            // Setting the core before the final maximum keeps core at or below maximum when
            // shrinking. Example: from 8 down to 2, core becomes 2, then maximum 2; from 2 up to
            // 8, maximum rises to 8 first.
            executor.setCorePoolSize(desired);
            executor.setMaximumPoolSize(desired);
        }
    }

    private record Profiles(Profile browsing, Profile download, Profile upload) {}

    public static final class Profile {
        public final int level;
        public final int dnsConcurrency;
        public final int addressFallbackMillis;
        public final int downloadWorkers;
        public final int uploadWorkers;

        private Profile(int level, int dnsConcurrency, int addressFallbackMillis,
                        int downloadWorkers) {
            this.level = level;
            this.dnsConcurrency = dnsConcurrency;
            this.addressFallbackMillis = addressFallbackMillis;
            this.downloadWorkers = downloadWorkers;
            // Upload workers therefore always equal download workers in every profile.
            this.uploadWorkers = downloadWorkers;
        }
    }
}
