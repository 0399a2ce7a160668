/*
 * Uploads a local file to a tus server by splitting it into contiguous byte ranges, creating one
 * partial upload per range, sending the ranges in parallel with PATCH, and finishing with a
 * concatenation POST. Every protocol decision and confirmed offset is written to a JSON session
 * file through save(), so a new engine can resume from it. upload() reads or creates the session,
 * probes the server with OPTIONS once, creates any missing partial resources, runs the ranges on a
 * shared static thread pool, reconciles offsets with HEAD and verifies the final resource. The
 * volatile Session is shared with workers and guarded by synchronizing on it; the intent and
 * finalIntent markers record POSTs that may have reached the server and block later resumes. Each
 * instance allows a single upload() call, and cancel() stops it through the stopped flag and the
 * transport.
 */
package com.zenretec.amazingfastbrowsing.upload;

import com.zenretec.amazingfastbrowsing.download.TusHttpTransport;
import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resumable parallel tus 1.0.0 upload using the creation, concatenation,
 * checksum and expiration extensions. */
public final class TusUploadEngine implements AutoCloseable {
    /**
     * Receives the confirmed byte count, total size, part count, running worker count and a status
     * label; progress() calls it while holding progressLock, so calls made from parallel workers
     * never overlap.
     */
    public interface Listener { void progress(long confirmed, long total, int parts, int workers, String status); }
    public interface RouteWait {
        void await(boolean outbound) throws IOException;
        /**
         * Only route-loss or transient network errors are handled: for those it waits for an
         * outbound route and returns true so the caller may retry, otherwise it returns false
         * without waiting.
         */
        default boolean recover(IOException error) throws IOException {
            if (!UploadEngine.confirmedRouteLoss(error) && !UploadEngine.transientNetworkFailure(error))
                return false;
            await(true);
            return true;
        }
    }
    public interface Transport {
        Reply request(String method, String url, Map<String, String> headers, byte[] body) throws IOException;
        /**
         * sendPart clamps whatever this returns to the range 16 KiB to 1 MiB.
         */
        default int uploadChunkBytes() { return MIB; }
        /**
         * The default runs the check once and then sends, so the side-effect marker in call()
         * counts the request as started as soon as the check passes; a transport that overrides
         * this can run the check later.
         */
        default Reply request(String method, String url, Map<String, String> headers, byte[] body,
                SharedRateBudget.Check check) throws IOException {
            check.check();
            return request(method, url, headers, body);
        }
        void cancel();
    }
    /**
     * Header names are lowercased with Locale.ROOT on construction, so header() lookups ignore
     * case; two names that differ only in case collapse to one entry.
     */
    public static final class Reply {
        public final int status;
        public final String protocolErrorCode;
        public final Map<String, String> headers;
        public Reply(int status, Map<String, String> headers) { this(status, headers, ""); }
        public Reply(int status, Map<String, String> headers, String protocolErrorCode) {
            this.status = status;
            this.protocolErrorCode = UploadEngine.HttpException.protocolCode(protocolErrorCode);
            Map<String, String> normalized = new HashMap<>();
            headers.forEach((key, value) -> normalized.put(key.toLowerCase(Locale.ROOT), value));
            this.headers = Collections.unmodifiableMap(normalized);
        }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    public static final int MAX_PARALLEL_WORKERS = 32;
    private static final int MIB = 1024 * 1024;
    /**
     * Upper bound in characters for the Upload-Concat header; it limits the part count and rejects
     * layouts whose resource URLs grow too long.
     */
    private static final int MAX_CONCAT_HEADER = 16 * 1024;
    private static final int MAX_PARTS = 32;
    /**
     * Shared by every engine in the process: at most 32 daemon threads plus a queue of 64 waiting
     * tasks, and once both are full execute throws RejectedExecutionException, which submitPart
     * turns into a busy error; idle core threads time out after 30 seconds, so the pool can shrink
     * to zero threads.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(MAX_PARTS, MAX_PARTS,
            30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_PARTS * 2), r -> {
                Thread t = new Thread(r, "tus-part");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    static { WORKERS.allowCoreThreadTimeOut(true); }

    private final Transport transport;
    private final SharedRateBudget.Check ownerCheck;
    private final RouteWait routeWait;
    private final AdaptiveBandwidthController.Priority priority;
    private final AdaptiveBandwidthController controller;
    /**
     * started limits each instance to one upload() call, stopped is set by cancel() and read by
     * check(), and backoffApplied makes the halving of serverWorkers on a throttled reply happen
     * once per engine.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final AtomicBoolean backoffApplied = new AtomicBoolean();
    /**
     * Number of worker tasks currently running, reported to the listener.
     */
    private final AtomicInteger active = new AtomicInteger();
    private final Object progressLock = new Object();
    /**
     * Latches for submitted worker tasks, awaited by joinWorkers so upload() does not return while
     * a worker can still write the session; only the uploading thread appends to it.
     */
    private final List<CountDownLatch> workers = new ArrayList<>();
    private volatile Session session;
    private File sessionFile;
    private File sourceFile;
    private Listener listener;

    /** Read-only summary of a saved upload session. */
    public static final class SessionInfo {
        public final boolean exists;
        public final boolean outcomeUnknown;
        public final boolean finished;
        public final boolean resumable;
        public final boolean probedOnly;
        public final int parts;
        public final long confirmed;
        public final long retryAtMillis;
        /**
         * outcomeUnknown is set when a creation or final POST was marked as possibly sent; such a
         * session is neither resumable nor probedOnly. probedOnly marks a saved session whose
         * capability check has not completed.
         */
        private SessionInfo(Session session) {
            exists = session != null;
            outcomeUnknown = exists && (session.intent != -1 || session.finalIntent);
            finished = exists && session.finished;
            resumable = exists && !outcomeUnknown && !finished;
            probedOnly = exists && !session.supported && !outcomeUnknown;
            parts = exists ? session.parts.size() : 0;
            confirmed = exists ? session.confirmed() : 0;
            retryAtMillis = exists ? session.retryAt : 0;
        }
    }

