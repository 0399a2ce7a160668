/*
 * Collects page-timing measurements for navigations and summarizes them. A script injected into
 * each page records largest contentful paint and per-interaction durations into a hidden window
 * property, and a second script reads navigation and paint entries plus that state as JSON. On the
 * Java side, navigationStarted opens a sample under a new id, record merges a JSON payload into
 * it, completed marks it done with an optional native load time, and snapshot reduces all samples
 * to the latest metrics plus percentiles over completed ones. Each of these methods, and clear,
 * synchronizes on the single shared instance, which is the only one created.
 */
package com.zenretec.amazingfastbrowsing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

import org.json.JSONObject;

final class BrowserPerformance {
    /**
     * Runs only in a top-level https frame and only once per page, because the non-writable
     * property it defines is checked first. It keeps the newest LCP start time, and for each
     * interactionId the longest event duration; once more than 256 ids are held, the earliest
     * inserted is dropped.
     */
    static final String OBSERVE_SCRIPT = """
            (() => {
              try {
                if (window.top !== window || location.protocol !== 'https:' || window.__tabPerformanceV1) return;
                const state = {lcp: -1, interactions: new Map()};
                Object.defineProperty(window, '__tabPerformanceV1', {value: state});
                if (!window.PerformanceObserver) return;
                const types = PerformanceObserver.supportedEntryTypes || [];
                if (types.includes('largest-contentful-paint')) {
                  new PerformanceObserver(list => {
                    for (const entry of list.getEntries()) state.lcp = entry.startTime;
                  }).observe({type: 'largest-contentful-paint', buffered: true});
                }
                if (types.includes('event')) {
                  new PerformanceObserver(list => {
                    for (const entry of list.getEntries()) {
                      if (!entry.interactionId) continue;
                      const old = state.interactions.get(entry.interactionId) || 0;
                      state.interactions.set(entry.interactionId, Math.max(old, entry.duration));
                      if (state.interactions.size > 256) state.interactions.delete(state.interactions.keys().next().value);
                    }
                  }).observe({type: 'event', buffered: true, durationThreshold: 16});
                }
              } catch (_) {}
            })();
            """;
    /**
     * Returns an empty object outside a top-level https frame or on any error, and -1 for each
     * field that is missing, negative or not finite. Interaction p98 is nearest-rank: with 10
     * sorted durations the index is ceil(9.8) - 1 = 9, the largest.
     */
    static final String COLLECT_SCRIPT = """
            (() => {
              try {
                if (window.top !== window || location.protocol !== 'https:' || !window.performance) return {};
                const nav = performance.getEntriesByType('navigation')[0];
                const paint = performance.getEntriesByName('first-contentful-paint')[0];
                const state = window.__tabPerformanceV1;
                const interactions = state ? Array.from(state.interactions.values()).sort((a,b) => a-b) : [];
                const positive = value => Number.isFinite(value) && value >= 0 ? value : -1;
                return {
                  dnsMs: nav ? positive(nav.domainLookupEnd - nav.domainLookupStart) : -1,
                  connectMs: nav ? positive(nav.connectEnd - nav.connectStart) : -1,
                  ttfbMs: nav ? positive(nav.responseStart - nav.requestStart) : -1,
                  domContentLoadedMs: nav && nav.domContentLoadedEventEnd > 0 ? positive(nav.domContentLoadedEventEnd - nav.startTime) : -1,
                  loadMs: nav && nav.loadEventEnd > 0 ? positive(nav.loadEventEnd - nav.startTime) : -1,
                  fcpMs: paint ? positive(paint.startTime) : -1,
                  lcpMs: state ? positive(state.lcp) : -1,
                  interactionP98Ms: interactions.length ? positive(interactions[Math.max(0, Math.ceil(interactions.length * .98) - 1)]) : -1
                };
              } catch (_) { return {}; }
            })();
            """;

    private static final BrowserPerformance INSTANCE = new BrowserPerformance();
    private static final int HISTORY_LIMIT = 64;
    /**
     * Values above ten minutes are treated as invalid and ignored, the same as negatives.
     */
    private static final double MAX_MILLIS = 600_000;

    static BrowserPerformance get() {
        return INSTANCE;
    }

    /**
     * Pre-incremented, so the first id is 1; it is not reset by clear, so an id issued before
     * eviction or clearing simply misses.
     */
    private long nextId;
    private final LinkedHashMap<Long, Entry> samples = new LinkedHashMap<>();

    synchronized long navigationStarted() {
        long id = ++nextId;
        samples.put(id, new Entry());
        // LinkedHashMap keeps insertion order, so the first key is the oldest navigation; the 65th
        // start drops id 1, and later calls with that id do nothing.
        if (samples.size() > HISTORY_LIMIT) samples.remove(samples.keySet().iterator().next());
        return id;
    }

    synchronized void completed(long id, long nativeLoadMillis) {
        Entry entry = samples.get(id);
        if (entry == null) return;
        entry.completed = true;
        // An invalid native time leaves -1, so snapshot can still fall back to the page-reported
        // load time.
        if (valid(nativeLoadMillis)) entry.nativeLoad = nativeLoadMillis;
    }

