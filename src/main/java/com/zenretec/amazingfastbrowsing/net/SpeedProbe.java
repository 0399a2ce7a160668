/*
 * Measures HTTPS throughput by downloading and uploading sized payloads from a speed-test
 * endpoint, either over one connection or over one to four connections at once. Each measurement
 * runs a small pilot download, uses its rate to size a download of about two seconds, then uses
 * the download rate to size an upload of about half a second. The single-path measure passes one
 * shared byte counter through its three transfers, while measureCombined runs each stage on a
 * thread pool behind a start latch and divides the summed payload by the stage's wall time.
 * PhaseGuard bounds every transfer by cancellation, a 15-second deadline and the factory's
 * availability check.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Active HTTPS throughput measurement: a small pilot download, then a sized
 * download and upload against a public speed-test endpoint.
 */
public final class SpeedProbe {
    /**
     * Largest total one path can move: 256,000 pilot bytes plus the 12,000,000-byte download cap
     * plus the 8,000,000-byte upload cap.
     */
    public static final long MAX_PAYLOAD_BYTES = 20_256_000L;
    private static final int MAX_DOWNLOAD_BYTES = 12_000_000;
    private static final int MAX_UPLOAD_BYTES = 8_000_000;
    /**
     * Fixed size of the first download, used only to estimate the rate that sizes the real
     * download.
     */
    private static final int PILOT_BYTES = 256_000;
    /**
     * Used both as the connect and read timeout and as the per-transfer deadline enforced by
     * PhaseGuard.
     */
    private static final int PHASE_TIMEOUT_MS = 15_000;

    private SpeedProbe() {
    }

    /**
     * Outcome for one path: rates in megabits per second, bytes moved, and wall time in
     * milliseconds across pilot, download and upload.
     */
    public static final class Result {
        public final double downloadMbps;
        public final double uploadMbps;
        /**
         * For measure, the bytes actually counted across all three transfers; for measureCombined,
         * the requested sizes of that path's three transfers.
         */
        public final long bytesTransferred;
        public final long elapsedMillis;

        Result(double downloadMbps, double uploadMbps, long bytesTransferred, long elapsedMillis) {
            this.downloadMbps = downloadMbps;
            this.uploadMbps = uploadMbps;
            this.bytesTransferred = bytesTransferred;
            this.elapsedMillis = elapsedMillis;
        }
    }

    /**
     * Receives a phase label and a running byte count; in measure the count keeps growing across
     * phases rather than restarting at zero.
     */
    public interface ProgressListener {
        void onProgress(String phase, long bytesTransferred);
    }

    /**
     * Supplies the connections SpeedProbe uses and is consulted for availability
     * before and during each transfer.
     */
    public interface ConnectionFactory {
        /**
         * The returned connection is configured, used and disconnected by download and upload
         * themselves.
         */
        HttpsURLConnection open(URL url) throws IOException;

        /**
         * Called before each connection is opened, between chunks and every 20 ms by PhaseGuard;
         * throwing aborts the transfer with that exception.
         */
        default void checkAvailable() throws IOException {
        }

        /**
         * Called after each chunk is read or written, with its size; download is true for reads.
         */
        default void recordTransfer(int bytes, boolean download) {
        }
    }

    /** Measures over a direct connection that bypasses any configured proxy. */
    public static Result measure(AtomicBoolean cancelled, ProgressListener listener) throws IOException {
        // The cast holds because every URL this class opens uses https.
        return measure(cancelled, listener, url -> (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY));
    }

