/*
 * Downloads one HTTPS resource into a per-download directory and publishes it by atomic rename as
 * the file "complete". download validates the address and probes with a one-byte range request. It
 * then either streams the whole body through single, or splits the resource into byte-range parts
 * that worker threads fetch in chunks, checkpoint to disk and later merge. One Run is shared by
 * every request of a call and carries cancellation, rate charging, progress reporting and the open
 * responses to close on stop. Server throttling (HTTP 429 or 503) is saved per directory, and
 * cached backup objects are also size- and SHA-256-checked before publishing.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.BrowserPolicy;
import com.zenretec.amazingfastbrowsing.backup.BackupRecord;
import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/** Fast verified HTTPS downloader. Plaintext, private-address and invalid-certificate transfers are prohibited. */
public final class SegmentedDownloader {
    /**
     * Progress callback: downloaded only moves backward after a discard, total is -1 when unknown,
     * and phase is a short label such as "Downloading" or a recovery message.
     */
    public interface Listener { void progress(long downloaded, long total, int activeParts, String phase); }
    /**
     * check is polled often and must throw to cancel the download. acquire receives each received
     * byte count before the bytes are written, so an implementation can block there to limit
     * throughput.
     */
    public interface Control { void check() throws IOException; void acquire(int bytes) throws IOException; }

    /**
     * Outcome of a finished download: the published file, its byte count and the number of parts
     * used to fetch it, which is 1 for a single stream.
     */
    public static final class Result {
        public final File file;
        public final long bytes;
        public final int connections;
        Result(File file, long bytes, int connections) { this.file = file; this.bytes = bytes; this.connections = connections; }
    }

    /**
     * Signals that the server asked for a pause. retryAtMillis is a wall-clock deadline, and
     * maximumConnections, when positive, is the connection count to use after the wait.
     */
    public static final class RetryLaterException extends IOException {
        public final long retryAtMillis;
        public final int maximumConnections;

        public RetryLaterException(long retryAtMillis, int maximumConnections) {
            // The wait is rounded up to whole seconds, so 1.5 s remaining reads as 2 seconds.
            super("Waiting for server. Retrying automatically in " + remainingSeconds(retryAtMillis)
                    + " seconds" + (maximumConnections > 0 ? " (up to " + maximumConnections
                    + " connections)." : "."));
            this.retryAtMillis = retryAtMillis;
            this.maximumConnections = maximumConnections;
        }
    }

    public static final class ConnectionRecoveryException extends IOException {
        public ConnectionRecoveryException(String message) { super(message); }
    }

    /**
     * Uses a PinnedHttpsTransport with its own defaults.
     */
    public SegmentedDownloader() {
        this(new PinnedHttpsTransport());
    }

    public SegmentedDownloader(ConnectionRoute.Provider routeProvider) {
        this(routeProvider, PerformanceTuning.Workload.DOWNLOAD);
    }

    /**
     * Every public constructor ends here with a 30-second cap on recovery waits, no cached source
     * and the shared bandwidth controller.
     */
    public SegmentedDownloader(ConnectionRoute.Provider routeProvider,
                               PerformanceTuning.Workload workload) {
        this(new PinnedHttpsTransport(routeProvider, workload),
                30_000L, null,
                AdaptiveBandwidthController.shared(), workload);
    }

    /**
     * Package-level constructors accept any Transport; the recovery cap defaults to 30 seconds.
     */
    SegmentedDownloader(Transport transport) {
        this(transport, 30_000L);
    }

    SegmentedDownloader(Transport transport, long maximumRecoveryDelayMillis) {
        this(transport, maximumRecoveryDelayMillis, null, AdaptiveBandwidthController.shared());
    }

    SegmentedDownloader(Transport transport, AdaptiveBandwidthController controller) {
        this(transport, 30_000L, null, controller);
    }

    private SegmentedDownloader(Transport transport, long maximumRecoveryDelayMillis,
                                CachedSource cached, AdaptiveBandwidthController controller) {
        this(transport, maximumRecoveryDelayMillis, cached, controller,
                PerformanceTuning.Workload.DOWNLOAD);
    }

    /**
     * cached is non-null only for instances built by downloadCached. It switches on checkpoint
     * format 2 and SHA-256 verification in single and ranged.
     */
    private SegmentedDownloader(Transport transport, long maximumRecoveryDelayMillis,
                                CachedSource cached, AdaptiveBandwidthController controller,
                                PerformanceTuning.Workload workload) {
        this.transport = Objects.requireNonNull(transport);
        // A zero or negative cap is raised to 1 ms, so recoveryDelayMillis always gets a positive
        // upper bound.
        this.maximumRecoveryDelayMillis = Math.max(1L, maximumRecoveryDelayMillis);
        this.cached = cached;
        controller = Objects.requireNonNull(controller);
        this.controller = controller;
        this.workload = workload;
    }

    /** Fetches and atomically stores one SHA-256-checked backup object. */
    public synchronized Result downloadCached(CachedSource source, File directory,
                                              Control control, Listener listener) throws IOException {
        // The source is checked before any request is made.
        Objects.requireNonNull(source).check();
        // A second downloader wraps the transport in CachedTransport and keeps the source, so the
        // result is checked against its size and digest. The built-in user agent is always used
        // here.
        return new SegmentedDownloader(new CachedTransport(transport, source),
                maximumRecoveryDelayMillis, source, controller, workload)
                .download(source.canonicalUrl(), "TheAmazingBrowser/0.2.2",
                directory, control, listener);
    }

