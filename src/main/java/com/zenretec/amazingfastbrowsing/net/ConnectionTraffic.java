/*
 * Keeps per-path byte totals and a rolling two-second history in 250 ms buckets for traffic tagged
 * with a connection identity. bind sets or clears the identity for a path. record and sample act
 * only when the identity passed in matches the bound one, so bytes reported for another identity
 * on the same path are ignored. Rebinding with a different identity replaces the entry and starts
 * totals and history from zero. sample weights each bucket by how much of it lies inside the
 * window and divides by two seconds.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Correlates observed TCP payload with its connection for live rates. */
public final class ConnectionTraffic {
    /**
     * Both values are in nanoseconds: 250 ms buckets and a 2 s window. After expiry, eight or nine
     * buckets can still overlap the window.
     */
    private static final long BUCKET = 250_000_000L;
    private static final long WINDOW = 2_000_000_000L;
    private final LongSupplier clock;
    private final Map<String, Entry> paths = new HashMap<>();

    public ConnectionTraffic() { this(System::nanoTime); }
    ConnectionTraffic(LongSupplier clock) { this.clock = clock; }

    public synchronized void bind(String path, String identity) {
        if (identity == null) paths.remove(path);
        else {
            Entry existing = paths.get(path);
            // Binding the same identity again keeps the existing totals and history.
            if (existing == null || !existing.identity.equals(identity)) paths.put(path, new Entry(identity));
        }
    }

    public synchronized void record(String path, String identity, int bytes, boolean download) {
        if (bytes <= 0) return;
        Entry entry = paths.get(path);
        if (entry == null || !entry.identity.equals(identity)) return;
        long time = clock.getAsLong();
        // floorDiv keeps slots consistent for negative clock readings. For example, a time of -1
        // falls in slot -1 rather than slot 0.
        long slot = Math.floorDiv(time, BUCKET);
        expire(entry, time);
        Bucket bucket = entry.buckets.peekLast();
        if (bucket == null || bucket.slot != slot) entry.buckets.addLast(bucket = new Bucket(slot));
        if (download) {
            entry.down = add(entry.down, bytes);
            bucket.down = add(bucket.down, bytes);
            entry.lastDown = time;
            bucket.lastDown = time;
        } else {
            entry.up = add(entry.up, bytes);
            bucket.up = add(bucket.up, bytes);
            entry.lastUp = time;
            bucket.lastUp = time;
        }
    }

    public synchronized Sample sample(String path, String identity) {
        Entry entry = paths.get(path);
        if (entry == null || !entry.identity.equals(identity)) return new Sample(0, 0, 0, 0);
        long time = clock.getAsLong();
        expire(entry, time);
        double down = 0.0;
        double up = 0.0;
        for (Bucket bucket : entry.buckets) {
            // This is the fraction of the bucket inside the window, clamped to 0..1. Bucket slot
            // 10 covers 2.5 s to 2.75 s. At 4.6 s the window starts at 2.6 s, giving (2.75 - 2.6)
            // / 0.25 = 0.6, so 60% of its bytes count.
            double activeNanos = Math.max(0.0, Math.min(1.0,
                    ((bucket.slot + 1L) * BUCKET - (time - WINDOW)) / (double) BUCKET));
            if (bucket.lastDown != Long.MIN_VALUE && time - bucket.lastDown < WINDOW) down += bucket.down * activeNanos;
            if (bucket.lastUp != Long.MIN_VALUE && time - bucket.lastUp < WINDOW) up += bucket.up * activeNanos;
        }
        // The rate for a direction becomes zero once its newest byte is at least WINDOW old.
        if (entry.lastDown == Long.MIN_VALUE || time - entry.lastDown >= WINDOW) down = 0;
        if (entry.lastUp == Long.MIN_VALUE || time - entry.lastUp >= WINDOW) up = 0;
        return new Sample(entry.down, entry.up, down, up);
    }

    private static void expire(Entry entry, long time) {
        long oldest = time - WINDOW;
        while (!entry.buckets.isEmpty() && (entry.buckets.peekFirst().slot + 1L) * BUCKET <= oldest) {
            entry.buckets.removeFirst();
        }
    }

    private static long add(long left, long right) {
        // This is a saturating add: totals stop at Long.MAX_VALUE instead of wrapping negative.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    public static final class Sample {
        public final long downloadedBytes;
        public final long uploadedBytes;
        public final double downloadBytesPerSecond;
        public final double uploadBytesPerSecond;
        public final boolean working;

        Sample(long downloadedBytes, long uploadedBytes, double down, double up) {
            this.downloadedBytes = downloadedBytes;
            this.uploadedBytes = uploadedBytes;
            // Dividing by the two-second window gives a per-second rate, so 1,000,000 weighted
            // bytes becomes 500,000 bytes per second. working uses the undivided sums.
            downloadBytesPerSecond = down / 2.0;
            uploadBytesPerSecond = up / 2.0;
            working = down > 0 || up > 0;
        }
    }

    private static final class Bucket {
        final long slot;
        long down;
        long up;
        /**
         * MIN_VALUE means nothing has been recorded in that direction. Callers test for it before
         * computing time - last, which would overflow.
         */
        long lastDown = Long.MIN_VALUE;
        long lastUp = Long.MIN_VALUE;
        Bucket(long slot) { this.slot = slot; }
    }

    private static final class Entry {
        final String identity;
        final ArrayDeque<Bucket> buckets = new ArrayDeque<>();
        long down;
        long up;
        long lastDown = Long.MIN_VALUE;
        long lastUp = Long.MIN_VALUE;
        Entry(String identity) { this.identity = identity; }
    }
}
