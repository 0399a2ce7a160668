/*
 * Paces byte transfers in each direction with a token bucket per direction. A root budget owns
 * both buckets and the closed, enabled and controller state. Views made by withPriority and
 * limitedBy share the root's buckets and forward configuration and close to it. Each acquire does
 * one of three things. It hands off to an installed adaptive controller whose settings are
 * enabled, returns at once when unlimited, or loops on the root's monitor until refilled tokens
 * cover the chunk. Rate changes drain the buckets and wake the waiters.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Token-bucket byte budget for downloads and uploads. */
public final class SharedRateBudget {
  /**
   * Runs before each admission attempt, so throwing from it aborts a waiting acquire.
   */
  public interface Check { void check() throws IOException; }

  /**
   * Largest chunk a single acquire may request; also the smallest burst a bucket can hold.
   */
  public static final int MAX_CHUNK = 64 * 1024;
  static final int MAX_BURST = 4 * 1024 * 1024;

  private final Clock clock;
  private final boolean unlimited;
  /**
   * When set, zero rates in both directions mean unlimited, and acquireRequired does not demand an
   * estimate.
   */
  private final boolean unknownIsUnlimited;
  private final Bucket down;
  private final Bucket up;
  /**
   * Null for a root; a view shares this budget's Bucket objects and forwards configuration to it.
   */
  private final SharedRateBudget owner;
  /**
   * Optional second root budget that caps a workload on top of the owner's admission.
   */
  private final SharedRateBudget limit;
  private final AdaptiveBandwidthController.Priority priority;
  /**
   * Volatile because acquire reads it outside the monitor; views go through controller() instead.
   */
  private volatile AdaptiveBandwidthController controller;
  private volatile boolean closed;
  /**
   * Guarded by the monitor; while false, the limited path admits every chunk.
   */
  private boolean enabled = true;

  public SharedRateBudget(RateSettings settings) {
    this(settings.downloadBytesPerSecond(), settings.uploadBytesPerSecond());
  }

  public SharedRateBudget(double downloadBytesPerSecond,
      double uploadBytesPerSecond) {
    this(downloadBytesPerSecond, uploadBytesPerSecond, SYSTEM);
  }

  SharedRateBudget(double downloadBytesPerSecond,
      double uploadBytesPerSecond, Clock clock) {
    this(downloadBytesPerSecond, uploadBytesPerSecond, clock, false);
  }

  private SharedRateBudget(double downloadBytesPerSecond,
      double uploadBytesPerSecond, Clock clock, boolean unlimited) {
    this(downloadBytesPerSecond, uploadBytesPerSecond, clock, unlimited, false);
  }

  private SharedRateBudget(double downloadBytesPerSecond,
      double uploadBytesPerSecond, Clock clock, boolean unlimited,
      boolean unknownIsUnlimited) {
    this.clock = clock;
    this.unlimited = unlimited;
    this.unknownIsUnlimited = unknownIsUnlimited;
    down = new Bucket();
    up = new Bucket();
    owner = null;
    limit = null;
    priority = AdaptiveBandwidthController.Priority.FOREGROUND;
    updateRates(downloadBytesPerSecond, uploadBytesPerSecond);
  }

  /**
   * The buckets are shared by reference, so chunks acquired through any view draw tokens from the
   * owner's budget.
   */
  private SharedRateBudget(SharedRateBudget owner,
      AdaptiveBandwidthController.Priority priority,
      SharedRateBudget limit) {
    this.owner = owner;
    this.priority = priority;
    this.limit = limit;
    clock = owner.clock;
    unlimited = owner.unlimited;
    unknownIsUnlimited = owner.unknownIsUnlimited;
    down = owner.down;
    up = owner.up;
  }

  /** Returns a priority view over this same shared bandwidth budget. */
  public SharedRateBudget withPriority(
      AdaptiveBandwidthController.Priority trafficPriority) {
    if (trafficPriority == null) {
      throw new IllegalArgumentException("Traffic priority is required");
    }
    // Asking for the current priority returns this same object.
    if (trafficPriority == priority) return this;
    // New views always hang off the root rather than chaining, and keep the current workload
    // limit.
    return new SharedRateBudget(owner != null ? owner : this,
        trafficPriority, limit);
  }

  /** Adds a workload cap while retaining the parent's admission budget. */
  public SharedRateBudget limitedBy(SharedRateBudget workloadLimit) {
    // Only a root may take a limit, and the limit must itself be a different root, so views nest
    // just one level deep.
    if (owner != null || workloadLimit == null ||
        workloadLimit == this || workloadLimit.owner != null) {
      throw new IllegalArgumentException(
          "A separate workload budget is required.");
    }
    return new SharedRateBudget(this, priority, workloadLimit);
  }

  /**
   * Returns the traffic priority of this view.
   */
  public AdaptiveBandwidthController.Priority priority() { return priority; }

  /** Returns the adaptive controller, or null when none is installed. */
  public AdaptiveBandwidthController controller() {
    return owner == null ? controller : owner.controller();
  }

