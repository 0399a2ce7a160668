/*
 * Runs backups against two server nodes, either by asking the service to capture a public link or
 * by uploading a local file in 4 MiB chunks. Each public entry point validates the BackupRecord,
 * sends requests through the Transport with failover between nodes, and hands every updated record
 * to the Listener. Uploads hash the file, create the object, send the missing chunks in parallel
 * to the primary node, verify the file is unchanged, post completion, then poll until the record
 * is usable. One shared daemon thread polls each client's stop conditions every 100 ms and cancels
 * the transport when they fail. The field preferred tracks which node last answered, and
 * chunkBatch is published only while chunks are being sent.
 */
package com.zenretec.amazingfastbrowsing.backup;

import com.zenretec.amazingfastbrowsing.download.BackupHttpTransport;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.upload.UploadEngine;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** Client for the dual-node backup service. */
public final class BackupClient implements AutoCloseable {
    /**
     * Chunk boundaries follow from this size, so the chunk index the server confirms only matches
     * the file offset index × 4,194,304 while both sides use it.
     */
    private static final int CHUNK_SIZE = 4 * 1024 * 1024;
    private static final int REQUEST_ATTEMPTS = 2;
    private static final long CHUNK_RETRY_MS = 100L;
    private static final long MAX_JSON_BYTES = 256L * 1024L;
    /**
     * 10,000,000,000 bytes; files longer than this are rejected before hashing.
     */
    private static final long MAX_VALIDATED_FILE_BYTES = 10_000_000_000L;
    private static final long CANCEL_WATCH_MS = 100L;
    /**
     * A single daemon thread shared by every client; each instance schedules its own task on it,
     * and close cancels only that task.
     */
    private static final ScheduledExecutorService WATCH =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "backup-cancel-watch");
                thread.setDaemon(true);
                return thread;
            });
    private final Transport transport;
    /**
     * Caller-supplied stop condition, consulted by check() before every request, read and wait
     * slice.
     */
    private final SharedRateBudget.Check ownerCheck;
    /**
     * How long awaitReady keeps polling before pausing; the public constructor sets 600,000 ms.
     */
    private final long pollMillis;
    private final ScheduledFuture<?> watcher;
    private volatile ChunkBatch chunkBatch;
    /**
     * Index into BackupRecord.NODES of the node that last answered through request; create resets
     * it to 0. It is not volatile, so it is read and written on the calling thread.
     */
    private int preferred;
    private volatile boolean closed;

    public BackupClient(ConnectionRoute.Provider primary,
            ConnectionRoute.Provider secondary,
            SharedRateBudget budget,
            PerformanceTuning.Workload workload,
            SharedRateBudget.Check check) {
        this(new BackupHttpTransport(
                primary, secondary, budget, workload),
                check, 600_000L);
    }

    /**
     * Takes the transport directly, which lets callers supply any Transport implementation and a
     * custom readiness timeout.
     */
    BackupClient(Transport transport, SharedRateBudget.Check check, long pollMillis) {
        this.transport = Objects.requireNonNull(transport);
        this.ownerCheck = Objects.requireNonNull(check);
        this.pollMillis = pollMillis;
        // Polls for cancellation and aborts the transport as soon as a check fails.
        this.watcher = WATCH.scheduleWithFixedDelay(() -> {
            try {
                check();
                ChunkBatch batch = chunkBatch;
                // A stopped batch would throw from check and cancel the transport after the chunk
                // phase has ended, so only a live batch is checked.
                if (batch != null && !batch.stopped.get()) batch.check();
            } catch (IOException stopped) {
                ChunkBatch batch = chunkBatch;
                if (batch != null) batch.fail(stopped);
                transport.cancel();
            }
        }, CANCEL_WATCH_MS, CANCEL_WATCH_MS, TimeUnit.MILLISECONDS);
    }

    public void prepareCapture(BackupRecord record, String url, String filename, Listener listener)
            throws IOException {
        checkRecord(record);
        if (!"capture".equals(record.kind())) throw new IOException("Invalid backup source.");
        // An already accepted, ready record is only refreshed; no new capture is requested.
        if (record.acceptedAt() > 0L && "ready".equals(record.state())) {
            refresh(record, listener);
            awaitReady(record, listener);
            return;
        }
        // The link is validated before any metadata is sent to the service.
        validateSource(url);
        JSONObject body = json();
        put(body, "kind", "capture");
        put(body, "sourceUrl", url);
        put(body, "filename", safeName(filename));
        create(record, body, listener);
        awaitReady(record, listener);
    }

    public void prepareUpload(BackupRecord record, File file, String filename, Listener listener)
            throws IOException {
        checkRecord(record);
        // Directories, missing files and files over the size limit all fail here, before any
        // hashing work.
        if (!file.isFile() || file.length() > MAX_VALIDATED_FILE_BYTES)
            throw new IOException("Backup files must be no larger than 10 GB.");
        long size = file.length();
        // Hashing reads the whole file and calls check after every read, so a close or stop aborts
        // a long hash.
        String digest = hash(file, this::check);
        // Size and digest are stored on the record and passed to the listener before the object is
        // created, so the creation request and later verification use the same values.
        record.configureUpload(size, digest);
        listener.changed(record);
        JSONObject body = json();
        put(body, "kind", "upload");
        put(body, "size", size);
        put(body, "sha256", digest);
        put(body, "filename", safeName(filename));
        create(record, body, listener);
        // The server may already hold the data, in which case chunk upload is skipped and only
        // readiness is awaited.
        if (record.usable() || "replicating".equals(record.state())) {
            awaitReady(record, listener);
            return;
        }
        // Chunks are only sent to the primary node.
        if (preferred != 0)
            throw new PausedException("The primary server must reconnect to receive this backup. Your saved progress and original expiry are kept.",
                    record.retryAt());
        // Chunks already confirmed on the record are skipped by index.
        uploadChunks(record, file, size, listener);
        // Retry deferrals and expiry recorded during the chunk phase are rechecked before
        // verification.
        checkRecord(record);
        // The file is hashed again after upload; a changed length or digest means the chunks no
        // longer describe one consistent file.
        if (file.length() != size || !hash(file, this::check).equals(digest))
            throw new IOException("The upload source changed while backing up.");
        try {
            // Completion goes straight to node 0 through requestAt, so unlike request there is no
            // failover to the secondary node.
            accept(record, requestAt(record, 0, "POST", "/complete", new byte[0],
                    Collections.emptyMap(), false), listener);
        } catch (IOException error) {
            // requestAt defers the record on 429 or 503, so a future retry time here means the
            // service asked to wait; the listener is told before the error is rethrown or turned
            // into a pause.
            if (record.retryAt() > System.currentTimeMillis()) {
                listener.changed(record);
                if (error instanceof PausedException || (error instanceof ApiException
                        && ((ApiException) error).status == 503)) {
                    throw new PausedException("The backup service is busy. Your confirmed parts are kept; retry after the waiting period.",
                            record.retryAt());
                }
            }
            throw error;
        }
        awaitReady(record, listener);
    }

    /**
     * Maps the upload tuning level to a worker count: 50 gives 2, 75 gives 3, 99 gives 4, and
     * every other level gives 1.
     */
    static int uploadWorkers() {
        switch (PerformanceTuning.current(PerformanceTuning.Workload.UPLOAD).level) {
            case 50:
                return 2;
            case 75:
                return 3;
            case 99:
                return 4;
            default:
                return 1;
        }
    }

    private void uploadChunks(BackupRecord record, File file, long size, Listener listener)
            throws IOException {
        // Ceiling division: a 10,485,760-byte file gives (10,485,760 + 4,194,303) / 4,194,304 = 3
        // chunks, the last one 2,097,152 bytes long.
        int total = (int) ((size + CHUNK_SIZE - 1L) / CHUNK_SIZE);
        // Indexes already confirmed on the record; these are skipped so a resumed upload sends
        // only missing chunks.
        Set<Integer> complete = record.chunks();
        int workers = uploadWorkers();
        ChunkBatch batch = new ChunkBatch(record.id(), record.authorization(), record.expiresAt());
        // The outer loop never has more than workers tasks active, so the bounded queue of the
        // same size cannot reject a submission.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(workers, workers, 0L,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(workers), task -> {
            Thread thread = new Thread(task, "backup-chunk");
            thread.setDaemon(true);
            return thread;
        });
        ExecutorCompletionService<Integer> completion =
                new ExecutorCompletionService<>(executor);
        Set<Future<Integer>> active = new HashSet<>();
        // Publishing the batch lets the shared watcher check it and fail it when the client is
        // closed or its owner check fails.
        chunkBatch = batch;
        try {
            try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                // The loop continues until every index has been submitted and every submitted task
                // has finished or failed.
                for (int index = 0; index < total || !active.isEmpty(); ) {
                    batch.check();
                    checkRecord(record);
                    // Refills free worker slots in index order, reading each chunk on this thread
                    // before handing it to a worker.
                    while (index < total && active.size() < workers) {
                        int next = index++;
                        if (complete.contains(next)) continue;
                        batch.check();
                        // The length is compared before every read so a truncated or grown file
                        // stops the batch instead of producing mismatched chunks.
                        if (source.length() != size)
                            throw new IOException("The upload source changed while backing up.");
                        long offset = (long) next * CHUNK_SIZE;
                        // Only the last chunk can be shorter than CHUNK_SIZE; its length is size
                        // minus its offset.
                        byte[] data = new byte[(int) Math.min(CHUNK_SIZE, size - offset)];
                        source.seek(offset);
                        source.readFully(data);
                        // Each chunk is sent with its own SHA-256.
                        String digest = digest(data);
                        int chunk = next;
                        // Copies into effectively final locals so the task lambda can capture
                        // them.
                        ChunkBatch owner = batch;
                        Callable<Integer> task = () -> {
                            try {
                                sendChunk(owner, chunk, data, digest);
                                return chunk;
                            } catch (IOException error) {
                                // Recording the first failure on the batch also cancels the
                                // transport, aborting the other workers' in-flight requests.
                                owner.fail(error);
                                throw error;
                            } catch (RuntimeException error) {
                                IOException wrapped = new IOException(
                                        "The backup chunk could not be sent.", error);
                                owner.fail(wrapped);
                                throw wrapped;
                            }
                        };
                        active.add(completion.submit(task));
                    }
                    // When every remaining index was already confirmed, nothing was submitted and
                    // the loop condition decides whether to finish.
                    if (active.isEmpty()) continue;
                    // The 100 ms timeout lets the loop re-run batch and record checks while
                    // workers are still sending.
                    Future<Integer> done = completion.poll(100, TimeUnit.MILLISECONDS);
                    if (done == null) continue;
                    active.remove(done);
                    // get rethrows a worker's failure as ExecutionException, handled below.
                    done.get();
                    batch.check();
                    // After each confirmed chunk the record is refreshed from node 0 and passed to
                    // the listener, so the record's state follows the server's.
                    accept(record, requestAt(record, 0, "GET", "", null,
                            Collections.emptyMap(), false), listener);
                }
                // Detects a change to the source after the last chunk was read.
                if (source.length() != size)
                    throw new IOException("The upload source changed while backing up.");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            batch.fail(new InterruptedIOException("Backup stopped."));
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            batch.fail(cause instanceof IOException ? (IOException) cause
                    : new IOException("The backup chunk could not be sent.", cause));
        } catch (IOException error) {
            // A retry time already set on the record is merged into the batch so the later defer
            // uses the latest wait seen anywhere.
            if (record.retryAt() > 0L) batch.retryAt.accumulateAndGet(record.retryAt(), Math::max);
            // A plain 503 from the service is reported as a pause with the record's retry time.
            if (error instanceof ApiException && ((ApiException) error).status == 503) {
                error = new PausedException("The backup service is busy. Your confirmed parts are kept; retry after the waiting period.",
                        record.retryAt());
            }
            batch.fail(error);
        } catch (RuntimeException error) {
            batch.fail(new IOException("The backup chunks could not be prepared.", error));
        } finally {
            // Stop the batch first so no worker keeps going.
            batch.stopped.set(true);
            // Cancelling the transport unblocks workers still waiting on network I/O.
            if (batch.failure.get() != null) transport.cancel();
            // cancel(true) and shutdownNow interrupt the worker threads.
            for (Future<Integer> task : active) task.cancel(true);
            executor.shutdownNow();
            // The interrupt flag is cleared so awaitTermination can block; it is restored after
            // the wait.
            boolean interrupted = Thread.interrupted();
            // Wait until every worker has stopped.
            while (!executor.isTerminated()) {
                try {
                    executor.awaitTermination(100L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException retry) {
                    // An interrupt during the wait cancels the transport again so blocked workers
                    // are released, and the wait continues.
                    transport.cancel();
                    interrupted = true;
                }
            }
            // Unpublishing the batch stops the watcher from checking or failing it after the chunk
            // phase.
            chunkBatch = null;
            if (interrupted) Thread.currentThread().interrupt();
        }
        IOException failure = batch.failure.get();
        // A busy response from any worker leaves a retry time; it is written to the record once,
        // after all workers have stopped.
        if (batch.retryAt.get() > 0L) {
            record.defer(batch.retryAt.get());
            try {
                listener.changed(record);
            } catch (IOException durable) {
                // A listener failure becomes the error when the batch had none, otherwise it is
                // attached as suppressed.
                if (failure == null) failure = durable;
                else failure.addSuppressed(durable);
            }
        }
        if (failure != null) throw failure;
        // Runs the record checks again so a deferral or expiry set above is raised here.
        checkRecord(record);
    }

    private void sendChunk(ChunkBatch batch, int index, byte[] data, String digest)
            throws IOException {
        // Headers use the authorization captured when the batch was created.
        Map<String, String> headers = Map.of(
                "Authorization", batch.authorization,
                "Accept-Encoding", "identity",
                "User-Agent", "TheAmazingBrowser/0.2.2",
                "Content-Length", Integer.toString(data.length),
                "X-Chunk-SHA256", digest);
        // At most two attempts: one initial request and one retry after a 100 ms wait.
        for (int attempt = 0; attempt < REQUEST_ATTEMPTS; attempt++) {
            batch.check();
            // The request is marked replayable and uses the batch check, so a batch failure or
            // stop aborts it mid-transfer.
            try (Response response = transport.request("PUT",
                    batch.base + "/chunks/" + index, headers, data, true, batch::check)) {
                // Busy responses record one shared retry time for the whole batch.
                if (response.status == 429 || response.status == 503) {
                    long retry = retryAt(response.headers.get("retry-after"));
                    batch.retryAt.accumulateAndGet(retry, Math::max);
                    throw new PausedException("The backup service is busy. Your confirmed parts are kept; retry after the waiting period.",
                            retry);
                }
                // Other non-2xx statuses become ApiException, which is never retried here.
                if (response.status < 200 || response.status >= 300)
                    throw new ApiException(response.status);
                JSONObject accepted = readJson(response, batch::check);
                // The server must echo the same index and report stored=true; anything else counts
                // as an unconfirmed chunk.
                if (accepted.optInt("index", -1) != index || !accepted.optBoolean("stored"))
                    throw new IOException("The backup chunk was not confirmed.");
                return;
            } catch (IOException error) {
                // A failure recorded by another worker takes precedence over retrying this chunk.
                batch.check();
                // Only the first attempt may retry, and only for connection-level errors; busy and
                // HTTP errors are thrown at once.
                if (attempt != 0 || !retryableChunkFailure(error)) {
                    throw error;
                }
                waitChecked(CHUNK_RETRY_MS);
                batch.check();
            }
        }
    }

    /**
     * Decides whether one chunk request may be retried; the whole cause chain is searched for TLS
     * errors, but only the top-level type is matched against the allowed list.
     */
    private static boolean retryableChunkFailure(IOException error) {
        for (Throwable cur = error; cur != null; cur = cur.getCause()) {
            // TLS failures are never retried.
            if (cur instanceof SSLException) return false;
        }
        // Unlike transientFailure, UnknownHostException is not retried here.
        return error instanceof ConnectionRoute.UnavailableException
                || error instanceof SocketException
                || error instanceof SocketTimeoutException
                || error instanceof EOFException;
    }

    /**
     * Posts the creation metadata through request, which fails over to the other node, and records
     * where it was answered.
     */
    private void create(BackupRecord record, JSONObject body, Listener listener) throws IOException {
        if (record.acceptedAt() > 0L && "ready".equals(record.state())) {
            refresh(record, listener);
            return;
        }
        byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
        // Creation bodies over 16 KiB are rejected before sending.
        if (encoded.length > 16 * 1024) throw new IOException("Backup request is too large.");
        // Creation always starts on the primary node; request falls back to node 1 only on
        // failure.
        preferred = 0;
        accept(record, request(record, "POST", "", encoded,
                Map.of("Content-Type", "application/json"), false), listener);
        // A capture still preparing that was accepted by the secondary node cannot progress until
        // the primary is back, so it pauses with no specific retry time.
        if ("capture".equals(record.kind()) && "preparing".equals(record.state())
                && preferred != 0) {
            throw new PausedException("The primary server must reconnect to prepare this backup. Tap Resume later; its original expiry is unchanged.",
                    0L);
        }
    }

    /**
     * Reloads the record's state with a GET that may fail over to either node.
     */
    public void refresh(BackupRecord record, Listener listener) throws IOException {
        checkRecord(record);
        accept(record, request(record, "GET", "", null, Collections.emptyMap(), false), listener);
    }

    /**
     * Polls every 2 seconds until the record is usable; terminal states fail with the server's
     * message, and reaching pollMillis pauses with retry time 0.
     */
    private void awaitReady(BackupRecord record, Listener listener) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(pollMillis);
        while (!record.usable()) {
            checkRecord(record);
            if (Set.of("failed", "deleted", "expired").contains(record.state()))
                throw new IOException(record.message());
            if (System.nanoTime() >= deadline)
                throw new PausedException("The servers are still preparing your backup. Tap Resume or Retry later to check it.",
                        0L);
            waitChecked(2_000L);
            refresh(record, listener);
        }
    }

    /**
     * Sends DELETE to every node in turn without failover; it returns true and marks the record
     * deleted only if each node reports deleted or expired, or answers 410.
     */
    public boolean delete(BackupRecord record) throws IOException {
        // While a service-requested wait is in force, no node is contacted and false is returned.
        if (record.retryAt() > System.currentTimeMillis()) return false;
        boolean committed = true;
        for (int preferredNode = 0; preferredNode < BackupRecord.NODES.size(); preferredNode++) {
            check();
            try {
                JSONObject response = requestAt(record, preferredNode, "DELETE", "",
                        new byte[0], Collections.emptyMap(), false);
                committed &= Set.of("deleted", "expired").contains(response.optString("state"));
            } catch (ApiException error) {
                // 410 means the node no longer has the object, which counts as deleted.
                if (error.status != 410) committed = false;
            } catch (IOException error) {
                // Other failures leave the record as is but still let the remaining nodes be
                // tried.
                committed = false;
            }
        }
        if (committed) record.markDeleted();
        return committed;
    }

    /**
     * Applies a server response to the record, then notifies the listener; a listener error
     * propagates to the caller.
     */
    private void accept(BackupRecord record, JSONObject response, Listener listener)
            throws IOException {
        record.accept(response);
        listener.changed(record);
    }

    /**
     * Tries the preferred node, then the other one; on success that node becomes preferred and any
     * retry deferral is cleared.
     */
    private JSONObject request(BackupRecord record, String method, String suffix, byte[] body,
            Map<String, String> headers, boolean replayable) throws IOException {
        IOException last = null;
        boolean availabilityFailure = false;
        for (int attempt = 0; attempt < REQUEST_ATTEMPTS; attempt++) {
            // With preferred = 1, attempt 0 targets node 1 and attempt 1 targets node 0.
            int alternate = (preferred + attempt) % 2;
            check();
            try {
                JSONObject result = requestAt(record, alternate, method, suffix,
                        body, headers, replayable);
                preferred = alternate;
                record.clearRetry();
                return result;
            } catch (PausedException paused) {
                throw paused;
            } catch (ApiException error) {
                last = error;
                // Unavailable nodes, and missing objects on GET, fall through to the other node.
                if (error.status == 502 || error.status == 503 || error.status == 504
                        || ("GET".equals(method) && error.status == 404)) {
                    availabilityFailure = true;
                    continue;
                }
                throw error;
            } catch (IOException error) {
                last = error;
                // Only connection-level failures move on to the other node; any other IOException
                // is thrown immediately.
                if (!transientFailure(error)) throw error;
            }
        }
        // After both attempts: an unavailable route is rethrown as is, other connection failures
        // become ConnectionUnavailableException, and 5xx or GET 404 failures become a pause.
        if (!availabilityFailure && last instanceof ConnectionRoute.UnavailableException) {
            throw last;
        }
        if (!availabilityFailure && last != null && transientFailure(last)) {
            throw new ConnectionUnavailableException(last, record.retryAt());
        }
        throw new PausedException("The backup servers could not be reached. Your saved progress is kept; try again later.",
                record.retryAt());
    }

    /**
     * Sends one request to one node and returns its JSON body; non-2xx statuses throw, and 429 or
     * 503 also defer the record using Retry-After.
     */
    private JSONObject requestAt(BackupRecord record, int target, String method, String suffix,
            byte[] body, Map<String, String> requestHeaders, boolean replayable)
            throws IOException {
        check();
        String base = BackupRecord.NODES.get(target) + "/objects/" + record.id();
        // The copy lets the fixed headers override any the caller passed with the same names.
        Map<String, String> headers = new LinkedHashMap<>(requestHeaders);
        headers.put("Authorization", record.authorization());
        headers.put("Accept-Encoding", "identity");
        headers.put("User-Agent", "TheAmazingBrowser/0.2.2");
        // Requests with a body carry its exact length.
        if (body != null) headers.put("Content-Length", Integer.toString(body.length));
        try (Response response = transport.request(method, base + suffix, headers, body,
                replayable, this::check)) {
            // 503 defers the record but continues to the ApiException below, so callers can still
            // fail over on it.
            if (response.status == 429 || response.status == 503)
                record.defer(retryAt(response.headers.get("retry-after")));
            if (response.status == 429)
                throw new PausedException("The backup service is busy. Try again after the waiting period.",
                        record.retryAt());
            if (response.status < 200 || response.status >= 300)
                throw new ApiException(response.status);
            return readJson(response, this::check);
        }
    }

    /**
     * Reads a status body into memory, stopping at 256 KiB, and parses it only after the nesting
     * check passes.
     */
    private static JSONObject readJson(Response response, SharedRateBudget.Check check)
            throws IOException {
        String encoding = response.headers.get("content-encoding");
        // Only uncompressed status bodies are accepted.
        if (encoding != null && !"identity".equalsIgnoreCase(encoding))
            throw new IOException("Unsupported backup response encoding.");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = response.body.read(buffer)) >= 0) {
            check.check();
            // A zero-length read adds nothing, so the loop simply reads again.
            if (read == 0) continue;
            if (raw.size() + read > MAX_JSON_BYTES) throw new IOException("Backup status is too large.");
            raw.write(buffer, 0, read);
        }
        check.check();
        String text = raw.toString(StandardCharsets.UTF_8.name());
        // Nesting is bounded before the JSON parser sees the text.
        checkJsonDepth(text);
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            throw new IOException("Backup status could not be read.", error);
        }
    }

    /**
     * Sends HTTP requests to the backup nodes; cancel is called on close, when a chunk batch
     * fails, and by the watcher when a stop check fails.
     */
    public interface Transport {
        Response request(String method,
                         String url,
                         Map<String, String> headers,
                         byte[] body,
                         boolean replayable,
                         SharedRateBudget.Check ownerCheck) throws IOException;

        void cancel();
    }

    /**
     * Holds an open response; closing it closes the owner given at construction rather than the
     * body stream directly.
     */
    public static final class Response implements AutoCloseable {
        public final int status;
        public final Map<String, String> headers;
        public final InputStream body;
        private final Closeable owner;

        public Response(int status, Map<String, String> headers,
                        InputStream body, Closeable owner) {
            this.status = status;
            this.headers = headers;
            this.body = body;
            this.owner = owner;
        }

        @Override
        public void close() throws IOException {
            owner.close();
        }
    }

    /**
     * Carries the HTTP status so callers can branch on it; the message comes from safeError.
     */
    public static final class ApiException extends IOException {
        public final int status;

        ApiException(int status) {
            super(safeError(status));
            this.status = status;
        }
    }

    /**
     * Signals that the backup can be resumed later; retryAtMillis is 0 when no specific time is
     * known.
     */
    public static class PausedException extends IOException {
        public final long retryAtMillis;

        PausedException(String message, long retryAtMillis) {
            super(message);
            this.retryAtMillis = retryAtMillis;
        }
    }

    /**
     * Extends PausedException, so callers handling pauses also handle a lost connection, with the
     * original error kept as the cause.
     */
    public static final class ConnectionUnavailableException extends PausedException {
        ConnectionUnavailableException(IOException cause, long retryAt) {
            super("Waiting for a connection to the backup servers. Your saved progress is kept.",
                    retryAt);
            initCause(cause);
        }
    }

    /**
     * Called after each change to a record; an exception thrown here aborts the operation in
     * progress.
     */
    public interface Listener {
        void changed(BackupRecord record) throws IOException;
    }

    /**
     * Shared state for one chunk upload, read by the workers, the upload loop and the watcher; it
     * keeps the first failure, the latest requested retry time and a stop flag.
     */
    private final class ChunkBatch {
        final AtomicReference<IOException> failure = new AtomicReference<>();
        final AtomicLong retryAt = new AtomicLong();
        final AtomicBoolean stopped = new AtomicBoolean();
        final String base;
        final String authorization;
        final long expiresAt;

        ChunkBatch(String id, String authorization, long expiresAt) {
            // Chunks always target node 0 regardless of preferred.
            this.base = BackupRecord.NODES.get(0) + "/objects/" + id;
            this.authorization = authorization;
            this.expiresAt = expiresAt;
        }

        /**
         * Fails on client stop, then on any recorded failure, then on the stop flag, then once the
         * expiry captured at batch start has passed.
         */
        void check() throws IOException {
            BackupClient.this.check();
            IOException recorded = failure.get();
            if (recorded != null) throw recorded;
            if (stopped.get()) throw new InterruptedIOException("Backup stopped.");
            if (expiresAt <= System.currentTimeMillis()) {
                throw new IOException("The backup has expired. Start a new transfer to create another backup.");
            }
        }

        void fail(IOException error) {
            // Only the first failure is kept, and only it cancels the transport; later calls
            // change nothing.
            if (failure.compareAndSet(null, error)) transport.cancel();
        }
    }

    /**
     * Runs the client check, then rejects records pending deletion, waiting on a deferral, or
     * expired; an expiresAt of 0 is never treated as expired.
     */
    private void checkRecord(BackupRecord record) throws IOException {
        check();
        if (record.deletePending()) throw new IOException("This backup is being deleted.");
        if (record.retryAt() > System.currentTimeMillis())
            throw new PausedException("The backup service asked you to wait. Try again after "
                    + Math.max(1L, (record.retryAt() - System.currentTimeMillis() + 999L) / 1000L)
                    + " seconds.", record.retryAt());
        if (record.expiresAt() > 0L && record.expiresAt() <= System.currentTimeMillis())
            throw new IOException("The backup has expired. Start a new transfer to create another backup.");
    }

    /**
     * Applies the owner check, then stops on close or on a thread interrupt.
     */
    private void check() throws IOException {
        ownerCheck.check();
        if (closed || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Backup stopped.");
    }

    /** Sleeps in short slices so close or ownership loss stops a backup promptly. */
    private void waitChecked(long waitMillis) throws IOException {
        // With 250 ms to wait the slices are 100, 100 and 50 ms, so check runs before each one.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis);
        while (System.nanoTime() < deadline) {
            check();
            try {
                long remaining = deadline - System.nanoTime();
                long slice = Math.min(100L, Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
                Thread.sleep(slice);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Backup stopped.");
            }
        }
    }

    /**
     * Stops this client only: later checks fail, its watcher task is cancelled without
     * interrupting, and in-flight transport requests are cancelled.
     */
    @Override
    public void close() {
        closed = true;
        watcher.cancel(false);
        transport.cancel();
    }

    /** Streaming full-file digest. */
    public static String hash(File file, SharedRateBudget.Check check) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                check.check();
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        return BackupRecord.hex(digest.digest());
    }

    /**
     * One-shot SHA-256 of a chunk held in memory, hex-encoded the same way as the full-file hash.
     */
    static String digest(byte[] data) {
        return BackupRecord.hex(sha256().digest(data));
    }

    /**
     * Java platforms are required to provide SHA-256, so the missing-algorithm case is raised as
     * an AssertionError.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    private static JSONObject json() {
        return new JSONObject();
    }

    /**
     * Turns JSON errors into IOException so callers handle a single exception type.
     */
    private static void put(JSONObject object, String key, Object value) throws IOException {
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IOException("Could not prepare backup metadata.", error);
        }
    }

    /**
     * Replaces control characters, slashes and backslashes with underscores and cuts the result to
     * 160 characters; "a/b\c" becomes "a_b_c" and null becomes "file".
     */
    private static String safeName(String name) {
        String value = name == null ? "file" : name.replaceAll("[\\p{Cntrl}/\\\\]", "_");
        return value.substring(0, Math.min(160, value.length()));
    }

    /**
     * Produces user-facing messages for known statuses; any other status gets a generic message
     * containing its number.
     */
    private static String safeError(int status) {
        switch (status) {
            case 404: return "This backup is unavailable. Check the other server or try again later.";
            case 409: return "Backup data did not match or is not ready.";
            case 410: return "This backup has expired or was deleted.";
            case 413: return "Backup files must be no larger than 10 GB.";
            case 503: return "The backup service is full or its second server is unavailable.";
            default: return "The backup service could not complete the request (HTTP " + status + ").";
        }
    }

    /**
     * Connection-level failures that justify trying the other node; TLS failures are excluded
     * first, even though SSLException is an IOException.
     */
    static boolean transientFailure(IOException error) {
        if (error instanceof SSLException) return false;
        return error instanceof SocketException
                || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException
                || error instanceof EOFException
                || error instanceof ConnectionRoute.UnavailableException;
    }

    /** Rejects local host names and literal addresses that are not public. */
    private static void validateSource(String rawUrl) throws IOException {
        // Host names are not resolved; only literal addresses are checked against the
        // public-address policy.
        UploadEngine.validUrl(rawUrl);
        String host = URI.create(rawUrl).getHost();
        String label = host.toLowerCase(Locale.ROOT);
        if (label.equals("localhost") || label.endsWith(".localhost")
                || label.endsWith(".local")) {
            throw new IOException("Backups require a public HTTPS file link.");
        }
        // A colon marks an IPv6 literal and digits with dots an IPv4 literal; getByName parses
        // literals without a DNS lookup.
        if ((host.indexOf(':') >= 0 || host.matches("[0-9.]+"))
                && !PublicAddressPolicy.allows(InetAddress.getByName(host))) {
            throw new IOException("Backups require a public HTTPS file link.");
        }
    }


    /**
     * Bounds the structural depth of a status document before org.json parses it.
     */
    private static void checkJsonDepth(String value) throws IOException {
        // Tracks bracket depth outside string literals; "{\"a\":[{}]}" peaks at depth 3, and a
        // seventeenth nested level fails.
        int depth = 0;
        boolean string = false;
        boolean escaped = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (string) {
                // A backslash escapes the next character, so \" inside a string does not end it.
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
                continue;
            }
            if (c == '"') string = true;
            else if (c == '{' || c == '[') {
                if (++depth > 16) throw new IOException("Backup status is nested too deeply.");
            } else if (c == '}' || c == ']') {
                if (--depth < 0) throw new IOException("Invalid backup status.");
            }
        }
        // An unclosed string or unbalanced brackets means the body was cut off.
        if (string || depth != 0) throw new IOException("Incomplete backup status.");
    }

    /** Turns a Retry-After header into an absolute time in milliseconds. */
    static long retryAt(String retryAfter) {
        long now = System.currentTimeMillis();
        // A missing header means a one-minute wait.
        if (retryAfter == null) return now + 60_000L;
        try {
            if (retryAfter.matches("[0-9]{1,9}")) {
                // Delta seconds are capped at 259,200 (3 days): "120" gives now + 120,000 ms, and
                // "999999999" gives now + 259,200,000 ms.
                return now + Math.min(259_200L, Long.parseLong(retryAfter)) * 1000L;
            }
            ZonedDateTime date = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME);
            long value = date.toInstant().toEpochMilli();
            // An HTTP date is clamped between now and now plus 3 days; a past date means retry
            // immediately.
            return Math.max(now, Math.min(now + 259_200_000L, value));
        } catch (RuntimeException ignored) {
            // An unparsable header falls back to the one-minute default.
            return now + 60_000L;
        }
    }

}
