/*
 * Runs a small HTTP forward proxy on a private IPv4 address (or, when allowed, loopback) and
 * serves a local pairing page from the same port. start binds the listener, schedules an idle
 * watchdog and starts an accept thread. Each accepted socket is registered under guard with an
 * activity timestamp and then handled by serve on the worker pool. serve parses the request
 * headers within size and time limits and routes local paths to handleLocal, where the page issues
 * a CSRF token and POST /pair checks the pairing code. Other requests are forwarded only for peer
 * addresses already paired: GET/HEAD go over HTTP on port 80, and CONNECT opens a tunnel on port
 * 443 or 8443 through the Connector. close stops everything for good: a closed instance cannot be
 * started again, and the pairing code bytes are zeroed.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Minimal HTTP forward proxy and local hotspot-sharing control page. */
public final class HotspotProxy implements AutoCloseable {
    /**
     * Extra filter applied in acceptLoop after the address-range check; a RuntimeException thrown
     * from it counts as a refusal.
     */
    public interface PeerPolicy { boolean allows(InetAddress address); }
    /**
     * Opens the upstream socket. connect treats a null result as a failure, and closes and rejects
     * a returned socket that is unconnected or already closed.
     */
    public interface Connector { Socket connect(String host, int port, Check check) throws IOException; }
    /**
     * connect supplies an implementation that throws once sharing stops, the client socket closes
     * or the thread is interrupted, and otherwise refreshes the connection's activity timestamp.
     */
    public interface Check { void check() throws IOException; }
    /**
     * Reads a pairing code from a "#code=" fragment and strips the fragment from the address bar.
     * It fills the field only when the code matches the same pattern the constructor enforces, and
     * wires the Copy buttons. respond's CSP allows scripts only by nonce, so this must be emitted
     * with the nonce of the same response.
     */
    private static final String PAGE_SCRIPT =
            "(function(){var fragment=location.hash.slice(1);var code=fragment.indexOf('code=')===0?fragment.slice(5):'';"
                    + "try{history.replaceState(null,'',location.pathname+location.search);}catch(e){}"
                    + "var field=document.getElementById('pair-code');if(field&&/^[A-Za-z0-9_-]{16,128}$/.test(code)){field.value=code;}"
                    + "document.querySelectorAll('[data-copy]').forEach(function(button){button.addEventListener('click',function(){"
                    + "var value=document.getElementById(button.getAttribute('data-copy'));value.focus();value.select();"
                    + "if(navigator.clipboard&&window.isSecureContext){navigator.clipboard.writeText(value.value).catch(function(){});}"
                    + "else{try{document.execCommand('copy');}catch(e){}}"
                    + "});});})();";
    /**
     * Shared page head; its inline styles rely on the 'unsafe-inline' style-src in respond's CSP.
     */
    private static final String PAGE_START =
            "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
            + "content=\"width=device-width,initial-scale=1\"><title>The Amazing Browser \u00b7 Hotspot</title><style>"
            + "*{box-sizing:border-box}body{margin:0;background:#f0f5f4;color:#163633;font:17px/1.5 system-ui,sans-serif}"
            + "main{max-width:38rem;margin:2rem auto;padding:1.5rem;background:#fff;border-radius:1.25rem;"
            + "box-shadow:0 8px 32px #16363310}h1{font-size:1.8rem;line-height:1.2;margin:0 0 1rem}"
            + "h2{font-size:1.25rem;margin:1.8rem 0 .5rem}p{margin:.75rem 0}label{display:block;font-weight:600}"
            + "input,button{font:inherit;border-radius:.6rem;padding:.65rem .8rem}"
            + "input{display:block;width:100%;margin:.3rem 0 .65rem;border:1px solid #b4c8c5;color:#163633;"
            + "background:#f7faf9}button{border:0;background:#176a60;color:white;cursor:pointer;min-height:44px}"
            + "input:focus,button:focus,a:focus,summary:focus{outline:3px solid #e4a82b;outline-offset:2px}"
            + ".setting{margin:1rem 0}.setting button{background:#e0efec;color:#15584f}.note,details{font-size:.93rem;color:#42635f}"
            + "details{margin-top:1.5rem;padding-top:1rem;border-top:1px solid #dce7e5}summary{cursor:pointer;font-weight:600}"
            + "a{color:#176a60}@media(max-width:640px){main{margin:0;min-height:100vh;border-radius:0;padding:1.35rem}}"
            + "</style></head><body><main>";
    /**
     * Total bytes per header block, counting CR and LF, enforced through Budget in readLine.
     */
    private static final int MAX_HEADER = 32 * 1024;
    /**
     * Longest single header line in bytes, excluding its CRLF.
     */
    private static final int MAX_LINE = 8 * 1024;
    private static final int MAX_FIELDS = 100;
    /**
     * Caps concurrently accepted client sockets and also the number of outstanding pairing
     * challenges.
     */
    private static final int MAX_CLIENTS = 32;
    private static final int MAX_PEERS = 16;
    /**
     * Idle limit used by the watchdog, by tunnels and as the socket read timeout after headers are
     * read.
     */
    private static final int IDLE_MS = 60_000;
    /**
     * Hop-by-hop headers that appendHeaders never forwards in either direction; proxy credentials
     * are dropped too.
     */
    private static final Set<String> HOP = new HashSet<>(Arrays.asList("connection", "proxy-connection",
            "keep-alive", "te", "trailer", "transfer-encoding", "upgrade", "proxy-authorization",
            "proxy-authenticate"));