    /**
     * Fails for an unknown id, a null payload, one over 2,048 chars, or unparsable JSON. A field
     * that is absent, non-numeric or out of range keeps its earlier value, so repeated collections
     * merge and a later -1 never erases a measured value.
     */
    synchronized boolean record(long id, String payload) {
        Entry entry = samples.get(id);
        if (entry == null || payload == null || payload.length() > 2_048) return false;
        try {
            JSONObject json = new JSONObject(payload);
            entry.dns = number(json, "dnsMs", entry.dns);
            entry.connect = number(json, "connectMs", entry.connect);
            entry.ttfb = number(json, "ttfbMs", entry.ttfb);
            entry.dcl = number(json, "domContentLoadedMs", entry.dcl);
            entry.load = number(json, "loadMs", entry.load);
            entry.fcp = number(json, "fcpMs", entry.fcp);
            entry.lcp = number(json, "lcpMs", entry.lcp);
            entry.interaction = number(json, "interactionP98Ms", entry.interaction);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The latest sample is the most recently started navigation, completed or not, while
     * percentiles use completed samples only. The load figure prefers the page's loadMs and falls
     * back to the native load time when the page gave none.
     */
    synchronized Snapshot snapshot() {
        List<Metrics> completed = new ArrayList<>();
        Metrics latest = null;
        for (Entry entry : samples.values()) {
            Metrics metrics = entry.metrics();
            latest = metrics;
            if (entry.completed) completed.add(metrics);
        }
        return new Snapshot(
                completed.size(),
                latest,
                percentile(completed, sample -> sample.loadMs() >= 0 ? sample.loadMs() : sample.nativeLoadMs(), .50),
                percentile(completed, sample -> sample.loadMs() >= 0 ? sample.loadMs() : sample.nativeLoadMs(), .95),
                percentile(completed, Metrics::fcpMs, .50),
                percentile(completed, Metrics::fcpMs, .95),
                percentile(completed, Metrics::ttfbMs, .50),
                percentile(completed, Metrics::ttfbMs, .95));
    }

    synchronized void clear() {
        samples.clear();
    }

    private static double number(JSONObject json, String name, double previous) {
        Object value = json.opt(name);
        // JSON strings and booleans are ignored even if they look numeric.
        return value instanceof Number number && valid(number.doubleValue()) ? number.doubleValue() : previous;
    }

    private static boolean valid(double value) {
        return Double.isFinite(value) && value >= 0 && value <= MAX_MILLIS;
    }

    /**
     * Nearest-rank percentile over valid values only, so -1 entries are skipped; returns -1 when
     * none remain. With 3 values, .50 gives index ceil(1.5) - 1 = 1 (the middle) and .95 gives
     * ceil(2.85) - 1 = 2 (the largest).
     */
    private static double percentile(List<Metrics> samples, ToDoubleFunction<Metrics> getter, double fraction) {
        List<Double> values = new ArrayList<>();
        for (Metrics sample : samples) {
            double value = getter.applyAsDouble(sample);
            if (valid(value)) values.add(value);
        }
        if (values.isEmpty()) return -1;
        Collections.sort(values);
        int index = Math.max(0, (int) Math.ceil(values.size() * fraction) - 1);
        return values.get(index);
    }

    /**
     * Mutable per-navigation record where -1 means not measured; it is touched only inside the
     * synchronized methods.
     */
    private static final class Entry {
        boolean completed;
        double dns = -1;
        double connect = -1;
        double ttfb = -1;
        double dcl = -1;
        double load = -1;
        double fcp = -1;
        double lcp = -1;
        double interaction = -1;
        double nativeLoad = -1;

        Metrics metrics() {
            return new Metrics(dns, connect, ttfb, dcl, load, fcp, lcp, interaction, nativeLoad);
        }
    }

    record Metrics(double dnsMs, double connectMs, double ttfbMs, double domContentLoadedMs, double loadMs,
            double fcpMs, double lcpMs, double interactionP98Ms, double nativeLoadMs) {
    }

    record Snapshot(int sampleCount, Metrics latest, double loadP50Ms, double loadP95Ms, double fcpP50Ms,
            double fcpP95Ms, double ttfbP50Ms, double ttfbP95Ms) {

        /**
         * The FCP and TTFB percentiles are carried in the snapshot but not shown in this text.
         */
        String summary() {
            if (latest == null) return "Page measurements appear after a navigation.";
            return "Latest page · DNS " + time(latest.dnsMs()) + " · Connect " + time(latest.connectMs())
                    + " · TTFB " + time(latest.ttfbMs()) + "\nFCP " + time(latest.fcpMs())
                    + " · LCP " + time(latest.lcpMs()) + " · Interaction p98 "
                    + time(latest.interactionP98Ms()) + "\nDOMContentLoaded " + time(latest.domContentLoadedMs())
                    + " · Load " + time(latest.loadMs()) + "\n" + sampleCount
                    + " completed page samples · Load p50 " + time(loadP50Ms) + " · p95 " + time(loadP95Ms);
        }
    }

    private static String time(double millis) {
        // Rounds to whole milliseconds, so 12.6 shows as "13 ms"; the US locale keeps the number
        // format fixed.
        return millis < 0 ? "unavailable" : String.format(Locale.US, "%.0f ms", millis);
    }
}
