/*
 * Sends one file to an HTTPS endpoint as a single HTTP/1.1 PUT or multipart POST over a TLS socket
 * it builds itself, then reads a bounded preview of the reply. upload() claims the instance and
 * resolves the host on a shared DNS pool. It connects through a route from the provider, retrying
 * only when that route is confirmed lost, then writes headers, preamble, file bytes and trailer in
 * 8 KiB grants charged to the route and the shared budget. A watchdog cancels after 30 seconds
 * without activity; pulse() records activity and check() aborts on close, interruption, timeout or
 * route loss. close() runs in upload's finally and also backs cancel() from another thread.
 */
package com.zenretec.amazingfastbrowsing.upload;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.net.TcpConnector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Single-use: the started flag lets upload() run once per instance, and every socket and stream it
 * opens is tracked in resources so close() can release them from any thread.
 */
public final class UploadEngine implements AutoCloseable {
    /**
     * Opened once per upload, only after the TLS handshake succeeds; the returned stream is
     * tracked and closed by close().
     */
    public interface Source { InputStream open() throws IOException; }
    /**
     * Called on the uploading thread with phases "Connecting", "Uploading", "Waiting for server",
     * then "Accepted" or "Uploaded"; sent and total count file bytes only, never multipart
     * framing.
     */
    public interface Listener { void progress(long sent, long total, String phase); }

    /**
     * upload() sends only PUT and MULTIPART_POST; AUTO and TUS are rejected there with an
     * IOException.
     */
    public enum Method {
        /** Raw request body sent with PUT. */
        PUT,

        /** multipart/form-data body sent with POST. */
        MULTIPART_POST,

        /** Automatic protocol detection. */
        AUTO,

        /** TUS resumable upload protocol. */
        TUS
    }

    /**
     * All fields are validated and defaulted in the constructor, so upload() can place them
     * directly into header text.
     */
    public static final class Request {
        public final String url;
        public final long size;
        public final Method method;
        public final String fileName;
        public final String mimeType;
        public final String formField;

        public Request(String url, String fileName, String mimeType, long size,
                       Method method, String formField) throws IOException {
            this.url = validUrl(url);
            // The 65536-byte headroom keeps size plus preamble plus trailer within a long when
            // upload() computes Content-Length.
            if (size < 0L || size > Long.MAX_VALUE - 65536L) {
                throw new IOException("The upload needs a known, supported file size.");
            }
            this.size = size;
            this.method = Objects.requireNonNull(method);
            this.fileName = fileName == null || fileName.isEmpty() ? "upload.bin" : fileName;
            if (this.fileName.length() > 512) {
                throw new IOException("The upload filename is too long.");
            }
            this.mimeType = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
            // Accepts exactly one type/subtype pair from token characters, so spaces, parameters,
            // CR and LF never reach the Content-Type line.
            if (!this.mimeType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) {
                throw new IOException("Invalid upload file type.");
            }
            this.formField = formField == null || formField.isEmpty() ? "file" : formField;
            // One to 64 characters with no quote, so the value cannot close the name="..."
            // parameter of Content-Disposition early.
            if (!this.formField.matches("[A-Za-z0-9_.\\[\\]-]{1,64}")) {
                throw new IOException("Invalid upload form field.");
            }
        }
    }

    /**
     * sent counts file bytes only; responsePreview holds at most 4096 bytes of the body, and
     * responseTruncated is set once the body exceeded that.
     */
    public static final class Result {
        public final int status;
        public final long sent;
        public final String responsePreview;
        public final boolean responseTruncated;

        Result(int status, long sent, String preview, boolean truncated) {
            this.status = status;
            this.sent = sent;
            this.responsePreview = preview;
            this.responseTruncated = truncated;
        }
    }

    public static final class HttpException extends IOException {
        public final int status;
        public final String protocolErrorCode;

        public HttpException(int status) {
            this(status, "");
        }

        /**
         * The message adds a redirect hint only for 3xx statuses, because upload() never follows a
         * Location header.
         */
        public HttpException(int status, String code) {
            super("Upload server returned HTTP " + status
                    + (status >= 300 && status < 400
                    ? ". Redirects are not followed; use the final upload endpoint." : "."));
            this.status = status;
            this.protocolErrorCode = protocolCode(code);
        }