    /**
     * Runs one download to completion and returns the published file, or throws. Calls on one
     * instance run one at a time because the method is synchronized. A server throttle is turned
     * into a saved backoff and a RetryLaterException.
     */
    public synchronized Result download(String rawUrl, String userAgent, File directory,
                                        Control control, Listener listener) throws IOException {
        Objects.requireNonNull(control);
        Objects.requireNonNull(listener);
        String url = validUrl(rawUrl);
        String safeUserAgent = safeUserAgent(userAgent);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create download folder");
        // The canonical path makes every file name built later refer to the same directory,
        // however it was given.
        directory = directory.getCanonicalFile();
        // Backoff left by an earlier call for this directory and URL. A deadline still in the
        // future ends the call before any network traffic.
        Backoff backoff = Backoff.load(directory, url);
        control.check();
        if (backoff.retryAtMillis > System.currentTimeMillis()) {
            throw new RetryLaterException(backoff.retryAtMillis, backoff.parallelism);
        }
        // Creating a Run starts its cancellation watcher thread, so the finally below must always
        // call finish.
        Run run = new Run(control, listener, transport, controller, workload);
        RetryLaterException waiting = null;
        try {
            // One Recovery is shared across probe attempts, so its delay grows while repeated
            // failures make no progress.
            Recovery recovery = new Recovery();
            while (true) {
                String resolved;
                String etag;
                long total;
                try {
                    run.report(0L, -1L, 1, "Checking server");
                    // "bytes=0-0" asks for only the first byte. A 206 reply reveals the total size
                    // in Content-Range and the ETag that pins every later range.
                    Opened first = open(url, safeUserAgent, "bytes=0-0", null, run);
                    resolved = first.url;

                    try (Response probe = first.response) {
                        identity(probe);
                        // A 200 means the server ignored the Range header and is sending the whole
                        // body. That body is streamed directly, and any old parts are discarded
                        // first.
                        if (probe.status == 200) { clearParts(directory); return single(probe, directory, run); }
                        if (probe.status == 416 && "bytes */0".equals(probe.header("content-range"))) {
                            clearParts(directory); return freshSingle(url, safeUserAgent, directory, run);
                        }
                        if (probe.status != 206) throw new IOException("Download server returned HTTP " + probe.status);
                        // Example: "bytes 0-0/5000" gives {0, 0, 5000}. Anything other than start
                        // 0, end 0 and a positive total is refused.
                        long[] probeRange = parseRange(probe.header("content-range"));
                        if (probeRange[0] != 0 || probeRange[1] != 0 || probeRange[2] < 1)
                            throw new IOException("Invalid download probe range");
                        requireLength(probe, 1L);
                        // The one probe byte is read and the stream must then end. The byte is
                        // charged to the control but not stored, because part 0 fetches it again.
                        consumeExact(probe.body, 1, null, run, null);

                        total = probeRange[2];
                        // Without a strong ETag the ranges could not be tied to one version of the
                        // file, so the download falls back to one unranged stream.
                        etag = strongEtag(probe.header("etag"));
                        if (etag == null) {
                            clearParts(directory);
                            return freshSingle(url, safeUserAgent, directory, run);
                        }
                    }
                } catch (IOException exception) {
                    // Cancellation comes first: a stopped run throws here before the failure is
                    // classified.
                    run.check();
                    if (!transientFailure(exception)) throw exception;
                    run.controller.recordFailure();
                    // single.part holds data only from an interrupted single stream, which cannot
                    // resume. It is deleted after the wait and progress is reset to zero.
                    boolean restart = new File(directory, "single.part").length() > 0;
                    recovery.await(run, restart ? "Restarting download" : recoveryPhase(exception),
                            new File(directory, "single.part").length(), -1L, 1);
                    if (restart) {
                        delete(new File(directory, "single.part")); run.resetProgress(0L);
                    }
                    continue;
                }
                // The probe connection is released before the ranged transfer starts.
                return ranged(url, resolved, safeUserAgent, etag, total, partCount(total, workload),
                        directory, run, backoff);
            }
        } catch (RetryLaterException retry) {
            // Only a RetryLaterException becomes a saved backoff; every other exception propagates
            // once finish has run.
            waiting = retry;
        } finally {
            // Stops the cancellation watcher and closes any responses still open, on success and
            // on failure.
            run.finish();
        }

        // Control reaches here only through the catch above, so waiting is non-null. Parallelism
        // halves each time and never drops below 1: a saved 32 and a run value of 8 give 8 halved
        // to 4. The deadline is the latest of the saved one, the exception's and any server
        // deadline that other requests saw.
        backoff.parallelism = Math.max(1, Math.min(backoff.parallelism, run.parallelism) / 2);
        backoff.retryAtMillis = Math.max(backoff.retryAtMillis,
                Math.max(waiting.retryAtMillis, run.serverRetryAt.get()));
        // The next call on this directory waits and starts with fewer connections. single and
        // ranged delete this file after a successful publish.
        backoff.save(directory, url);
        throw new RetryLaterException(backoff.retryAtMillis, backoff.parallelism);
    }

    static int partCount(long total) { return partCount(total, PerformanceTuning.Workload.DOWNLOAD); }

    /**
     * Resources under PARALLEL_MINIMUM (2 MiB) use one part; a 1.5 MiB file gives 1. Larger ones
     * use the tuned worker count for the workload.
     */
    private static int partCount(long total,
                                 PerformanceTuning.Workload workload) {
        return total >= PARALLEL_MINIMUM
                ? transferWorkers(workload) : 1;
    }

    /**
     * The UPLOAD workload uses the upload worker count; every other workload uses the download
     * count.
     */
    private static int transferWorkers(PerformanceTuning.Workload workload) {
        return workload == PerformanceTuning.Workload.UPLOAD
                ? PerformanceTuning.uploadWorkers()
                : PerformanceTuning.downloadWorkers();
    }

    /**
     * Requests the whole resource with neither Range nor If-Range. Any status other than 200
     * fails, because only a full body can be stored as the complete file.
     */
    private Result freshSingle(String url, String userAgent, File directory, Run run) throws IOException {
        try (Response response = open(url, userAgent, null, null, run).response) {
            if (response.status != 200)
                throw new IOException("Server cannot provide a complete download (HTTP " + response.status + ")");
            identity(response); return single(response, directory, run);
        }
    }

    /**
     * Writes the body into single.part from the start, syncs it, verifies a cached source, then
     * renames it to complete. Without Content-Length it reads to end of stream; with one it
     * requires exactly that many bytes.
     */
    private Result single(Response response, File directory, Run run) throws IOException {
        long length = contentLength(response);
        File part = new File(directory, "single.part"); long read = 0;
        run.report(0, length, 1, "Downloading");
        // Opening with append false truncates any stale single.part.
        try (FileOutputStream file = new FileOutputStream(part, false)) {
            if (length < 0) { byte[] buffer = new byte[CHUNK];
                while (true) {
                    run.check(); int n = response.body.read(buffer); if (n < 0) break;
                    if (n == 0) continue; run.charge(n); file.write(buffer, 0, n);
                    // Guards the running total against long overflow for streams of unknown
                    // length.
                    if (Long.MAX_VALUE - read < n) throw new IOException("Download is too large");
                    read += n; run.report(read, -1, 1, "Downloading");
                }
            } else {
                AtomicLong reported = new AtomicLong();
                long expected = length;
                // Progress adds each chunk to a local counter, so reports run 65536, 131072 and so
                // on up to length.
                BytesListener progress = bytes -> run.report(reported.addAndGet(bytes), expected, 1, "Downloading");
                consumeExact(response.body, length, file, run, progress); read = length;
            }
            // The data is synced before the rename, so the published file's contents are on disk.
            file.getFD().sync();
        }
        run.check();
        // Verification runs before commit, so a mismatch clears the part and nothing is published.
        if (cached != null) verifyCached(part, run, directory);
        File complete = commit(part, directory);
        // Success clears any saved server backoff for this directory; a failed delete is ignored.
        cleanup(new File(directory, "server-backoff.properties"));
        run.report(read, read, 1, "Complete"); return new Result(complete, read, 1);
    }

