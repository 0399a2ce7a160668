/*
 * Sends each TUS upload request over its own pinned HTTPS connection and stops a request whose
 * progress stalls. Each request registers its transport in a shared set, so cancel() can stop
 * every transport in flight. It also schedules a watchdog on one shared daemon thread, which
 * cancels the transport once no activity has been seen for the idle timeout. Closed, interrupt and
 * owner checks run before the request, after it and at each activity callback. A watchdog cancel
 * surfaces as SocketTimeoutException, and failures after the send callback go through
 * UploadEngine.afterVerifiedTls.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.upload.TusUploadEngine;
import com.zenretec.amazingfastbrowsing.upload.UploadEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

/**
 * TUS transport that opens a new pinned connection per request, sizes chunks
 * from the shared rate budget, and cancels a request after it has been idle
 * for longer than the configured timeout.
 */
public final class TusHttpTransport implements TusUploadEngine.Transport {
    private static final long IDLE_TIMEOUT_MILLIS = 30_000L;
    /**
     * One timer thread serves every instance; it is a daemon so it never keeps the process
     * running, and cancelled watchdogs leave its queue at once.
     */
    private static final ScheduledThreadPoolExecutor WATCH =
            new ScheduledThreadPoolExecutor(1,
                    runnable -> {
                        Thread thread = new Thread(runnable, "tus-timeout");
                        thread.setDaemon(true);
                        return thread;
                    });

    static {
        WATCH.setRemoveOnCancelPolicy(true);
    }

    /**
     * Transports of requests in flight, so cancel() can reach each of them.
     */
    private final Set<PinnedHttpsTransport> active = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ConnectionRoute.Provider routes;
    private final SharedRateBudget budget;
    private final SharedRateBudget.Check ownerCheck;
    private final SSLSocketFactory tlsFactory;
    private final long idleTimeoutMillis;

    public TusHttpTransport(ConnectionRoute.Provider routes, SharedRateBudget budget) {
        this(routes, budget, () -> {});
    }

