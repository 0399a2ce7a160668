/*
 * Paces network traffic in each direction and admits requests, with a token bucket whose rate
 * adapts to measured throughput, connect latency, failures and foreground activity. Callers report
 * progress through recordBytes, recordDns, recordConnect and recordFailure; tick turns those
 * reports into a smoothed rate and a capacity estimate, and recalculate derives a byte-per-second
 * budget from them. acquire blocks a transfer chunk until grant hands it tokens in weighted
 * priority order. request limits concurrent requests per host and per direction, and the Permit it
 * returns must be closed to free the slot. All shared state is guarded by the instance monitor,
 * and every waiter is woken through notifyAll on that monitor.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdaptiveBandwidthController {
  /**
   * One second in nanoseconds; every timestamp here comes from Clock.nanos.
   */
  private static final long SECOND = 1_000_000_000L;
  /**
   * Object.wait requires the caller to hold m's monitor, so await is only called inside
   * synchronized (this) blocks.
   */
  private static final Clock SYSTEM = new Clock() {
    @Override public long nanos() { return System.nanoTime(); }
    @Override public void await(Object m, long nanos) throws InterruptedException { m.wait(nanos / 1_000_000L, (int) (nanos % 1_000_000L)); }
  };
  private static final AdaptiveBandwidthController GLOBAL = new AdaptiveBandwidthController();
  // Weighted round-robin order over the priority queues (INTERACTIVE, FOREGROUND, BACKGROUND).
  private static final int[] SCHEDULE = {0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 2};
  private final Clock clock;
  private Settings settings = Settings.disabled();
  private final Direction down = new Direction();
  private final Direction up = new Direction();
  private final Map<String, Integer> hosts = new HashMap<>();
  /**
   * Access-ordered, so the first key in iteration is the least recently used; recordConnect evicts
   * from the front to keep at most 32 hosts.
   */
  private final LinkedHashMap<String, Latency> latencies = new LinkedHashMap<>(32, 0.75f, true);
  /**
   * A value of -1 means no DNS sample yet, so the first sample replaces it instead of being
   * averaged in.
   */
  private double dnsMs = -1;
  private double externalDown;
  private double externalUp;
  /**
   * Deadline in nanos until which recent failures raise pressure and stop capacity from growing.
   */
  private long failureUntil;
  private long failures;
  private boolean foregroundBrowsing;
  private boolean streamingPriority;
  private boolean navigation;
  private long interactiveUntil;
  private double resourcePressure;

  public AdaptiveBandwidthController() {
    this(SYSTEM);
  }

  AdaptiveBandwidthController(Clock clock) {
    this.clock = clock;
    // Starts both directions with zero budget and empty history, at the injected clock's current
    // time.
    resetMeasurements();
  }

  public static AdaptiveBandwidthController shared() {
    return GLOBAL;
  }

  public synchronized Settings settings() {
    return settings;
  }

  public synchronized void setExternalLimits(double downloadBytesPerSecond, double uploadBytesPerSecond) {
    if (!Double.isFinite(downloadBytesPerSecond) || downloadBytesPerSecond < 0 || !Double.isFinite(uploadBytesPerSecond) || uploadBytesPerSecond < 0) {
      throw new IllegalArgumentException("Invalid external bandwidth limit");
    }
    // An unchanged pair skips the recalculation and the wake-up.
    if (externalDown == downloadBytesPerSecond && externalUp == uploadBytesPerSecond) return;
    externalDown = downloadBytesPerSecond;
    externalUp = uploadBytesPerSecond;
    // Zero means no external limit (see the cap rule in recalculate).
    refreshPolicy();
  }

  public synchronized void configure(Settings newSettings) {
    if (newSettings == null) throw new IllegalArgumentException("Settings are required");
    settings = newSettings;
    // Both directions are recalculated right away, and notifyAll lets blocked acquirers see a new
    // enabled flag or budget.
    recalculate(down, true, clock.nanos());
    recalculate(up, false, clock.nanos());
    notifyAll();
  }

  public synchronized void resetMeasurements() {
    long now = clock.nanos();
    reset(down, now);
    reset(up, now);
    latencies.clear();
    dnsMs = -1;
    failureUntil = 0;
    failures = 0;
    down.origins.clear();
    up.origins.clear();
    recalculate(down, true, now);
    recalculate(up, false, now);
    notifyAll();
  }

  /** Clears directional shaping, origin and latency memory after a network change. */
  public void networkChanged() {
    resetMeasurements();
  }

  /**
   * Leaves the queues, the active counts and the cursor untouched, so callers already waiting or
   * holding permits keep their places.
   */
  private static void reset(Direction d, long now) {
    d.probeAt = d.refilledAt = d.sampleAt = now;
    d.bytes = 0;
    d.budget = d.capacity = d.actual = 0;
    d.bulkTokens = d.tokens = 0;
    d.lastDemand = 0;
    d.bulkObservations = 0;
    d.samples = 0;
    d.samplePaced = false;
    d.bulkBytes = 0;
    d.lastBulkObservation = 0;
    d.firstBulkObservation = 0;
  }

  public synchronized void setForegroundBrowsing(boolean visible) {
    foregroundBrowsing = visible;
    // When hidden, pending interactive windows are dropped, so recovery() returns 1 and bulk
    // traffic gets its full share at once.
    if (!visible) {
      navigation = false;
      interactiveUntil = 0;
    }
    refreshPolicy();
  }

  public synchronized void setStreamingPriority(boolean enabled) {
    streamingPriority = enabled;
    refreshPolicy();
  }

  public synchronized void navigationStarted() {
    navigation = true;
    // Interactivity lasts 4 s after navigation starts and 2 s after it finishes; recovery() then
    // ramps bulk traffic back over a further 4 s.
    interactiveUntil = clock.nanos() + 4 * SECOND;
    refreshPolicy();
  }

  public synchronized void navigationFinished() {
    navigation = false;
    interactiveUntil = clock.nanos() + 2 * SECOND;
    refreshPolicy();
  }

  public synchronized void interaction() {
    // Interaction only matters while browsing is in the foreground; otherwise it is ignored.
    if (foregroundBrowsing) {
      interactiveUntil = clock.nanos() + 1_500_000_000L;
      refreshPolicy();
    }
  }

  public synchronized void setResourcePressure(double pressure) {
    if (!Double.isFinite(pressure)) return;
    // Clamped to the range 0 to 1; NaN and infinities are dropped so the earlier value stays.
    resourcePressure = Math.max(0, Math.min(1, pressure));
    refreshPolicy();
  }

  private void refreshPolicy() {
    long now = clock.nanos();
    recalculate(down, true, now);
    recalculate(up, false, now);
    notifyAll();
  }

  private boolean interactive(long now) {
    return foregroundBrowsing && (streamingPriority || navigation || now < interactiveUntil);
  }

  /**
   * Returns the ramp from 0 to 1 over the 4 s after interactiveUntil; for example, 2 s after the
   * deadline it gives 2/4 = 0.5.
   */
  private double recovery(long now) {
    long until = interactiveUntil;
    if (until <= 0) return 1;
    return Math.max(0, Math.min(1, (now - until) / (4.0 * SECOND)));
  }

  /**
   * Returns the fraction of the budget that refills bulkTokens; 2 s past the interactive deadline
   * this gives .65 + .35 * .5 = .825.
   */
  private double bulkShare(long now) {
    if (streamingPriority && foregroundBrowsing) return .50;
    if (interactive(now)) return .65;
    return .65 + .35 * recovery(now);
  }

  public synchronized void recordBytes(int bytes, boolean downstream) {
    if (bytes <= 0) return;
    long now = clock.nanos();
    Direction d = downstream ? down : up;
    // tick runs first, so these bytes fall into the window that is current now rather than one
    // being closed.
    tick(d, downstream, now);
    d.bytes += bytes;
    d.lastDemand = now;
    // Only bytes that arrive while FOREGROUND or BACKGROUND requests are active count toward the
    // capacity sample; interactive-only traffic is too bursty to size the link.
    if (d.activeByPriority[Priority.FOREGROUND.ordinal()] + d.activeByPriority[Priority.BACKGROUND.ordinal()] > 0) {
      if (d.bulkObservations++ == 0) d.firstBulkObservation = now;
      d.lastBulkObservation = now;
      d.bulkBytes += bytes;
    }
  }

  public synchronized void recordDns(long nanos) {
    if (nanos < 0 || nanos > 60_000_000_000L) return;
    double v = nanos / 1_000_000.0;
    // Smoothed with a 0.2 weight on the new value; a prior 40 ms and a new 90 ms give 50 ms.
    dnsMs = dnsMs < 0 ? v : .2 * v + .8 * dnsMs;
  }

  public synchronized void recordConnect(String host, long nanos) {
    if (host == null || nanos <= 0 || nanos > 60_000_000_000L) return;
    long now = clock.nanos();
    Latency l = latencies.computeIfAbsent(host, k -> new Latency());
    double ms = nanos / 1_000_000.0;
    if (l.samples == 0) {
      // The first sample seeds both averages; later ones smooth `loaded` quickly, while `baseline`
      // drops at once to any lower value and rises only slowly.
      l.loaded = l.baseline = ms;
    } else {
      l.variation = .80 * l.variation + .20 * Math.abs(ms - l.loaded);
      l.loaded = .65 * l.loaded + .35 * ms;
      l.baseline = ms < l.baseline ? ms : .995 * l.baseline + .005 * ms;
    }
    l.samples++;
    l.at = now;
    while (latencies.size() > 32) latencies.remove(latencies.keySet().iterator().next());
    refreshPolicy();
  }

  public synchronized void recordFailure() {
    // Failures count only while shaping is enabled, and each one extends the 5 s penalty window
    // that forces pressure to at least .40.
    if (!settings.enabled) return;
    failures++;
    failureUntil = clock.nanos() + 5 * SECOND;
    refreshPolicy();
  }

  /**
   * Returns the worst latency inflation across hosts with three or more samples in the last 30 s;
   * with baseline 40 ms and loaded 140 ms, the threshold is max(50, 20) = 50 and the pressure is
   * min(.70, 100/200) = .5.
   */
  private double latencyPressure(long now) {
    double pressure = 0;
    for (Latency l : latencies.values()) {
      if (l.samples < 3 || now - l.at > 30 * SECOND) continue;
      double delta = l.loaded - l.baseline;
      double threshold = Math.max(settings.latencyThresholdMs, l.baseline * .5);
      if (delta > threshold) pressure = Math.max(pressure, Math.min(.70, delta / (threshold * 4)));
    }
    return pressure;
  }

  /**
   * Closes a measurement window once at least one second has passed; for example, 3,000,000 bytes
   * over 1.5 s is 2,000,000 B/s, and with a prior actual of 1,000,000 the new actual is 1,350,000.
   */
  private void tick(Direction d, boolean downstream, long now) {
    long elapsed = now - d.sampleAt;
    if (elapsed < SECOND) return;
    double rate = d.bytes * 1_000_000_000.0 / elapsed;
    d.actual = d.actual == 0 ? rate : .65 * d.actual + .35 * rate;

    // A capacity sample needs at least three bulk reports spread over at least half a second, so a
    // single burst cannot set the estimate.
    if (d.bulkObservations >= 3 && d.lastBulkObservation - d.firstBulkObservation >= 500_000_000L) {
      double bulkRate = d.bulkBytes * 1_000_000_000.0 / elapsed;
      d.samples++;
      if (d.capacity == 0) {
        d.capacity = bulkRate;
      } else if (bulkRate > d.capacity) {
        // Increase estimates immediately.
        d.capacity = bulkRate;
      } else if (!d.samplePaced && (latencyPressure(now) > .10 || now < failureUntil)) {
        // Paced samples are lower bounds; decay only from unpaced samples taken under
        // elevated latency or shortly after a failure.
        d.capacity = Math.max(bulkRate, d.capacity * .80);
      }
    }
    // Clear the measured rate after 30 s without demand and forget the capacity estimate after 120 s.
    if (now - d.lastDemand > 30 * SECOND) d.actual = 0;
    if (now - d.lastDemand > 120 * SECOND) {
      d.capacity = 0;
      d.samples = 0;
      d.probeAt = now;
    }
    // Clears the window's counters so the next sample starts from zero at now.
    d.bytes = 0;
    d.sampleAt = now;
    d.bulkObservations = 0;
    d.samplePaced = false;
    d.bulkBytes = 0;
    d.lastBulkObservation = 0;
    d.firstBulkObservation = 0;
    recalculate(d, downstream, now);
  }

  /**
   * Converts measurements and settings into d.budget in bytes per second; with capacity 10,000,000
   * and reserve 8 the target is 9,200,000, and a 50 Mbps limit caps it at 6,250,000.
   */
  private void recalculate(Direction d, boolean downstream, long now) {
    // Refill runs before the budget changes, so tokens already earned accrue at the old rate.
    refill(d, now);
    // MAXIMUM_SAFE keeps 1% in reserve and BALANCED keeps 8%; only CUSTOM uses reservePercent.
    int reserve = settings.mode == Mode.MAXIMUM_SAFE ? 1 : settings.mode == Mode.BALANCED ? 8 : settings.reservePercent;
    double pressure = Math.max(resourcePressure * .65, latencyPressure(now));
    if (now < failureUntil) pressure = Math.max(pressure, .40);
    // Pressure turns into a reserve percentage; a failure penalty of .40 raises the reserve to
    // 40%.
    d.reserve = Math.max(reserve, (int) Math.ceil(pressure * 100));
    // Multiplying Mbps by 125,000 gives bytes per second.
    double configured = (downstream ? settings.downloadLimitMbps : settings.uploadLimitMbps) * 125_000.0;
    double external = downstream ? externalDown : externalUp;
    // A zero limit means none; when both limits are set, the smaller one wins.
    double cap = external > 0 ? (configured > 0 ? Math.min(configured, external) : external) : configured;
    // There is no learned target until three capacity samples exist.
    double target = d.samples >= 3 && d.capacity > 0 ? d.capacity * (1 - d.reserve / 100.0) : 0;
    // Headroom probe: without pressure or interaction, raise the target by 8% during the
    // last second of every 15-second window while demand is recent.
    if (d.capacity > 0 && pressure == 0 && !interactive(now)
        && now - d.lastDemand < 3 * SECOND && (now - d.probeAt) % (15 * SECOND) >= 14 * SECOND) {
      target *= 1.08;
    }
    // With no learned target the cap alone becomes the budget; with neither, the budget stays 0
    // and acquire returns without pacing.
    if (cap > 0) target = target > 0 ? Math.min(target, cap) : cap;
    if (!settings.enabled) target = 0;
    // Reductions apply at once; growth is limited to 8% per recalculation.
    d.budget = target < d.budget || d.budget == 0 ? target : Math.min(target, d.budget * 1.08);
    double burst = burst(d.budget);
    d.tokens = Math.min(d.tokens, burst);
    d.bulkTokens = Math.min(d.bulkTokens, burst);
  }

  /**
   * Returns 5% of the budget, kept between 256 KiB and 4 MiB; 12,500,000 B/s gives 625,000 bytes,
   * and 1,000,000 B/s is raised to 262,144.
   */
  private static double burst(double budget) {
    return Math.max(256 * 1024.0, Math.min(4 * 1024 * 1024.0, budget * .05));
  }

  private void refill(Direction d, long now) {
    // Elapsed time is floored at zero, so a refilledAt later than now adds nothing.
    double seconds = Math.max(0, now - d.refilledAt) / 1_000_000_000.0;
    double burst = burst(d.budget);
    d.tokens = Math.min(burst, d.tokens + d.budget * seconds);
    // bulkTokens refill at only bulkShare of the rate, which reserves the rest for interactive
    // chunks.
    d.bulkTokens = Math.min(burst, d.bulkTokens + seconds * d.budget * bulkShare(now));
    d.refilledAt = now;
  }

  public void acquire(int bytes, boolean downstream, Priority priority, SharedRateBudget.Check check) throws IOException {
    // A chunk larger than 64 KiB is rejected; the 256 KiB minimum burst always holds a chunk, so
    // any single waiter can eventually be granted.
    if (bytes < 0 || bytes > 65536) throw new IllegalArgumentException("Invalid pacing chunk");
    check.check();
    Direction d = downstream ? down : up;
    Priority effective = priority;
    synchronized (this) {
      // Interactive priority only applies in the foreground; otherwise the chunk waits in the
      // background queue.
      if (priority == Priority.INTERACTIVE && !foregroundBrowsing) effective = Priority.BACKGROUND;
    }
    Waiter waiter = new Waiter(bytes, effective);
    synchronized (this) {
      long now = clock.nanos();
      tick(d, downstream, now);
      d.lastDemand = now;
      // This return happens before the try block, so waiting is incremented only for waiters that
      // were actually queued, and the finally block never runs for them.
      if (!settings.enabled || d.budget <= 0 || bytes == 0) return;
      d.queues[effective.ordinal()].add(waiter);
      d.waiting++;
    }
    try {
      while (true) {
        check.check();
        synchronized (this) {
          if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Network scheduling interrupted");
          long now = clock.nanos();
          tick(d, downstream, now);
          refill(d, now);
          // If shaping is disabled or the budget drops to zero while waiting, the chunk proceeds
          // without tokens.
          if (!settings.enabled || d.budget <= 0) return;
          grant(d, now);
          if (waiter.granted) return;
          // Marks this window as throttled, so tick will not decay capacity from a rate that
          // pacing held down.
          d.samplePaced = true;
          boolean interactive = waiter.priority == Priority.INTERACTIVE && foregroundBrowsing;
          double available = interactive ? d.tokens : Math.min(d.tokens, d.bulkTokens);
          double share = interactive ? 1.0 : bulkShare(now);
          double lane = d.budget * share;
          // Waits the time the lane needs to earn the missing bytes; 49,152 missing bytes on a
          // 1,000,000 B/s lane is about 49 ms, clamped to the range 1 to 50 ms.
          long wait = (long) Math.ceil(Math.max(0.0, waiter.bytes - available) / Math.max(1.0, lane) * SECOND);
          wait = Math.max(1_000_000L, Math.min(50_000_000L, wait));
          try {
            // Waiting releases the monitor; grant, close and policy changes wake this thread early
            // through notifyAll.
            clock.await(this, wait);
          } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Network scheduling interrupted");
          }
        }
      }
    } finally {
      synchronized (this) {
        // Runs on grant, cancellation and interruption alike; removing a waiter that grant already
        // dequeued has no effect.
        d.queues[effective.ordinal()].remove(waiter);
        d.waiting--;
        notifyAll();
      }
    }
  }

  /**
   * One pass visits all 11 schedule slots starting from the saved cursor, so it may grant several
   * waiters. A queue head that does not fit is skipped rather than holding back the other queues.
   */
  private void grant(Direction d, long now) {
    for (int spin = 0; spin < SCHEDULE.length; spin++) {
      int rank = SCHEDULE[d.cursor];
      d.cursor = (d.cursor + 1) % SCHEDULE.length;
      Waiter head = d.queues[rank].peek();
      if (head == null || head.bytes > d.tokens) continue;
      boolean interactive = head.priority == Priority.INTERACTIVE && foregroundBrowsing;
      // Bulk chunks must fit both buckets and draw from both; interactive chunks use only the main
      // bucket.
      if (!interactive && head.bytes > d.bulkTokens) continue;
      d.queues[rank].remove();
      d.tokens -= head.bytes;
      if (!interactive) d.bulkTokens -= head.bytes;
      head.granted = true;
      notifyAll();
    }
  }

  /**
   * Returns at most requested and at least 1; BALANCED allows 8 at rest, and halfway through
   * recovery it allows 2 + ceil(6 * .5) = 5.
   */
  public synchronized int concurrencyLimit(boolean downstream, int requested) {
    if (!settings.enabled) return Math.max(1, requested);
    long now = clock.nanos();
    int safe = settings.mode == Mode.BALANCED ? 8 : 32;
    // Heavy resource or latency pressure, or a recent failure, drops the limit to 2.
    if (resourcePressure > .5 || latencyPressure(now) > .25 || now < failureUntil) safe = 2;
    if (interactive(now)) safe = Math.min(safe, 2);
    else {
      double scale = recovery(now);
      safe = Math.min(safe, 2 + (int) Math.ceil((safe - 2) * scale));
    }
    return Math.max(1, Math.min(requested, safe));
  }

  public synchronized int preferredChunkBytes(boolean downstream) {
    Direction d = downstream ? down : up;
    // Falls back to the measured rate when there is no budget. The chunk holds half a second of
    // traffic, kept between 16 KiB and 1 MiB; for example, 1,000,000 B/s gives 500,000 bytes.
    double budget = d.budget > 0 ? d.budget : d.actual;
    if (budget <= 0) return 1024 * 1024;
    return (int) Math.max(16 * 1024, Math.min(1024 * 1024, budget * .5));
  }

  public Permit request(String host, boolean downstream, Priority priority, int limit, SharedRateBudget.Check cancellation)
      throws IOException {
    if (host == null || host.isBlank() || host.length() > 255) throw new IOException("Invalid request host");
    // The host is lowercased and one trailing dot removed, so "Example.COM." and "example.com"
    // share limits.
    String key = host.toLowerCase(Locale.ROOT);
    if (key.endsWith(".")) key = key.substring(0, key.length() - 1);
    Direction direction = downstream ? down : up;
    synchronized (this) {
      long now = clock.nanos();
      boolean knownOrigin = direction.origins.containsKey(key);
      boolean directionIdle = now - direction.lastDemand > 5 * SECOND;
      int bulkActive = direction.activeByPriority[Priority.FOREGROUND.ordinal()]
          + direction.activeByPriority[Priority.BACKGROUND.ordinal()];
      // When the direction has been idle for more than 5 s, or a new origin arrives with no bulk
      // traffic and no interaction, the old capacity estimate probably does not describe the new
      // path, so learning restarts. Queued waiters block this reset.
      if (direction.samples > 0 && direction.waiting == 0
          && (directionIdle || (!knownOrigin && bulkActive == 0 && !interactive(now)))) {
        direction.capacity = 0;
        direction.samples = 0;
        direction.probeAt = now;
        direction.bytes = 0;
        direction.sampleAt = now;
        direction.bulkObservations = 0;
        direction.samplePaced = false;
        direction.bulkBytes = 0;
        direction.lastBulkObservation = 0;
        direction.firstBulkObservation = 0;
        recalculate(direction, downstream, now);
      }
      direction.origins.put(key, Boolean.TRUE);
      while (direction.origins.size() > 16) direction.origins.remove(direction.origins.keySet().iterator().next());
    }
    while (true) {
      cancellation.check();
      synchronized (this) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Request admission interrupted");
        // A permit with no owner closes without touching any counts.
        if (!settings.enabled) return new Permit(null, null, null, null);
        int safeLimit = Math.max(1, Math.min(32, limit));
        // Non-interactive requests leave one connection per host free for interactive ones, down
        // to a minimum of 1.
        int hostLimit = priority == Priority.INTERACTIVE ? safeLimit : Math.max(1, safeLimit - 1);
        boolean hostFree = hosts.getOrDefault(key, 0) < hostLimit;
        int bulkActive = direction.activeByPriority[Priority.FOREGROUND.ordinal()]
            + direction.activeByPriority[Priority.BACKGROUND.ordinal()];
        int bulkLimit = concurrencyLimit(downstream, 32);
        // Interactive requests bypass the direction-wide bulk limit and only respect the host
        // limit.
        boolean directionFree = priority == Priority.INTERACTIVE || bulkActive < bulkLimit;
        if (hostFree && directionFree) {
          hosts.put(key, hosts.getOrDefault(key, 0) + 1);
          direction.active++;
          direction.activeByPriority[priority.ordinal()]++;
          direction.lastDemand = clock.nanos();
          return new Permit(this, key, direction, priority);
        }
        try {
          // Polls every 100 ms; Permit.close wakes waiters sooner through notifyAll.
          clock.await(this, 100_000_000L);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Request admission interrupted");
        }
      }
    }
  }

  public synchronized Snapshot snapshot() {
    long now = clock.nanos();
    tick(down, true, now);
    tick(up, false, now);
    // Reports the recent host with the largest loaded-minus-baseline gap; all three values stay -1
    // when no entry is recent.
    double b = -1, l = -1, v = -1;
    for (Latency e : latencies.values()) {
      if (now - e.at > 30 * SECOND) continue;
      if (l < 0 || e.loaded - e.baseline > l - b) {
        b = e.baseline;
        l = e.loaded;
        v = e.variation;
      }
    }
    return new Snapshot(settings.enabled, settings.mode, snapshot(down), snapshot(up), b, l, v, dnsMs,
        interactive(now), resourcePressure, failures);
  }

  private DirectionSnapshot snapshot(Direction d) {
    // The AND binds tighter than the ORs, so the probe-window test applies only once samples and
    // capacity exist.
    boolean learning = d.samples < 3 || d.capacity == 0 || clock.nanos() - d.probeAt >= 14 * SECOND
        && (clock.nanos() - d.probeAt) % (15 * SECOND) >= 14 * SECOND;
    // Dividing bytes per second by 125,000 converts back to Mbps for display.
    return new DirectionSnapshot(d.actual / 125_000.0, d.capacity / 125_000.0, d.budget / 125_000.0,
        d.reserve, learning, d.active, d.waiting);
  }

  public enum Mode { BALANCED, MAXIMUM_SAFE, CUSTOM }
  public enum Priority { INTERACTIVE, FOREGROUND, BACKGROUND }

  public record Settings(boolean enabled, Mode mode, int reservePercent, int latencyThresholdMs,
      double downloadLimitMbps, double uploadLimitMbps) {
    public Settings {
      // Accepted ranges are reserve 1 to 80 percent, latency threshold 10 to 1000 ms, and limits 0
      // to 10,000 Mbps.
      if (mode == null || reservePercent < 1 || reservePercent > 80 || latencyThresholdMs < 10
          || latencyThresholdMs > 1000 || !limit(downloadLimitMbps) || !limit(uploadLimitMbps))
        throw new IllegalArgumentException("Invalid adaptive network settings");
    }

    private static boolean limit(double limit) {
      return Double.isFinite(limit) && limit >= 0 && limit <= 10_000;
    }

    public static Settings balanced() {
      return new Settings(true, Mode.BALANCED, 8, 50, 0, 0);
    }

    public static Settings disabled() {
      return new Settings(false, Mode.BALANCED, 8, 50, 0, 0);
    }
  }

  public record DirectionSnapshot(double actualMbps, double capacityMbps, double budgetMbps, int reservePercent,
      boolean learning, int activeRequests, int waitingRequests) {}

  public record Snapshot(boolean enabled, Mode mode, DirectionSnapshot download, DirectionSnapshot upload,
      double baselineLatencyMs, double loadedLatencyMs, double latencyVariationMs, double dnsMs,
      boolean browsingPriority, double resourcePressure, long failures) {}

  public static final class Permit implements AutoCloseable {
    private final AdaptiveBandwidthController owner;
    private final String key;
    private final Direction direction;
    private final Priority priority;
    private final AtomicBoolean closed = new AtomicBoolean();

    private Permit(AdaptiveBandwidthController owner, String key, Direction direction, Priority priority) {
      this.owner = owner;
      this.key = key;
      this.direction = direction;
      this.priority = priority;
    }

    @Override public void close() {
      // The compare-and-set makes repeated close calls release the slot only once.
      if (owner == null || !closed.compareAndSet(false, true)) return;
      synchronized (owner) {
        // The host count is decremented and the entry removed at zero, so hosts holds only hosts
        // in use.
        int left = owner.hosts.getOrDefault(key, 1) - 1;
        if (left <= 0) owner.hosts.remove(key); else owner.hosts.put(key, left);
        direction.active--;
        direction.activeByPriority[priority.ordinal()]--;
        owner.notifyAll();
      }
    }
  }

  private static final class Direction {
    /**
     * Queue index is the Priority ordinal; rates and token counts are bytes or bytes per second,
     * and timestamps are clock nanos.
     */
    @SuppressWarnings("unchecked")
    final ArrayDeque<Waiter>[] queues = new ArrayDeque[] { new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>() };
    final int[] activeByPriority = new int[3];
    final LinkedHashMap<String, Boolean> origins = new LinkedHashMap<>(16, 0.75f, true);
    int reserve = 8;
    long bytes;
    long sampleAt;
    long bulkBytes;
    long lastBulkObservation;
    long firstBulkObservation;
    int bulkObservations;
    long lastDemand;
    long refilledAt;
    double actual;
    double capacity;
    double budget;
    double tokens;
    double bulkTokens;
    int samples;
    int active;
    int waiting;
    int cursor;
    long probeAt;
    boolean samplePaced;
  }

  private static final class Waiter {
    final int bytes;
    final Priority priority;
    /**
     * Set only by grant while holding the monitor, and read by the waiting thread under the same
     * lock.
     */
    boolean granted;
    Waiter(int bytes, Priority priority) {
      this.bytes = bytes;
      this.priority = priority;
    }
  }

  private static final class Latency {
    double baseline;
    double loaded;
    double variation;
    long at;
    int samples;
  }

  /**
   * Abstracts the time source and the monitor wait so the controller can run on a substitute
   * clock.
   */
  interface Clock {
    long nanos();
    void await(Object monitor, long nanos) throws InterruptedException;
  }
}
