/*
 * Caps how many download workers run at once and retunes that cap from one-second throughput
 * windows. Each worker takes a Lease from acquire, reports bytes through record and closes the
 * lease, while a periodic caller drives tick. tick samples and resets the window counters, then
 * passes them with optional advice to Controller. account runs before each change to active,
 * waiting or the target, so time since the last change is charged to the state that held during
 * it. The shared counters are guarded by this object's monitor, which is also what waiters wait
 * on.
 */
package com.zenretec.amazingfastbrowsing.download;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.LongSupplier;

final class AdaptiveDownloadWorkers {
    interface Check { void check() throws IOException; }
    /**
     * Throughput is in megabits per second. A result outside 1 to ceiling, or one equal to the
     * target, is replaced by the controller's own step.
     */
    interface Advice { int workers(double throughputMbps, double windowSeconds, int active, int requested, int errors); }

    static final int MAX_WORKERS = 32;
    static final long WINDOW_NANOS = 1_000_000_000L;

    private final LongSupplier clock;
    private final Advice advice;
    final Controller controller;
    private int active;
    private int waiting;
    private long windowStart;
    private long changedAt;
    private long busyNanos;
    private long drainingNanos;
    private long bytes;
    private int errors;

    AdaptiveDownloadWorkers(int requestedWorkers, Advice advice) {
        this(requestedWorkers, System::nanoTime, advice);
    }

    AdaptiveDownloadWorkers(int requestedWorkers, LongSupplier clock, Advice advice) {
        this.clock = clock;
        this.advice = advice;
        this.controller = new Controller(requestedWorkers);
        windowStart = clock.getAsLong();
        changedAt = windowStart;
    }

    /**
     * Blocks until fewer leases are active than the target, running the check at least every 100
     * ms. The thread counts as waiting until it gets a lease or leaves with an exception, and
     * waiting is what makes time count as busy.
     */
    Lease acquire(Check check) throws IOException {
        synchronized (this) {
            long now = clock.getAsLong();
            account(now);
            waiting++;
        }
        boolean removedWaiter = false;
        try {
            while (true) {
                check.check();
                synchronized (this) {
                    long now = clock.getAsLong();
                    account(now);
                    if (active < controller.target()) {
                        waiting--;
                        // Records that waiting was already decremented, so the finally block does
                        // not decrement it again.
                        removedWaiter = true;
                        active++;
                        return new Lease();
                    }
                    try {
                        wait(100);
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Download stopped");
                    }
                }
            }
        } finally {
            // Reached only on the exception path: drops this waiter and wakes the others.
            if (!removedWaiter) {
                synchronized (this) {
                    long now = clock.getAsLong();
                    account(now);
                    waiting--;
                    notifyAll();
                }
            }
        }
    }

    synchronized void record(int count) {
        if (count <= 0) return;
        // Saturating add that stops at Long.MAX_VALUE instead of overflowing.
        bytes = Long.MAX_VALUE - bytes >= count ? bytes + count : Long.MAX_VALUE;
    }

    synchronized void transientFailure() {
        long now = clock.getAsLong();
        account(now);
        // Capped at 1000 per window and reset each tick.
        errors = Math.min(1000, errors + 1);
        controller.networkFailure();
        notifyAll();
    }

    synchronized void setCeiling(int ceiling) {
        if (controller.ceiling == ceiling) return;
        long now = clock.getAsLong();
        account(now);
        controller.setCeiling(ceiling);
        notifyAll();
    }

    void tick() {
        long elapsed;
        long sampleBytes;
        long sampleBusy;
        int sampleActive;
        int sampleErrors;
        int sampleCeiling;
        boolean contamination;
        synchronized (this) {
            long now = clock.getAsLong();
            elapsed = Math.max(0, now - windowStart);
            // Nothing is reset until a full window has passed.
            if (elapsed < WINDOW_NANOS) return;
            account(now);
            sampleBytes = bytes;
            sampleBusy = busyNanos;
            sampleActive = active;
            sampleErrors = errors;
            sampleCeiling = controller.ceiling;
            // A window is contaminated if leases above the target remain, or draining took over a
            // tenth of it. Its busy time is then passed as zero, so the controller discards it.
            contamination = active > controller.target() || drainingNanos > elapsed / 10;
            windowStart = now;
            drainingNanos = 0;
            busyNanos = 0;
            bytes = 0;
            errors = 0;
        }
        int claimed = 0;
        // Advice is sought only for windows that moved at least 64 KiB while saturated at least
        // half the time. It runs outside the lock, so a slow advisor does not block leases.
        if (!contamination && sampleBytes >= 64 * 1024 && sampleBusy >= elapsed / 2 && advice != null) {
            double seconds = elapsed / 1_000_000_000.0;
            // Bytes per nanosecond times 8000 gives megabits per second: 12,500,000 bytes over
            // 1,000,000,000 ns gives 100.
            double throughputMbps = sampleBytes / (double) elapsed * 8_000.0;
            try {
                claimed = advice.workers(throughputMbps, seconds, sampleActive, sampleCeiling, sampleErrors);
            } catch (RuntimeException ignored) {
                // A failing advisor counts as no advice.
                claimed = 0;
            }
        }
        synchronized (this) {
            long now = clock.getAsLong();
            account(now);
            controller.observe(sampleBytes, elapsed, contamination ? 0 : sampleBusy, claimed);
            notifyAll();
        }
    }