    /**
     * Guards sockets, socketActivity, peers, challenges, the pairing rate-limit fields and the
     * start/close transition.
     */
    private final Object guard = new Object();
    private final Set<Socket> sockets = new HashSet<>();
    /**
     * Client sockets get their own timestamp. connect registers the upstream socket with the
     * client's same AtomicLong, so traffic on either side keeps both alive for the watchdog.
     */
    private final Map<Socket, AtomicLong> socketActivity = new HashMap<>();
    private final Set<String> peers = new HashSet<>();
    /**
     * One CSRF token per client address. Insertion order lets handleLocal evict the first-inserted
     * entry when the map is full; re-putting an existing key keeps its original position.
     */
    private final LinkedHashMap<String, Challenge> challenges = new LinkedHashMap<>();
    /**
     * Counts client sockets from acceptance until serve's finally block, or until a pool
     * rejection; upstream sockets are not counted.
     */
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicLong downloaded = new AtomicLong();
    private final AtomicLong uploaded = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /**
     * With no core threads and a SynchronousQueue nothing is queued: execute either reaches a
     * thread or throws RejectedExecutionException once 64 threads are busy. The cap is twice
     * MAX_CLIENTS because each CONNECT tunnel takes a second worker.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(0, 2 * MAX_CLIENTS, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), runnable -> daemon(runnable, "hotspot-proxy-worker"));
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(
            runnable -> daemon(runnable, "hotspot-proxy-timeouts"));
    private final InetAddress bindAddress;
    private final int requestedPort;
    /**
     * Starts as the requested port and becomes the real port after bind, so a request for port 0
     * reports the ephemeral port. authority() and origin() use it, so the Host check matches what
     * the page displays.
     */
    private volatile int boundPort;
    /**
     * Held as UTF-8 bytes for the byte comparison in equal; close overwrites it with zeros.
     */
    private final byte[] pairingCode;
    private final Connector connector;
    private final PeerPolicy peerPolicy;
    private volatile boolean running;
    private volatile boolean closed;
    private volatile ServerSocket server;
    /**
     * Pairing attempts are counted in fixed one-second windows that begin at pairWindow; zero
     * means no window has started yet.
     */
    private int pairAttempts;
    private long pairWindow;

    public HotspotProxy(Inet4Address bindAddress, int requestedPort, String pairingCode,
                        Connector connector, PeerPolicy peerPolicy) {
        // The public constructor never permits a loopback listener.
        this(bindAddress, requestedPort, pairingCode, connector, peerPolicy, false);
    }

    /** Accepts private IPv4 listeners, and a loopback listener only when allowLoopback is set. */
    HotspotProxy(InetAddress bindAddress, int requestedPort, String pairingCode,
                 Connector connector, PeerPolicy peerPolicy, boolean allowLoopback) {
        if (!(bindAddress instanceof Inet4Address) || !privateAddress(bindAddress)
                && !(allowLoopback && bindAddress.isLoopbackAddress()))
            throw new IllegalArgumentException("An explicit private IPv4 address is required.");
        // Port 0 is accepted and asks for an ephemeral port. The pairing code needs 16 to 128
        // URL-safe characters, the same rule PAGE_SCRIPT applies.
        if (requestedPort < 0 || requestedPort > 65_535
                || connector == null || peerPolicy == null || pairingCode == null
                || !pairingCode.matches("[A-Za-z0-9_-]{16,128}")) {
            throw new IllegalArgumentException("Invalid proxy configuration.");
        }
        this.bindAddress = bindAddress;
        this.requestedPort = requestedPort;
        this.boundPort = requestedPort;
        this.pairingCode = pairingCode.getBytes(StandardCharsets.UTF_8);
        this.connector = connector;
        this.peerPolicy = peerPolicy;
    }

    /**
     * Can succeed only once. If bind fails, the socket is closed and running stays false, so start
     * may be retried. server and boundPort are assigned before running is set and before the
     * accept thread starts, so acceptLoop never sees a null server.
     */
    public void start() throws IOException {
        synchronized (guard) {
            if (closed || running) throw new IOException("Proxy session cannot be started again.");
            ServerSocket listner = new ServerSocket();
            try { listner.bind(new InetSocketAddress(bindAddress, requestedPort), 32); }
            catch (IOException e) { closeQuietly(listner); throw e; }
            server = listner;
            boundPort = listner.getLocalPort();
            running = true;
            // Checks for idle sockets every second, starting one second after start.
            watchdog.scheduleWithFixedDelay(this::expireIdleSockets, 1, 1, TimeUnit.SECONDS);
            daemon(this::acceptLoop, "hotspot-proxy-listener").start();
        }
    }

    public int port() { return boundPort; }
    public boolean isRunning() { return running; }
    public int clientCount() { synchronized (guard) { return peers.size(); } }
    /**
     * Reports zero once stopped, even while workers are still unwinding.
     */
    public int activeConnections() { return running ? active.get() : 0; }
    public long downloadedBytes() { return downloaded.get(); }
    public long uploadedBytes() { return uploaded.get(); }

    /**
     * Loops until running turns false or accept throws; close closes the listener, which makes
     * accept throw. The finally block closes the whole session whenever the listener ends for any
     * reason.
     */
    private void acceptLoop() {
        try {
            while (running) {
                Socket socket = server.accept();
                boolean allowed;
                try {
                    // A loopback listener admits only loopback peers, and any other listener
                    // admits only private IPv4 peers; peerPolicy then has the final say.
                    allowed = (bindAddress.isLoopbackAddress()
                            ? socket.getInetAddress().isLoopbackAddress()
                            : privateAddress(socket.getInetAddress()))
                            && peerPolicy.allows(socket.getInetAddress());
                } catch (RuntimeException ignored) {
                    allowed = false;
                }
                // The check and the registration share one guard block, so close cannot run
                // between them. Refused sockets are closed without any reply.
                synchronized (guard) {
                    if (!running || !allowed || active.get() >= MAX_CLIENTS) {
                        closeQuietly(socket);
                        continue;
                    }
                    sockets.add(socket);
                    active.incrementAndGet();
                    socketActivity.put(socket, new AtomicLong(System.nanoTime()));
                }
                // If the pool refuses the task, serve's finally block never runs, so the socket is
                // released and the count decremented here instead.
                try { workers.execute(() -> serve(socket)); }
                catch (RejectedExecutionException rejected) {
                    forget(socket);
                    active.decrementAndGet();
                }
            }
        } catch (IOException ignored) { }
        finally { close(); }
    }