    /**
     * Uses the same validating reader as upload(), so a damaged file throws IOException instead of
     * reporting exists as false.
     */
    public static SessionInfo inspect(File file) throws IOException {
        return new SessionInfo(file.exists() ? Session.read(file) : null);
    }

    private TusUploadEngine(Transport transport, SharedRateBudget.Check ownerCheck,
            RouteWait routeWait, AdaptiveBandwidthController.Priority priority,
            AdaptiveBandwidthController controller) {
        this.transport = Objects.requireNonNull(transport);
        this.ownerCheck = Objects.requireNonNull(ownerCheck);
        this.routeWait = routeWait;
        this.priority = priority;
        this.controller = controller;
    }

    public TusUploadEngine(ConnectionRoute.Provider routes, SharedRateBudget budget) {
        this(routes, budget, () -> {});
    }

    public TusUploadEngine(ConnectionRoute.Provider routes, SharedRateBudget budget,
            SharedRateBudget.Check ownerCheck) {
        this(routes, budget, ownerCheck, null);
    }

    public TusUploadEngine(ConnectionRoute.Provider routes, SharedRateBudget budget,
            SharedRateBudget.Check ownerCheck, RouteWait routeWait) {
        this(new TusHttpTransport(Objects.requireNonNull(routes), Objects.requireNonNull(budget),
                ownerCheck), ownerCheck, routeWait, budget.priority(), budget.controller());
    }

    public TusUploadEngine(Transport transport) { this(transport, () -> {}); }
    public TusUploadEngine(Transport transport, SharedRateBudget.Check ownerCheck) {
        this(transport, ownerCheck, null);
    }

    /**
     * Defaults to foreground priority and the shared bandwidth controller.
     */
    TusUploadEngine(Transport transport, SharedRateBudget.Check ownerCheck, RouteWait routeWait) {
        this(transport, ownerCheck, routeWait, AdaptiveBandwidthController.Priority.FOREGROUND,
                AdaptiveBandwidthController.shared());
    }