  /**
   * Installs an adaptive controller and passes it the current limits.
   */
  public SharedRateBudget controlledBy(AdaptiveBandwidthController value) {
    if (owner != null) {
      owner.controlledBy(value);
      return this;
    }
    controller = value;
    if (value != null) {
      // Hands over the root's own rates, which read as 0 when the budget is unlimited.
      value.setExternalLimits(bytesPerSecond(true), bytesPerSecond(false));
    }
    return this;
  }

  public static SharedRateBudget unlimited() {
    // With unlimited set, updateRates changes nothing and acquire returns after its checks.
    return new SharedRateBudget(0, 0, SYSTEM, true);
  }

  static SharedRateBudget unlimited(Clock clock) {
    return new SharedRateBudget(0, 0, clock, true);
  }

  /**
   * Creates a budget that counts as unlimited while both rates are zero.
   */
  public static SharedRateBudget configurable() {
    return configurable(SYSTEM);
  }

  static SharedRateBudget configurable(Clock clock) {
    // Both rates start at zero, so isUnlimited stays true until updateRates sets a nonzero rate.
    return new SharedRateBudget(0, 0, clock, false, true);
  }

  public synchronized boolean isUnlimited() {
    if (owner != null) {
      // A view is unlimited only when its owner and any workload limit both are.
      return owner.isUnlimited() &&
          (limit == null || limit.isUnlimited());
    }
    return unlimited ||
        (unknownIsUnlimited && down.rate == 0 && up.rate == 0);
  }

  public synchronized double bytesPerSecond(boolean download) {
    if (owner != null) {
      double granted = owner.bytesPerSecond(download);
      if (limit == null) return granted;
      double limited = limit.bytesPerSecond(download);
      // Zero means no cap, so the other side decides. For example, granted 1000 and limited 400
      // give 400, and granted 0 with limited 400 also gives 400.
      return limited == 0 ? granted
          : granted == 0 ? limited : Math.min(granted, limited);
    }
    return unlimited ? 0 : (download ? down : up).rate;
  }

  synchronized void update(RateSettings settings) {
    updateRates(settings.downloadBytesPerSecond(),
        settings.uploadBytesPerSecond());
  }

  /**
   * Immediately reconfigures the shared available connection estimates.
   * In-flight transfers wake up and begin observing the new rates.
   */
  public synchronized void updateRates(double downloadBytesPerSecond,
      double uploadBytesPerSecond) {
    if (owner != null) {
      owner.updateRates(downloadBytesPerSecond, uploadBytesPerSecond);
      return;
    }
    // Validation happens before the unlimited check, so even an unlimited budget rejects NaN and
    // negative rates.
    if (!Double.isFinite(downloadBytesPerSecond) ||
        downloadBytesPerSecond < 0 ||
        !Double.isFinite(uploadBytesPerSecond) ||
        uploadBytesPerSecond < 0) {
      throw new IllegalArgumentException(
          "Transfer rates must be finite and nonnegative.");
    }
    if (unlimited) return;
    // Unchanged rates return early, keeping the accumulated tokens and not notifying the
    // controller.
    if (Double.compare(downloadBytesPerSecond, down.rate) == 0 &&
        Double.compare(uploadBytesPerSecond, up.rate) == 0) return;
    long now = clock.nanos();
    down.rate = downloadBytesPerSecond;
    up.rate = uploadBytesPerSecond;
    AdaptiveBandwidthController current = controller;
    if (current != null) {
      current.setExternalLimits(downloadBytesPerSecond,
          uploadBytesPerSecond);
    }
    // Empties both buckets and restarts their clocks so the new rate applies from now; notifyAll
    // makes blocked acquirers recompute their waits.
    down.tokens = 0;
    up.tokens = 0;
    down.lastNanos = up.lastNanos = now;
    notifyAll();
  }

  /**
   * Turns rate limiting on or off without changing the configured
   * transfer rates.
   */
  synchronized void setEnabled(boolean value) {
    if (owner != null) {
      owner.setEnabled(value);
      return;
    }
    // A repeated value is ignored, so the tokens are not reset needlessly.
    if (enabled == value) return;
    enabled = value;
    down.tokens = 0;
    up.tokens = 0;
    down.lastNanos = up.lastNanos = clock.nanos();
    notifyAll();
  }

  public void acquire(int bytes, boolean download)
      throws InterruptedIOException {
    try {
      acquire(bytes, download, () -> { });
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      InterruptedIOException interrupted =
          new InterruptedIOException(e.getMessage());
      interrupted.initCause(e);
      throw interrupted;
    }
  }

  public void acquire(int bytes, boolean download, Check check)
      throws IOException {
    acquire(bytes, download, check, false);
  }

  public void acquireRequired(int bytes, boolean download, Check check)
      throws IOException {
    acquire(bytes, download, check, true);
  }

  private void acquire(int bytes, boolean download, Check check,
      boolean requireBudget)
      throws IOException {
    if (owner != null) {
      // The workload limit is charged first, and only when it caps this direction; the owner is
      // then charged with this view's priority, so the chunk counts against both.
      if (limit != null && limit.bytesPerSecond(download) > 0) {
        limit.acquire(bytes, download, check, requireBudget, priority);
      }
      owner.acquire(bytes, download, check, requireBudget, priority);
      return;
    }
    acquire(bytes, download, check, requireBudget, priority);
  }