    public static Result measure(AtomicBoolean cancelled, ProgressListener listener,
            ConnectionFactory connectionFactory) throws IOException {
        // The listener may be null; ProgressThrottle and notifyProgress then drop updates.
        if (cancelled == null || connectionFactory == null) {
            throw new NullPointerException();
        }
        checkCancelled(cancelled);
        ProgressThrottle progress = new ProgressThrottle(listener);
        long started = System.nanoTime();
        // One-element array shared by all three transfers, so each adds to the same running total
        // that progress reports and the result returns.
        long[] transferred = {0L};
        Sample pilot = download(
                PILOT_BYTES,
                "Checking connection",
                cancelled,
                progress,
                transferred,
                connectionFactory);
        // Sizes the download for about two seconds at the pilot rate, e.g. 40 Mbps gives 40 ×
        // 125,000 × 2 = 10,000,000 bytes.
        int downloadBytes = sampleSize(pilot.mbps, MAX_DOWNLOAD_BYTES, 2.0);
        Sample download = download(
                downloadBytes,
                "Measuring download",
                cancelled,
                progress,
                transferred,
                connectionFactory);
        // The upload is sized from the download rate for half a second and capped at 8,000,000
        // bytes.
        int uploadBytes = sampleSize(download.mbps, MAX_UPLOAD_BYTES, 0.5);
        Sample upload = upload(uploadBytes, cancelled, progress, transferred, connectionFactory);
        checkCancelled(cancelled);
        return new Result(
                download.mbps,
                upload.mbps,
                transferred[0],
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
    }

    /** Aggregate and per-path results of a combined measurement. */
    public static final class CombinedResult {
        /**
         * Per-path results in the caller's iteration order, held in an unmodifiable copy.
         */
        public final Map<String, Result> paths;
        /**
         * Aggregate rate: the summed download payload of all paths divided by the time from the
         * start barrier to the last path finishing.
         */
        public final double downloadMbps;
        public final double uploadMbps;
        public final long bytesTransferred;
        public final long elapsedMillis;

        CombinedResult(Map<String, Result> paths, double downloadMbps, double uploadMbps,
                long bytesTransferred, long elapsedMillis) {
            this.paths = Collections.unmodifiableMap(new LinkedHashMap<>(paths));
            this.downloadMbps = downloadMbps;
            this.uploadMbps = uploadMbps;
            this.bytesTransferred = bytesTransferred;
            this.elapsedMillis = elapsedMillis;
        }
    }

    public interface CombinedProgressListener {
        /** Receives immutable cumulative per-path totals and their sum. */
        void onProgress(String phase, Map<String, Long> bytesTransferredByPath,
                long totalBytesTransferred);
    }

    /**
     * Runs every selected path concurrently with independent request sizes and
     * byte accounting. Aggregate throughput for each stage is measured from the
     * shared start barrier until the last path finishes that stage.
     */
    public static CombinedResult measureCombined(Map<String, ConnectionFactory> connectionFactories,
            AtomicBoolean cancelled, CombinedProgressListener listener) throws IOException {
        if (connectionFactories == null || cancelled == null) {
            throw new NullPointerException();
        }
        if (connectionFactories.isEmpty() || connectionFactories.size() > 4) {
            throw new IllegalArgumentException("Choose one to four connections.");
        }
        // Snapshot before use so the same paths are used for pilot, download, and upload.
        Map<String, ConnectionFactory> factories = new LinkedHashMap<>(connectionFactories);
        // Keys label progress and results, so a null or empty key or a null factory is refused
        // before anything runs.
        for (Map.Entry<String, ConnectionFactory> entry : factories.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null) {
                throw new IllegalArgumentException("Invalid connection.");
            }
        }
        checkCancelled(cancelled);
        // Every path is checked once before the pool exists, so an unavailable path fails without
        // starting any transfer.
        for (ConnectionFactory factory : factories.values()) {
            factory.checkAvailable();
        }
        // One thread per path lets every worker reach the start latch at the same time; daemon
        // threads do not keep the JVM running.
        ExecutorService executor = Executors.newFixedThreadPool(
                factories.size(),
                runnable -> {
                    Thread thread = new Thread(runnable, "browsing-combined-probe");
                    thread.setDaemon(true);
                    return thread;
                });
        long started = System.nanoTime();
        CombinedProgress progress = new CombinedProgress(factories.keySet(), listener);
        try {
            Map<String, Integer> downloadBytes = new LinkedHashMap<>();
            for (String id : factories.keySet()) {
                downloadBytes.put(id, PILOT_BYTES);
            }
            // Each stage finishes on all paths before the next begins, and each path's next size
            // comes from its own previous rate.
            Stage pilot = stage(factories, downloadBytes, false, "Checking connections", cancelled,
                    progress, executor);
            for (String id : factories.keySet()) {
                downloadBytes.put(id, sampleSize(pilot.samples.get(id).mbps, MAX_DOWNLOAD_BYTES, 2.0));
            }
            // The copy gives every path an entry; each one is overwritten below from that path's
            // download rate.
            Map<String, Integer> uploadBytes = new LinkedHashMap<>(downloadBytes);
            Stage download = stage(factories, downloadBytes, false, "Measuring download", cancelled,
                    progress, executor);
            for (String id : factories.keySet()) {
                uploadBytes.put(id, sampleSize(download.samples.get(id).mbps, MAX_UPLOAD_BYTES, 0.5));
            }
            Stage upload = stage(factories, uploadBytes, true, "Measuring upload", cancelled,
                    progress, executor);
            checkCancelled(cancelled);
            // Availability is checked again after the last stage, so a path lost during upload
            // fails the whole measurement.
            for (ConnectionFactory factory : factories.values()) {
                factory.checkAvailable();
            }
            long wallMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            Map<String, Result> paths = new LinkedHashMap<>();
            long payloadBytes = 0L;
            long downloadStagePayload = 0L;
            long uploadStagePayload = 0L;
            for (String id : factories.keySet()) {
                // Per-path bytes are the requested sizes, e.g. 256,000 pilot + 10,000,000 download
                // + 2,500,000 upload = 12,756,000; pilot bytes are left out of the aggregate
                // rates.
                long bytes = downloadBytes.get(id) + (long) PILOT_BYTES + uploadBytes.get(id);
                downloadStagePayload += downloadBytes.get(id);
                uploadStagePayload += uploadBytes.get(id);
                // Every path is given the same overall wall time rather than its own.
                paths.put(id, new Result(download.samples.get(id).mbps, upload.samples.get(id).mbps,
                        bytes, wallMillis));
                payloadBytes += bytes;
            }
            progress.finish("Complete");
            return new CombinedResult(paths,
                    measuredMbps(downloadStagePayload, download.elapsedNanos),
                    measuredMbps(uploadStagePayload, upload.elapsedNanos),
                    payloadBytes, wallMillis);
        } finally {
            // Interrupts any worker still running after a failure or cancellation, then waits up
            // to two seconds for them to stop.
            executor.shutdownNow();
            try {
                executor.awaitTermination(2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Pairs a path's sample with the nanoTime at which its worker finished, used to find the
     * stage's last finisher.
     */
    private static final class TimedSample {
        final Sample sample;
        final long finished;

        TimedSample(Sample sample, long finished) {
            this.sample = sample;
            this.finished = finished;
        }
    }

    /**
     * Per-path samples of one stage and the span from releasing the start latch to the latest
     * finish.
     */
    private static final class Stage {
        final Map<String, Sample> samples;
        final long elapsedNanos;

        Stage(Map<String, Sample> samples, long elapsedNanos) {
            this.samples = samples;
            this.elapsedNanos = elapsedNanos;
        }
    }

    /**
     * Runs one transfer per path concurrently with the given sizes and returns each path's rate
     * plus the span from the common start to the last finish; a failure or cancellation on any
     * path ends the whole stage.
     */
    private static Stage stage(Map<String, ConnectionFactory> factories,
            Map<String, Integer> byteCounts, boolean upload, String phase,
            AtomicBoolean cancelled, CombinedProgress progress,
            ExecutorService executor) throws IOException {
        // Workers wait on a shared start latch so that all paths begin transferring together.
        AtomicBoolean stageCancelled = new AtomicBoolean();
        // Counted down by each worker once it is running, so the start time is taken only after
        // every path has a thread.
        CountDownLatch ready = new CountDownLatch(factories.size());
        CountDownLatch start = new CountDownLatch(1);
        Map<String, Future<TimedSample>> pending = new LinkedHashMap<>();
        progress.begin(phase);
        try {
            for (Map.Entry<String, ConnectionFactory> entry : factories.entrySet()) {
                String id = entry.getKey();
                int bytes = byteCounts.get(id);
                ConnectionFactory factory = entry.getValue();
                pending.put(id, executor.submit(() -> {
                    ready.countDown();
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Measurement cancelled");
                    }
                    // Stops a worker that was released only because the stage is being torn down.
                    checkCancelled(stageCancelled);
                    factory.checkAvailable();
                    // Per-worker counter starting at zero, so records carry the bytes this path
                    // moved in this stage.
                    long[] transferred = {0L};
                    ProgressListener pathProgress =
                            (name, bytesTransferred) -> progress.record(id, bytesTransferred);
                    Sample sample = upload
                            ? upload(bytes, stageCancelled, pathProgress, transferred, factory)
                            : download(bytes, phase, stageCancelled, pathProgress, transferred, factory);
                    progress.record(id, transferred[0]);
                    return new TimedSample(sample, System.nanoTime());
                }));
            }
            // Polls every 20 ms so a cancellation is seen while waiting for workers to start.
            while (!ready.await(20, TimeUnit.MILLISECONDS)) {
                checkCancelled(cancelled);
            }
            checkCancelled(cancelled);
            // Stage time starts just before the workers are released.
            long first = System.nanoTime();
            start.countDown();
            Map<String, Sample> samples = new LinkedHashMap<>();
            long last = first;
            // Polls each unfinished future for 20 ms in turn, removing it once done, and checks
            // cancellation between polls; the first worker failure ends the stage through
            // ExecutionException.
            while (!pending.isEmpty()) {
                checkCancelled(cancelled);
                for (Iterator<Map.Entry<String, Future<TimedSample>>> iterator =
                            pending.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Future<TimedSample>> entry = iterator.next();
                    try {
                        TimedSample result = entry.getValue().get(20, TimeUnit.MILLISECONDS);
                        samples.put(entry.getKey(), result.sample);
                        last = Math.max(last, result.finished);
                        iterator.remove();
                    } catch (TimeoutException e) {
                        checkCancelled(cancelled);
                    }
                }
            }
            progress.finish(phase);
            // Example: if the slowest path finishes 2.4 s after release, elapsedNanos is 2.4 s
            // even when the others finished sooner.
            return new Stage(samples, last - first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Measurement cancelled");
        } catch (ExecutionException e) {
            // IOExceptions from a worker, including cancellation and timeout, pass through
            // unchanged; anything else is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException("Connection sample failed.", cause);
        } finally {
            // Runs on success too: flags and releases any worker still waiting on start so it
            // throws at its first check, and interrupts the rest.
            stageCancelled.set(true);
            start.countDown();
            for (Future<TimedSample> future : pending.values()) {
                future.cancel(true);
            }
        }
    }

    /**
     * Rate of one transfer in megabits per second.
     */
    private static final class Sample {
        final double mbps;

        Sample(double mbps) {
            this.mbps = mbps;
        }
    }

    /**
     * 1 Mbps is 125,000 bytes per second; e.g. 100 Mbps for 2 s gives 25,000,000, cut to the cap,
     * and 0.1 Mbps gives 25,000, raised to 64,000. Clamping happens before the int cast.
     */
    static int sampleSize(double mbps, int maxBytes, double targetSeconds) {
        // Bytes for targetSeconds at the measured rate, clamped between 64 kB and maxBytes.
        return (int) Math.max(64_000,
                Math.min(maxBytes, mbps * 125_000.0 * targetSeconds));
    }

    /**
     * Megabits per second is bits × 1,000 / nanoseconds, e.g. 1,000,000 bytes in one second gives
     * 8.0. Zero bytes or zero time is reported as too little data rather than producing a zero or
     * infinite rate.
     */
    static double measuredMbps(long bytesTransferred, long elapsedNanos) throws IOException {
        if (bytesTransferred <= 0L || elapsedNanos <= 0L) {
            throw new IOException("Not enough data to measure this connection");
        }
        return bytesTransferred * 8.0 * 1_000.0 / elapsedNanos;
    }

    private static Sample download(int bytes, String phase, AtomicBoolean cancelled,
            ProgressListener progress, long[] transferred,
            ConnectionFactory connectionFactory) throws IOException {
        // The changing cache parameter makes each request URL distinct; the server is asked for
        // exactly the requested number of bytes.
        URL url = new URL("https://speed.cloudflare.com/__down?bytes=" + bytes
                + "&cache=" + System.nanoTime());
        connectionFactory.checkAvailable();
        HttpsURLConnection connection = connectionFactory.open(url);
        configure(connection);
        connection.setRequestMethod("GET");
        // Reports the count so far before the request, so a new phase label appears at once.
        notifyProgress(progress, phase, transferred[0]);
        // The guard starts its 15-second deadline here and disconnects the connection if it is
        // cancelled, expired or unavailable.
        try (PhaseGuard ignored = new PhaseGuard(connection, cancelled, connectionFactory)) {
            // Timing starts before the response code is requested, so connecting and waiting for
            // the response are part of the measured interval.
            long started = System.nanoTime();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Measurement server could not complete the download sample");
            }
            // A missing length (-1) is accepted; a stated length must match the request exactly.
            if (connection.getContentLengthLong() >= 0
                    && connection.getContentLengthLong() != bytes) {
                throw new IOException("Unexpected measurement response size");
            }
            byte[] buffer = new byte[16 * 1024];
            long received = 0;
            try (InputStream input = connection.getInputStream()) {
                while (received < bytes) {
                    ignored.check();
                    // Reads never ask for more than remains, so extra body bytes are not counted.
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, bytes - received));
                    if (count < 0) {
                        throw new IOException("Download sample ended early");
                    }
                    if (count == 0) {
                        continue;
                    }
                    connectionFactory.recordTransfer(count, true);
                    received += count;
                    notifyProgress(progress, phase, transferred[0] += count);
                }
            }
            // Checked again after the loop, so a deadline passed during the final read still fails
            // the sample.
            ignored.check();
            return new Sample(measuredMbps(received, System.nanoTime() - started));
        } finally {
            connection.disconnect();
        }
    }

    private static Sample upload(int bytes, AtomicBoolean cancelled, ProgressListener progress,
            long[] transferred, ConnectionFactory connectionFactory) throws IOException {
        connectionFactory.checkAvailable();
        HttpsURLConnection connection = connectionFactory.open(new URL("https://speed.cloudflare.com/__up"));
        configure(connection);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setDoOutput(true);
        // Fixed-length streaming sends the body with a declared length as it is written instead of
        // buffering it whole.
        connection.setFixedLengthStreamingMode(bytes);
        notifyProgress(progress, "Measuring upload", transferred[0]);
        // One random chunk is reused for the whole upload body.
        byte[] buffer = new byte[16 * 1024];
        new SecureRandom().nextBytes(buffer);
        try (PhaseGuard ignored = new PhaseGuard(connection, cancelled, connectionFactory)) {
            // The interval covers writing the body and waiting for the server's response.
            long started = System.nanoTime();
            try (OutputStream output = connection.getOutputStream()) {
                int sent = 0;
                while (sent < bytes) {
                    ignored.check();
                    int count = Math.min(buffer.length, bytes - sent);
                    output.write(buffer, 0, count);
                    connectionFactory.recordTransfer(count, false);
                    sent += count;
                    notifyProgress(progress, "Measuring upload", transferred[0] += count);
                }
            }
            ignored.check();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Measurement server could not complete the upload sample");
            }
            ignored.check();
            // The requested size serves as the byte count because the loop exits only after all of
            // it has been written.
            return new Sample(measuredMbps(bytes, System.nanoTime() - started));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Forwards to the delegate at most once per 100 ms within a phase, but always passes the first
     * update of a new phase; its state is unsynchronized and it is used only by the single-path
     * measure.
     */
    private static final class ProgressThrottle implements ProgressListener {
        final ProgressListener delegate;
        long lastNanos;
        String lastPhase;

        ProgressThrottle(ProgressListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onProgress(String phase, long bytesTransferred) {
            if (delegate == null) {
                return;
            }
            long now = System.nanoTime();
            if (!phase.equals(lastPhase)
                    || now - lastNanos >= TimeUnit.MILLISECONDS.toNanos(100)) {
                lastPhase = phase;
                lastNanos = now;
                delegate.onProgress(phase, bytesTransferred);
            }
        }
    }

    /**
     * Turns per-stage, per-path byte counts from worker threads into cumulative totals per path;
     * its entry points are synchronized because workers and the coordinating thread call them
     * concurrently.
     */
    private static final class CombinedProgress {
        final CombinedProgressListener listener;
        final Map<String, Long> totals = new LinkedHashMap<>();
        final Map<String, Long> stageBytes = new HashMap<>();
        String phase;
        long notified;

        CombinedProgress(Set<String> ids, CombinedProgressListener listener) {
            this.listener = listener;
            for (String id : ids) {
                totals.put(id, 0L);
            }
        }

        synchronized void begin(String nextPhase) {
            phase = nextPhase;
            // Clearing makes each path's first report in the new stage count from zero instead of
            // from the previous stage's final value.
            stageBytes.clear();
            emit(true);
        }

        synchronized void record(String id, long stageTransferred) {
            long previous = stageBytes.getOrDefault(id, 0L);
            stageBytes.put(id, stageTransferred);
            // Only increases are added: reports of 0, 16,384 and 32,768 add 32,768 in total, and a
            // repeated or smaller value adds nothing.
            totals.put(id, totals.get(id) + Math.max(0, stageTransferred - previous));
            emit(false);
        }

        synchronized void finish(String finishedPhase) {
            phase = finishedPhase;
            emit(true);
        }

        private void emit(boolean force) {
            long now = System.nanoTime();
            // Unforced updates within 100 ms of the last notification are dropped, while begin and
            // finish always notify; the listener runs while the lock is held.
            if (listener == null || (!force && now - notified < 100_000_000L)) {
                return;
            }
            notified = now;
            long total = 0L;
            for (long bytes : totals.values()) {
                total += bytes;
            }
            // The listener gets a snapshot, so later updates do not change a map it keeps.
            listener.onProgress(phase, Collections.unmodifiableMap(new LinkedHashMap<>(totals)), total);
        }
    }

    private static void notifyProgress(ProgressListener progress, String phase, long bytes) {
        if (progress != null) {
            progress.onProgress(phase, bytes);
        }
    }

    private static void configure(HttpsURLConnection connection) {
        connection.setConnectTimeout(PHASE_TIMEOUT_MS);
        connection.setReadTimeout(PHASE_TIMEOUT_MS);
        // Redirects are not followed, so a redirect response fails the sample's status check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-store");
        // Asks for an uncompressed body so the bytes read match the requested size and the length
        // check can pass.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "AmazingFastBrowsing/0.1 SampleProbe");
    }

    private static final class PhaseGuard implements AutoCloseable {
        /**
         * The deadline is fixed when the guard is constructed, just before the transfer starts.
         */
        private final long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(PHASE_TIMEOUT_MS);
        private final AtomicBoolean cancelled;
        private final ConnectionFactory connectionFactory;
        private final AtomicBoolean expired = new AtomicBoolean();
        private volatile IOException unavailable;
        private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "browsing-probe-cancel");
            thread.setDaemon(true);
            return thread;
        });

        PhaseGuard(HttpsURLConnection connection, AtomicBoolean cancelled,
                ConnectionFactory connectionFactory) {
            this.cancelled = cancelled;
            this.connectionFactory = connectionFactory;
            watcher.scheduleWithFixedDelay(() -> {
                try {
                    connectionFactory.checkAvailable();
                } catch (IOException e) {
                    // Stored so check() rethrows the factory's own exception rather than the read
                    // or write error caused by the disconnect.
                    unavailable = e;
                    connection.disconnect();
                }
                if (cancelled.get() || System.nanoTime() >= deadline) {
                    expired.set(true);
                    connection.disconnect();
                }
            }, 20, 20, TimeUnit.MILLISECONDS);
        }

        void check() throws IOException {
            checkCancelled(cancelled);
            if (unavailable != null) {
                throw unavailable;
            }
            connectionFactory.checkAvailable();
            // expired records cancellation or expiry seen by the watcher; the direct time test
            // catches the deadline before the watcher's next run.
            if (expired.get() || System.nanoTime() >= deadline) {
                throw new InterruptedIOException(
                        "Measurement timed out; try a manual baseline");
            }
        }

        @Override
        public void close() {
            // Each guard owns its scheduler thread, so closing it stops the 20 ms checks for this
            // transfer.
            watcher.shutdownNow();
        }
    }

    private static void checkCancelled(AtomicBoolean cancelled) throws InterruptedIOException {
        // Also honours the thread's interrupt flag, which future.cancel(true) sets on combined
        // workers.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Measurement cancelled");
        }
    }
}