    public TusHttpTransport(ConnectionRoute.Provider routes, SharedRateBudget budget,
                            SharedRateBudget.Check ownerCheck) {
        this(routes, budget, ownerCheck,
                (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    TusHttpTransport(ConnectionRoute.Provider routes, SharedRateBudget budget,
                     SharedRateBudget.Check ownerCheck, SSLSocketFactory tlsFactory) {
        this(routes, budget, ownerCheck, tlsFactory, IDLE_TIMEOUT_MILLIS);
    }

    TusHttpTransport(ConnectionRoute.Provider routes, SharedRateBudget budget,
                     SharedRateBudget.Check ownerCheck, SSLSocketFactory tlsFactory,
                     long idleTimeoutMillis) {
        // A zero or negative timeout would make the watchdog treat every request as idle on its
        // first run.
        if (idleTimeoutMillis <= 0) {
            throw new IllegalArgumentException("Use a positive upload idle timeout.");
        }
        this.routes = routes;
        this.budget = budget;
        this.ownerCheck = ownerCheck;
        this.tlsFactory = tlsFactory;
        this.idleTimeoutMillis = idleTimeoutMillis;
    }

    @Override
    public int uploadChunkBytes() {
        AdaptiveBandwidthController controller = budget.controller();
        // Without a bandwidth controller the advertised size defaults to 1 MiB.
        long advertised = controller == null ? 1024L * 1024L
                : controller.preferredChunkBytes(false);
        // For example, a lane rate of 100,000 bytes/s gives 50,000 bytes, and 10,000 bytes/s gives
        // 5,000, which is raised to 16,384. With no measured rate the advertised size is used,
        // still clamped to 16 KiB–1 MiB.
        double perLane = budget.bytesPerSecond(false);
        // At most half a second of upload at the current rate, between 16 KiB and 1 MiB.
        return (int) Math.max(16_384L, Math.min(1024L * 1024L,
                perLane > 0 ? Math.min(advertised,
                (long) Math.ceil(perLane * 0.5)) : advertised));
    }

    @Override
    public TusUploadEngine.Reply request(String method, String url,
            Map<String, String> headers, byte[] body) throws IOException {
        return request(method, url, headers, body, () -> {});
    }

    @Override
    public TusUploadEngine.Reply request(String method, String url,
            Map<String, String> headers, byte[] body, SharedRateBudget.Check check)
            throws IOException {
        check();
        // A new transport per request means a cancel by the watchdog or the finally block never
        // affects another request.
        PinnedHttpsTransport transport = new PinnedHttpsTransport(routes,
                tlsFactory, PerformanceTuning.Workload.UPLOAD);
        active.add(transport);
        AtomicBoolean timedOut = new AtomicBoolean();
        AtomicBoolean sent = new AtomicBoolean();
        AtomicLong lastActivity = new AtomicLong(System.nanoTime());
        // Every activity callback re-runs the stop checks and refreshes the idle clock that the
        // watchdog reads.
        SharedRateBudget.Check activity = () -> {
            check();
            lastActivity.set(System.nanoTime());
        };
        // Polls at a quarter of the idle timeout, clamped to 1–1000 ms: 30,000 ms gives 1,000 ms
        // and 2,000 ms gives 500 ms, so a stall is caught within about one interval after the
        // timeout.
        long interval = Math.max(1L, Math.min(1_000L, idleTimeoutMillis / 4L));
        ScheduledFuture<?> watchdog = WATCH.scheduleWithFixedDelay(() -> {
            long idle = System.nanoTime() - lastActivity.get();
            if (idle < TimeUnit.MILLISECONDS.toNanos(idleTimeoutMillis)) return;
            timedOut.set(true);
            transport.cancel();
        }, interval, interval, TimeUnit.MILLISECONDS);
        try {
            // Runs the checks and resets the idle clock just before the request starts.
            activity.check();
            try (SegmentedDownloader.Response response = transport.request(method, url, headers,
                    body, budget, activity, true, () -> {
                        // sent records that the pinned transport reached this callback; from then
                        // on, failures are passed through afterVerifiedTls.
                        sent.set(true);
                        check.check();
                    })) {
                check();
                // A response that arrives after the watchdog fired is still reported as a timeout.
                if (timedOut.get()) throw new SocketTimeoutException("Upload request timed out.");
                // HEAD responses carry no body, so only other error responses are read for a
                // protocol code.
                String code = response.status >= 400 && !"HEAD".equals(method)
                        ? readProtocolCode(response.body) : "";
                return new TusUploadEngine.Reply(response.status, response.headers, code);
            }
        } catch (IOException exception) {
            // A watchdog cancel is reported as a timeout unless cancel() closed this transport, in
            // which case the original error propagates.
            if (timedOut.get() && !closed.get()) {
                SocketTimeoutException timeout = new SocketTimeoutException("Upload request timed out.");
                timeout.initCause(exception);
                throw timeout;
            }
            throw sent.get() ? UploadEngine.afterVerifiedTls(exception) : exception;
        } finally {
            // The watchdog is cancelled without interruption, and the transport is cancelled and
            // deregistered whether the request succeeded or failed.
            watchdog.cancel(false);
            transport.cancel();
            active.remove(transport);
        }
    }

    /** Reads an upper-case code terminated by ':' from the start of an error body. */
    private static String readProtocolCode(InputStream stream) {
        StringBuilder code = new StringBuilder();
        // Reads at most 64 bytes: "UPLOAD_LOCKED: busy" yields UPLOAD_LOCKED. End of stream, a
        // digit, or any other byte outside A–Z and '_' before a colon yields an empty string.
        for (int index = 0; index < 64; index++) {
            try {
                int value = stream.read();
                if (value == ':') return code.toString();
                if (value < 'A' || value > 'Z'
                        && value != '_') break;
                code.append((char) value);
            } catch (IOException ignored) {
                break;
            }
        }
        return "";
    }

    private void check() throws IOException {
        // The interrupt flag is tested without clearing it, so the caller still sees the
        // interrupt.
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Upload stopped.");
        }
        ownerCheck.check();
    }

    @Override
    public void cancel() {
        // closed is never reset, so every later request on this instance fails in check().
        closed.set(true);
        for (PinnedHttpsTransport transport : active) transport.cancel();
    }
}