        /**
         * Returns the code unchanged only when it is one of the listed names; null or any other
         * value becomes "".
         */
        static String protocolCode(String code) {
            Set<String> known = Set.of(
                    "ERR_UPLOAD_INTERRUPTED", "ERR_UNEXPECTED_EOF",
                    "ERR_MISMATCHED_OFFSET", "ERR_INVALID_OFFSET",
                    "ERR_UPLOAD_NOT_FOUND", "ERR_UPLOAD_LOCKED",
                    "ERR_LOCK_TIMEOUT", "ERR_UPLOAD_SIZE_EXCEEDED",
                    "ERR_NOT_IMPLEMENTED", "ERR_UPLOAD_NOT_FINISHED",
                    "ERR_INVALID_CONCAT", "ERR_CONCATENATION_UNSUPPORTED",
                    "ERR_MODIFY_FINAL", "ERR_AMBIGUOUS_UPLOAD_LENGTH",
                    "ERR_INVALID_UPLOAD_LENGTH_DEFER", "ERR_UPLOAD_STOPPED",
                    "ERR_UPLOAD_REJECTED", "ERR_UPLOAD_TERMINATION_REJECTED",
                    "ERR_SERVER_SHUTDOWN", "ERR_ORIGIN_NOT_ALLOWED",
                    "ERR_READ_TIMEOUT", "ERR_CONNECTION_RESET");
            return known.contains(code == null ? "" : code) ? code : "";
        }
    }

    /**
     * Largest single write or read; each write grant and each metered read is charged at this size
     * or less.
     */
    private static final int CHUNK = 8 * 1024;
    /**
     * Response bytes drained before reading stops; the drain loop can take one byte more to prove
     * there is extra data.
     */
    private static final int MAX_RESPONSE = 64 * 1024;
    private static final int MAX_PREVIEW = 4 * 1024;
    /**
     * Shared by every engine; resolve() submits lookups here and polls them instead of blocking on
     * them.
     */
    private static final ThreadPoolExecutor DNS =
            PerformanceTuning.dnsExecutor("upload-dns", 32, PerformanceTuning.Workload.UPLOAD);

    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Set<Closeable> resources = ConcurrentHashMap.newKeySet();
    /**
     * nanoTime of the last pulse(); the watchdog compares it with the current time.
     */
    private final AtomicLong activity = new AtomicLong(System.nanoTime());
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(
            r -> daemon(r, "upload-timeout"));
    /**
     * When set, check() throws SocketTimeoutException rather than InterruptedIOException, so
     * callers see a timeout, not a stop.
     */
    private volatile boolean inactivityTimedOut;
    /**
     * In-flight DNS future, so close() can cancel a lookup that another thread is waiting on.
     */
    private volatile java.util.concurrent.Future<?> lookup;
    /**
     * Message carried by every exception check() raises; the watchdog replaces it before
     * cancelling.
     */
    private volatile String stopReason = "Upload stopped. The server may already have received some or all of the file.";
    private final ConnectionRoute.Provider routes;
    /**
     * Set per connect attempt in connectVerified(); check(), write() and charge() use whichever
     * route is current.
     */
    private volatile com.zenretec.amazingfastbrowsing.net.ConnectionRoute route;
    private final SharedRateBudget budget;
    private final SSLSocketFactory tlsFactory;

    UploadEngine(ConnectionRoute.Provider routes, SharedRateBudget budget,
                 SSLSocketFactory tlsFactory) {
        this.routes = Objects.requireNonNull(routes);
        this.budget = Objects.requireNonNull(budget);
        this.tlsFactory = Objects.requireNonNull(tlsFactory);
    }