    public UploadEngine.Result upload(UploadEngine.Request request, File source, File stateFile,
            Listener listener, boolean replacingStandard) throws IOException {
        // A second call throws even if the first one failed; resuming needs a new instance, which
        // reloads stateFile.
        if (!started.compareAndSet(false, true)) throw new IOException("Create a new upload attempt to resume.");
        sessionFile = Objects.requireNonNull(stateFile);
        sourceFile = Objects.requireNonNull(source);
        this.listener = Objects.requireNonNull(listener);
        boolean loaded = stateFile.exists();
        try {
            check();
            if (!source.isFile() || source.length() != request.size)
                throw new IOException("The saved upload source changed size.");
            // On resume the whole source is hashed and compared with the saved SHA-256, so a file
            // edited without changing its size is rejected; a new session defers hashing until
            // after the capability probe.
            String sourceHash = loaded ? hash(source) : null;
            session = loaded ? Session.read(stateFile) : new Session(request.url, request.size, null);
            if (!session.endpoint.equals(request.url) || session.size != request.size
                    || (loaded && !session.sha256.equals(sourceHash)))
                throw new IOException("The saved upload source or destination changed. Start a new upload.");
            // intent holds the index of a part whose creation POST may have gone out before its
            // Location was saved, and finalIntent marks the same for concatenation; resending
            // either could leave orphaned or duplicate server uploads, so the attempt is refused.
            if (session.intent != -1 || session.finalIntent) throw new OutcomeUnknownException();
            // A retry time saved from an earlier 429 or 503 reply holds off resumes until that
            // epoch-millisecond time.
            if (session.retryAt > System.currentTimeMillis()) throw new RetryLaterException(session.retryAt);
            // A finished session only re-verifies the final resource with HEAD.
            if (session.finished) { verifyFinal(); return new UploadEngine.Result(201, session.size,
                    "Upload confirmed by server.", false); }
            if (!session.supported) {
                progress("Checking upload support");
                // The server must answer 200 or 204, list tus version 1.0.0 and offer both the
                // creation and concatenation extensions.
                Reply capabilities = call("OPTIONS", session.endpoint, Collections.emptyMap(), null, null);
                if ((capabilities.status != 200 && capabilities.status != 204)
                        || !tokens(capabilities.header("tus-version")).contains("1.0.0")
                        || !tokens(capabilities.header("tus-extension"))
                        .containsAll(Set.of("creation", "concatenation"))) {
                    // When the caller is replacing a standard upload and the reply carries no tus-
                    // or upload- headers with one of these statuses, the state file is deleted and
                    // null is returned so the caller can fall back; a tus-looking reply without
                    // the needed support throws instead.
                    boolean protocolHeaders = capabilities.headers.keySet().stream()
                            .anyMatch(name -> name.startsWith("tus-") || name.startsWith("upload-"));
                    if (replacingStandard && !protocolHeaders
                            && Set.of(200, 204, 404, 405, 415, 501).contains(capabilities.status)) {
                        Files.deleteIfExists(stateFile.toPath());
                        return null;
                    }
                    throw new IOException("This link does not support parallel resumable uploads. "
                            + "Use a compatible upload endpoint or standard upload.");
                }
                String maxSize = capabilities.header("tus-max-size");
                // tus-max-size goes through the strict number parser, so a malformed value throws
                // rather than being ignored.
                if (maxSize != null && number(maxSize) < session.size)
                    throw new IOException("The file exceeds this upload server's size limit.");
                if (session.sha256 == null) session.sha256 = hash(source);
                // Re-checked after hashing, because the file may have changed while it was read.
                if (source.length() != session.size)
                    throw new IOException("The saved upload source changed size.");
                // Per-chunk checksums are used only when the server advertises both the checksum
                // extension and the sha256 algorithm.
                session.checksum = tokens(capabilities.header("tus-extension")).contains("checksum")
                        && tokens(capabilities.header("tus-checksum-algorithm")).contains("sha256");
                session.supported = true;
                // The size is split into count contiguous parts, and the first size % count parts
                // get one extra byte. Example: 10485763 bytes with count 10 gives base 1048576 and
                // remainder 3, so parts 0 to 2 are 1048577 bytes and parts 3 to 9 are 1048576, for
                // 10485763 in total.
                int count = partCount(session.endpoint, session.size);
                long base = session.size / count;
                long remainder = session.size % count;
                long position = 0;
                for (int i = 0; i < count; i++) {
                    long length = base + (i < remainder ? 1 : 0);
                    session.parts.add(new Part(position, length));
                    position += length;
                }
                // The supported flag and the layout are saved before any POST, so a resumed run
                // skips OPTIONS and reuses the same part boundaries.
                save();
            }
            // A saved finalUrl means concatenation already succeeded, so only verification and
            // marking finished remain.
            if (session.finalUrl != null) { verifyFinal(); return result(); }
            progress("Preparing upload");
            // Partial resources are created one after another on the calling thread; parts that
            // already have a URL from an earlier run are skipped.
            for (int index = 0; index < session.parts.size(); index++) {
                check();
                Part part = session.parts.get(index);
                if (part.url != null) continue;
                int creationIndex = index;
                // The marker runs just before the POST goes out and persists intent as this part's
                // index; if the request then fails, call() throws OutcomeUnknownException and the
                // saved intent blocks later resumes.
                Reply creation = call("POST", session.endpoint, Map.of("Upload-Length",
                        Long.toString(part.length), "Upload-Concat", "partial",
                        "Content-Length", "0"), new byte[0], () -> {
                    synchronized (session) { session.intent = creationIndex; save(); }
                });
                if (creation.status != 201) {
                    // For the statuses listed in refused() the server did not create a resource,
                    // so intent is cleared before the HttpException is thrown; other statuses,
                    // such as 5xx, leave intent set.
                    if (refused(creation.status)) clearIntent();
                    requireStatus(creation, 201);
                }
                requireVersion(creation);
                String partUrl = resource(session.endpoint, creation.header("location"));
                // Two parts sharing one server resource would corrupt the concatenation, so a
                // reused Location is rejected before it is saved.
                synchronized (session) {
                    for (Part existing : session.parts)
                        if (partUrl.equals(existing.url))
                            throw new IOException("The server reused a partial upload URL.");
                    part.url = partUrl;
                    session.intent = -1;
                    save();
                }
                // Checked after each creation, so the run stops as soon as the returned URLs would
                // overflow the header, before more resources are created.
                requireConcatFits(session);
            }
            requireConcatFits(session);
            uploadParts(source);
            check();
            progress("Checking file");
            // The source is hashed again after the transfer; a change made during the upload stops
            // the run before the final POST.
            if (!hash(source).equals(session.sha256))
                throw new IOException("The upload source changed. The server upload was not finalized.");
            // Each part's offset is confirmed with HEAD, and every part must be complete before
            // concatenation.
            for (Part part : session.parts) reconcile(part);
            for (Part part : session.parts) if (part.offset != part.length)
                throw new IOException("An upload part is incomplete.");
            String concat = concat(session);
            requireConcatFits(session);
            // tus metadata is comma-separated "key base64value" pairs; the name and type are
            // encoded as UTF-8 bytes first.
            String metadata = "filename " + Base64.getEncoder().encodeToString(
                    request.fileName.getBytes(StandardCharsets.UTF_8))
                    + ",filetype " + Base64.getEncoder().encodeToString(
                    request.mimeType.getBytes(StandardCharsets.UTF_8));
            progress("Finishing upload");
            // Uses the same marker scheme as part creation, with finalIntent recording that the
            // concatenation POST may have gone out.
            Reply finalReply = call("POST", session.endpoint, Map.of("Upload-Concat", concat,
                    "Upload-Metadata", metadata, "Content-Length", "0"), new byte[0], () -> {
                synchronized (session) { session.finalIntent = true; save(); }
            });
            if (finalReply.status != 201) {
                if (refused(finalReply.status)) {
                    synchronized (session) { session.finalIntent = false; save(); }
                }
                requireStatus(finalReply, 201);
            }
            requireVersion(finalReply);
            String finalUrl = resource(session.endpoint, finalReply.header("location"));
            for (Part part : session.parts)
                if (finalUrl.equals(part.url)) throw new IOException("The final upload reused a partial resource URL.");
            // finalUrl is saved and finalIntent cleared in one write, so a crash after this point
            // resumes at verifyFinal instead of being refused.
            synchronized (session) { session.finalUrl = finalUrl; session.finalIntent = false; save(); }
            verifyFinal();
            return result();
        } finally {
            // Runs on success as well, cancelling the transport and waiting for every worker so no
            // task outlives the call; the instance cannot be reused afterwards.
            cancel();
            joinWorkers();
        }
    }

    /**
     * finished is persisted before the result is returned, so later runs take the verify-only
     * branch.
     */
    private UploadEngine.Result result() throws IOException {
        Session s = session;
        synchronized (s) { s.finished = true; save(); }
        progress("Uploaded");
        return new UploadEngine.Result(201, s.size, "Upload confirmed by server.", false);
    }

    private void clearIntent() throws IOException {
        synchronized (session) { session.intent = -1; save(); }
    }

