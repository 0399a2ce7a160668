/*
 * Turns successive byte counts into smoothed transfer speed and time remaining, and formats sizes,
 * speeds, durations and percentages for display. A caller feeds observe repeatedly with each
 * download's current byte count and a clock reading. Per-id sample windows live in an
 * unsynchronized map that retain or reset must prune. The static helpers keep no state.
 */
package com.zenretec.amazingfastbrowsing;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Progress, speed and ETA helpers for segmented downloads. */
final class DownloadProgress {
    /**
     * Samples older than 4 seconds are dropped, as long as at least two remain.
     */
    private static final long WINDOW_MILLIS = 4_000L;
    /**
     * A gap longer than 5 seconds between samples discards the history instead of averaging across
     * a stall.
     */
    private static final long MAX_SAMPLE_GAP_MILLIS = 5_000L;

    private final Map<Long, ArrayDeque<Sample>> samples = new HashMap<>();

    /** Returns a smoothed speed/ETA pair, or -1 values until a rate can be measured. */
    Reading observe(long id, long downloaded, long total, boolean running, long nowMillis) {
        if (!running || downloaded < 0 || nowMillis < 0) {
            // Dropping the history when a download stops means a resumed download starts measuring
            // fresh.
            samples.remove(id);
            return new Reading(-1, -1);
        }
        ArrayDeque<Sample> window = samples.computeIfAbsent(id, ignored -> new ArrayDeque<>());
        Sample last = window.peekLast();
        if (last != null && (nowMillis <= last.time || downloaded < last.bytes
                || nowMillis - last.time > MAX_SAMPLE_GAP_MILLIS)) {
            // Restart the window across time gaps or non-monotonic samples.
            window.clear();
        }
        window.addLast(new Sample(downloaded, nowMillis));
        // Right after a restart the window holds one sample, which the size check keeps.
        while (window.size() > 2 && nowMillis - window.peekFirst().time > WINDOW_MILLIS) {
            window.removeFirst();
        }
        Sample first = window.peekFirst();
        long elapsed = nowMillis - first.time;
        // A single fresh sample gives elapsed 0, so at least 250 ms of history is needed before
        // reporting a speed.
        if (elapsed < 250) return new Reading(-1, -1);
        // From 1,000,000 bytes at t=1000 to 3,000,000 at t=3000: 2,000,000 × 1000 / 2000 =
        // 1,000,000 bytes per second.
        double speed = (downloaded - first.bytes) * 1000.0 / elapsed;
        return new Reading(speed, etaMillis(downloaded, total, speed));
    }

    void reset() { samples.clear(); }

    /**
     * Pruning ids no longer shown stops the map growing with finished or removed downloads.
     */
    void retain(java.util.Set<Long> visibleIds) { samples.keySet().retainAll(visibleIds); }

    static long etaMillis(long downloaded, long total, double speed) {
        if (downloaded < 0 || total < 0 || downloaded > total
                || speed <= 0 || !Double.isFinite(speed)) return -1;
        double eta = (total - downloaded) * 1000.0 / speed;
        // With 5,000,000 total, 3,000,000 done and 1,000,000 B/s, the remaining time is 2000 ms;
        // fractions round up.
        return Double.isFinite(eta) && eta <= Long.MAX_VALUE ? (long) Math.ceil(eta) : -1;
    }

    static int percent(long downloaded, long total) {
        if (downloaded < 0 || total <= 0) return -1;
        // The result is truncated and clamped to 0–100, so 999 of 1000 bytes shows 99.
        return (int) Math.max(0, Math.min(100, downloaded * 100.0 / total));
    }

    /** Decimal units, not binary MiB labels. */
    static String bytes(long count) {
        if (count < 0) return "Unknown size";
        return scaled(count);
    }

    static String speed(double bytesPerSecond) {
        if (bytesPerSecond < 0 || !Double.isFinite(bytesPerSecond)) return "Measuring…";
        // Dividing by 125,000 converts bytes to decimal megabits, so 1,000,000 B/s formats as
        // "8.00 Mbps".
        double megabitsPerSecond = Math.max(0, bytesPerSecond) / 125_000.0;
        return String.format(java.util.Locale.US, "%.2f Mbps", megabitsPerSecond);
    }

    /** Formats a value in decimal units. */
    private static String scaled(double value) {
        String[] units = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};
        int index = 0;
        // Each division by 1000 moves up one unit: 1,234,567 gives "1.23 MB", 15,000 gives "15.0
        // kB", and 999 stays "999 B".
        while (value >= 1000.0 && index < units.length - 1) {
            value /= 1000.0;
            index++;
        }
        if (index == 0) return String.format(java.util.Locale.US, "%.0f B", value);
        return String.format(java.util.Locale.US, value < 10 ? "%.2f %s" : "%.1f %s",
                value, units[index]);
    }

    static String duration(long millis) {
        if (millis < 0) return "Unavailable";
        long total = millis / 1000;
        if (total < 60) return total + " sec";
        long minutes = total / 60;
        if (minutes < 60) return minutes + " min " + (total % 60) + " sec";
        long hours = minutes / 60;
        if (hours < 24) return hours + " hr " + (minutes % 60) + " min";
        // 90,000,000 ms is 25 hours, which formats as "1 day 1 hr".
        return hours / 24 + " day" + (hours / 24 == 1 ? " " : "s ") + (hours % 24) + " hr";
    }

    /** Time since creation: up to the finish once finished, else up to now; -1 if inconsistent. */
    static long elapsedMillis(long createdAt, long now, boolean finished, long finishedAt) {
        // createdAt must be positive and no later than now.
        if (createdAt <= 0 || now < createdAt) return -1;
        long end = finished ? finishedAt : now;
        // A finished time earlier than creation or later than now is treated as inconsistent and
        // gives -1.
        return end >= createdAt && end <= now ? end - createdAt : -1;
    }

    private record Sample(long bytes, long time) {}

    /**
     * Holds one observe result; -1 in either field means the value is not known yet.
     */
    static final class Reading {
        final double bytesPerSecond;
        final long etaMillis;
        Reading(double bytesPerSecond, long etaMillis) {
            this.bytesPerSecond = bytesPerSecond;
            this.etaMillis = etaMillis;
        }
    }
}