    public UploadEngine(ConnectionRoute.Provider routes, SharedRateBudget budget) {
        this(routes, budget, (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Uses an external check that does nothing.
     */
    public Result upload(Request request, Source source, Listener listener) throws IOException {
        return upload(request, source, listener, () -> { });
    }

    public Result upload(Request request, Source source, Listener listener,
                         SharedRateBudget.Check externalCheck) throws IOException {
        Objects.requireNonNull(request);
        Objects.requireNonNull(source);
        Objects.requireNonNull(listener);
        if (request.method != Method.PUT && request.method != Method.MULTIPART_POST) {
            throw new IOException("Choose the matching upload protocol before sending the file.");
        }
        // A second call on the same instance fails here, before any resource is opened.
        if (!started.compareAndSet(false, true)) {
            throw new IOException("Create a new upload attempt to retry.");
        }
        AdaptiveBandwidthController controller = budget.controller();
        AdaptiveBandwidthController.Permit concurrency = null;
        // Set once the TLS handshake has completed.
        boolean afterHandshake = false;
        try {
            check();
            // Zero-byte acquisitions for the upload and download directions pass through the
            // shared budget before any connection is opened, with check() as the callback.
            budget.acquireRequired(0, false, this::check);
            budget.acquireRequired(0, true, this::check);
            // Runs every second; after 30 seconds without a pulse it marks the timeout, sets the
            // message, then cancels, which closes the sockets so a blocked read or write fails.
            watchdog.scheduleWithFixedDelay(() -> {
                if (System.nanoTime() - activity.get() > java.util.concurrent.TimeUnit.SECONDS.toNanos(30)) {
                    inactivityTimedOut = true;
                    stopReason = "The upload connection stopped responding. The server may already have received the file.";
                    cancel();
                }
            }, 1L, 1L, java.util.concurrent.TimeUnit.SECONDS);
            listener.progress(0, request.size, "Connecting");
            URI uri = URI.create(request.url);
            String host = uri.getHost();
            // URI.getHost() keeps the brackets around IPv6 literals; strip them for resolution.
            if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
            if (controller != null) {
                // The permit is held for the whole transfer and released in finally, after
                // close(); pulse() keeps activity fresh while waiting for it.
                concurrency = controller.request(host, false, budget.priority(), 6, this::pulse);
            }
            // validUrl() admits no port, 443 or 8443, so this is either 443 or 8443.
            int port = uri.getPort() < 0 ? 443 : uri.getPort();
            SSLSocket tls = connectVerified(host, port);
            afterHandshake = true;
            // Opening the source after the handshake means a failed connection never touches the
            // file.
            InputStream file = track(Objects.requireNonNull(source.open()));
            check();
            String boundary = boundary();
            byte[] preamble = request.method == Method.MULTIPART_POST ? multipartPrefix(request, boundary)
                    : new byte[0];
            byte[] trailer = request.method == Method.MULTIPART_POST
                    ? ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII)
                    : new byte[0];
            // With a 1000-byte file, the 45-character boundary gives a trailer of 4 + 45 + 4 = 53
            // bytes, so Content-Length is 1053 plus the preamble length; for PUT it is just 1000.
            long bodySize = request.size + preamble.length + trailer.length;
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
            // The brackets stripped for resolution go back for the Host header, and the port is
            // appended only when it is 8443.
            if (host.indexOf(':') >= 0) host = "[" + host + "]";
            if (port != 443) host += ":" + port;
            String contentType = request.method == Method.PUT ? request.mimeType
                    : "multipart/form-data; boundary=" + boundary;
            // Connection: close keeps one request per socket, and Accept-Encoding: identity asks
            // for an uncompressed body so the preview bytes are the raw response.
            String headers = (request.method == Method.PUT ? "PUT" : "POST") + " " + path + " HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Connection: close\r\n"
                    + "Accept: */*\r\n"
                    + "Accept-Encoding: identity\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + bodySize + "\r\n\r\n";
            OutputStream out = tls.getOutputStream();
            // The external check runs once, after the first header chunk has been charged.
            byte[] headerBytes = headers.getBytes(StandardCharsets.US_ASCII);
            write(out, headerBytes, 0, headerBytes.length, externalCheck);
            // For PUT the preamble is empty and write() loops zero times.
            write(out, preamble);
            listener.progress(0, request.size, "Uploading");

            byte[] buffer = new byte[CHUNK];
            long sent = 0;
            // Each read asks for at most the bytes still owed, so the body never exceeds the
            // declared Content-Length; a zero read retries and end of stream fails.
            while (sent < request.size) {
                check();
                int read = file.read(buffer, 0,
                        (int) Math.min(buffer.length, request.size - sent));
                if (read < 0) throw new IOException(
                        "The selected file ended before its saved size. The server may have received a partial upload.");
                if (read == 0) continue;
                pulse();
                write(out, buffer, 0, read);
                sent += read;
                listener.progress(sent, request.size, "Uploading");
            }
            check();
            // One extra readable byte means the file grew after its size was recorded; the body
            // written so far already matches Content-Length, so the trailer is never sent.
            if (file.read() != -1) {
                throw new IOException("The selected file changed size. Check the server before retrying.");
            }
            write(out, trailer);
            check();
            out.flush();
            pulse();
            listener.progress(sent, request.size, "Waiting for server");

            // Reads go through metered(), so response bytes are charged to the download direction
            // of the route and budget.
            BufferedInputStream input = new BufferedInputStream(
                    metered(tls.getInputStream()), CHUNK);
            UploadResponse.Parsed response = UploadResponse.headers(input, this::check);
            // Any non-2xx status, including 3xx, raises HttpException before the body is read.
            if (response.status < 200 || response.status >= 300) {
                throw new HttpException(response.status);
            }
            InputStream responseBody = UploadResponse.body(input, response, this::check);
            ByteArrayOutputStream preview = new ByteArrayOutputStream();
            int drained = 0;
            boolean truncated = false;
            // A fixed 60-second limit on draining the body, separate from the watchdog's 30-second
            // inactivity limit.
            long deadline = System.nanoTime()
                    + java.util.concurrent.TimeUnit.SECONDS.toNanos(60);
            // Each read is capped at MAX_RESPONSE + 1 - drained, so after 65536 bytes the loop
            // asks for one more; receiving it proves extra data and marks truncation.
            while (drained <= MAX_RESPONSE) {
                check();
                if (System.nanoTime() > deadline) {
                    throw new java.net.SocketTimeoutException(
                            "Upload response timed out. The server may already have received the file.");
                }
                int read = responseBody.read(buffer, 0,
                        Math.min(buffer.length, MAX_RESPONSE + 1 - drained));
                if (read < 0) break;
                if (read == 0) continue;
                // Only the first 4096 bytes are kept; later reads are counted but discarded.
                int keep = Math.min(read, MAX_PREVIEW - preview.size());
                if (keep > 0) preview.write(buffer, 0, keep);
                drained += read;
                if (drained > MAX_PREVIEW) truncated = true;
                if (drained > MAX_RESPONSE) {
                    truncated = true;
                    break;
                }
            }
            check();
            // 202 is reported as "Accepted", since the server has only queued the file.
            listener.progress(sent, request.size, response.status == 202 ? "Accepted" : "Uploaded");
            Result result = new Result(response.status, sent,
                    safePreview(preview.toByteArray()), truncated);
            return result;
        } catch (IOException confirmedFailure) {
            // Failures after the handshake are passed through afterVerifiedTls so a BAD_DECRYPT
            // record error is retried as transient, not treated as a certificate failure.
            if (afterHandshake) confirmedFailure = afterVerifiedTls(confirmedFailure);
            // A user cancel, which sets closed, is never counted; only transient network failures
            // and HTTP 429 or 503 count against the controller.
            if (controller != null && !closed.get()) {
                if (transientNetworkFailure(confirmedFailure)) {
                    controller.recordFailure();
                } else if (confirmedFailure instanceof HttpException) {
                    int status = ((HttpException) confirmedFailure).status;
                    if (status == 429 || status == 503) controller.recordFailure();
                }
            }
            throw confirmedFailure;
        } finally {
            // close() runs first so the sockets are shut before the concurrency permit is released
            // to the next upload.
            close();
            if (concurrency != null) concurrency.close();
        }
    }

    /**
     * Up to four attempts, each with a freshly chosen route. TLS and certificate failures end
     * immediately, and any failure without a confirmed route loss is rethrown as is. Only a route
     * loss seen in the cause chain or by checkAvailable() leads to a retry, and only while not
     * closed or interrupted. A loss on the fourth attempt is thrown as the route cause.
     */
    private SSLSocket connectVerified(String host, int port) throws IOException {
        for (int attempt = 0; attempt < 4; attempt++) {
            IOException routeFailureCause = null;
            route = null;
            check();
            try {
                route = Objects.requireNonNull(routes.choose());
                check();
                pulse();
                Socket socket = connect(resolve(host), port);
                SSLSocket tls = track((SSLSocket) tlsFactory.createSocket(socket, host, port, true));
                SSLParameters parameters = tls.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check the certificate name
                // against host.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                // Each read or handshake step may block for at most 10 seconds before raising
                // SocketTimeoutException.
                tls.setSoTimeout(10_000);
                check();
                tls.startHandshake();
                pulse();
                return tls;
            } catch (IOException handshakeFailure) {
                if (tlsFailure(handshakeFailure)) throw handshakeFailure;
                if (confirmedRouteLoss(handshakeFailure)) {
                    routeFailureCause = handshakeFailure;
                }
                if (routeFailureCause == null && route != null) {
                    try {
                        route.checkAvailable();
                    } catch (ConnectionRoute.UnavailableException loss) {
                        routeFailureCause = loss;
                    }
                }
                if (routeFailureCause == null || closed.get()
                        || Thread.currentThread().isInterrupted()) {
                    throw handshakeFailure;
                }
                if (attempt == 3) throw routeFailureCause;
                // Before a retry everything tracked so far, here only sockets, is closed in the
                // same order close() uses: plain sockets first, then TLS wrappers.
                for (Closeable resource : resources) {
                    if (resource instanceof Socket && !(resource instanceof SSLSocket)) {
                        closeOne(resource);
                    }
                }
                for (Closeable resource : resources) closeOne(resource);
            }
        }
        throw new IOException("No selected connection is ready for the upload.");
    }

    /**
     * Walks the cause chain. A handshake, peer-verification or certificate error, or an
     * interruption other than a timeout, anywhere in the chain returns the failure unchanged.
     * Otherwise an SSLException whose message contains BAD_DECRYPT wraps it in
     * EstablishedTlsRecordException, which transientNetworkFailure treats as retryable.
     */
    public static IOException afterVerifiedTls(IOException applicationFailure) {
        boolean beforeVerifiedApplicationData = false;
        for (Throwable cause = applicationFailure; cause != null; cause = cause.getCause()) {
            if (cause instanceof javax.net.ssl.SSLHandshakeException
                    || cause instanceof javax.net.ssl.SSLPeerUnverifiedException
                    || cause instanceof java.security.cert.CertificateException
                    || cause instanceof java.io.InterruptedIOException
                    && !(cause instanceof java.net.SocketTimeoutException)) {
                return applicationFailure;
            }
            if (cause instanceof javax.net.ssl.SSLException && cause.getMessage() != null
                    && cause.getMessage().toUpperCase(java.util.Locale.ROOT)
                    .contains("BAD_DECRYPT")) {
                beforeVerifiedApplicationData = true;
            }
        }
        return beforeVerifiedApplicationData
                ? new EstablishedTlsRecordException(applicationFailure) : applicationFailure;
    }

    /**
     * True when any cause is an SSLException or CertificateException, except that an
     * EstablishedTlsRecordException at the top is never treated as a TLS failure, although its
     * cause is an SSLException.
     */
    private static boolean tlsFailure(IOException failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (failure instanceof EstablishedTlsRecordException) return false;
            if (cause instanceof javax.net.ssl.SSLException
                    || cause instanceof java.security.cert.CertificateException) {
                return true;
            }
        }
        return false;
    }

    public static boolean confirmedRouteLoss(IOException failure) {
        // A TLS or hostname-verification failure is terminal even when an inner socket
        // cause is itself a route-verification cancellation.
        if (tlsFailure(failure)) return false;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConnectionRoute.UnavailableException) return true;
        }
        return false;
    }

    /** Socket reset/timeouts are retryable; TLS/terminal protocol failures are not. */
    public static boolean transientNetworkFailure(IOException failure) {
        if (failure instanceof EstablishedTlsRecordException) return true;
        if (tlsFailure(failure)) return false;
        boolean transport = false;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.io.InterruptedIOException
                    && !(cause instanceof java.net.SocketTimeoutException)) return false;
            if (cause instanceof java.net.SocketException
                    || cause instanceof java.net.SocketTimeoutException
                    || cause instanceof java.net.UnknownHostException
                    || cause instanceof java.io.EOFException) transport = true;
        }
        return transport;
    }

    /**
     * Rejects null, more than 8192 characters, surrounding whitespace, and any space, control
     * character or DEL. It requires https, a host, no user info or fragment, and a port that is
     * absent, 443 or 8443. Every rejection yields the same message, and the returned form is the
     * URI in ASCII.
     */
    public static String validUrl(String raw) throws IOException {
        try {
            if (raw == null || raw.length() > 8192 || !raw.equals(raw.trim())) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < raw.length(); i++) {
                if (raw.charAt(i) <= 0x20 || raw.charAt(i) == 0x7F) {
                    throw new IllegalArgumentException();
                }
            }
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443 && uri.getPort() != 8443)) {
                throw new IllegalArgumentException();
            }
            return uri.toASCIIString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Use a direct HTTPS upload endpoint on ports 443 or 8443, without a username or fragment.");
        }
    }

    /**
     * Runs route.resolve on the shared pool and polls in 100 ms steps for up to 5 seconds, calling
     * check() between steps so close or the watchdog end the wait. It accepts 1 to 32 non-null
     * addresses, each allowed by PublicAddressPolicy.
     */
    private InetAddress[] resolve(final String host) throws IOException {
        ThreadPoolExecutor executor = DNS;
        PerformanceTuning.tuneDnsExecutor(executor, PerformanceTuning.Workload.UPLOAD);
        java.util.concurrent.Future<InetAddress[]> started;
        try {
            started = executor.submit(() -> {
                check();
                // Reads the route set by connectVerified() just before this call.
                return route.resolve(host);
            });
            lookup = started;
        } catch (java.util.concurrent.RejectedExecutionException e) {
            throw new IOException("Upload name resolver is busy. Try again later.");
        }
        long deadline = System.nanoTime()
                + java.util.concurrent.TimeUnit.SECONDS.toNanos(5);
        try {
            check();
            while (System.nanoTime() < deadline) {
                check();
                try {
                    java.util.concurrent.Future<InetAddress[]> future = started;
                    InetAddress[] addresses = future.get(100L, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (addresses == null || addresses.length == 0 || addresses.length > 32) {
                        throw new IOException("Upload endpoint could not be resolved.");
                    }
                    for (InetAddress address : addresses) {
                        if (address == null || !PublicAddressPolicy.allows(address)) {
                            throw new IOException("Upload endpoints must resolve only to public Internet addresses.");
                        }
                    }
                    pulse();
                    return addresses;
                } catch (TimeoutException ignored) {
                    // Re-check close/interruption instead of blocking in a synchronous DNS provider.
                }
            }
            throw new java.net.SocketTimeoutException("Upload name resolution timed out.");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("Upload interrupted.");
        } catch (java.util.concurrent.ExecutionException failed) {
            throw new IOException("Upload name resolution failed.", failed.getCause());
        } catch (java.util.concurrent.CancellationException cancelled) {
            // close() cancels an in-flight lookup; report it as a stop.
            throw new java.io.InterruptedIOException(stopReason);
        } finally {
            // Cancelling an already finished future has no effect; an unfinished one is
            // interrupted so a slow lookup does not keep a pool thread.
            started.cancel(true);
            lookup = null;
        }
    }

    private Socket connect(final InetAddress[] addresses, int port) throws IOException {
        // The route is captured once, so socket creation and availability checks stay on the route
        // chosen for this attempt.
        final com.zenretec.amazingfastbrowsing.net.ConnectionRoute frozen = route;
        Socket socket = TcpConnector.connect(addresses, port, 8_000, 3_000, 4,
                PerformanceTuning.Workload.UPLOAD, new TcpConnector.Sockets() {
                    @Override
                    public Socket create() throws IOException {
                        // Each candidate socket is tracked at creation so close() can abort a
                        // connect in progress; sockets the connector discards are closed and
                        // untracked.
                        return track(frozen.createSocket());
                    }

                    @Override
                    public void discard(Socket unusedSocket) {
                        closeOne(unusedSocket);
                    }
                }, () -> {
                    check();
                    frozen.checkAvailable();
                });
        pulse();
        return socket;
    }

    /**
     * Every read first calls check(), is capped at CHUNK bytes, and charges only the bytes
     * actually received to the route and budget in the download direction.
     */
    private InputStream metered(final InputStream delegate) {
        return new FilterInputStream(delegate) {
            @Override public int read() throws IOException {
                check();
                int value = in.read();
                if (value >= 0) {
                    route.recordTransfer(1, true);
                    charge(1, true);
                }
                return value;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                check();
                int read = in.read(buffer, offset, Math.min(length, CHUNK));
                if (read > 0) {
                    route.recordTransfer(read, true);
                    charge(read, true);
                }
                return read;
            }
        };
    }

    private void write(OutputStream out, byte[] bytes) throws IOException {
        write(out, bytes, 0, bytes.length);
    }

    private void write(OutputStream out, byte[] bytes, int offset, int length) throws IOException {
        write(out, bytes, offset, length, null);
    }

    /**
     * Splits the data into grants of at most CHUNK bytes, charging each before writing it and
     * recording it afterwards; 20000 bytes go out as 8192, 8192 and 3616. The external check runs
     * once, after the first charge, then is cleared.
     */
    private void write(OutputStream out, byte[] bytes, int offset, int length,
                       SharedRateBudget.Check externalCheck) throws IOException {
        while (length > 0) {
            int grant = Math.min(CHUNK, length);
            charge(grant, false);
            if (externalCheck != null) {
                externalCheck.check();
                externalCheck = null;
            }
            out.write(bytes, offset, grant);
            route.recordTransfer(grant, false);
            pulse();
            offset += grant;
            length -= grant;
        }
    }

    /**
     * The route is charged before the shared budget, and check() runs last so a stop during either
     * wait is seen before any bytes move.
     */
    private void charge(int bytes, boolean download) throws IOException {
        pulse();
        route.acquire(bytes, download, this::pulse);
        budget.acquireRequired(bytes, download, this::pulse);
        check();
    }

    private void pulse() throws IOException { check(); activity.set(System.nanoTime()); }

    /**
     * The timeout flag is tested first because the watchdog also calls cancel(), which sets
     * closed; this order makes that case report a timeout.
     */
    private void check() throws IOException {
        if (inactivityTimedOut) throw new java.net.SocketTimeoutException(stopReason);
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException(stopReason);
        }
        com.zenretec.amazingfastbrowsing.net.ConnectionRoute observed = route;
        if (observed != null) observed.checkAvailable();
    }

    /**
     * check() after adding closes a resource that arrived during or after close()'s sweep, which
     * would otherwise stay open.
     */
    private <T extends Closeable> T track(T resource) throws IOException {
        resources.add(resource);
        try { check(); } catch (IOException stopped) { closeOne(resource); throw stopped; }
        return resource;
    }

    /**
     * Close errors are ignored, and the resource is removed from the set either way.
     */
    private void closeOne(Closeable resource) {
        try { resource.close(); } catch (IOException ignored) { } finally { resources.remove(resource); }
    }

    /**
     * Safe to call from another thread while upload() is blocked; it closes the sockets under the
     * blocked call.
     */
    public void cancel() { close(); }

    /**
     * Runs once through the compare-and-set. It cancels any DNS lookup, closes plain sockets
     * before TLS wrappers and the file stream, and stops the watchdog thread.
     */
    @Override public void close() {
        if (!closed.compareAndSet(false, true)) return;
        java.util.concurrent.Future<?> pending = lookup;
        if (pending != null) pending.cancel(true);
        for (Closeable resource : resources) {
            if (resource instanceof Socket && !(resource instanceof SSLSocket)) {
                closeOne(resource);
            }
        }
        for (Closeable resource : resources) closeOne(resource);
        watchdog.shutdownNow();
    }

    /**
     * 24 random bytes encode to 32 URL-safe Base64 characters, giving a 45-character boundary.
     */
    private static String boundary() {
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        return "AmazingUpload" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * Percent-encodes every UTF-8 byte outside printable ASCII, plus quote, percent, backslash and
     * slash, so "a/b é.txt" becomes "a%2Fb %C3%A9.txt"; spaces are kept.
     */
    private static byte[] multipartPrefix(Request request, String boundary) {
        StringBuilder safeName = new StringBuilder();
        for (byte raw : request.fileName.getBytes(StandardCharsets.UTF_8)) {
            int value = raw & 0xff;
            if (value < 0x20 || value > 0x7e || value == '"' || value == '%'
                    || value == '\\' || value == '/') {
                safeName.append('%').append("0123456789ABCDEF".charAt(value >>> 4))
                        .append("0123456789ABCDEF".charAt(value & 0x0f));
            } else {
                safeName.append((char) value);
            }
        }
        return ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + request.formField
                + "\"; filename=\"" + safeName + "\"\r\n"
                + "Content-Type: " + request.mimeType + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Decodes as UTF-8 and turns control characters other than newline and tab into spaces, so CR
     * becomes a space. A multibyte character cut at the 4096-byte limit decodes as a replacement
     * character.
     */
    private static String safePreview(byte[] bytes) {
        String value = new String(bytes, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append((c < 0x20 || c == 0x7f) && c != '\n' && c != '\t' ? ' ' : c);
        }
        return out.toString();
    }

    /**
     * Daemon threads let the watchdog's scheduler never hold the JVM open.
     */
    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Marks a BAD_DECRYPT record failure seen after the handshake, so it is treated as a transient
     * network loss and not as a TLS failure.
     */
    private static final class EstablishedTlsRecordException extends IOException {
        EstablishedTlsRecordException(IOException cause) {
            super("The established TLS connection lost a valid record.", cause);
        }
    }
}