    private void uploadParts(File source) throws IOException {
        List<Part> parts = session.parts;
        // Each part is submitted at most once and each task offers exactly one token, so a
        // capacity equal to the part count always has room for the offers.
        BlockingQueue<Boolean> completions = new ArrayBlockingQueue<>(parts.size());
        AtomicReference<IOException> error = new AtomicReference<>();
        int submitted = 0;
        int completed = 0;
        try {
            // Submits parts while the number in flight is below the limit, then polls for 100 ms
            // so check() and workerLimit() are re-evaluated regularly; this picks up cancellation
            // and a lowered limit without waiting for a worker.
            while (submitted < parts.size() || completed < submitted) {
                check();
                int allowed = workerLimit();
                while (submitted < parts.size() && submitted - completed < allowed) {
                    submitPart(source, parts.get(submitted), completions, error);
                    submitted++;
                }
                Boolean finishedPart = completions.poll(100, TimeUnit.MILLISECONDS);
                if (finishedPart != null) completed++;
            }
            check();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Upload stopped. Resume checks the server's saved parts.");
        } catch (IOException e) {
            IOException part = error.get();
            throw part != null ? part : e;
        }
    }

    private void submitPart(File source, Part part, BlockingQueue<Boolean> completions,
            AtomicReference<IOException> error) throws IOException {
        // The latch is registered only after execute accepts the task; a rejected task never runs,
        // so there is nothing to wait for.
        CountDownLatch done = new CountDownLatch(1);
        try {
            WORKERS.execute(() -> {
                active.incrementAndGet();
                try {
                    check();
                    sendPart(source, part);
                } catch (IOException e) {
                    // The first error wins, and cancel() stops the other workers and the
                    // coordinating loop.
                    error.compareAndSet(null, e);
                    cancel();
                } catch (RuntimeException e) {
                    error.compareAndSet(null, new IOException("Parallel upload failed safely.", e));
                    cancel();
                } finally {
                    active.decrementAndGet();
                    done.countDown();
                    // The completion token is offered in finally, so the coordinator also counts
                    // tasks that failed.
                    completions.offer(Boolean.TRUE);
                }
            });
            workers.add(done);
        } catch (RejectedExecutionException e) {
            throw new IOException("Upload workers are busy. Resume later.");
        }
    }

    /**
     * The smallest of the tuning value, the server-derived cap and the part count, optionally
     * lowered further by the controller. Example: tuning 8, serverWorkers 32 and 4 parts give 4.
     */
    private int workerLimit() {
        int configured = Math.min(PerformanceTuning.uploadWorkers(), Math.min(session.serverWorkers,
                Math.max(1, session.parts.size())));
        return controller == null ? configured
                : controller.concurrencyLimit(false, configured);
    }

    private void sendPart(File source, Part part) throws IOException {
        // The saved offset may lag the server, for example when a PATCH from an earlier run landed
        // after its pendingEnd was saved, so the true offset is read first.
        reconcile(part);
        try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
            int attempt = 0;
            while (part.offset < part.length) {
                check();
                long offset = part.offset;
                // Example: a transport asking for 4 MiB gets 1 MiB and one asking for 1000 bytes
                // gets 16384; the last chunk is cut to the bytes remaining in the part.
                int requested = Math.max(16_384, Math.min(MIB, transport.uploadChunkBytes()));
                int size = (int) Math.min(requested, part.length - offset);
                byte[] data = new byte[size];
                // part.start + offset maps the part-relative offset to a position in the file.
                file.seek(part.start + offset);
                file.readFully(data);
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/offset+octet-stream");
                headers.put("Upload-Offset", Long.toString(offset));
                headers.put("Content-Length", Integer.toString(size));
                if (session.checksum) headers.put("Upload-Checksum", "sha256 "
                        + Base64.getEncoder().encodeToString(digest().digest(data)));
                long expected;
                // Persisting pendingEnd before sending records the largest offset the server may
                // report after this PATCH; reconcile accepts offsets up to it, and Session.read
                // rejects gaps above 1 MiB, matching the chunk cap.
                synchronized (session) {
                    expected = offset + size;
                    part.pendingEnd = expected;
                    save();
                }
                try {
                    // No side-effect marker is passed, because call() does not replay PATCH, and a
                    // lost PATCH is recovered here by reading the offset again.
                    Reply reply = call("PATCH", part.url, headers, data, null);
                    requireStatus(reply, 204);
                    requireVersion(reply);
                    expiry(reply);
                    long serverOffset = number(reply.header("upload-offset"));
                    if (serverOffset != expected)
                        throw new IOException("The upload server returned an unexpected offset.");
                    synchronized (session) { part.offset = serverOffset; part.pendingEnd = serverOffset; save(); }
                    attempt = 0;
                    progress("Uploading");
                } catch (IOException e) {
                    if (stopped.get()) throw e;
                    // Three retry classes: 409 and the interrupted or EOF 400 codes back off with
                    // a delay whose step is capped at 5; route failures wait on routeWait without
                    // using the budget; other transient errors allow three tries, the first
                    // immediately, then 125 ms and 250 ms steps, and the fourth failure throws.
                    if (retryablePatchResponse(e)) {
                        // Conflicts and interrupted-upload errors are retried after
                        // reconciling the server offset below.
                        retryDelay(attempt);
                        attempt = Math.min(5, attempt + 1);
                    } else if (recoverRoute(e)) {
                        // Route failures wait for the route to recover and are not
                        // counted against the retry budget.
                    } else if (recoverable(e)) {
                        attempt++;
                        if (attempt > 3) throw e;
                        if (attempt > 1) retryDelay(attempt - 2);
                    } else throw e;
                    // The catch branch reads the server's real offset, and the next loop pass
                    // resends from there.
                    reconcile(part);
                    // Server-confirmed progress resets the retry budget; no progress
                    // counts as a failure.
                    if (part.offset > offset) attempt = 0;
                    else if (controller != null) controller.recordFailure();
                    progress("Reconnecting");
                }
            }
        }
    }

