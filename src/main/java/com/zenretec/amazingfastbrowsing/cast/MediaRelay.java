/*
 * Serves one video to one Cast receiver through a small HTTP server bound to a private network
 * address, and fetches the media from its source in byte ranges. prepare probes an HTTPS link with
 * a one-byte range request, which must return 206, a strong ETag and a matching type; prepareLocal
 * uses a LocalVideoSource as the Transport instead. start then binds the socket, publishes a path
 * built from random bytes, and launches the accept loop and the idle reaper. Each accepted request
 * is validated, its range is split into Blocks fetched in parallel on the upstream pool, and the
 * Blocks are written back in order through a sliding window. Semaphores limit connections,
 * streaming GETs and buffered blocks, while the closed flag, terminalFailure and Control.check are
 * polled throughout so that close or a source failure stops all work.
 */
package com.zenretec.amazingfastbrowsing.cast;

import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaRelay implements Closeable {
    /**
     * BLOCK_BYTES is the size of every range fetch after the first. UPSTREAM_WORKERS sizes the
     * fetch pool, and doubled it sizes the bufferedBlocks permits.
     */
    public static final int BLOCK_BYTES = 512 * 1024, UPSTREAM_WORKERS = 4;
    /**
     * IO_CHUNK is the read and write step. WINDOW caps the blocks queued per response, MAX_CLIENTS
     * caps connections, and MAX_GETS caps body-streaming GETs. FIRST_BLOCK_BYTES is smaller than
     * BLOCK_BYTES because no status line is sent until the first block has fully arrived.
     */
    private static final int IO_CHUNK = 8192, WINDOW = 4, MAX_CLIENTS = 4, MAX_GETS = 2,
            FIRST_BLOCK_BYTES = 64 * 1024;
    /**
     * A client whose lastActivity is older than this is closed by the timer task registered in
     * start; idleTimeoutForTest can replace it.
     */
    private static final long CLIENT_IDLE_NANOS = TimeUnit.SECONDS.toNanos(20);
    private static final Pattern CONTENT_RANGE = Pattern.compile(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+)");

    /**
     * resolved is the post-redirect URL found by the probe, and every block must land on exactly
     * that URL. etag is the quoted strong validator, and resource is the random request path.
     */
    private final String resolved, mime, agent, etag, resource;
    private final long length;
    private final Transport transport;
    private final Control control;
    /**
     * upstream runs Block.call, clients runs handle and peers runs Client.watchDisconnect; all
     * their threads are daemon threads from threads().
     */
    private final ExecutorService upstream = Executors.newFixedThreadPool(UPSTREAM_WORKERS,
            threads("cast-fetch")), clients = Executors.newFixedThreadPool(MAX_CLIENTS,
                    threads("cast-http")), peers = Executors.newFixedThreadPool(MAX_CLIENTS,
                            threads("cast-peer"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            threads("cast-idle"));
    /**
     * Clients that accept has admitted and that are not yet finished; the idle timer and close
     * both iterate over this set.
     */
    private final Set<Client> active = ConcurrentHashMap.newKeySet();
    /**
     * clientSlots is taken in accept and released in handle's finally. getSlots is taken only for
     * a streaming GET. bufferedBlocks bounds the downloaded block bodies held at once, eight with
     * four workers.
     */
    private final Semaphore clientSlots = new Semaphore(MAX_CLIENTS), getSlots = new Semaphore(MAX_GETS),
            bufferedBlocks = new Semaphore(UPSTREAM_WORKERS * 2);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * An empty terminalFailure means healthy. Once it is set, check throws on every thread and new
     * GET or HEAD requests receive 503; the shown code never clears it.
     */
    private volatile String mediaUrl, terminalFailure = "";
    /**
     * authority, server and receiver are written once by start under the monitor, before the
     * accept thread that reads them is started.
     */
    private String authority;
    private ServerSocket server;
    private Inet4Address receiver;
    private long idleNanos = CLIENT_IDLE_NANOS;

    private MediaRelay(String resolved, String mime, String agent, String etag, long length,
            Transport transport, Control control) {
        this.resolved = resolved;
        this.mime = mime;
        this.agent = agent;
        this.etag = etag;
        this.length = length;
        this.transport = transport;
        this.control = control;
        // 24 random bytes encode to 32 base64url characters without padding; the file extension
        // follows the validated mime.
        byte[] token = new byte[24];
        new SecureRandom().nextBytes(token);
        resource = "/cast/" + Base64.getUrlEncoder().withoutPadding().encodeToString(token)
                + (mime.equals("video/mp4") ? "/video.mp4" : "/video.webm");
    }

    public static MediaRelay prepare(String url, String mime, String agent, Transport transport,
            Control control) throws IOException {
        Objects.requireNonNull(transport);
        Objects.requireNonNull(control);
        // Parameters are stripped and the type is lowercased, so "Video/MP4; codecs=x" becomes
        // "video/mp4".
        String kind = mime == null ? "" : mime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        if (!kind.equals("video/mp4") && !kind.equals("video/webm")) {
            throw new IOException("Use a direct public HTTPS MP4 or WebM video link.");
        }
        // The agent must be 1 to 1024 printable ASCII characters; anything else, including null,
        // is replaced, which keeps control characters out of the User-Agent header.
        if (agent == null || agent.length() > 1024 || !agent.matches("[\\x20-\\x7e]+")) {
            agent = "TheAmazingBrowser/0.2.2";
        }
        try {
            control.check();
            // The probe asks for byte 0 only and sends no If-Range, since no validator is known
            // yet.
            Opened opened = open(
                    transport, validUrl(url), agent, "bytes=0-0", null, control::check);
            try (Response response = opened.response) {
                identity(response);
                if (response.status != 206) {
                    throw new IOException("This video server does not support safe ranged casting. "
                            + "Try another direct MP4 or WebM link.");
                }
                // A one-byte probe must answer "bytes 0-0/N"; N becomes the relay's fixed length.
                long[] range = parseRange(response.header("content-range"));
                if (range[0] != 0 || range[1] != 0) {
                    throw new IOException("The video server returned an incorrect probe range.");
                }
                // A missing or weak ETag fails here, because later blocks depend on If-Range with
                // this exact value.
                String tag = strongEtag(response.header("etag"));
                if (tag == null) {
                    throw new IOException("This video server does not provide a stable file "
                            + "validator for safe casting. Try another direct video link.");
                }
                // A missing Content-Type is accepted, and so is application/octet-stream; any
                // other type must equal the requested kind.
                String type = response.header("content-type");
                if (type != null) {
                    type = type.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
                    if (!type.equals(kind) && !type.equals("application/octet-stream")) {
                        throw new IOException("The link did not return the selected video format.");
                    }
                }
                // Reads exactly the one probe byte, discards it, and confirms that nothing
                // follows. The byte is still reported to control.acquire.
                exact(response, 1, control, null);
                // opened.url is the URL after redirects; chunk later rejects any response that
                // does not come from this same URL.
                return new MediaRelay(
                        opened.url, kind, agent, tag, range[2], transport, control);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed control.check, cancels the transport before the
            // exception is rethrown.
            transport.cancel();
            throw e;
        }
    }

    /** Prepares a local file for byte-range casting on the local network. */
    public static MediaRelay prepareLocal(File file, String mime, Control control)
            throws IOException {
        // The LocalVideoSource serves as both the Transport and the source of etag and length; if
        // construction fails, it is cancelled.
        Objects.requireNonNull(control);
        control.check();
        LocalVideoSource source = LocalVideoSource.prepare(file, mime, control::check);
        try {
            control.check();
            return new MediaRelay(
                    "https://local.invalid/completed-video", source.mime(), "",
                    source.etag(), source.length(), source, control);
        } catch (IOException | RuntimeException e) {
            source.cancel();
            throw e;
        }
    }

    public long size() {
        return length;
    }

    public String contentType() {
        return mime;
    }

    public String mediaUrl() {
        return mediaUrl;
    }

    public String lastError() {
        return terminalFailure;
    }

    /**
     * The public entry point passes test as false, so loopback addresses are refused.
     */
    public synchronized String start(Inet4Address local, Inet4Address receiver)
            throws IOException {
        return start(local, receiver, false);
    }

    synchronized String startForTest(Inet4Address local, Inet4Address receiver)
            throws IOException {
        return start(local, receiver, true);
    }

    void idleTimeoutForTest(long millis) {
        idleNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    /**
     * Must run once; check throws first if the relay is closed or has already failed.
     */
    private String start(Inet4Address local, Inet4Address receiver, boolean test)
            throws IOException {
        check();
        if (server != null) {
            throw new IOException("Casting relay already started.");
        }
        if (!localAddress(local, test) || !localAddress(receiver, test)) {
            throw new IOException("Connect the phone and Cast receiver to the same private Wi-Fi network.");
        }
        // Binding to port 0 picks a free ephemeral port with a backlog of MAX_CLIENTS; the socket
        // is closed if the bind fails, so no unbound socket remains.
        ServerSocket accepted = new ServerSocket();
        try {
            accepted.bind(new InetSocketAddress(local, 0), MAX_CLIENTS);
        } catch (IOException e) {
            accepted.close();
            throw e;
        }
        server = accepted;
        this.receiver = receiver;
        // handle compares each Host header against this authority, so a request naming any other
        // host gets 400.
        authority = local.getHostAddress() + ":" + accepted.getLocalPort();
        mediaUrl = "http://" + authority + resource;
        threads("cast-accept").newThread(this::accept).start();
        // Every 50 ms, closes any client silent longer than idleNanos; closing its socket also
        // cancels its blocks and makes the blocked handler fail.
        timer.scheduleWithFixedDelay(() -> {
            long now = System.nanoTime();
            for (Client client : active) {
                if (now - client.lastActivity > idleNanos) {
                    client.close();
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        return mediaUrl;
    }

    /**
     * Both ends must be site-local (10/8, 172.16/12, 192.168/16); loopback is allowed only in test
     * mode, and wildcard and multicast addresses are never allowed.
     */
    private static boolean localAddress(Inet4Address address, boolean test) {
        return address != null && !address.isAnyLocalAddress() && !address.isMulticastAddress()
                && (address.isSiteLocalAddress() || test && address.isLoopbackAddress());
    }

    /**
     * Connections from any host other than the receiver, or arriving while all MAX_CLIENTS slots
     * are taken, are closed at once. The loop ends on IOException, which close causes by closing
     * the server; the closed flag keeps that case from being recorded as a failure.
     */
    private void accept() {
        while (!closed.get()) {
            try {
                Socket socket = server.accept();
                if (!receiver.equals(socket.getInetAddress()) || !clientSlots.tryAcquire()) {
                    socket.close();
                    continue;
                }
                Client client = new Client(socket);
                active.add(client);
                try {
                    clients.execute(() -> handle(client));
                } catch (RejectedExecutionException closing) {
                    client.close();
                    active.remove(client);
                    clientSlots.release();
                }
            } catch (IOException e) {
                if (!closed.get()) {
                    terminalFailure = "The local casting connection stopped.";
                }
                return;
            }
        }
    }

    /**
     * Handles one request per connection, since every response says Connection: close. Cheap
     * checks run first, in order: Host, path, method, body, OPTIONS, failure state, HEAD, then
     * range; a GET slot is taken only after all of them pass.
     */
    private void handle(Client client) {
        boolean heavy = false;
        // This local list shadows the field and holds blocks that still need cancelling in
        // finally; the field is reached as this.active.
        List<Block> active = new ArrayList<>();
        try {
            // A 5-second read timeout guards each header read, in addition to the 10-second
            // deadline inside readRequest.
            client.socket.setSoTimeout(5_000);
            client.socket.setTcpNoDelay(true);
            Request request = readRequest(client.socket.getInputStream());
            OutputStream out = client.socket.getOutputStream();
            // A missing Host header gives null, which never equals the authority, so the request
            // gets 400.
            if (!authority.equalsIgnoreCase(request.headers.get("host"))) {
                status(out, 400, "Bad Request", Map.of(), 0);
                return;
            }
            if (!resource.equals(request.target)) {
                status(out, 404, "Not Found", Map.of(), 0);
                return;
            }
            if (!Set.of("GET", "HEAD", "OPTIONS").contains(request.method)) {
                status(out, 405, "Method Not Allowed", Map.of("Allow", "GET, HEAD, OPTIONS"), 0);
                return;
            }
            // Any request body is refused: Transfer-Encoding of any value, or a Content-Length
            // other than exactly "0".
            if (request.headers.containsKey("transfer-encoding")
                    || request.headers.containsKey("content-length")
                    && !"0".equals(request.headers.get("content-length"))) {
                status(out, 400, "Bad Request", Map.of(), 0);
                return;
            }
            if (request.method.equals("OPTIONS")) {
                status(out, 204, "No Content", Map.of(), 0);
                return;
            }
            if (!terminalFailure.isEmpty()) {
                status(out, 503, "Service Unavailable", Map.of("Retry-After", "30"), 0);
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", mime);
            headers.put("Accept-Ranges", "bytes");
            headers.put("ETag", etag);
            if (request.method.equals("HEAD")) {
                // HEAD advertises the full length through Content-Length and sends no body.
                status(out, 200, "OK", headers, length);
                return;
            }
            String range = request.headers.get("range");
            String validator = request.headers.get("if-range");
            // If-Range must equal the stored quoted ETag exactly; otherwise the range is ignored
            // and the full body is sent with 200.
            if (validator != null && !etag.equals(validator)) {
                range = null;
            }
            long first, last;
            try {
                long[] parsed = clientRange(range, length);
                first = parsed[0];
                last = parsed[1];
            } catch (IOException rangeFailure) {
                status(out, 416, "Range Not Satisfiable",
                        Map.of("Content-Range", "bytes */" + length), 0);
                return;
            }
            // tryAcquire never blocks: a third concurrent GET gets 503 with Retry-After 1 instead
            // of waiting.
            heavy = getSlots.tryAcquire();
            if (!heavy) {
                status(out, 503, "Service Unavailable", Map.of("Retry-After", "1"), 0);
                return;
            }
            // The shorter timeout makes watchDisconnect's read wake each second to see whether the
            // socket has been closed.
            client.socket.setSoTimeout(1_000);
            peers.execute(client::watchDisconnect);
            check();
            long next = first;
            Deque<Block> window = new ArrayDeque<>();
            // The first block is capped at 64 KiB: for the range 0-999999 it covers 0-65535, and
            // next becomes 65536.
            if (next <= last) {
                Block block = new Block(next, Math.min(next + FIRST_BLOCK_BYTES - 1, last),
                        client);
                block.submit();
                window.add(block);
                active.add(block);
                next = block.end + 1;
            }
            boolean started = false;
            // Takes the oldest block, waits for it, and writes it, then refills the window to
            // WINDOW blocks. Continuing the example, the next blocks are 65536-589823, then
            // 589824-999999, clipped to last.
            while (!window.isEmpty()) {
                check();
                Block block = window.removeFirst();
                byte[] value = await(block.future, client);
                // The status line goes out only after the first block succeeds; if that block
                // fails, the connection closes without any response.
                if (!started) {
                    if (range != null) {
                        headers.put("Content-Range", "bytes " + first + "-" + last + "/" + length);
                    }
                    // Content-Length is the span last - first + 1; a request with a range gets 206
                    // with Content-Range, and one without gets 200.
                    status(out, range == null ? 200 : 206, range == null ? "OK" : "Partial Content",
                            headers, last - first + 1);
                    started = true;
                }
                // Writes in 8 KiB slices, checking for stop between slices and refreshing
                // lastActivity so the idle timer sees steady progress.
                for (int offset = 0; offset < value.length; offset += IO_CHUNK) {
                    check();
                    out.write(value, offset, Math.min(IO_CHUNK, value.length - offset));
                    client.lastActivity = System.nanoTime();
                }
                // Frees this block's buffered permit so another worker can fetch, and drops the
                // block from both sets because it no longer needs cancelling.
                block.release();
                client.blocks.remove(block);
                active.remove(block);
                while (window.size() < WINDOW && next <= last) {
                    Block block2 = new Block(next, Math.min(next + BLOCK_BYTES - 1, last), client);
                    block2.submit();
                    window.add(block2);
                    active.add(block2);
                    next = block2.end + 1;
                }
            }
            out.flush();
        } catch (IOException | RuntimeException ioFailure) {
            // A failed request only ends this connection; cleanup follows below.
        } finally {
            // Cancels unfinished blocks, returns the GET slot only if one was taken, closes the
            // socket, and releases the connection slot taken in accept.
            for (Block request : active) {
                request.cancel();
            }
            if (heavy) {
                getSlots.release();
            }
            client.close();
            this.active.remove(client);
            clientSlots.release();
        }
    }

    /**
     * Runs on an upstream thread through Block.call. It requests the span with If-Range set to the
     * stored ETag, then requires 206, the same final URL, the same strong ETag and an exact
     * Content-Range. It reads the body into a new array, whose int size holds because a block
     * spans at most BLOCK_BYTES.
     */
    private byte[] chunk(long first, long last, Block block) throws IOException {
        try {
            block.check();
            String range = "bytes=" + first + "-" + last;
            // Using block::activity as the Check means each check inside open also refreshes the
            // client's lastActivity.
            Opened opened = open(transport, resolved, agent, range, etag, block::activity);
            // Stored so that Block.cancel can close the connection and abort a read that is
            // blocked.
            block.response = opened.response;
            try (Response response = opened.response) {
                block.check();
                identity(response);
                // A server whose file has changed answers If-Range with 200 instead of 206, so the
                // status test also catches a changed file.
                if (response.status != 206 || !opened.url.equals(resolved)
                        || !etag.equals(strongEtag(response.header("etag")))) {
                    throw new IOException("The video changed or stopped supporting ranges. "
                            + "Start casting again.");
                }
                long[] parsed = parseRange(response.header("content-range"));
                if (parsed[0] != first || parsed[1] != last || parsed[2] != length) {
                    throw new IOException("The video server returned an incorrect byte range.");
                }
                byte[] value = new byte[(int) (last - first + 1)];
                // This wrapper's check covers block cancellation, receiver disconnect and relay
                // state. Its acquire forwards to the outer control and refreshes lastActivity
                // before and after, so waiting on acquire does not read as idleness.
                exact(
                        response, value.length, new Control() {
                    @Override
                    public void check() throws IOException {
                        block.check();
                    }

                    @Override
                    public void acquire(int count) throws IOException {
                        block.check();
                        block.activity();
                        control.acquire(count, block::activity);
                        block.activity();
                    }
                },
                        value);
                return value;
            }
        } catch (IOException e) {
            // Only a failure not caused by close, block cancellation, receiver disconnect or
            // interrupt becomes terminalFailure; the transport is then cancelled, so other blocks
            // and new requests also fail.
            if (!closed.get() && !block.cancelled && !block.client.socket.isClosed()
                    && !Thread.currentThread().isInterrupted()) {
                terminalFailure = e.getMessage() == null
                        ? "The video source stopped. Start casting again." : e.getMessage();
                transport.cancel();
            }
            throw e;
        }
    }

    /**
     * Polls every 100 ms so that a closed client socket ends the wait. An IOException cause from
     * the fetch is rethrown as it is, and other causes are wrapped.
     */
    private static byte[] await(Future<byte[]> future, Client client) throws IOException {
        try {
            while (true) {
                client.check();
                try {
                    return future.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    // Keep polling so a receiver disconnect ends the wait.
                }
            }
        } catch (InterruptedException interrupt) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Casting stopped.");
        } catch (ExecutionException upstream) {
            if (upstream.getCause() instanceof IOException failure) {
                throw failure;
            }
            throw new IOException("Video fetch failed.", upstream.getCause());
        } catch (CancellationException cancelled) {
            throw new InterruptedIOException("Casting stopped.");
        }
    }

    /**
     * Stop signals come first as InterruptedIOException, then any recorded source failure, then
     * the caller's Control.
     */
    private void check() throws IOException {
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Casting stopped.");
        }
        if (!terminalFailure.isEmpty()) {
            throw new IOException(terminalFailure);
        }
        control.check();
    }

    /**
     * Reads exactly expected bytes, copying them into destination when it is not null. A
     * Content-Length header, if present, must equal expected. Each read count goes to
     * control.acquire, zero-length reads simply repeat, and after the span one further read must
     * report end of stream.
     */
    private static void exact(
            Response response, long expected, Control control, byte[] destination)
            throws IOException {
        String value = response.header("content-length");
        if (value != null && number(value) != expected) {
            throw new IOException("Video response length does not match its range.");
        }
        byte[] buffer = new byte[IO_CHUNK];
        long copied = 0;
        while (copied < expected) {
            control.check();
            int count = response.body.read(buffer, 0, (int) Math.min(buffer.length, expected - copied));
            if (count < 0) {
                throw new EOFException("Video response ended early.");
            }
            if (count == 0) {
                continue;
            }
            control.acquire(count);
            control.check();
            if (destination != null) {
                System.arraycopy(buffer, 0, destination, (int) copied, count);
            }
            copied += count;
        }
        control.check();
        // An extra byte is still passed to acquire before the response is rejected as longer than
        // its range.
        if (response.body.read() >= 0) {
            control.acquire(1);
            throw new IOException("Video response exceeded its range.");
        }
    }

    /**
     * Follows at most five redirects, six requests in all, and revalidates each hop with validUrl.
     * A 3xx response while redirect is 5, or one without Location, fails; 429 and 503 abort at
     * once.
     */
    private static Opened open(Transport transport, String initial, String agent, String range,
            String validator, Check control) throws IOException {
        String url = validUrl(initial);
        for (int redirect = 0; redirect <= 5; redirect++) {
            control.check();
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("User-Agent", agent);
            // Asking for identity encoding keeps range offsets on the raw file bytes; identity()
            // rejects any response that is encoded anyway.
            headers.put("Accept-Encoding", "identity");
            headers.put("Range", range);
            if (validator != null) {
                headers.put("If-Range", validator);
            }
            Response response = transport.open(url, headers, control);
            if (response.status == 429 || response.status == 503) {
                try {
                    response.close();
                } catch (IOException ignored) {
                }
                throw new IOException("The video server is busy or limiting requests. "
                        + "Stop casting and try again later.");
            }
            if (!Set.of(301, 302, 303, 307, 308).contains(response.status)) {
                return new Opened(url, response);
            }
            String location = response.header("location");
            response.close();
            if (location == null || redirect == 5) {
                throw new IOException("Too many or invalid video redirects.");
            }
            try {
                // A relative Location is resolved against the current URL, so "/v.mp4" keeps the
                // current host and scheme.
                url = validUrl(URI.create(url).resolve(location).toString());
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid video redirect.");
            }
        }
        throw new IOException("Too many video redirects.");
    }

    /**
     * Accepts only https with a host, no user info, and port 443, 8443 or none. Localhost-style
     * names are refused, and literal IP hosts must pass PublicAddressPolicy. Any fragment is
     * removed, and a null or malformed value becomes IOException.
     */
    static String validUrl(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443 && uri.getPort() != 8443) {
                throw new IOException("Use a public HTTPS video link on port443 or8443.");
            }
            String name = host.toLowerCase(Locale.ROOT);
            if (name.equals("localhost") || name.endsWith(".localhost") || name.endsWith(".local")) {
                throw new IOException("Private video source addresses are not supported.");
            }
            // Only hosts written as IP literals are checked here: an IPv6 form containing ':' or a
            // dotted digit string, which InetAddress.getByName parses without a DNS lookup.
            if ((host.contains(":") || host.matches("[0-9.]+"))
                    && !PublicAddressPolicy.allows(InetAddress.getByName(host))) {
                throw new IOException("Private video source addresses are not supported.");
            }
            // toASCIIString percent-encodes non-ASCII characters, so the stored and compared URL
            // is pure ASCII.
            String normalized = uri.toASCIIString();
            int fragment = normalized.indexOf('#');
            return fragment < 0 ? normalized : normalized.substring(0, fragment);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IOException("Invalid video address.");
        }
    }

    private static void identity(Response response) throws IOException {
        String encoding = response.header("content-encoding");
        if (encoding != null && !encoding.trim().equalsIgnoreCase("identity")) {
            throw new IOException("Compressed video range responses are unsupported.");
        }
    }

    /**
     * Returns the value unchanged, quotes included, only for a strong tag: quoted, 2 to 1024
     * characters long, with inner characters from 0x21 to 0xff other than a quote or DEL. A weak
     * tag such as W/"abc" fails the first-character test.
     */
    private static String strongEtag(String value) {
        if (value == null || value.length() < 2 || value.length() > 1024
                || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
            return null;
        }
        for (int index = 1; index < value.length() - 1; index++) {
            char character = value.charAt(index);
            if (character < 0x21 || character == '"' || character == 0x7f || character > 0xff) {
                return null;
            }
        }
        return value;
    }

    /**
     * "bytes 0-0/5000" gives [0, 0, 5000]; an end below the start, or a total not above the end,
     * is rejected.
     */
    private static long[] parseRange(String value) throws IOException {
        Matcher matcher = CONTENT_RANGE.matcher(value == null ? "" : value);
        if (!matcher.matches()) {
            throw new IOException("Invalid video Content-Range.");
        }
        long start = number(matcher.group(1)), end = number(matcher.group(2)),
                total = number(matcher.group(3));
        if (end < start || total <= end) {
            throw new IOException("Invalid video range bounds.");
        }
        return new long[] { start, end, total };
    }

    /**
     * Supports a single range only. With length 1000, "bytes=-500" gives [500, 999]; a suffix
     * larger than the length starts at 0, and "bytes=-0" fails. An end past the file is clipped to
     * length - 1.
     */
    static long[] clientRange(String value, long length) throws IOException {
        if (value == null) {
            return new long[] { 0, length - 1 };
        }
        if (!value.matches("bytes=[0-9]*-[0-9]*")) {
            throw new IOException("Use one byte range.");
        }
        // Splitting with limit -1 keeps empty parts, so "bytes=-" yields two empty strings; number
        // then rejects the empty suffix.
        String[] parts = value.substring(6).split("-", -1);
        if (parts[0].isEmpty()) {
            long suffix = number(parts[1]);
            if (suffix == 0) {
                throw new IOException("Empty range.");
            }
            return new long[] { Math.max(0, length - suffix), length - 1 };
        }
        long first = number(parts[0]);
        long last = parts[1].isEmpty() ? length - 1 : Math.min(number(parts[1]), length - 1);
        // With length 0, every explicit range fails here, while a missing Range gives [0, -1] and
        // an empty body.
        if (first >= length || last < first) {
            throw new IOException("Unsatisfiable range.");
        }
        return new long[] { first, last };
    }

    /**
     * Accepts ASCII digits only, so signs and spaces fail; a value too large for a long fails in
     * parseLong and also becomes IOException.
     */
    private static long number(String value) throws IOException {
        try {
            if (!value.matches("[0-9]+")) {
                throw new NumberFormatException();
            }
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid video byte count.");
        }
    }

    /**
     * The request line must have exactly three space-separated parts, an uppercase method and
     * HTTP/1.0 or 1.1. Header names are lowercased, values are trimmed, and a repeated name is
     * rejected. bytes counts the bytes read across all lines, and one 10-second deadline covers
     * the whole request.
     */
    private static Request readRequest(InputStream input) throws IOException {
        int[] bytes = new int[] { 0 };
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String[] first = line(input, bytes, deadline).split(" ", -1);
        if (first.length != 3 || !first[2].matches("HTTP/1\\.[01]") || !first[0].matches("[A-Z]+")) {
            throw new IOException("Invalid casting request.");
        }
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = line(input, bytes, deadline)).isEmpty();) {
            int separator = line.indexOf(':');
            if (separator < 1 || !line.substring(0, separator).matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+")) {
                throw new IOException("Invalid casting header.");
            }
            String name = line.substring(0, separator).toLowerCase(Locale.ROOT);
            if (headers.putIfAbsent(name, line.substring(separator + 1).trim()) != null) {
                throw new IOException("Repeated casting header.");
            }
        }
        return new Request(first[0], first[1], headers);
    }

    /**
     * Each line must end in CR LF; a bare LF is rejected as a control byte. The loop stops past
     * about 4 KiB per line or about 16 KiB in total. The deadline is checked only between reads,
     * so a silent peer is cut off by the socket timeout.
     */
    private static String line(InputStream input, int[] bytes, long deadline) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        while (value.size() <= 4096 && bytes[0] <= 16_384 && System.nanoTime() < deadline) {
            int next = input.read();
            if (next < 0) {
                throw new EOFException();
            }
            bytes[0]++;
            if (next == '\r') {
                if (input.read() != '\n') {
                    throw new IOException("Invalid line ending.");
                }
                bytes[0]++;
                return value.toString(StandardCharsets.US_ASCII.name());
            }
            if (next < 0x20 || next > 0x7e) {
                throw new IOException("Invalid casting header bytes.");
            }
            value.write(next);
        }
        throw new IOException("Casting headers too large or slow.");
    }

    /**
     * Every response closes the connection, forbids caching, carries the cross-origin headers for
     * the receiver, and states Content-Length, which is 0 for error replies; the extra headers
     * follow.
     */
    private static void status(OutputStream output, int code, String reason,
            Map<String, String> extra, long length) throws IOException {
        StringBuilder head = new StringBuilder().append("HTTP/1.1 ").append(code).append(' ')
                .append(reason).append("\r\n").append("Connection: close\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("Access-Control-Allow-Origin: *\r\n")
                .append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n")
                .append("Access-Control-Allow-Headers: Range, If-Range\r\n")
                .append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, ETag\r\n")
                .append("Access-Control-Allow-Private-Network: true\r\n")
                .append("Content-Length: ").append(length).append("\r\n");
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        // ISO-8859-1 maps each character to one byte, which suits the ASCII header text.
        output.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Threads are daemon threads named prefix-1, prefix-2 and so on, so they never keep the
     * process alive.
     */
    private static ThreadFactory threads(String prefix) {
        AtomicInteger next = new AtomicInteger();
        return command -> {
            Thread thread = new Thread(
                    command, prefix + "-" + next.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * The compare-and-set makes repeated calls return at once. Closing the server ends accept,
     * closing each client cancels its blocks, and shutdownNow interrupts any running workers.
     */
    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        ServerSocket accepted = server;
        if (accepted != null) {
            try {
                accepted.close();
            } catch (IOException ignored) {
            }
        }
        for (Client client : active) {
            client.close();
        }
        transport.cancel();
        upstream.shutdownNow();
        clients.shutdownNow();
        peers.shutdownNow();
        timer.shutdownNow();
    }

    /**
     * open performs one request with the given headers; the overload that takes a Check runs it
     * once before delegating. cancel aborts the transport's outstanding work.
     */
    public interface Transport {
        Response open(String url, Map<String, String> headers) throws IOException;

        default Response open(String url, Map<String, String> headers, Check control)
                throws IOException {
            control.check();
            return open(url, headers);
        }

        void cancel();
    }

    /**
     * exact calls check between reads and acquire with each count read; the overload that takes a
     * Check calls it before and after acquire.
     */
    public interface Control {
        void check() throws IOException;

        void acquire(int bytes) throws IOException;

        default void acquire(int bytes, Check control) throws IOException {
            control.check();
            acquire(bytes);
            control.check();
        }
    }

    public interface Check {
        void check() throws IOException;
    }

    /**
     * Header names are lowercased when stored and when looked up, so header("ETag") finds an
     * "etag" entry; close closes the connection object passed in, not body.
     */
    public static final class Response implements Closeable {
        public final int status;
        public final InputStream body;
        private final Map<String, String> headers = new HashMap<>();
        private final Closeable connection;

        public Response(int status, Map<String, String> headers, InputStream body,
                Closeable connection) {
            this.status = status;
            this.body = Objects.requireNonNull(body);
            this.connection = Objects.requireNonNull(connection);
            headers.forEach((key, value) -> this.headers.put(key.toLowerCase(Locale.ROOT), value));
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public void close() throws IOException {
            connection.close();
        }
    }

    private record Opened(String url, Response response) {
    }

    private record Request(String method, String target, Map<String, String> headers) {
    }

    /**
     * lastActivity is volatile because the handler and upstream threads write it while the timer
     * thread reads it. blocks is concurrent because the handler adds blocks while close may
     * iterate over them from other threads.
     */
    private final class Client {
        final Socket socket;
        final Set<Block> blocks = ConcurrentHashMap.newKeySet();
        volatile long lastActivity = System.nanoTime();

        Client(Socket socket) {
            this.socket = socket;
        }

        void check() throws IOException {
            if (socket.isClosed()) {
                throw new InterruptedIOException("Cast receiver disconnected.");
            }
        }

        /**
         * A byte from the receiver after its request closes the connection; end of stream stops
         * watching without closing; a timeout loops; any other IOException closes.
         */
        void watchDisconnect() {
            try {
                while (!socket.isClosed()) {
                    try {
                        if (socket.getInputStream().read() >= 0) {
                            close();
                        }
                        return;
                    } catch (SocketTimeoutException ignored) {
                    }
                }
            } catch (IOException ignored) {
                close();
            }
        }

        /**
         * Can be called from the timer, the watcher, relay close or the handler. Closing the
         * socket first makes every later Client.check throw before the blocks are cancelled.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            for (Block block : blocks) {
                block.cancel();
            }
        }
    }

    /**
     * One upstream range fetch. permit records whether the block holds a bufferedBlocks permit, so
     * the compare-and-set in release frees it at most once.
     */
    private final class Block implements Callable<byte[]> {
        final long start, end;
        final Client client;
        final AtomicBoolean permit = new AtomicBoolean();
        Future<byte[]> future;
        volatile Response response;
        volatile boolean cancelled, finished;

        Block(long start, long end, Client client) {
            this.start = start;
            this.end = end;
            this.client = client;
        }

        /**
         * The block joins the client's set before submission so Client.close can reach it; if
         * cancel ran before future was assigned, the new future is cancelled here.
         */
        void submit() throws IOException {
            client.blocks.add(this);
            check();
            future = upstream.submit(this);
            if (cancelled) {
                future.cancel(true);
            }
        }

        @Override
        public byte[] call() throws IOException {
            try {
                try {
                    // The upstream worker blocks here until fewer than eight bodies are buffered;
                    // after success it keeps the permit until handle has written the bytes.
                    bufferedBlocks.acquire();
                    permit.set(true);
                } catch (InterruptedException interrupt) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Casting stopped.");
                }
                check();
                byte[] value = chunk(start, end, this);
                // finished is set before cancelled is read, and cancel sets cancelled before
                // reading finished, so whichever side runs second releases the permit; the
                // compare-and-set keeps a release from happening twice.
                finished = true;
                if (cancelled) {
                    release();
                }
                return value;
            } catch (Throwable failure) {
                // On any failure the permit is returned at once, since no buffered body remains.
                finished = true;
                release();
                throw failure;
            }
        }

        void check() throws IOException {
            if (cancelled) {
                throw new InterruptedIOException("Video request ended.");
            }
            client.check();
            MediaRelay.this.check();
        }

        /**
         * Throws first if the block should stop, otherwise marks the client as active.
         */
        void activity() throws IOException {
            check();
            client.lastActivity = System.nanoTime();
        }

        void release() {
            if (permit.compareAndSet(true, false)) {
                bufferedBlocks.release();
            }
        }

        /**
         * Cancels the future with interruption and closes any open response to abort a blocked
         * read. The permit is released here only if call has already finished; otherwise call
         * releases it itself.
         */
        void cancel() {
            cancelled = true;
            Future<byte[]> pending = future;
            if (pending != null) {
                pending.cancel(true);
            }
            Response current = response;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ignored) {
                }
            }
            if (finished) {
                release();
            }
        }
    }
}