    /**
     * Request headers are read under a 5 s per-read timeout and the 15 s Budget deadline; after
     * that, reads use IDLE_MS. Errors become plain-text replies only until something has been sent
     * to the client.
     */
    private void serve(Socket socket) {
        // Once a response or tunnel has started, failures close the connection without an error reply.
        boolean started = false;
        Socket upstream = null;
        try {
            AtomicLong activity;
            synchronized (guard) { activity = socketActivity.get(socket); }
            // The watchdog or close may have dropped the socket before this worker started;
            // returning still runs the finally block.
            if (!running || activity == null) return;
            socket.setSoTimeout(5_000);
            InputStream client = trackedInput(socket, activity);
            OutputStream clientOut = trackedOutput(socket, activity);
            Headers request = readHeaders(client, false);
            socket.setSoTimeout(IDLE_MS);
            String[] line = request.first.split(" ", -1);
            if (line.length != 3 || !token(line[0])
                    || !"HTTP/1.1".equals(line[2]) && !"HTTP/1.0".equals(line[2]))
                throw problem(400, "Invalid request line.");
            String method = line[0];
            String target = line[1];
            // single throws a 400 Problem when Host appears twice.
            String hostHeader = request.single("host");
            if (hostHeader == null || hostHeader.length() == 0)
                throw problem(400, "One Host header is required.");
            // Proxied request bodies are never read, so chunked bodies, Expect and upgrades are
            // refused outright. Content-Length is checked only after local routing, because /pair
            // carries a body.
            if (request.has("transfer-encoding") || request.has("expect") || request.has("upgrade"))
                throw problem(400, "Request bodies, expectations and upgrades are unsupported.");
            String requestLength = request.single("content-length");
            // Any origin-form target starting with "/" is local, as is an absolute URL to this
            // proxy's own origin.
            String local = localTarget(target);
            if (local != null) {
                handleLocal(socket, request, method, local, hostHeader, requestLength, client, clientOut);
                return;
            }
            // Only the exact text "0" is accepted; "00" is refused.
            if (requestLength != null && !"0".equals(requestLength))
                throw problem(400, "HTTP request bodies are unsupported.");
            // Authorization is by the peer's IP address string, which is exactly what pairing adds
            // to peers.
            synchronized (guard) {
                if (!peers.contains(socket.getInetAddress().getHostAddress()))
                    throw problem(403, "Open " + origin() + "/ to pair first.");
            }
            Authority destination;
            if ("CONNECT".equals(method)) {
                // An authority without a colon is refused. For "host:" the empty port fails inside
                // nonnegative.
                if (target.indexOf(':') < 0)
                    throw problem(400, "CONNECT requires an explicit port.");
                // The Host header must name the same host and port, and the port must be 443 or
                // 8443. Example: "CONNECT example.com:443" with "Host: example.com" passes,
                // because the Host header defaults to 443.
                destination = authority(target, 443);
                Authority requestDestination = authority(hostHeader, 443);
                if (!destination.same(requestDestination)
                        || destination.port != 443 && destination.port != 8_443)
                    throw problem(400, "CONNECT requires matching host on port 443 or 8443.");
                // The upstream connection is opened before the 200 is written, so a connect
                // failure can still produce a 502.
                upstream = connect(destination, activity, socket);
                String say = "HTTP/1.1 200 Connection Established\r\n\r\n";
                clientOut.write(say.getBytes(StandardCharsets.US_ASCII));
                clientOut.flush();
                started = true;
                tunnel(socket, upstream, activity);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method))
                throw problem(405, "Only HTTP GET/HEAD and HTTPS CONNECT are supported.");
            URI uri;
            try { uri = new URI(target); }
            catch (URISyntaxException e) { throw problem(400, "Invalid destination URL."); }
            // Only http URLs with an authority are proxied; embedded credentials and fragments are
            // refused.
            if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getRawAuthority() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null)
                throw problem(400, "Use an absolute HTTP URL or HTTPS CONNECT.");
            destination = authority(uri.getRawAuthority(), 80);
            if (destination.port != 80 || !destination.same(authority(hostHeader, 80)))
                throw problem(400, "HTTP requires matching host on port 80.");
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            // Despite its name, this holds the path plus the query, for example "/a?b=1".
            String query = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
            // The request is rebuilt as HTTP/1.1 with Connection: close, so a response without a
            // length ends when the upstream closes. Host comes from header(), which drops ":80".
            StringBuilder upstreamRequest = new StringBuilder().append(method).append(' ').append(query)
                    .append(" HTTP/1.1\r\nHost: ").append(destination.header()).append("\r\nConnection: close\r\n");
            // The client's Host and Content-Length are replaced, along with hop-by-hop headers and
            // any names listed in Connection.
            appendHeaders(upstreamRequest, request, new HashSet<>(Arrays.asList("host", "content-length")));
            upstreamRequest.append("\r\n");
            upstream = connect(destination, activity, socket);
            OutputStream upstreamOut = trackedOutput(upstream, activity);
            // readLine decoded header bytes as ISO-8859-1, so encoding back the same way
            // reproduces the original bytes.
            byte[] upstreamBytes = upstreamRequest.toString().getBytes(StandardCharsets.ISO_8859_1);
            upstreamOut.write(upstreamBytes);
            upstreamOut.flush();
            // Counts only header bytes here; tunnel bytes are counted in relay.
            uploaded.addAndGet(upstreamBytes.length);
            // The upstream headers get the same 5 s per-read limit plus a 15 s Budget for each
            // header block.
            upstream.setSoTimeout(5_000);
            InputStream upstreamIn = trackedInput(upstream, activity);
            Headers response = readHeaders(upstreamIn, true);
            int status = status(response.first);
            // Up to five interim 1xx responses are skipped, and a sixth fails. For example, "100
            // Continue" followed by "200" reads a second header block. 101 is refused because
            // upgrades are unsupported.
            for (int informational = 0; status >= 100 && status < 200; informational++) {
                if (status == 101 || informational >= 5) throw problem(502, "Unsupported upstream response.");
                response = readHeaders(upstreamIn, true);
                status = status(response.first);
            }
            upstream.setSoTimeout(IDLE_MS);
            String transferEncoding = response.single("transfer-encoding");
            String responseLengthText = response.single("content-length");
            // Only a bare "chunked" (any case) is accepted, so "gzip, chunked" fails; a response
            // carrying both framing headers is refused.
            if (transferEncoding != null && !"chunked".equalsIgnoreCase(transferEncoding))
                throw problem(502, "Unsupported upstream framing.");
            if (transferEncoding != null && responseLengthText != null)
                throw problem(502, "Ambiguous upstream framing.");
            // -1 makes copyBody read until the upstream closes.
            long responseLength = responseLengthText == null ? -1 : nonnegative(responseLengthText, 502);
            Set<String> serial = new HashSet<>();
            if (transferEncoding != null) serial.add("content-length");
            // transfer-encoding is in HOP and is dropped. copyChunked forwards only decoded chunk
            // data, so the client sees a body ended by the connection close announced below.
            StringBuilder forwarded = new StringBuilder(response.first).append("\r\n");
            appendHeaders(forwarded, response, serial);
            forwarded.append("Connection: close\r\n\r\n");
            byte[] forwardedBytes = forwarded.toString().getBytes(StandardCharsets.ISO_8859_1);
            clientOut.write(forwardedBytes);
            // Counts header bytes here; body bytes are counted in copyBody.
            downloaded.addAndGet(forwardedBytes.length);
            started = true;
            // HEAD responses and 204 and 304 carry no body, so only headers are forwarded.
            if (!"HEAD".equals(method) && status != 204 && status != 304) {
                if (transferEncoding != null) copyChunked(upstreamIn, clientOut);
                else copyBody(upstreamIn, clientOut, responseLength);
            }
            clientOut.flush();
        } catch (SocketTimeoutException e) {
            if (!started) respondQuietly(socket, 408, "Request timed out.");
        } catch (Problem e) {
            if (!started) respondQuietly(socket, e.status, e.getMessage());
        } catch (IOException | RuntimeException e) {
            if (!started && running)
                respondQuietly(socket, 502, "The selected connection or destination is unavailable.");
        } finally {
            // Runs once per socket handed to the pool, balancing acceptLoop's increment of active.
            if (upstream != null) forget(upstream);
            forget(socket);
            active.decrementAndGet();
        }
    }

    /**
     * The Check lambda lets a blocking connector give up when sharing stops or the client leaves.
     * The upstream is registered under guard with the client's activity counter, so both the
     * watchdog and close reach it.
     */
    private Socket connect(Authority destination, AtomicLong activity, Socket client) throws IOException {
        if (!running) throw new IOException("Sharing stopped.");
        Socket upstream = connector.connect(destination.host, destination.port, () -> {
            if (!running || client.isClosed() || Thread.currentThread().isInterrupted())
                throw new IOException("Sharing stopped.");
            activity.set(System.nanoTime());
        });
        if (upstream == null) throw new IOException("No upstream socket.");
        synchronized (guard) {
            if (!running || !upstream.isConnected() || upstream.isClosed()) {
                closeQuietly(upstream);
                throw new IOException("Sharing stopped or connection unavailable.");
            }
            sockets.add(upstream);
            socketActivity.put(upstream, activity);
        }
        // If setting the timeout fails, forget unregisters and closes the new socket before
        // rethrowing.
        try {
            upstream.setSoTimeout(IDLE_MS);
        } catch (IOException e) {
            forget(upstream);
            throw e;
        }
        return upstream;
    }

    /**
     * The 1 s read timeouts let both relay loops notice when running turns false and check
     * idleness often. The client-to-upstream direction runs on another worker, while this thread
     * copies upstream-to-client and then waits for the other direction.
     */
    private void tunnel(Socket client, Socket upstream, AtomicLong activity) throws IOException {
        client.setSoTimeout(1_000);
        upstream.setSoTimeout(1_000);
        CountDownLatch peerDone = new CountDownLatch(1);
        try { workers.execute(() -> {
            // An error in this direction closes both sockets, which also ends the relay on the
            // current thread.
            try { relay(client, upstream, uploaded, activity); }
            catch (IOException e) { closeQuietly(client); closeQuietly(upstream); }
            finally { peerDone.countDown(); }
        }); } catch (RejectedExecutionException e) { throw new IOException("Sharing stopped."); }
        relay(upstream, client, downloaded, activity);
        try {
            // Stops waiting once running turns false or the other direction finishes; it throws if
            // neither side has moved for IDLE_MS.
            while (running && !peerDone.await(1, TimeUnit.SECONDS)) {
                if (System.nanoTime() - activity.get() >= TimeUnit.MILLISECONDS.toNanos(IDLE_MS))
                    throw new SocketTimeoutException("Tunnel idle.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Sharing stopped.");
        }
    }

    /**
     * Copies until end of stream, then half-closes the destination with shutdownOutput so the
     * opposite direction can keep going. A read timeout is tolerated while the shared timestamp is
     * recent. Example: a timeout 20 s after the last byte on either side continues, and one at 60
     * s rethrows.
     */
    private void relay(Socket from, Socket to, AtomicLong counter, AtomicLong activity)
            throws IOException {
        byte[] bytes = new byte[8_192];
        InputStream input = trackedInput(from, activity);
        OutputStream output = trackedOutput(to, activity);
        while (running) {
            int read;
            try { read = input.read(bytes); }
            catch (SocketTimeoutException e) {
                if (System.nanoTime() - activity.get() < TimeUnit.MILLISECONDS.toNanos(IDLE_MS)) continue;
                throw e;
            }
            if (read < 0) {
                to.shutdownOutput();
                return;
            }
            if (read == 0) continue;
            activity.set(System.nanoTime());
            output.write(bytes, 0, read);
            output.flush();
            counter.addAndGet(read);
            activity.set(System.nanoTime());
        }
        // Reached only when running turned false mid-copy.
        throw new IOException("Sharing stopped.");
    }

    private void handleLocal(Socket socket, Headers request, String method, String target,
                             String host, String contentLength, InputStream input,
                             OutputStream output) throws IOException {
        if (!authority().equals(host)) throw problem(403, "Open the address displayed on the phone.");
        String address = socket.getInetAddress().getHostAddress();
        if ("GET".equals(method) && "/".equals(target)) {
            if (contentLength != null && !"0".equals(contentLength))
                throw problem(400, "Unexpected request body.");
            String csrf;
            boolean paired;
            synchronized (guard) {
                long now = System.nanoTime();
                // Drops tokens older than five minutes. If 32 other addresses still hold tokens,
                // it evicts the first-inserted one to make room.
                Iterator<Challenge> values = challenges.values().iterator();
                while (values.hasNext()) if (now - values.next().created > TimeUnit.MINUTES.toNanos(5)) values.remove();
                if (challenges.size() >= MAX_CLIENTS && !challenges.containsKey(address))
                    challenges.remove(challenges.keySet().iterator().next());
                // Each page load replaces this address's token, which also serves as the script
                // nonce for this response.
                csrf = nonce();
                challenges.put(address, new Challenge(csrf, now));
                // A token is issued even to paired devices, but the form is shown only to unpaired
                // ones.
                paired = peers.contains(address);
            }
            StringBuilder html = new StringBuilder(PAGE_START)
                    .append("<h1>Hotspot sharing</h1>");
            if (paired) {
                html.append("<p>This device is paired.</p>");
            } else {
                html.append("<p>Scan the QR code on the phone, or enter its pairing code. Then tap Pair device.</p>")
                        .append("<form method=\"post\" action=\"/pair\"><input type=\"hidden\" name=\"csrf\" value=\"")
                        .append(csrf)
                        .append("\"><label>Pairing code <input id=\"pair-code\" name=\"code\" autocomplete=\"off\" maxlength=\"128\" required></label>")
                        .append("<button type=\"submit\">Pair device</button></form>");
            }
            html.append(proxyInstructions()).append(sharingDetails())
                    .append("</main><script nonce=\"").append(csrf).append("\">")
                    .append(PAGE_SCRIPT).append("</script></body></html>");
            respond(output, 200, "text/html; charset=utf-8", html.toString(), csrf);
        } else if ("/pair".equals(target)) {
            if (!"POST".equals(method)) throw problem(405, "Pair using the local form.");
            // The Origin header must be present and equal this proxy's origin. Sec-Fetch-Site is
            // optional, but if sent it must be same-origin.
            if (!origin().equals(request.single("origin")))
                throw problem(403, "Pair using the local form.");
            String fetchSite = request.single("sec-fetch-site");
            if (fetchSite != null && !"same-origin".equals(fetchSite))
                throw problem(403, "Pair using the local form.");
            String type = request.single("content-type");
            // The value is lowercased before matching, so "application/x-www-form-urlencoded;
            // charset=UTF-8" passes.
            if (type == null
                    || !type.toLowerCase(Locale.ROOT).matches("application/x-www-form-urlencoded(?:;\\s*charset=utf-8)?"))
                throw problem(415, "Use the pairing form.");
            // A missing Content-Length becomes -1 and is refused as 413; the body must be 1 to
            // 2048 bytes.
            long length = contentLength == null ? -1 : nonnegative(contentLength, 400);
            if (length < 1 || length > 2_048) throw problem(413, "Pairing form is too large or missing.");
            // One limit shared by all addresses: the eleventh POST within one second gets 429.
            // Attempts are counted before the body is read, so malformed forms count too.
            synchronized (guard) {
                long now = System.nanoTime();
                if (pairWindow == 0 || now - pairWindow >= TimeUnit.SECONDS.toNanos(1)) {
                    pairWindow = now;
                    pairAttempts = 0;
                }
                if (++pairAttempts > 10) throw problem(429, "Too many pairing attempts. Wait a moment.");
            }
            // Each read has a 5 s timeout, and readFully adds a 10 s overall deadline.
            socket.setSoTimeout(5_000);
            byte[] body = new byte[(int) length];
            readFully(input, body);
            Map<String, String> form = new LinkedHashMap<>();
            try {
                // Accepts "code=...&csrf=..." in either order. Every pair needs "=", only those
                // two names are allowed, and each at most once. URLDecoder's
                // IllegalArgumentException on bad escapes maps to the same 400. A missing field
                // gets through here and fails in equal.
                String[] pairs = new String(body, StandardCharsets.UTF_8).split("&", -1);
                for (String pair : pairs) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length != 2) throw new IllegalArgumentException();
                    String name = URLDecoder.decode(parts[0], "UTF-8");
                    String value = URLDecoder.decode(parts[1], "UTF-8");
                    if (!"code".equals(name) && !"csrf".equals(name) || form.put(name, value) != null)
                        throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) { throw problem(400, "Invalid pairing form."); }
            synchronized (guard) {
                Challenge challenge = challenges.get(address);
                // The token must belong to this address and be under five minutes old.
                boolean valid = challenge != null
                        && System.nanoTime() - challenge.created < TimeUnit.MINUTES.toNanos(5)
                        && equal(challenge.token.getBytes(StandardCharsets.UTF_8), form.get("csrf"));
                // The non-short-circuit & evaluates the pairing-code comparison even when the
                // token check has already failed.
                valid = valid & equal(pairingCode, form.get("code"));
                if (!valid || !running)
                    throw problem(403, "Pairing failed. Reopen the local page and try again.");
                // Re-pairing an address that is already paired does not count against MAX_PEERS.
                // Removing the challenge makes each token single-use.
                if (!peers.contains(address) && peers.size() >= MAX_PEERS)
                    throw problem(429, "The session has reached its paired-device limit.");
                peers.add(address);
                challenges.remove(address);
            }
            // The result page has no form, so this fresh value serves only as the script nonce.
            String csp = nonce();
            StringBuilder paired = new StringBuilder(PAGE_START)
                    .append("<h1>Device paired</h1><p>One more step to start browsing through your phone.</p>")
                    .append(proxyInstructions()).append(sharingDetails())
                    .append("<p><a href=\"/\">Setup details</a></p></main><script nonce=\"").append(csp)
                    .append("\">").append(PAGE_SCRIPT).append("</script></body></html>");
            respond(output, 200, "text/html; charset=utf-8", paired.toString(), csp);
        } else throw problem(404, "Page not found.");
    }

    /**
     * 24 random bytes encode to 32 base64url characters, which need no escaping in HTML attributes
     * or the CSP header.
     */
    private String nonce() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Uses the bound port, so an ephemeral port is shown correctly.
     */
    private String proxyInstructions() {
        return "<h2>Next: set your device's proxy</h2>"
                + "<p>In this device's Wi-Fi or browser settings, choose Manual proxy and enter:</p>"
                + "<div class=\"setting\"><label>Host <input id=\"proxy-host\" readonly value=\"" + bindAddress.getHostAddress()
                + "\"></label> <button type=\"button\" data-copy=\"proxy-host\">Copy host</button></div>"
                + "<div class=\"setting\"><label>Port <input id=\"proxy-port\" readonly value=\"" + port()
                + "\"></label> <button type=\"button\" data-copy=\"proxy-port\">Copy port</button></div>"
                + "<p>Save the proxy settings, then open a website. If a Copy button is unavailable, select and copy the text.</p>"
                + "<p class=\"note\">Works with browsers and apps that use your device's proxy setting. "
                + "Remove this proxy when you finish: change it back to None.</p>";
    }

    private static String sharingDetails() {
        return "<details><summary>How sharing works</summary>"
                + "<p>Only proxy-aware HTTP(S) apps use this connection. HTTP supports GET and HEAD; HTTPS uses an encrypted tunnel without certificate interception.</p>"
                + "<p>Separate connections can use different available paths. A single connection is not combined across paths.</p>"
                + "<p>Use only devices you trust on a password-protected hotspot. Pairing authorizes this device's local IP address. Paired addresses expire when sharing stops. Stop and restart sharing to clear all paired devices.</p></details>";
    }

    private String localTarget(String target) {
        if (target.startsWith("/")) return target;
        return target.startsWith(origin() + "/") ? target.substring(origin().length()) : null;
    }

    private String authority() { return bindAddress.getHostAddress() + ":" + port(); }
    private String origin() { return "http://" + authority(); }

    /**
     * Matches the private IPv4 ranges 10/8, 172.16/12 and 192.168/16; loopback is not included.
     */
    private static boolean privateAddress(InetAddress address) {
        if (!(address instanceof Inet4Address)) return false;
        byte[] b = address.getAddress();
        int first = b[0] & 0xff;
        int second = b[1] & 0xff;
        return first == 10 || first == 172 && second >= 16 && second <= 31
                || first == 192 && second == 168;
    }

    /**
     * MessageDigest.isEqual compares the arrays without stopping at the first mismatch. A null
     * value is compared as an empty string, which fails against the non-empty code or token.
     */
    private static boolean equal(byte[] expected, String actual) {
        return MessageDigest.isEqual(expected, (actual == null ? "" : actual).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hosts reach here already lowercased, and same also ignores case. header() omits the port
     * only when it is 80.
     */
    private static final class Authority {
        final String host; final int port;
        Authority(String host, int port) { this.host = host; this.port = port; }
        boolean same(Authority other) { return port == other.port && host.equalsIgnoreCase(other.host); }
        String header() { return host + (port == 80 ? "" : ":" + port); }
    }

    /**
     * Refuses userinfo ("@"), bracketed IPv6 and more than one colon, then enforces DNS label
     * rules: no empty label, none over 63 characters, no leading or trailing hyphen. Examples:
     * "Example.COM:8443" gives example.com and 8443; "a..b" fails; the port must be 1 to 65535.
     */
    private static Authority authority(String value, int defaultPort) throws Problem {
        if (value == null || value.length() > 259 || value.indexOf('@') >= 0 || value.indexOf('[') >= 0)
            throw problem(400, "Invalid destination host.");
        String[] parts = value.split(":", -1);
        if (parts.length > 2 || parts[0].isEmpty() || parts[0].length() > 253)
            throw problem(400, "Invalid destination host.");
        String host = parts[0].toLowerCase(Locale.ROOT);
        if (!host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?"))
            throw problem(400, "Invalid destination host.");
        for (String label : host.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-"))
                throw problem(400, "Invalid destination host.");
        }
        long port = parts.length == 1 ? defaultPort : nonnegative(parts[1], 400);
        if (port < 1 || port > 65_535) throw problem(400, "Invalid destination port.");
        return new Authority(host, (int) port);
    }

    private static Problem problem(int status, String message) { return new Problem(status, message); }

    /**
     * Carries the HTTP status that serve sends back when the failure happens before any response
     * has started.
     */
    private static final class Problem extends IOException {
        final int status;
        Problem(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Names are lowercased and values trimmed. error is the status used for header faults: 400 for
     * requests, 502 for upstream responses.
     */
    private static final class Headers {
        final List<String[]> fields = new ArrayList<>();
        final String first;
        final int error;

        Headers(String first, int error) { this.first = first; this.error = error; }

        boolean has(String name) {
            for (String[] field : fields) if (field[0].equals(name)) return true;
            return false;
        }

        /**
         * Returns null when the header is absent and throws when it appears twice, so framing and
         * control headers have exactly one meaning.
         */
        String single(String name) throws Problem {
            String value = null;
            for (String[] field : fields) {
                if (!field[0].equals(name)) continue;
                if (value != null) throw problem(error, "Duplicate framing or control header.");
                value = field[1];
            }
            return value;
        }
    }

    /**
     * One Budget covers every line of a header block: a byte count checked against MAX_HEADER and
     * a deadline 15 s after creation.
     */
    private static final class Budget {
        int bytes;
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
    }

    /**
     * The first line must not be empty. Each field needs a token name before a colon at index 1 or
     * later, so folded continuation lines fail. Tabs are the only control characters allowed in
     * values. A 101st field gives 431 for requests or 502 for responses.
     */
    private static Headers readHeaders(InputStream input, boolean response) throws IOException {
        int error = response ? 502 : 400;
        Budget budget = new Budget();
        Headers headers = new Headers(readLine(input, budget, error), error);
        if (headers.first.length() == 0) throw problem(error, "Empty message.");
        int count = 0;
        for (;;) {
            String line = readLine(input, budget, error);
            if (line.isEmpty()) return headers;
            if (count++ >= MAX_FIELDS)
                throw problem(response ? 502 : 431, "Too many headers.");
            int colon = line.indexOf(':');
            if (colon < 1 || !token(line.substring(0, colon)))
                throw problem(error, "Invalid header.");
            String value = line.substring(colon + 1).trim();
            for (int index = 0; index < value.length(); index++) {
                char c = value.charAt(index);
                if (c < 0x20 && c != '\t') throw problem(error, "Invalid header.");
            }
            headers.fields.add(new String[] {
                    line.substring(0, colon).toLowerCase(Locale.ROOT), value });
        }
    }

    /**
     * Reads one byte at a time and accepts only CRLF endings; bare LF, NUL, DEL and control bytes
     * other than tab are refused. The deadline is checked around each blocking read, so a slow
     * sender is caught after its next byte or after the socket timeout.
     */
    private static String readLine(InputStream input, Budget budget, int error) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (;;) {
            if (System.nanoTime() - budget.deadline >= 0)
                throw problem(error == 502 ? 502 : 408, "Message header deadline exceeded.");
            int value = input.read();
            if (value < 0) throw problem(error, "Incomplete message.");
            if (System.nanoTime() - budget.deadline >= 0)
                throw problem(error == 502 ? 502 : 408, "Message header deadline exceeded.");
            // The size check runs before the byte is stored, so a line holds at most 8192 bytes,
            // while budget.bytes counts every byte including CR and LF.
            if (++budget.bytes > MAX_HEADER || line.size() >= MAX_LINE)
                throw problem(error == 502 ? 502 : 431, "Headers are too large.");
            if (value == '\r') {
                if (input.read() != '\n') throw problem(error, "Invalid line ending.");
                if (System.nanoTime() - budget.deadline >= 0)
                    throw problem(error == 502 ? 502 : 408, "Message header deadline exceeded.");
                if (++budget.bytes > MAX_HEADER)
                    throw problem(error == 502 ? 502 : 431, "Headers are too large.");
                // ISO-8859-1 maps each byte to one char, so the bytes survive unchanged.
                return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            if (value == '\n' || value == 0 || value == 0x7f || value < 0x20 && value != '\t')
                throw problem(error, "Invalid message character.");
            line.write(value);
        }
    }

    /**
     * Checks the HTTP token character set; used for methods, header names and the options listed
     * in Connection.
     */
    private static boolean token(String value) {
        if (value.length() == 0) return false;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')
                    && "!#$%&'*+-.^_`|~".indexOf(c) < 0) return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 19 plain digits with no sign or spaces, and leading zeros are allowed ("0080"
     * gives 80). Values above Long.MAX_VALUE, such as nineteen nines, fail through
     * NumberFormatException.
     */
    private static long nonnegative(String value, int status) throws Problem {
        if (value.isEmpty() || value.length() > 19)
            throw problem(status, "Invalid length or port.");
        for (int index = 0; index < value.length(); index++)
            if (value.charAt(index) < '0' || value.charAt(index) > '9')
                throw problem(status, "Invalid length or port.");
        try { return Long.parseLong(value); }
        catch (NumberFormatException e) { throw problem(status, "Invalid length or port."); }
    }

    /**
     * The three digits sit at index 9 to 11 after "HTTP/1.x "; "HTTP/1.1 204 No Content" gives
     * 204. The reason phrase is optional.
     */
    private static int status(String line) throws Problem {
        if (!line.matches("HTTP/1\\.[01] [1-5][0-9][0-9](?: [\\x20-\\x7e]*)?"))
            throw problem(502, "Invalid upstream status.");
        return Integer.parseInt(line.substring(9, 12));
    }

    /**
     * Adds every name listed in any Connection header to the skip set; "Connection: keep-alive,
     * X-Foo" also drops x-foo. Forwarded names keep the lowercased form stored by readHeaders.
     */
    private static void appendHeaders(StringBuilder output, Headers input, Set<String> extraSkip)
            throws Problem {
        Set<String> skip = new HashSet<>(HOP);
        skip.addAll(extraSkip);
        for (String[] field : input.fields) {
            if (!"connection".equals(field[0])) continue;
            for (String name : field[1].split(",", -1)) {
                name = name.trim().toLowerCase(Locale.ROOT);
                if (!token(name)) throw problem(input.error, "Invalid connection header.");
                skip.add(name);
            }
        }
        for (String[] field : input.fields) {
            if (skip.contains(field[0])) continue;
            output.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
    }

    /**
     * With a known length of -1 it copies until end of stream; otherwise it copies exactly that
     * many bytes and fails on early end. Example: 20000 bytes are read as 8192, 8192 and 3616. It
     * stops early once running turns false.
     */
    private void copyBody(InputStream input, OutputStream output, long known) throws IOException {
        byte[] bytes = new byte[8_192];
        long remaining = known;
        while (running) {
            if (remaining == 0) break;
            int read = input.read(bytes, 0, remaining < 0 ? bytes.length
                    : (int) Math.min(bytes.length, remaining));
            if (read < 0) {
                if (remaining > 0) throw new EOFException("Incomplete response.");
                break;
            }
            output.write(bytes, 0, read);
            downloaded.addAndGet(read);
            if (remaining > 0) remaining -= read;
        }
    }

    /**
     * Decodes chunked framing and forwards only chunk data. Extensions after ';' are ignored, and
     * at most 15 hex digits keep the size within a long. After the zero chunk, up to 100 trailer
     * lines are read and discarded, each needing a colon.
     */
    private void copyChunked(InputStream input, OutputStream output) throws IOException {
        for (;;) {
            String size = readLine(input, new Budget(), 502);
            int extension = size.indexOf(';');
            if (extension >= 0) size = size.substring(0, extension);
            if (!size.matches("[0-9a-fA-F]{1,15}")) throw problem(502, "Invalid upstream chunk.");
            long length = Long.parseLong(size, 16);
            if (length == 0) break;
            copyBody(input, output, length);
            // Each chunk's data must be followed by CRLF.
            if (input.read() != '\r' || input.read() != '\n')
                throw problem(502, "Invalid upstream chunk boundary.");
        }
        Budget budget = new Budget();
        int count = 0;
        for (;;) {
            String line = readLine(input, budget, 502);
            if (line.isEmpty()) return;
            if (count++ >= MAX_FIELDS || line.indexOf(':') < 1)
                throw problem(502, "Invalid upstream trailer.");
        }
    }

    /**
     * Combines a 10 s overall deadline with the socket's read timeout; end of stream before the
     * body is complete gives 400.
     */
    private static void readFully(InputStream input, byte[] output) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (int total = 0; total < output.length;) {
            if (System.nanoTime() > deadline) throw problem(408, "Pairing form timed out.");
            int read = input.read(output, total, output.length - total);
            if (System.nanoTime() > deadline) throw problem(408, "Pairing form timed out.");
            if (read < 0) throw problem(400, "Incomplete request body.");
            total += read;
        }
    }

    /**
     * Sends a plain-text error with no script nonce; write failures are ignored because the
     * connection is about to close.
     */
    private void respondQuietly(Socket socket, int status, String message) {
        try { respond(socket.getOutputStream(), status, "text/plain; charset=utf-8", message); }
        catch (IOException ignored) { }
    }

    private static void respond(OutputStream output, int status, String type, String body)
            throws IOException {
        respond(output, status, type, body, null);
    }

    private static void respond(OutputStream output, int status, String type, String body,
                                 String scriptNonce) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Any status not listed, such as 502, gets "Bad Gateway".
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request"
                : status == 403 ? "Forbidden" : status == 404 ? "Not Found"
                : status == 405 ? "Method Not Allowed" : status == 408 ? "Request Timeout"
                : status == 413 ? "Content Too Large" : status == 415 ? "Unsupported Media Type"
                : status == 429 ? "Too Many Requests" : status == 431 ? "Request Header Fields Too Large"
                : "Bad Gateway";
        // Nothing loads by default, and inline styles are allowed. Scripts run only when a nonce
        // is given and match it.
        String csp = "default-src 'none'; style-src 'unsafe-inline'; "
                + (scriptNonce == null ? "" : "script-src 'nonce-" + scriptNonce + "'; ")
                + "form-action 'self'; base-uri 'none'; frame-ancestors 'none'";
        output.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff"
                + "\r\nReferrer-Policy: same-origin\r\nContent-Security-Policy: " + csp + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        output.write(bytes);
        output.flush();
    }

    /**
     * Unregisters the socket before closing it, so the watchdog and close no longer touch it.
     */
    private void forget(Socket socket) {
        synchronized (guard) {
            sockets.remove(socket);
            socketActivity.remove(socket);
        }
        closeQuietly(socket);
    }

    /**
     * Closes sockets idle for IDLE_MS but leaves them registered; the blocked serve thread then
     * fails and calls forget. A client and its upstream share one timestamp, so they expire
     * together.
     */
    private void expireIdleSockets() {
        synchronized (guard) {
            long now = System.nanoTime();
            for (Map.Entry<Socket, AtomicLong> entry : socketActivity.entrySet()) {
                if (now - entry.getValue().get() >= TimeUnit.MILLISECONDS.toNanos(IDLE_MS))
                    closeQuietly(entry.getKey());
            }
        }
    }

    /**
     * Stamps activity only when bytes arrive; end of stream and timeouts leave the timestamp
     * unchanged.
     */
    private static InputStream trackedInput(Socket socket, AtomicLong activity) throws IOException {
        return new FilterInputStream(socket.getInputStream()) {
            @Override public int read() throws IOException {
                int byteRead = in.read();
                if (byteRead >= 0) activity.set(System.nanoTime());
                return byteRead;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = in.read(buffer, offset, length);
                if (read > 0) activity.set(System.nanoTime());
                return read;
            }
        };
    }

    /**
     * Stamps activity after each completed write.
     */
    private static OutputStream trackedOutput(Socket socket, AtomicLong activity) throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override public void write(int value) throws IOException {
                out.write(value);
                activity.set(System.nanoTime());
            }
            @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                activity.set(System.nanoTime());
            }
        };
    }

    private static void closeQuietly(Closeable closeable) {
        try { closeable.close(); } catch (IOException ignored) { }
    }

    /**
     * Daemon threads do not keep the JVM alive; callers start the thread themselves.
     */
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Idempotent. Under guard it stops running, closes the listener and every tracked socket,
     * forgets peers and challenges and zeroes the pairing code. The pools are then interrupted
     * outside the lock.
     */
    @Override public void close() {
        synchronized (guard) {
            if (closed) return;
            closed = true;
            running = false;
            if (server != null) closeQuietly(server);
            for (Socket socket : sockets) closeQuietly(socket);
            sockets.clear();
            socketActivity.clear();
            peers.clear();
            challenges.clear();
            Arrays.fill(pairingCode, (byte) 0);
        }
        workers.shutdownNow();
        watchdog.shutdownNow();
    }

    /**
     * Holds a CSRF token and the System.nanoTime value at which it was issued.
     */
    private static final class Challenge {
        final String token; final long created;
        Challenge(String token, long created) { this.token = token; this.created = created; }
    }
}