    /**
     * HEAD must show a partial upload of the same length, with an offset between the confirmed
     * offset and pendingEnd. Example: offset 2 MiB and pendingEnd 3 MiB accept 2.5 MiB, while 1.5
     * MiB is rejected because confirmed data would be lost.
     */
    private void reconcile(Part part) throws IOException {
        progress("Checking saved parts");
        Reply reply = safeHead(part.url);
        requireStatus(reply, 200, 204);
        requireVersion(reply);
        expiry(reply);
        if (!"partial".equals(reply.header("upload-concat"))
                || number(reply.header("upload-length")) != part.length)
            throw new IOException("The server upload part changed.");
        long offset = number(reply.header("upload-offset"));
        synchronized (session) {
            if (offset < part.offset || offset > part.pendingEnd || offset > part.length)
                throw new IOException("The server upload offset is inconsistent with this saved file.");
            // Setting both fields to the server value closes the in-flight window.
            part.offset = offset; part.pendingEnd = offset; save();
        }
        progress("Uploading");
    }

    /**
     * The final resource must report length and offset equal to the file size, and its
     * Upload-Concat must list the saved partial URLs in the same order.
     */
    private void verifyFinal() throws IOException {
        Session s = session;
        Reply reply = safeHead(s.finalUrl);
        requireStatus(reply, 200, 204);
        requireVersion(reply);
        expiry(reply);
        if (number(reply.header("upload-length")) != s.size
                || number(reply.header("upload-offset")) != s.size
                || !matchesConcat(s, reply.header("upload-concat")))
            throw new IOException("The final upload could not be verified.");
    }

    /**
     * HEAD has no side effects, so recoverable errors are retried: up to four tries with delays
     * starting at 125, 250 and 500 ms plus jitter, after which the error propagates.
     */
    private Reply safeHead(String url) throws IOException {
        for (int attempt = 0;; attempt++) {
            try { return call("HEAD", url, Collections.emptyMap(), null, null); }
            catch (IOException e) {
                if (attempt >= 3 || !recoverable(e)) throw e;
                retryDelay(attempt);
            }
        }
    }

    /**
     * Adds the tus headers, waits for a route, takes a per-host permit from the controller and
     * sends; a non-null sideEffectMarker selects the check-bearing transport overload whose
     * callback persists the caller's intent.
     */
    private Reply call(String method, String url, Map<String, String> headers, byte[] body,
            SharedRateBudget.Check sideEffectMarker) throws IOException {
        check();
        Map<String, String> mandatory = new HashMap<>(headers);
        mandatory.put("Tus-Resumable", "1.0.0");
        // Uncompressed bodies are requested, and a reply with any other content encoding is
        // rejected below.
        mandatory.put("Accept-Encoding", "identity");
        boolean mutatingOrMeasured = sideEffectMarker != null;
        AtomicBoolean outboundStarted = new AtomicBoolean();
        // The loop repeats only when a request failed before going out and route recovery
        // succeeded.
        for (;;) {
            check();
            if (routeWait != null) routeWait.await(false);
            Reply reply;
            try (AdaptiveBandwidthController.Permit ignored = controller == null ? null
                    : controller.request(java.net.URI.create(url).getHost(), false, priority, 6, this::check)) {
                reply = mutatingOrMeasured
                        ? transport.request(method, url, mandatory, body, () -> {
                            check();
                            sideEffectMarker.check();
                            outboundStarted.set(true);
                        })
                        : transport.request(method, url, mandatory, body);
            } catch (IOException e) {
                // PATCH is never replayed here; sendPart reconciles the offset
                // with HEAD before retrying it.
                if (controller != null && !stopped.get() && !"PATCH".equals(method) && recoverable(e))
                    controller.recordFailure();
                // Once the marker has run the request may have reached the server, so any
                // transport failure becomes OutcomeUnknownException and the saved intent stays
                // set.
                if (outboundStarted.get()) throw new OutcomeUnknownException();
                if ("PATCH".equals(method) || !recoverRoute(e)) throw e;
                continue;
            }
            check();
            // The retry time comes from Retry-After and never moves earlier than one already
            // saved, and the first throttled reply halves the worker cap, for example 8 to 4; the
            // state is saved and RetryLaterException ends the attempt.
            if (reply.status == 429 || reply.status == 503) {
                // A busy or throttled server counts as a failure.
                if (controller != null) controller.recordFailure();
                synchronized (session) {
                    long retryAt = retryAt(reply.header("retry-after"));
                    session.retryAt = Math.max(session.retryAt, retryAt);
                    if (backoffApplied.compareAndSet(false, true))
                        session.serverWorkers = Math.max(1, workerLimit() / 2);
                    // HTTP 429 means the request was not accepted, so the
                    // pending creation is no longer uncertain.
                    if (mutatingOrMeasured && reply.status == 429) {
                        session.intent = -1;
                        session.finalIntent = false;
                    }
                    save();
                }
                throw new RetryLaterException(session.retryAt);
            }
            if (reply.status == 404 || reply.status == 410)
                // 404/410 on HEAD or PATCH means the upload resource is gone.
                if ("HEAD".equals(method) || "PATCH".equals(method))
                    throw new ExpiredException();
            // Other methods receive 404 and 410 replies unchanged, and their callers check the
            // status.
            String encoding = reply.header("content-encoding");
            if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                throw new IOException("Encoded upload responses are unsupported.");
            return reply;
        }
    }

    private boolean recoverRoute(IOException e) throws IOException {
        return routeWait != null && (UploadEngine.confirmedRouteLoss(e)
                || UploadEngine.transientNetworkFailure(e)) && routeWait.recover(e);
    }

    private static boolean recoverable(IOException e) {
        return UploadEngine.confirmedRouteLoss(e) || UploadEngine.transientNetworkFailure(e);
    }