    /**
     * Fetches total bytes as byte-range parts and resumes any verified data that earlier calls
     * left behind. The checkpoint records URLs, ETag, size, layout and backup identity, and part
     * files survive only while it matches the stored one. requestedUrl is the caller's URL; url is
     * the one the probe ended at after redirects.
     */
    private Result ranged(String requestedUrl, String url, String userAgent, String etag,
                          long total, int parts, File directory, Run run, Backoff backoff) throws IOException {
        Properties checkpoint = new Properties();
        checkpoint.setProperty("url", requestedUrl); checkpoint.setProperty("resolved", url);
        checkpoint.setProperty("etag", etag); checkpoint.setProperty("total", Long.toString(total));
        checkpoint.setProperty("parts", Integer.toString(parts));
        // Format 2 marks backup downloads, so their checkpoints never match a plain download of
        // the same URL.
        checkpoint.setProperty("format", cached == null ? "1" : "2");
        if (cached != null) {
            checkpoint.setProperty("kind", "backup");
            checkpoint.setProperty("object", cached.id);
            checkpoint.setProperty("sha256", cached.sha256);
        }
        File checkpointFile = new File(directory, "checkpoint.properties");
        Properties previous = new Properties();
        // An unreadable or malformed checkpoint is treated as absent, which clears all parts
        // below.
        if (checkpointFile.isFile()) {
            try (InputStream checkpointInput = new FileInputStream(checkpointFile)) { previous.load(checkpointInput); }
            catch (IOException | IllegalArgumentException damaged) { previous.clear(); }
        }
        // When only the part count differs, the old layout is kept so existing part boundaries
        // still apply. layoutParts <= total ensures every part has at least one byte.
        int layoutParts = savedPartCount(previous.getProperty("parts"));
        if (layoutParts > 0 && layoutParts <= total) {
            Properties resumePrevious = new Properties();
            resumePrevious.putAll(checkpoint);
            resumePrevious.setProperty("parts", Integer.toString(layoutParts));
            if (resumePrevious.equals(previous)) {
                checkpoint = resumePrevious; parts = layoutParts;
            }
        }
        // Any other difference means the parts may belong to another file version or layout, so
        // all are deleted before the new checkpoint is written.
        if (!checkpoint.equals(previous)) clearParts(directory);
        saveCheckpoint(checkpoint, checkpointFile);

        long[] starts = new long[parts]; long[] sizes = new long[parts]; File[] partFiles = new File[parts];
        long completed = 0;
        for (int i = 0; i < parts; i++) {
            // Splits evenly and gives the first remainder parts one extra byte. Example: total 10
            // with 3 parts gives base 3 and remainder 1, so starts 0, 4, 7 and sizes 4, 3, 3.
            long base = total / parts; long offset = i; long remainder = total % parts;
            starts[i] = base * offset + Math.min(remainder, offset);
            sizes[i] = base + (i < remainder ? 1 : 0);
            partFiles[i] = new File(directory, "part-" + i);
            // Reconciles the part file with its range checkpoint first, trimming bytes that were
            // never confirmed.
            recoverRangeCheckpoint(directory, i, sizes[i]);
            // A part longer than its size is deleted, as is a full-length part without a matching
            // done marker. A short part loses any done marker.
            if (partFiles[i].length() > sizes[i] || partFiles[i].length() == sizes[i]
                    && !validatedPart(directory, i, sizes[i])) delete(partFiles[i]);
            if (partFiles[i].length() < sizes[i]) delete(new File(directory, "part-" + i + ".done"));
            // completed is the resumed byte count that seeds progress and the confirmed counter.
            completed += partFiles[i].length();
        }

        final int routeWorkers = transferWorkers(workload);
        // Connections are capped by the backoff's parallelism (MAX_PARTS unless reduced) and by
        // the number of parts.
        int poolSize = Math.min(backoff.parallelism, parts);
        final File finalDirectory = directory;
        final String finalEtag = etag;
        final String finalUrl = url;
        // requestCeiling is the controller's current concurrency allowance for this transfer. It
        // is also the executor's starting core size.
        int requestCeiling = run.controller.concurrencyLimit(true,
                Math.min(poolSize, routeWorkers));
        // The worker pool leases transfer slots up to the ceiling. Its advisor asks
        // NetworkAdviceBridge for a worker count only for downloads and returns 0 for other
        // workloads.
        final AdaptiveDownloadWorkers workerPool = new AdaptiveDownloadWorkers(
                requestCeiling,
                (baseline, current, transientFailures, increases, decreases) ->
                        workload == PerformanceTuning.Workload.DOWNLOAD
                                ? NetworkAdviceBridge.suggestDownloadWorkers(
                                PerformanceTuning.current(workload).level, baseline, current,
                                transientFailures, increases, decreases)
                                : 0);
        // Recorded on the run so that a later throttle can halve it.
        run.parallelism = workerPool.target();
        AtomicLong confirmed = new AtomicLong(completed);
        run.report(completed, total, parts, downloadPhase(workerPool, parts));
        // With an unbounded queue, ThreadPoolExecutor creates threads only up to the core size, so
        // the pool grows only when the loop below raises the core size. Daemon threads keep a
        // stuck transfer from holding the JVM open.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(requestCeiling, poolSize,
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                runnable -> { Thread worker = new Thread(runnable, "download-part");
                    worker.setDaemon(true); return worker; });
        CompletionService<Void> service = new ExecutorCompletionService<>(executor);
        AtomicReference<IOException> failure = new AtomicReference<>(); int submitted = 0;
        for (int i = 0; i < parts; i++) {
            // Full-length parts were already validated above and are skipped. submitted counts the
            // tasks the loop below must wait for.
            if (partFiles[i].length() == sizes[i]) continue; submitted++;
            final int part = i; final long[] finalStarts = starts;
            final long[] finalSizes = sizes; final AdaptiveDownloadWorkers finalWorkerPool = workerPool;
            final File[] finalPartFiles = partFiles; final int finalParts = parts;
            final AtomicReference<IOException> finalFailure = failure;
            // Each task fetches its part in chunks until the file reaches its size, reading the
            // file length again as the resume point on every pass.
            service.submit(() -> {
                Recovery recovery = new Recovery(); IOException last;
                while (true) {
                    long partOffset = finalPartFiles[part].length();
                    // Returns at once when the part is already full and carries a matching done
                    // marker.
                    if (partOffset == finalSizes[part] && validatedPart(finalDirectory, part,
                            finalSizes[part])) return null;
                    long remaining = finalSizes[part] - partOffset;
                    long actualStart = finalStarts[part] + partOffset;
                    // A lone part fetches its whole remainder in one request. Otherwise each
                    // request is at most rangeBytes, so a 10 MiB part in 4 MiB chunks needs three
                    // requests.
                    long chunkLength = finalParts == 1 ? remaining
                            : Math.min(remaining, rangeBytes(run.controller));
                    long actualEnd = actualStart + chunkLength - 1;
                    // The lease blocks until the worker pool allows another active transfer. It is
                    // released when this request ends, before any recovery wait.
                    try (AdaptiveDownloadWorkers.Lease lease =
                                 finalWorkerPool.acquire(run::check)) {
                        run.check();
                        // When the part is chunked or already has a range checkpoint, one is
                        // written before the request. It records the confirmed length and the
                        // requested end, so an interrupted chunk can be reconciled on the next
                        // run.
                        boolean track = chunkLength < remaining
                                || rangeCheckpointFile(finalDirectory, part).exists();
                        if (track) saveRangeCheckpoint(finalDirectory, part, partOffset,
                                partOffset + chunkLength);
                        // If-Range with the probe's ETag makes a changed resource come back as a
                        // full 200 instead of a mismatched range.
                        Opened opened = open(finalUrl, userAgent, "bytes=" + actualStart + "-" + actualEnd,
                                finalEtag, run);
                        try (Response range = opened.response) {
                            identity(range);
                            // The redirect target, status and ETag must match the probe, or the
                            // bytes could come from another version of the file.
                            if (!finalUrl.equals(opened.url)
                                    || range.status != 206 || !finalEtag.equals(strongEtag(range.header("etag"))))
                                throw new IOException("The file changed or the server stopped supporting ranges. Retry the download.");
                            // The returned range must equal the requested one exactly, and its
                            // total must still be the probe's total.
                            long[] confirmedRange = parseRange(range.header("content-range"));
                            if (confirmedRange[0] != actualStart || confirmedRange[1] != actualEnd
                                    || confirmedRange[2] != total) throw new IOException(
                                    "Server returned an incorrect download range");
                            long expected = actualEnd - actualStart + 1L;
                            requireLength(range, expected);
                            // Appends to the part file. The sync in finally makes written bytes
                            // durable even when the read fails, so a retry resumes after them.
                            try (FileOutputStream target = new FileOutputStream(finalPartFiles[part], true)) {
                                try {
                                    consumeExact(range.body, expected, target, run,
                                            bytes -> {
                                                // Each chunk feeds the worker pool's throughput
                                                // measure and the shared confirmed counter that
                                                // drives progress.
                                                finalWorkerPool.record(bytes);
                                                run.report(confirmed.addAndGet(bytes), total, finalParts,
                                                        downloadPhase(finalWorkerPool, finalParts));
                                            });
                                } finally {
                                    target.getFD().sync();
                                }
                            } catch (IOException parseFailure) {
                                // A fully written range that failed afterwards is dropped so it is fetched again.
                                if (finalPartFiles[part].length() >= partOffset + chunkLength) {
                                    // exact is the whole chunk plus any bytes past it, so
                                    // confirmed drops by exactly what the truncation removes.
                                    // Shorter writes skip this and are resumed from the file
                                    // length.
                                    long exact = finalPartFiles[part].length() - partOffset;
                                    truncate(finalPartFiles[part], partOffset);
                                    confirmed.addAndGet(-exact);
                                    run.resetProgress(confirmed.get());
                                }
                                throw parseFailure;
                            }
                            // After a successful chunk the checkpoint records the new confirmed
                            // length, with -1 meaning no request is pending.
                            if (track) saveRangeCheckpoint(finalDirectory, part, partOffset + chunkLength, -1);
                            if (finalPartFiles[part].length() == finalSizes[part]) {
                                // The done marker stores the part size, and later resumes accept
                                // it as proof that the part is complete.
                                markValidated(finalDirectory, part, finalSizes[part]);
                            }
                        }
                    } catch (IOException exception) {
                        last = exception;
                        // Errors that are not transient end the task. Transient ones count against
                        // the controller and the worker pool before the retry.
                        if (!transientFailure(exception)) break;
                        run.controller.recordFailure();
                        finalWorkerPool.transientFailure();
                        // The wait grows only while the part makes no progress. A cancellation
                        // during the wait replaces the original error and ends the task.
                        try { recovery.await(run, recoveryPhase(exception),
                                confirmed.get(), total, finalParts); continue; }
                        catch (IOException interrupted) { last = interrupted; break; }
                    }
                    if (finalPartFiles[part].length() == finalSizes[part]) return null;
                }
                // The first failing task records its error and stops the whole run, closing the
                // other workers' responses.
                if (finalFailure.compareAndSet(null, last)) run.stop();
                throw last;
            });
        }
        int finished = 0;
        try {
            // The coordinator polls every 100 ms, checking cancellation and adjusting concurrency
            // between completions.
            while (finished < submitted) {
                try {
                    run.control.check();
                    // Raising the core size is the only way the executor gains threads. The
                    // executor's size is never lowered here; a lower ceiling only limits the
                    // worker pool's active leases.
                    int requestCeilingNow = run.controller.concurrencyLimit(true,
                            Math.min(poolSize, transferWorkers(workload)));
                    if (requestCeilingNow > executor.getCorePoolSize()) {
                        executor.setCorePoolSize(requestCeilingNow);
                    }
                    workerPool.setCeiling(requestCeilingNow);
                    workerPool.tick();
                    run.parallelism = Math.max(workerPool.target(), workerPool.active());
                    Future<Void> done = service.poll(100, TimeUnit.MILLISECONDS);
                    // get rethrows a task's exception wrapped in ExecutionException, which is
                    // handled below.
                    if (done != null) { done.get(); finished++; }
                }
                catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    failure.compareAndSet(null, new InterruptedIOException("Download interrupted"));
                    break;
                } catch (ExecutionException exception) {
                    // Causes that are not IOExceptions are wrapped, so callers always see an
                    // IOException.
                    failure.compareAndSet(null, exception.getCause() instanceof IOException
                            ? (IOException) exception.getCause() : new IOException("Download worker failed", exception.getCause()));
                    break;
                } catch (IOException exception) {
                    failure.compareAndSet(null, exception);
                    break;
                }
            }
        } finally {
            // On failure the run stops first, releasing blocked reads, and shutdownNow interrupts
            // the workers. The loop waits until every worker is gone so none still writes part
            // files. An interrupt during the wait is remembered and restored afterwards.
            if (failure.get() != null) run.stop(); executor.shutdownNow();
            boolean stopWaiting = false;
            while (!executor.isTerminated()) {
                try { executor.awaitTermination(100, TimeUnit.MILLISECONDS); }
                catch (InterruptedException waiting) { stopWaiting = true; run.stop(); }
            }
            if (stopWaiting) Thread.currentThread().interrupt();
        }
        // A server throttle seen by any request wins over other failures. download turns it into a
        // saved backoff, and the part files stay for a later resume.
        if (run.serverRetryAt.get() > 0) throw new RetryLaterException(run.serverRetryAt.get(), 0);
        if (failure.get() != null) throw failure.get();
        run.check(); run.report(total, total, parts, "Merging");
        // Parts are joined in order into merging.part, and each length is checked again in case a
        // file changed meanwhile.
        File merging = new File(directory, "merging.part");
        // Backup downloads hash the bytes while merging, so no second pass over the file is
        // needed.
        MessageDigest backupDigest = cached == null ? null : sha256();
        try (FileOutputStream target = new FileOutputStream(merging, false)) {
            byte[] buffer = new byte[CHUNK]; long merged = 0;
            for (int i = 0; i < parts; i++) {
                if (partFiles[i].length() != sizes[i]) throw new IOException("Incomplete download part");
                try (InputStream part = new FileInputStream(partFiles[i])) {
                    long partRead = 0; int r;
                    while ((r = part.read(buffer)) >= 0) {
                        run.check(); if (r == 0) continue; target.write(buffer, 0, r);
                        if (backupDigest != null) backupDigest.update(buffer, 0, r);
                        partRead += r;
                    }
                    if (partRead != sizes[i]) throw new IOException("Download part changed during merge");
                }
                merged += sizes[i];
            }
            // merged sums the part sizes, which confirms the layout covers exactly total bytes.
            if (merged != total) throw new IOException("Merged download size does not match");
            target.getFD().sync();
        }
        run.check();
        if (cached != null) {
            cached.check();
            // The hex digest from BackupRecord.hex must equal the stored sha256 text. On a
            // mismatch every part is deleted, so the next attempt starts from scratch.
            if (!cached.sha256.equals(BackupRecord.hex(backupDigest.digest()))) {
                clearParts(directory);
                throw new IOException("The restored backup failed its SHA-256 check. No completed file was published.");
            }
        }
        // Part, marker and checkpoint files are removed only after the rename, and deletion
        // failures are ignored.
        File complete = commit(merging, directory);
        for (int i = 0; i < parts; i++) {
            cleanup(partFiles[i]);
            cleanup(new File(directory, "part-" + i + ".done"));
            cleanup(rangeCheckpointFile(directory, i));
            cleanup(new File(directory, "part-" + i + ".range.tmp"));
        }
        cleanup(checkpointFile); cleanup(new File(directory, "server-backoff.properties"));
        run.report(total, total, parts, "Complete");
        return new Result(complete, total, parts);
    }

    private static String downloadPhase(AdaptiveDownloadWorkers workerPool, int connections) {
        return "Downloading";
    }

    /**
     * Sixteen times the preferred chunk, clamped to 1–16 MiB. A 256 KiB preference gives 4 MiB, 2
     * MiB gives 16 MiB and 32 KiB gives 1 MiB.
     */
    static long rangeBytes(AdaptiveBandwidthController controller) {
        return Math.max(1024L * 1024, Math.min(16L * 1024 * 1024,
                controller.preferredChunkBytes(true) * 16L));
    }

    /**
     * Hashes single.part and compares both its length and its digest with the source, after
     * checking the source again.
     */
    private void verifyCached(File part, Run run, File directory) throws IOException {
        cached.check();
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(part)) {
            byte[] buffer = new byte[CHUNK];
            for (int read; (read = input.read(buffer)) >= 0;) {
                run.check();
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        if (part.length() != cached.size || !cached.sha256.equals(BackupRecord.hex(digest.digest()))) {
            clearParts(directory);
            throw new IOException("The restored backup failed its SHA-256 check.");
        }
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception cannot occur and is
     * turned into an AssertionError.
     */
    private static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException unreachable) { throw new AssertionError(unreachable); }
    }

    /**
     * Opens one request and follows up to MAX_REDIRECTS redirects, returning the final URL with
     * its response. Each hop takes a permit from the bandwidth controller, and closing the
     * response releases it.
     */
    private Opened open(String url, String userAgent, String range, String ifRange,
                        Run run) throws IOException {
        url = validUrl(url);
        for (int redirects = 0; ; redirects++) {
            run.check(); Map<String, String> headers = new LinkedHashMap<>();
            // Accept-Encoding identity keeps byte offsets pointing at the stored bytes; identity()
            // rejects any response that still declares an encoding.
            headers.put("User-Agent", userAgent); headers.put("Accept-Encoding", "identity");
            if (range != null) headers.put("Range", range); if (ifRange != null) headers.put("If-Range", ifRange);
            // The permit is requested for the target host and may block; run::check lets a
            // cancellation end that wait.
            AdaptiveBandwidthController.Permit permit = run.controller.request(
                    URI.create(url).getHost(), true,
                    AdaptiveBandwidthController.Priority.FOREGROUND, 6, run::check);
            final Response raw;
            try {
                // If opening fails the permit is released in the catch, since no Response owns it
                // yet.
                Response connection = transport.open(url, headers);
                raw = new Response(connection.status, connection.headers, connection.body, () -> {
                    try { connection.close(); } finally { permit.close(); }
                });
            } catch (IOException | RuntimeException failure) {
                permit.close();
                throw failure;
            }
            // Tracking lets Run.stop close this response from another thread, which unblocks its
            // reads.
            run.track(raw);
            // 429 and 503 are throttling replies. The Retry-After deadline is recorded on the run
            // for the whole download, and this request fails with RetryLaterException.
            if (raw.status == 429 || raw.status == 503) {
                run.controller.recordFailure();
                long retryAt = retryDeadline(raw.header("retry-after"),
                        System.currentTimeMillis());
                run.serverRetryAt.accumulateAndGet(retryAt, Math::max);
                try { raw.close(); } catch (IOException ignored) {}
                throw new RetryLaterException(retryAt, 0);
            }
            // Any status that is not a redirect is returned unchanged, and callers check it.
            if (raw.status != 301 && raw.status != 302 && raw.status != 303
                    && raw.status != 307 && raw.status != 308) return new Opened(url, raw);
            String location = raw.header("location"); raw.close();
            // redirects counts followed hops, so five redirects are followed and a sixth fails; a
            // missing Location also fails.
            if (location == null || redirects == MAX_REDIRECTS)
                throw new IOException("Too many or invalid download redirects");
            // A relative Location is resolved against the current URL, and every hop is validated
            // again. A redirect therefore cannot move to plaintext, another port or a literal
            // private address.
            try { url = validUrl(new URI(url).resolve(location).toString()); }
            catch (URISyntaxException | IllegalArgumentException invalid) { throw new IOException("Invalid download redirect", invalid); }
        }
    }

    /**
     * Accepts only https on the default port, 443 or 8443, with a host that is not local, and
     * returns the ASCII form without its fragment. For example, a trailing #top is removed.
     */
    static String validUrl(String rawUrl) throws IOException {
        try {
            URI uri = URI.create(BrowserPolicy.httpUrl(rawUrl));
            // Port -1 means no explicit port, which https treats as 443.
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1
                    && uri.getPort() != 443 && uri.getPort() != 8443)
                throw new IOException("Downloads require public HTTPS on port 443 "
                        + "or 8443");
            String host = uri.getHost();
            // Local names such as localhost, *.localhost and *.local are refused by name alone.
            if (host == null || host.equalsIgnoreCase("localhost")
                    || host.toLowerCase(Locale.ROOT).endsWith(".localhost")
                    || host.toLowerCase(Locale.ROOT).endsWith(".local"))
                throw new IOException("Private network downloads are not supported");
            // Only IP literals are checked against PublicAddressPolicy here: hosts containing a
            // colon, or made only of digits and dots. Host names are not resolved at this step.
            if ((host.indexOf(':') >= 0 || host.matches("[0-9.]+"))
                    && !PublicAddressPolicy.allows(InetAddress.getByName(host)))
                throw new IOException("Private network downloads are not supported");
            String ascii = uri.toASCIIString(); int fragment = ascii.indexOf('#');
            return fragment >= 0 ? ascii.substring(0, fragment) : ascii;
        } catch (IllegalArgumentException invalid) { throw new IOException("Invalid download address", invalid); }
    }
    /**
     * Accepts 1 to 1024 printable ASCII characters and otherwise uses the built-in agent string,
     * which keeps control characters out of the header.
     */
    private static String safeUserAgent(String value) {
        return value == null || value.isEmpty() || value.length() > 1024 || !value.matches("[\\x20-\\x7e]+")
                ? "TheAmazingBrowser/0.2.2" : value;
    }

    /**
     * A missing Content-Encoding or "identity" passes. Any other value fails, because byte ranges
     * would not then refer to the file's bytes.
     */
    private static void identity(Response response) throws IOException {
        String encoding = response.header("content-encoding");
        if (encoding != null && !encoding.trim().equalsIgnoreCase("identity"))
            throw new IOException("Server sent unsupported compressed download data");
    }

    /**
     * Returns the ETag only when it is a strong quoted tag: the quotes are part of the value and a
     * W/ prefix fails the first-character test. Inner characters must be 0x21–0xFF, not a quote
     * and not 0x7F, and the whole tag is at most 1024 chars.
     */
    private static String strongEtag(String value) {
        if (value == null || value.length() < 2 || value.length() > 1024
                || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') return null;
        for (int i = 1; i < value.length() - 1; i++)
            if (value.charAt(i) < 0x21 || value.charAt(i) == '"'
                    || value.charAt(i) == 0x7f || value.charAt(i) > 0xff) return null;
        return value;
    }

    /**
     * Parses "bytes start-end/total", so "bytes 100-199/1000" gives {100, 199, 1000}. Forms with *
     * fail the pattern, and numbers too large for a long are reported as IOException.
     */
    private static long[] parseRange(String value) throws IOException {
        Matcher matcher = RANGE.matcher(value == null ? "" : value);
        if (!matcher.matches()) throw new IOException("Malformed download Content-Range");
        try {
            long start = Long.parseLong(matcher.group(1)), end = Long.parseLong(matcher.group(2)),
                    total = Long.parseLong(matcher.group(3));
            // end must lie below total, so the range always names bytes that exist.
            if (start < 0 || end < start || total <= end) throw new IOException("Invalid download Content-Range");
            return new long[] { start, end, total };
        } catch (NumberFormatException invalid) { throw new IOException("Download range is too large", invalid); }
    }

    /**
     * Returns -1 when the header is absent. A sign, a space or any other non-digit fails instead
     * of being parsed.
     */
    private static long contentLength(Response response) throws IOException {
        String value = response.header("content-length"); if (value == null) return -1;
        try {
            if (!value.matches("[0-9]+")) throw new NumberFormatException();
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) { throw new IOException("Invalid download Content-Length", invalid); }
    }

    /**
     * An absent Content-Length is accepted; a declared one must equal the range size.
     */
    private static void requireLength(Response response, long expected) throws IOException {
        long declared = contentLength(response);
        if (declared >= 0 && declared != expected) throw new IOException("Download length does not match its range");
    }

    /**
     * Reads exactly expected bytes, charging each read to the control before writing it and
     * notifying the listener afterwards. Reads never ask for more than the remaining count, and
     * one further read must then report end of stream.
     */
    private static void consumeExact(InputStream input, long expected, OutputStream output,
                                     Run run, BytesListener listener) throws IOException {
        byte[] buffer = new byte[CHUNK];
        while (expected > 0) {
            run.check();
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, expected));
            // An early end of stream is an EOFException, which transientFailure treats as
            // retryable.
            if (read < 0) throw new EOFException("Download ended before its declared length");
            if (read == 0) continue;
            run.charge(read);
            if (output != null) output.write(buffer, 0, read);
            expected -= read; if (listener != null) listener.read(read);
        }
        // A trailing byte means the server sent more than it declared. The byte is charged and the
        // read fails, so callers discard the range.
        run.check(); if (input.read() >= 0) {
            run.charge(1);
            throw new IOException("Download exceeded its declared length");
        }
    }

    /**
     * Writes checkpoint.tmp, syncs it, then renames it over the target, so readers see either the
     * old checkpoint or the new one, never part of one.
     */
    private static void saveCheckpoint(Properties properties, File output) throws IOException {
        File temporary = new File(output.getParentFile(), "checkpoint.tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            properties.store(stream, "Verified download representation"); stream.getFD().sync(); }
        Files.move(temporary.toPath(), output.toPath(), ATOMIC_MOVE, REPLACE_EXISTING);
    }

    /**
     * Renames the finished file to "complete" in the same directory, replacing any earlier result.
     */
    private static File commit(File source, File directory) throws IOException {
        File completed = new File(directory, "complete");
        Files.move(source.toPath(), completed.toPath(), ATOMIC_MOVE, REPLACE_EXISTING); return completed;
    }

    /**
     * Deletes the single-stream, merge and checkpoint files and every per-part file for indices
     * below MAX_PARTS, whatever layout wrote them. It fails if a file exists but cannot be
     * deleted.
     */
    private static void clearParts(File directory) throws IOException {
        for (String name : new String[] { "single.part", "merging.part", "checkpoint.properties", "checkpoint.tmp" })
            delete(new File(directory, name));
        for (int i = 0; i < MAX_PARTS; i++) {
            delete(new File(directory, "part-" + i));
            delete(new File(directory, "part-" + i + ".done"));
            delete(new File(directory, "part-" + i + ".done.tmp"));
            delete(rangeCheckpointFile(directory, i));
            delete(new File(directory, "part-" + i + ".range.tmp"));
        }
    }

    /**
     * Accepts a stored part count from 1 to MAX_PARTS. Null, text or out-of-range values give 0,
     * which turns off layout reuse.
     */
    private static int savedPartCount(String value) {
        try {
            int count = Integer.parseInt(value == null ? "" : value);
            return count >= 1 && count <= MAX_PARTS ? count : 0;
        } catch (NumberFormatException invalid) { return 0; }
    }

    /**
     * Turns a Retry-After value into an absolute deadline. Digits are seconds, so "120" gives now
     * + 120000; otherwise an RFC 1123 date gives its distance from now, never negative. Missing or
     * unparseable values mean 30 seconds, every delay is at least 1 second, and the sum saturates
     * at Long.MAX_VALUE.
     */
    static long retryDeadline(String value, long now) {
        long delay = 30_000L;
        if (value != null) {
            String text = value.trim();
            if (text.matches("[0-9]+")) {
                try {
                    long seconds = Long.parseLong(text);
                    // Seconds above Long.MAX_VALUE / 1000 would overflow when multiplied by 1000,
                    // so they saturate instead; digits too long for a long saturate in the catch.
                    delay = seconds > 9_223_372_036_854_775L ? Long.MAX_VALUE : seconds * 1_000L;
                } catch (NumberFormatException overflow) { delay = Long.MAX_VALUE; }
            } else {
                try {
                    long retryAt = ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli();
                    delay = Math.max(0L, retryAt - now);
                } catch (RuntimeException invalid) { delay = 30_000L; }
            }
        }
        // For example, "0" gives a one-second delay rather than an immediate retry.
        delay = Math.max(1_000L, delay);
        return delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay;
    }

    /**
     * Rounds up: 1500 ms gives 2, 2000 ms gives 2 and a past deadline gives 0.
     */
    private static long remainingSeconds(long retryAt) {
        long milliseconds = Math.max(0L, retryAt - System.currentTimeMillis());
        return milliseconds / 1_000L + (milliseconds % 1_000L == 0 ? 0 : 1);
    }

    /**
     * A part counts as complete only when part-N.done exists, is under 32 bytes and holds exactly
     * the part size in decimal.
     */
    private static boolean validatedPart(File directory, int index, long size) throws IOException {
        File marker = new File(directory, "part-" + index + ".done");
        return marker.isFile() && marker.length() < 32
                && Long.toString(size).equals(new String(Files.readAllBytes(marker.toPath()),
                StandardCharsets.US_ASCII));
    }

    /**
     * Per-part range checkpoint holding two decimals: the confirmed length and the requested end.
     */
    private static File rangeCheckpointFile(File directory, int index) {
        return new File(directory, "part-" + index + ".range");
    }

    /**
     * Reconciles a part file with its range checkpoint after an interrupted run. The second field
     * is the requested end, or -1 when no request was pending. A checkpoint that is unreadable or
     * out of range, or a file shorter than the confirmed length, deletes the part, its marker and
     * the checkpoint.
     */
    private static void recoverRangeCheckpoint(File directory, int index, long size) throws IOException {
        File checkpoint = rangeCheckpointFile(directory, index);
        if (!checkpoint.exists()) return;
        File part = new File(directory, "part-" + index);
        long start = -1, end = -1;
        if (checkpoint.isFile() && checkpoint.length() > 0 && checkpoint.length() <= 64) {
            String[] fields = new String(Files.readAllBytes(checkpoint.toPath()),
                    StandardCharsets.US_ASCII).split(" ", -1);
            if (fields.length == 2) {
                try {
                    start = Long.parseLong(fields[0]);
                    end = Long.parseLong(fields[1]);
                } catch (NumberFormatException ignored) { start = end = -1; }
            }
        }
        if (start < 0 || start > size || end != -1 && (end <= start || end > size)
                || part.length() < start) {
            delete(part);
            delete(new File(directory, "part-" + index + ".done"));
            delete(checkpoint);
            return;
        }
        // Bytes short of the requested end are kept because they were appended in order. A file
        // that reached the end, or bytes past a completed chunk, are cut back to the confirmed
        // length. With "1048576 2097152", 1500000 bytes are kept and 2097152 bytes are cut to
        // 1048576.
        long verified = part.length();
        if (end == -1 || verified >= end) verified = start;
        if (verified != part.length()) {
            truncate(part, verified);
            delete(new File(directory, "part-" + index + ".done"));
        }
        // A checkpoint confirming the whole part recreates the part's done marker.
        if (verified == size && start == size && end == -1)
            markValidated(directory, index, size);
    }

    /**
     * Written through a temporary file and an atomic rename. The content is "0 4194304" before a
     * first 4 MiB chunk and "4194304 -1" after it.
     */
    private static void saveRangeCheckpoint(File directory, int index, long verified,
                                            long requested) throws IOException {
        File temporary = new File(directory, "part-" + index + ".range.tmp");
        byte[] payload = (verified + " " + requested).getBytes(StandardCharsets.US_ASCII);
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(payload);
            stream.getFD().sync();
        }
        Files.move(temporary.toPath(), rangeCheckpointFile(directory, index).toPath(),
                ATOMIC_MOVE, REPLACE_EXISTING);
    }

    /**
     * The marker is written through a temporary file and an atomic rename, so it is never seen
     * half-written.
     */
    private static void markValidated(File directory, int index, long size) throws IOException {
        File temporary = new File(directory, "part-" + index + ".done.tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(Long.toString(size).getBytes(StandardCharsets.US_ASCII));
            stream.getFD().sync();
        }
        Files.move(temporary.toPath(), new File(directory, "part-" + index + ".done").toPath(),
                ATOMIC_MOVE, REPLACE_EXISTING);
    }

    /**
     * A missing file is fine; an existing file that cannot be removed raises IOException.
     */
    private static void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Cannot remove old download data");
    }

    /**
     * Best-effort delete, used only after a successful publish.
     */
    private static void cleanup(File file) { try { delete(file); } catch (IOException ignored) { } }

    /**
     * Sets the file length in place, which drops every byte after length.
     */
    private static void truncate(File file, long length) throws IOException {
        try (RandomAccessFile writable = new RandomAccessFile(file, "rw")) { writable.setLength(length); }
    }

    /**
     * Opens one request with the given headers and returns its status, headers and body. Run.stop
     * calls cancel, which does nothing by default.
     */
    interface Transport {
        Response open(String url, Map<String, String> headers) throws IOException;
        default void cancel() { }
    }

    /**
     * Called with each positive byte count that consumeExact reads.
     */
    interface BytesListener { void read(int bytes); }

    /**
     * Server-requested cooldown, kept per directory in server-backoff.properties. The defaults are
     * no deadline and MAX_PARTS connections.
     */
    private static final class Backoff {
        long retryAtMillis; int parallelism = MAX_PARTS;
        static Backoff load(File directory, String url) {
            Backoff backoff = new Backoff(); File file = new File(directory, "server-backoff.properties");
            if (!file.isFile()) return backoff; Properties properties = new Properties();
            try (InputStream input = new FileInputStream(file)) {
                properties.load(input); int p = Integer.parseInt(properties.getProperty("parallelism", "0"));
                long r = Long.parseLong(properties.getProperty("retryAtMillis", "-1"));
                // A file for another URL or with out-of-range values is ignored and the defaults
                // stay; parse errors are swallowed the same way.
                if (url.equals(properties.getProperty("url")) && p >= 1 && p <= MAX_PARTS && r >= 0) {
                    backoff.parallelism = p; backoff.retryAtMillis = r;
                }
            } catch (IOException | IllegalArgumentException ignored) { }
            return backoff;
        }
        /**
         * Saved through a temporary file and an atomic rename, so an interrupted save leaves the
         * previous file intact.
         */
        void save(File directory, String url) throws IOException {
            Properties properties = new Properties(); properties.setProperty("url", url);
            properties.setProperty("parallelism", Integer.toString(parallelism));
            properties.setProperty("retryAtMillis", Long.toString(retryAtMillis));
            File temporary = new File(directory, "server-backoff.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) { properties.store(output,
                    "Server-requested transfer cooldown"); output.getFD().sync(); }
            Files.move(temporary.toPath(), new File(directory, "server-backoff.properties").toPath(),
                    ATOMIC_MOVE, REPLACE_EXISTING);
        }
    }

    /**
     * Pairs a response with the URL it came from after redirects, which ranged requests compare
     * with the probe's URL.
     */
    private static final class Opened {
        final String url; final Response response;
        Opened(String url, Response response) { this.url = url; this.response = response; }
    }

    /**
     * Header names are lowercased for case-insensitive lookup, so of two names differing only in
     * case one value is kept. close acts once: it closes the connection and then runs onClosed
     * even if that close throws.
     */
    static final class Response implements Closeable {
        final int status; final Map<String, String> headers; final InputStream body;
        private final Closeable connection; private final AtomicBoolean closed = new AtomicBoolean();
        private Runnable onClosed = () -> { };
        /**
         * Without a separate connection, closing the response closes the body.
         */
        Response(int status, Map<String, String> headers, InputStream body) { this(status, headers, body, body); }
        Response(int status, Map<String, String> headers, InputStream body, Closeable connection) {
            this.status = status; this.headers = new HashMap<>();
            headers.forEach((name, value) -> this.headers.put(name.toLowerCase(Locale.ROOT), value));
            this.body = body; this.connection = connection;
        }
        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        @Override public void close() throws IOException {
            if (closed.compareAndSet(false, true)) {
                try { connection.close(); } finally { onClosed.run(); }
            }
        }
    }

    /**
     * Per-call state shared by the probe, the workers and the coordinator. A watcher thread polls
     * Control.check every 100 ms and stops the run on cancellation. Stopping cancels the transport
     * and closes the tracked responses, so blocked reads fail.
     */
    static final class Run {
        final Control control; final Listener listener; final Transport transport;
        final ScheduledExecutorService cancellationWatcher; final AtomicLong serverRetryAt = new AtomicLong();
        final AdaptiveBandwidthController controller; volatile int parallelism;
        final List<Response> responses = Collections.synchronizedList(new ArrayList<>());
        /**
         * greatestProgress keeps reported progress from moving backward while parallel workers
         * report; the last* fields drive report throttling.
         */
        private long greatestProgress, lastTotal = Long.MIN_VALUE; private String lastPhase;
        private int lastConnections; private long lastReportNanos; volatile boolean stopped;
        Run(Control control, Listener listener, Transport transport,
            AdaptiveBandwidthController controller, PerformanceTuning.Workload workload) { this.control = control;
            this.listener = listener; this.transport = transport; this.controller = controller;
            parallelism = transferWorkers(workload);
            if (workload == PerformanceTuning.Workload.DOWNLOAD) {
                // NetworkAdviceBridge is told of a new transfer only for downloads.
                NetworkAdviceBridge.newTransfer();
            }
            cancellationWatcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread worker = new Thread(runnable, "download-cancel"); worker.setDaemon(true); return worker; });
            cancellationWatcher.scheduleWithFixedDelay(() -> { try { control.check(); }
                catch (IOException cancelled) { stop(); } }, 100, 100, TimeUnit.MILLISECONDS); }
        /**
         * A stopped run, an interrupt or a caller cancellation all surface as
         * InterruptedIOException, which transientFailure does not retry.
         */
        void check() throws IOException { if (stopped || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Download stopped"); control.check(); }
        /**
         * Checks before and after acquire, so a long acquire wait still notices a stop.
         */
        void charge(int bytes) throws IOException {
            check(); control.acquire(bytes); check(); }
        /**
         * The only way to lower reported progress, used after bytes are discarded.
         */
        synchronized void resetProgress(long value) { greatestProgress = value; }
        /**
         * Reports the highest progress seen. A repeat with the same phase, total and parts within
         * 100 ms is dropped, while a change in any of them reports at once; two chunks 50 ms apart
         * produce one call.
         */
        synchronized void report(long value, long total, int parts, String phase) { greatestProgress = Math.max(greatestProgress, value);
            long now = System.nanoTime(); if (phase.equals(lastPhase) && total == lastTotal && parts == lastConnections
                && now - lastReportNanos < TimeUnit.MILLISECONDS.toNanos(100)) return;
            lastReportNanos = now; lastTotal = total; lastConnections = parts; lastPhase = phase;
            listener.progress(greatestProgress, total, parts, phase); }
        void track(Response response) throws IOException {
            // onClosed is set before the add so a closed response removes itself. If the run
            // already stopped, the new response is closed at once and check throws.
            response.onClosed = () -> responses.remove(response); responses.add(response);
            if (stopped) { response.close(); check(); } }
        /**
         * Callable from any thread; the flag makes every later check throw.
         */
        void stop() { stopped = true; transport.cancel(); closeAll(); }
        /**
         * Waits for the watcher to end, then restores the interrupt flag if that wait was
         * interrupted.
         */
        void finish() { cancellationWatcher.shutdownNow(); closeAll(); boolean interrupted = false; while (!cancellationWatcher.isTerminated()) {
            try { cancellationWatcher.awaitTermination(100, TimeUnit.MILLISECONDS); }
            catch (InterruptedException ignored) { interrupted = true; } } if (interrupted) Thread.currentThread().interrupt(); }
        /**
         * Closes a copy of the list, because onClosed removes entries while the loop runs.
         */
        void closeAll() { List<Response> snapshot; synchronized (responses) { snapshot = new ArrayList<>(responses); }
            for (Response response : snapshot) try { response.close(); } catch (IOException ignored) { } }
    }

    /**
     * Retry delay state for one retry loop. waits counts consecutive failures without new
     * progress, and progress above the best seen resets it, so the first wait after progress is
     * immediate. The sleep is split into slices of at most 100 ms that each check for
     * cancellation.
     */
    private final class Recovery {
        int waits; long mostBytes = -1;
        void await(Run run, String label, long progress, long total, int connections)
                throws IOException {
            run.check();
            if (progress > mostBytes) { mostBytes = progress; waits = 0; }
            run.report(progress, total, connections, label);
            waits = Math.min(waits + 1, 32);
            // waits is capped at 32 here, and recoveryDelayMillis also limits the shift.
            long delay = recoveryDelayMillis(waits, maximumRecoveryDelayMillis);
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
            while (System.nanoTime() < deadline) {
                run.check();
                try { Thread.sleep(Math.min(100,
                        Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())))); }
                catch (InterruptedException stopped) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Download stopped"); }
            }
            run.check();
        }
    }

    /**
     * TLS and certificate errors anywhere in the cause chain are final, as is any interruption
     * other than a socket timeout, since cancellation arrives as InterruptedIOException. Otherwise
     * only the listed top-level types are retried; HTTP status and range mismatch errors are not.
     */
    static boolean transientFailure(IOException exception) {
        if (exception instanceof PinnedHttpsTransport.RangeRecordException) {
            // Range record failures are always retried with a new range request.
            return true;
        }
        for (Throwable error = exception; error != null; error = error.getCause()) {
            if (error instanceof SSLException
                    || error instanceof CertificateException) return false;
            if (error instanceof InterruptedIOException
                    && !(error instanceof SocketTimeoutException)) return false;
        }
        return exception instanceof ConnectionRoute.UnavailableException
                || exception instanceof CachedTransport.Unavailable
                || exception instanceof SocketTimeoutException
                || exception instanceof SocketException
                || exception instanceof UnknownHostException
                || exception instanceof EOFException;
    }

    /**
     * Label shown in progress during a recovery wait.
     */
    private static String recoveryPhase(IOException exception) {
        if (exception instanceof PinnedHttpsTransport.RangeRecordException) {
            return "Waiting to reconnect securely";
        }
        return exception instanceof ConnectionRoute.UnavailableException
                ? "Waiting for selected connection" : "Waiting for connection";
    }

    /**
     * First wait 0, then 250 ms doubling: waits 2 gives 250, 3 gives 500 and 5 gives 2000. From 9
     * on it is 32000, and everything is capped by the maximum, so the default 30 s cap gives
     * 30000.
     */
    static long recoveryDelayMillis(int waits, long maximumDelayMillis) {
        if (waits <= 1) return 0L;
        long safeMaximum = Math.max(1L, maximumDelayMillis);
        return Math.min(safeMaximum, 250L << Math.min(waits - 2, 7));
    }

    /**
     * Buffer size for reading, merging and hashing, 64 KiB.
     */
    static final int CHUNK = 64 * 1024;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Upper bound on parts, on saved parallelism and on the part indices that clearParts removes.
     */
    public static final int MAX_PARTS = 32;
    /**
     * Resources of at least 2 MiB are split into parallel parts.
     */
    static final long PARALLEL_MINIMUM = 2L * 1024 * 1024;
    /**
     * The only Content-Range form accepted; forms without a numeric total do not match.
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    private final Transport transport; private final long maximumRecoveryDelayMillis;
    private final CachedSource cached; private final AdaptiveBandwidthController controller;
    private final PerformanceTuning.Workload workload;
}