    synchronized int target() { return controller.target(); }
    synchronized int active() { return active; }

    /**
     * Busy time accrues while every allowed slot is taken and someone waits. Draining time accrues
     * while more leases are active than the target, as after a cut.
     */
    private void account(long now) {
        if (active >= controller.target() && waiting > 0) busyNanos += Math.max(0, now - changedAt);
        if (active > controller.target()) drainingNanos += Math.max(0, now - changedAt);
        changedAt = now;
    }

    final class Lease implements AutoCloseable {
        private boolean released;

        @Override
        public void close() {
            synchronized (AdaptiveDownloadWorkers.this) {
                // A second close does not free a second slot.
                if (released) return;
                long now = clock.getAsLong();
                account(now);
                released = true;
                active--;
                AdaptiveDownloadWorkers.this.notifyAll();
            }
        }
    }

    /**
     * The target starts at min(4, ceiling). It halves on a network failure or after two
     * consecutive windows below 65% of the reference. After two calm windows it tries a larger
     * count and keeps it only if it proves faster.
     */
    static final class Controller {
        private int ceiling;
        private int target;
        private int cooldown;
        private double reference;
        private int lowWindows;
        private int stableWindows;
        private double stableSum;
        private int trialFrom;
        private int trialWindows;
        private int trialSamples;
        private double trialBaseline;
        private double trialSum;

        Controller(int requestedWorkers) {
            if (requestedWorkers < 1 || requestedWorkers > MAX_WORKERS) {
                throw new IllegalArgumentException("Invalid worker ceiling");
            }
            ceiling = requestedWorkers;
            target = Math.min(4, requestedWorkers);
        }

        int target() { return target; }

        void setCeiling(int requestedWorkers) {
            if (requestedWorkers < 1 || requestedWorkers > MAX_WORKERS) {
                throw new IllegalArgumentException("Invalid worker ceiling");
            }
            ceiling = requestedWorkers;
            target = Math.min(target, ceiling);
            resetEvidence();
        }

        void networkFailure() {
            target = Math.max(1, target / 2);
            cooldown = 3;
            reference = 0;
            resetEvidence();
        }

        void observe(long windowBytes, long elapsedNanos, long busyNanos, int advisedWorkers) {
            if (elapsedNanos < WINDOW_NANOS || windowBytes < 64 * 1024 || busyNanos < elapsedNanos / 2) {
                lowWindows = 0;
                stableWindows = 0;
                stableSum = 0;
                return;
            }
            // Bytes per second, compared only against rates on the same scale.
            double mbps = windowBytes * 1_000_000_000.0 / elapsedNanos;
            // A nonzero trialFrom means a trial is running; targets are at least 1, so 0 is free
            // to mark no trial.
            if (trialFrom != 0) {
                trialWindows++;
                // The first window after a change is skipped as warm-up, and the next two are
                // averaged.
                if (trialWindows == 1) return;
                trialSum += mbps;
                if (++trialSamples < 2) return;
                double average = trialSum / trialSamples;
                // Raising must gain 8%, while lowering is kept unless it loses over 3%. Example:
                // from 4 to 8 with baseline 100 and average 107, the target reverts to 4.
                boolean improved = target > trialFrom
                        ? average >= trialBaseline * 1.08
                        : average >= trialBaseline * 0.97;
                if (!improved) target = trialFrom;
                reference = improved ? average : trialBaseline;
                resetEvidence();
                cooldown = improved ? 1 : 3;
                return;
            }
            if (reference > 0 && mbps < reference * 0.65) lowWindows++;
            else lowWindows = 0;
            if (lowWindows >= 2 && target > 1) {
                target = Math.max(1, target / 2);
                reference = mbps;
                resetEvidence();
                cooldown = 3;
                return;
            }
            // Reference is an 80/20 moving average, fed only by windows that were not slow.
            if (lowWindows == 0) reference = reference == 0 ? mbps : reference * 0.8 + mbps * 0.2;
            if (cooldown > 0) {
                cooldown--;
                stableWindows = 0;
                stableSum = 0;
                return;
            }
            stableWindows++;
            stableSum += mbps;
            if (stableWindows < 2) return;
            int requested = advisedWorkers;
            if (requested < 1 || requested > ceiling || requested == target) {
                // The default step doubles the target, by at least one, within the ceiling: 1 goes
                // to 2, 4 to 8, and 20 with ceiling 32 to 32.
                requested = Math.min(ceiling, Math.max(target + 1, target * 2));
            }
            // At the ceiling with no other advice, nothing changes and the stable count restarts.
            if (requested != target) {
                trialFrom = target;
                trialBaseline = stableSum / stableWindows;
                target = requested;
                trialSamples = 0;
                trialWindows = 0;
                trialSum = 0;
            }
            stableWindows = 0;
            stableSum = 0;
        }

        private void resetEvidence() {
            lowWindows = 0;
            stableWindows = 0;
            stableSum = 0;
            trialFrom = 0;
            trialWindows = 0;
            trialSamples = 0;
            trialBaseline = 0;
            trialSum = 0;
        }
    }
}