    /**
     * Only an HttpException built by requireStatus qualifies, because it carries the status and
     * the tus error code.
     */
    private static boolean retryablePatchResponse(IOException error) {
        if (!(error instanceof UploadEngine.HttpException)) return false;
        UploadEngine.HttpException http = (UploadEngine.HttpException) error;
        return http.status == 409 || (http.status == 400
                && Set.of("ERR_UPLOAD_INTERRUPTED", "ERR_UNEXPECTED_EOF")
                .contains(http.protocolErrorCode));
    }

    /**
     * The base delay is 125 ms doubled per attempt, reaching 2000 ms at attempt 4, plus random
     * jitter up to a quarter of the base. Example: attempt 2 waits 500 ms plus up to 125 ms, in 50
     * ms slices so check() takes effect quickly.
     */
    private void retryDelay(int attempt) throws IOException {
        long base = Math.min(2000, 125L << Math.min(4, attempt));
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(base
                + ThreadLocalRandom.current().nextLong(base / 4 + 1));
        while (System.nanoTime() < deadline) {
            check();
            try { TimeUnit.NANOSECONDS.sleep(Math.min(TimeUnit.MILLISECONDS.toNanos(50),
                    deadline - System.nanoTime())); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); check(); }
        }
    }

    /**
     * Stops on cancel(), on a thread interrupt, or when the owner's external check throws.
     */
    private void check() throws IOException {
        if (stopped.get() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Upload stopped. Resume checks the server's saved parts.");
        ownerCheck.check();
    }

    /**
     * Locks are taken in the order progressLock then session, and holding progressLock keeps
     * listener calls from overlapping.
     */
    private void progress(String status) {
        synchronized (progressLock) {
            Session current = session;
            long confirmed;
            synchronized (current) { confirmed = current.confirmed(); }
            listener.progress(confirmed, current.size, current.parts.size(), active.get(), status);
        }
    }

    /**
     * A missing hash is filled in by hashing the whole source before writing, because Session.read
     * requires a 64-digit hex SHA-256.
     */
    private void save() throws IOException { if (session.sha256 == null) session.sha256 = hash(sourceFile); session.write(sessionFile); }

    /**
     * Waits for every latch even when interrupted, cancelling on each interrupt and restoring the
     * interrupt flag at the end.
     */
    private void joinWorkers() {
        boolean interrupted = false;
        for (CountDownLatch worker : workers) for (;;) {
            try { worker.await(); break; }
            catch (InterruptedException e) { interrupted = true; cancel(); }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Can be called any number of times; it makes check() throw on every thread and aborts
     * requests in the transport.
     */
    public void cancel() { stopped.set(true); transport.cancel(); }
    @Override public void close() { cancel(); }

    /**
     * Reads 64 KiB at a time and calls check() per read, so cancelling stops hashing of a large
     * file.
     */
    private String hash(File file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = in.read(buffer)) >= 0) { check(); if (read > 0) digest.update(buffer, 0, read); }
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Splits a comma list, trims and lowercases each token; a null header gives an empty set.
     */
    private static Set<String> tokens(String value) {
        if (value == null) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        for (String item : value.split(",")) out.add(item.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    /**
     * Accepts only 1 to 19 ASCII digits; a 19-digit value above Long.MAX_VALUE fails parseLong and
     * gets the same IOException, as do signs and spaces.
     */
    private static long number(String value) throws IOException {
        try {
            if (value == null || !value.matches("[0-9]{1,19}")) throw new NumberFormatException();
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IOException("The upload server returned an invalid length or offset.");
        }
    }

    private static void requireVersion(Reply reply) throws IOException {
        if (!"1.0.0".equals(reply.header("tus-resumable")))
            throw new IOException("The upload server returned an invalid protocol version.");
    }

    /**
     * The HttpException carries the tus error code that retryablePatchResponse inspects.
     */
    private static void requireStatus(Reply reply, int... expected) throws IOException {
        for (int item : expected) if (reply.status == item) return;
        throw new UploadEngine.HttpException(reply.status, reply.protocolErrorCode);
    }

    /**
     * Statuses treated as a definite refusal, for which a pending intent is cleared rather than
     * left uncertain.
     */
    private static boolean refused(int status) {
        return Set.of(400, 401, 403, 404, 405, 409, 410, 411, 412, 413, 414, 415, 417, 422, 429, 431)
                .contains(status);
    }

    /**
     * Upload-Expires is parsed as an RFC 1123 date; a time not in the future raises
     * ExpiredException, and an unparsable value raises IOException.
     */
    private static void expiry(Reply reply) throws IOException {
        String value = reply.header("upload-expires");
        if (value == null) return;
        try {
            long expires = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            if (expires <= System.currentTimeMillis()) throw new ExpiredException();
        } catch (DateTimeParseException e) {
            throw new IOException("The upload server returned an invalid expiry.");
        }
    }

    /**
     * Retry-After in seconds (up to 9 digits) is capped at 86400 s, and an HTTP date is pushed at
     * least one second ahead; a missing or unparsable value waits 30 s. Example: "120" gives now
     * plus 120000 ms.
     */
    private static long retryAt(String value) {
        long now = System.currentTimeMillis();
        if (value != null) try {
            if (value.matches("[0-9]{1,9}")) return now + Math.min(86400, Long.parseLong(value)) * 1000;
            return Math.max(now + 1000, ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli());
        } catch (RuntimeException ignored) {}
        return now + 30_000;
    }

    /**
     * Example: a 100 MiB file on path "/files/" gives byHeader 16378 / 136 = 120 and byBytes 32,
     * so tuning of 8 workers yields 8 parts; any file under 1 MiB gets one part.
     */
    private static int partCount(String endpoint, long size) {
        int byBytes = (int) Math.min(MAX_PARTS, size / MIB);
        // Header budget after the "final;" prefix: one separator plus up to 128 bytes of origin per part.
        int byHeader = Math.max(1, (MAX_CONCAT_HEADER - 6) / (relativeResource(endpoint).length() + 1 + 128));
        int byAdaptiveLimit = PerformanceTuning.uploadWorkers();
        return Math.max(1, Math.min(Math.min(byBytes, byAdaptiveLimit), byHeader));
    }

    /**
     * Returns the raw path plus the raw query, without scheme or host, and uses "/" for an empty
     * path.
     */
    private static String relativeResource(String url) {
        java.net.URI uri = java.net.URI.create(url);
        String path = uri.getRawPath(); if (path == null || path.isEmpty()) path = "/";
        return path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * Parts without a URL are skipped, so the header can be measured while creation is still in
     * progress.
     */
    private static String concat(Session session) {
        StringJoiner joiner = new StringJoiner(" ", "final;", "");
        for (Part part : session.parts) if (part.url != null)
            joiner.add(session.relativeConcat ? relativeResource(part.url) : part.url);
        return joiner.toString();
    }

    private static void requireConcatFits(Session session) throws IOException {
        if (concat(session).length() > MAX_CONCAT_HEADER)
            throw new IOException("The upload server returned resource URLs too long for this "
                    + "parallel layout. Start a new upload with a lower mode.");
    }

    /**
     * Each entry is resolved against the endpoint before comparison, so relative and absolute
     * forms both match; split with -1 keeps empty entries, which make resource() throw.
     */
    private static boolean matchesConcat(Session session, String value) throws IOException {
        if (value == null || !value.startsWith("final;") || value.length() > MAX_CONCAT_HEADER) return false;
        String[] parts = value.substring(6).split(" ", -1);
        if (parts.length != session.parts.size()) return false;
        for (int i = 0; i < parts.length; i++)
            if (!session.parts.get(i).url.equals(resource(session.endpoint, parts[i]))) return false;
        return true;
    }

    /**
     * Rejects empty values, values over 2048 characters and values with surrounding whitespace,
     * then resolves against the base; host and port must match the base, with a missing port
     * counted as 443, and literal IPv4 or bracketed IPv6 hosts must pass PublicAddressPolicy.
     */
    private static String resource(String base, String value) throws IOException {
        try {
            if (value == null || value.isEmpty() || value.length() > 2048 || !value.equals(value.trim()))
                throw new IOException("The server did not return a usable upload resource URL.");
            java.net.URI baseUri = java.net.URI.create(base);
            java.net.URI resource = baseUri.resolve(value);
            String resolved = UploadEngine.validUrl(resource.toString());
            int basePort = baseUri.getPort() < 0 ? 443 : baseUri.getPort();
            int resourcePort = resource.getPort() < 0 ? 443 : resource.getPort();
            if (!baseUri.getHost().equalsIgnoreCase(resource.getHost()) || basePort != resourcePort)
                throw new IOException("Upload resources must stay on the same HTTPS server.");
            // Literal IP hosts must be public addresses.
            String host = resource.getHost();
            if ((host.startsWith("[") || host.matches("[0-9.]+"))
                    && !PublicAddressPolicy.allows(java.net.InetAddress.getByName(host)))
                throw new IOException("Upload resources must use public Internet addresses.");
            if (resolved.length() > 2048)
                throw new IOException("The upload resource URL is too long.");
            return resolved;
        } catch (IllegalArgumentException error) {
            throw new IOException("The server returned an invalid upload resource URL.");
        }
    }

    /**
     * start and length fix the layout; offset is the byte count the server confirmed and
     * pendingEnd the furthest an in-flight PATCH may reach. Session.read enforces offset ≤
     * pendingEnd ≤ length with a gap of at most 1 MiB, and url stays null until creation.
     */
    private static final class Part {
        final long start;
        final long length;
        long offset;
        long pendingEnd;
        String url;
        Part(long start, long length) { this.start = start; this.length = length; }
    }

    /**
     * Mutable fields are guarded by the Session's monitor, which write() also holds; serverWorkers
     * is volatile because workerLimit reads it without the lock.
     */
    private static final class Session {
        final String endpoint;
        final long size;
        String sha256;
        final List<Part> parts = new ArrayList<>();
        boolean supported;
        boolean checksum;
        /**
         * New sessions concatenate relative paths, while read() defaults to absolute URLs when the
         * key is absent.
         */
        boolean relativeConcat = true;
        /**
         * Index of the part whose creation POST may have gone out, or -1 when none is pending.
         */
        int intent = -1;
        volatile int serverWorkers = MAX_PARTS;
        boolean finalIntent;
        boolean finished;
        long retryAt;
        String finalUrl;
        Session(String endpoint, long size, String sha256) {
            this.endpoint = endpoint; this.size = size; this.sha256 = sha256;
        }
        /**
         * Sums server-confirmed offsets across parts.
         */
        long confirmed() { long value = 0; for (Part part : parts) value += part.offset; return value; }
        /**
         * Serializes to JSON, refuses more than 128 KiB, writes a temp file beside the target,
         * fsyncs it and renames it atomically, so a crash leaves either the old file or the new
         * one; org.json drops keys put with null, so an unset finalUrl or part URL is simply
         * absent.
         */
        synchronized void write(File file) throws IOException {
            try {
                JSONObject object = new JSONObject()
                        .put("version", 1).put("endpoint", endpoint).put("size", size)
                        .put("sha256", sha256).put("supported", supported).put("checksum", checksum)
                        .put("intent", intent).put("finalIntent", finalIntent)
                        .put("finished", finished).put("relativeConcat", relativeConcat)
                        .put("serverWorkers", serverWorkers)
                        .put("retryAt", retryAt).put("finalUrl", finalUrl);
                JSONArray array = new JSONArray();
                for (Part part : parts) array.put(new JSONObject()
                        .put("start", part.start).put("length", part.length)
                        .put("url", part.url).put("offset", part.offset)
                        .put("pendingEnd", part.pendingEnd));
                object.put("parts", array);
                File parent = file.getAbsoluteFile().getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot save the upload session.");
                File validTemp = new File(parent, file.getName() + ".tmp");
                byte[] value = object.toString().getBytes(StandardCharsets.UTF_8);
                if (value.length > 128 * 1024)
                    throw new IOException("The upload session is too large.");
                try (java.io.FileOutputStream output = new java.io.FileOutputStream(validTemp)) {
                    output.write(value); output.getFD().sync();
                }
                Files.move(validTemp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (JSONException e) { throw new IOException("Cannot save the upload session.", e); }
        }
        /**
         * Reading is bounded to 128 KiB and nesting is checked before parsing; then every field
         * and the relations between fields are validated.
         */
        static Session read(File file) throws IOException {
            if (!file.isFile() || file.length() > 128 * 1024)
                throw new IOException("The saved upload session is unavailable.");
            try {
                String text;
                try (InputStream in = new FileInputStream(file)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) >= 0) {
                        if (out.size() + read > 128 * 1024)
                            throw new IOException("The saved upload session is too large.");
                        out.write(buffer, 0, read);
                    }
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                checkJsonDepth(text);
                JSONObject object = new JSONObject(text);
                if (object.getInt("version") != 1) throw new IOException("Unsupported upload session.");
                Session session = new Session(UploadEngine.validUrl(object.getString("endpoint")),
                        object.getLong("size"), object.getString("sha256"));
                session.supported = object.getBoolean("supported");
                session.checksum = object.getBoolean("checksum");
                session.intent = object.getInt("intent");
                session.finalIntent = object.getBoolean("finalIntent");
                session.finished = object.getBoolean("finished");
                session.relativeConcat = object.optBoolean("relativeConcat", false);
                session.serverWorkers = object.getInt("serverWorkers");
                session.retryAt = object.getLong("retryAt");
                if (session.size < 0 || !session.sha256.matches("[0-9a-f]{64}")
                        || session.serverWorkers < 1 || session.serverWorkers > MAX_PARTS
                        || session.retryAt < 0)
                    throw new IOException("Invalid saved upload session.");
                if (object.has("finalUrl")) session.finalUrl =
                        resource(session.endpoint, object.getString("finalUrl"));
                JSONArray parts = object.getJSONArray("parts");
                if (parts.length() > MAX_PARTS || (session.supported && parts.length() == 0))
                    throw new IOException("Invalid saved upload layout.");
                long position = 0;
                Set<String> urls = new HashSet<>();
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject item = parts.getJSONObject(i);
                    Part part = new Part(item.getLong("start"), item.getLong("length"));
                    part.offset = item.getLong("offset"); part.pendingEnd = item.getLong("pendingEnd");
                    if (item.has("url")) {
                        part.url = resource(session.endpoint, item.getString("url"));
                        if (!urls.add(part.url)) throw new IOException("Repeated saved upload resource.");
                    }
                    // Parts must tile the file from byte 0 with no gaps, and a part without a URL
                    // must have nothing in flight.
                    if (part.start != position || part.length < 0 || part.length > session.size - position
                            || part.offset < 0 || part.pendingEnd < part.offset
                            || part.pendingEnd > part.length || part.pendingEnd - part.offset > MIB
                            || (part.url == null && part.pendingEnd != 0))
                        throw new IOException("Invalid saved upload part.");
                    position += part.length; session.parts.add(part);
                }
                // Cross-checks: a supported session covers the whole size and an unsupported one
                // has no parts; intent must be -1 or a valid index; finished requires finalUrl;
                // and finalUrl requires every part to be created and fully confirmed.
                if ((session.supported && position != session.size) || (!session.supported && parts.length() != 0)
                        || session.intent < -1 || session.intent >= parts.length()
                        || (session.finalUrl != null && urls.contains(session.finalUrl))
                        || (session.finished && session.finalUrl == null)
                        || (session.finalUrl != null && (!session.supported
                        || urls.size() != parts.length() || session.confirmed() != session.size)))
                    throw new IOException("Invalid saved upload state.");
                return session;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("The saved upload session is damaged.", e);
            }
        }
        /**
         * Tracks string and escape state so brackets inside strings are not counted; depth above
         * 16, unbalanced brackets or an unterminated string are rejected.
         */
        private static void checkJsonDepth(String text) throws IOException {
            int depth = 0; boolean string = false; boolean escape = false;
            for (int i = 0; i < text.length(); i++) {
                char value = text.charAt(i);
                if (string) {
                    if (escape) escape = false;
                    else if (value == '\\') escape = true;
                    else if (value == '"') string = false;
                } else if (value == '"') string = true;
                else if (value == '{' || value == '[') { if (++depth > 16) throw new IOException("The saved upload session is damaged."); }
                else if ((value == '}' || value == ']') && --depth < 0)
                    throw new IOException("The saved upload session is damaged.");
            }
            if (depth != 0 || string) throw new IOException("The saved upload session is damaged.");
        }
    }

    /**
     * Thrown when a side-effecting POST may have reached the server, and when a saved intent shows
     * that earlier.
     */
    public static final class OutcomeUnknownException extends IOException {
        public OutcomeUnknownException() {
            super("The server may have created an upload. Check the destination before starting again. "
                    + "This attempt cannot safely resume.");
        }
    }

    /**
     * Raised for 404 or 410 on HEAD or PATCH, and for an Upload-Expires time not in the future.
     */
    public static final class ExpiredException extends IOException {
        public ExpiredException() {
            super("This server upload has expired or was removed. Start a new upload.");
        }
    }

    public static final class RetryLaterException extends IOException {
        /**
         * Epoch milliseconds to wait until; the same value is persisted in the session.
         */
        public final long retryAtMillis;
        public RetryLaterException(long retryAtMillis) {
            super("The upload server is busy. Wait before resuming.");
            this.retryAtMillis = retryAtMillis;
        }
    }
}