  private void acquire(int bytes, boolean download, Check check,
      boolean requireBudget, AdaptiveBandwidthController.Priority trafficPriority)
      throws IOException {
    // Because the burst is never smaller than MAX_CHUNK, any accepted chunk can eventually fit in
    // a bucket.
    if (bytes < 0 || bytes > MAX_CHUNK) {
      throw new IllegalArgumentException("Invalid transfer chunk");
    }
    AdaptiveBandwidthController current = controller;
    // An enabled controller replaces the local buckets entirely, and the closed and interrupt
    // checks are repeated inside its callback.
    if (current != null && current.settings().enabled()) {
      check.check();
      synchronized (this) {
        if (closed || Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Browsing budget stopped");
        }
        // Required transfers fail fast without an estimate, unless zero rates count as unlimited.
        if (requireBudget && !unlimited && !unknownIsUnlimited &&
            (!enabled || (download ? down : up).rate == 0)) {
          throw new IOException(
              "Set a connection estimate before resuming the download.");
        }
      }
      current.acquire(bytes, download, trafficPriority, () -> {
        check.check();
        if (closed || Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Browsing budget stopped");
        }
      });
      return;
    }
    if (unlimited) {
      check.check();
      if (closed || Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("Browsing budget stopped");
      }
      return;
    }
    acquireLimited(bytes, download, check, requireBudget);
  }

  private void acquireLimited(int bytes, boolean download, Check check,
      boolean requireBudget) throws IOException {

    Bucket bucket = download ? down : up;
    while (true) {
      check.check();
      synchronized (this) {
        if (closed || Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Browsing budget stopped");
        }
        // An unlimited budget has already returned before this point, so only unknownIsUnlimited
        // needs checking here.
        if (requireBudget && !unknownIsUnlimited &&
            (!enabled || bucket.rate == 0)) {
          throw new IOException(
              "Set a connection estimate before resuming the download.");
        }
        // A disabled budget or a zero rate admits the chunk without consuming tokens.
        if (!enabled || bucket.rate == 0) return;
        refill(bucket, clock.nanos());
        if (bucket.tokens >= bytes) {
          bucket.tokens -= bytes;
          return;
        }
        // Example: at a rate of 100,000 B/s with 20,000 tokens and a 65,536-byte chunk, 45,536
        // bytes are missing, giving a wait of 455,360,000 ns.
        double missing = bytes - bucket.tokens;
        long waitNanos = (long) Math.ceil(missing / bucket.rate * 1_000_000_000d);
        // The wait is clamped to between 50 µs and 100 ms, so that 455 ms wait becomes 100 ms.
        // Close, interrupts and check are then revisited even without a notify.
        long boundedWait = Math.min(100_000_000L, Math.max(50_000L, waitNanos));
        try {
          // The wait releases the monitor, letting updateRates, setEnabled and close run
          // meanwhile.
          clock.await(this, boundedWait);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that the wait cleared, so callers still see it.
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Browsing budget interrupted");
        }
      }
    }
  }

  private static void refill(Bucket bucket, long now) {
    // A clock that moved backwards adds nothing instead of removing tokens.
    long elapsed = Math.max(0, now - bucket.lastNanos);
    // Tokens grow at the rate per elapsed second, capped at the burst.
    bucket.tokens = Math.min(burstForRate(bucket.rate), bucket.tokens +
        elapsed / 1_000_000_000d * bucket.rate);
    bucket.lastNanos = now;
  }

  static double burstForRate(double rate) {
    // The burst is 1% of the rate, clamped between 64 KiB and 4 MiB. For example, 1,000,000 B/s
    // gives 10,000, raised to 65,536, and 1e9 B/s gives 1e7, capped at 4,194,304.
    return Math.max(MAX_CHUNK, Math.min(MAX_BURST, rate * 0.01));
  }

  public synchronized void close() {
    if (owner != null) {
      owner.close();
      return;
    }
    // closed is volatile, so the controller callback sees it without the lock; notifyAll makes
    // sleeping acquirers wake and throw.
    closed = true;
    notifyAll();
  }

  /**
   * Per-direction state mutated only under the root's monitor.
   */
  private static final class Bucket {
    double rate;
    double tokens;
    long lastNanos;
  }

  /**
   * Time source passed in through the package-private factories, so pacing can be driven without
   * real time.
   */
  interface Clock {
    long nanos();
    void await(Object monitor, long timeoutNanos) throws InterruptedException;
  }

  private static final Clock SYSTEM = new Clock() {
    @Override public long nanos() { return System.nanoTime(); }
    @Override public void await(Object monitor, long timeoutNanos)
        throws InterruptedException {
      // Splits the timeout for Object.wait, so 1,500,000 ns becomes 1 ms plus 500,000 ns; the
      // caller must hold the monitor.
      monitor.wait(timeoutNanos / 1_000_000, (int) (timeoutNanos % 1_000_000));
    }
  };
}
