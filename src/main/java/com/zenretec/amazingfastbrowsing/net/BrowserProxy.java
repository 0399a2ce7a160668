/*
 * Runs a loopback-only HTTP CONNECT tunnel for a browser and relays each accepted connection to a
 * validated public host and port. The accept thread takes a slot and hands each socket to handle,
 * which reads and checks the request, resolves and connects within one deadline, replies 200 and
 * then copies bytes in both directions on two threads. Every copied chunk is paced by the optional
 * connection route and by the shared rate budget, and counted for snapshot. All connections share
 * the slot semaphore, the connection set and the byte counters. Call start before traffic flows;
 * close ends everything, while disconnectAll drops only current tunnels.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each Connection is tracked from accept until its single close, which gives back the slot taken
 * in acceptLoop.
 */
public final class BrowserProxy implements Closeable {
    /**
     * readHeaders gives up with status 431 once this many header bytes arrive without the blank
     * line that ends them.
     */
    private static final int HEADER_LIMIT = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * Upper bound on the socket read timeout; readPollMillis may choose a shorter one for short
     * idle timeouts.
     */
    private static final int READ_POLL_MS = 2000;
    /**
     * Wait used only after a lookup fails with UnknownHostException; connect failures use a
     * shorter, growing wait.
     */
    private static final int DNS_RETRY_DELAY_MS = 2200;
    /**
     * Counts only attempts that got past route selection, so a failure to pick a route does not
     * use one up.
     */
    private static final int MAX_ESTABLISH_ATTEMPTS = 3;
    /**
     * Limits accepted tunnels through slots, and establish also rejects any lookup that returns
     * more than this many addresses.
     */
    public static final int MAX_CONNECTIONS = 32;
    private final SharedRateBudget budget;
    /**
     * Only when true are setEnabled and close passed on to the budget; a budget shared with others
     * is left alone.
     */
    private final boolean ownsBudget;
    private final Resolver resolver;
    private final boolean localTestEndpoints;
    private final int idleTimeoutMillis;
    private final int establishmentTimeoutMillis;
    /**
     * Read on every chunk in pump, so a change applies to tunnels that are already open.
     */
    private volatile boolean budgetEnabled = true;
    private static final int IDLE_TIMEOUT_MS = 30000;
    private static final int ESTABLISH_TIMEOUT_MS = 12000;

    /**
     * Permits are taken without blocking in acceptLoop and released only by Connection.close,
     * guarded by its done flag so each is returned once.
     */
    private final Semaphore slots = new Semaphore(MAX_CONNECTIONS);
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();
    /**
     * With no core threads and a SynchronousQueue, tasks are never queued: execute starts a thread
     * or throws RejectedExecutionException. Each tunnel needs two threads, handle and the second
     * pump, so the limit is twice MAX_CONNECTIONS.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            0, MAX_CONNECTIONS * 2, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), daemonFactory("browsing-tunnel"));
    private final ThreadPoolExecutor dnsWorkers =
            PerformanceTuning.dnsExecutor("browsing-dns", MAX_CONNECTIONS);
    /**
     * Set once by start under the instance lock; the accept thread reads it only after start has
     * assigned it.
     */
    private ServerSocket listener;
    private volatile boolean closed;
    /**
     * Interval state for snapshot, touched only inside that synchronized method.
     */
    private long lastSnapshotNanos = System.nanoTime();
    private long lastReceived, lastSent;
    /**
     * Assigned after the delegated constructor returns; when null, connections use plain sockets,
     * the given resolver and no scope.
     */
    private ConnectionRoute.Provider routes;

    /**
     * Creates a budget this proxy owns, uses the system resolver and blocks loopback targets and
     * non-standard ports.
     */
    public BrowserProxy(RateSettings initialSettings) {
        this(initialSettings, InetAddress::getAllByName, false);
    }

    /**
     * Uses a budget owned elsewhere, so setBudgetEnabled changes only the local flag and close
     * leaves the budget open.
     */
    public BrowserProxy(SharedRateBudget sharedBudget) {
        this(sharedBudget, false, InetAddress::getAllByName, false, IDLE_TIMEOUT_MS);
    }
    public BrowserProxy(SharedRateBudget sharedBudget, ConnectionRoute.Provider routeProvider) {
        this(sharedBudget);
        this.routes = Objects.requireNonNull(routeProvider);
    }

    BrowserProxy(SharedRateBudget sharedBudget, ConnectionRoute.Provider routeProvider, boolean allowLoopback) {
        this(sharedBudget, false, InetAddress::getAllByName, allowLoopback, IDLE_TIMEOUT_MS);
        this.routes = Objects.requireNonNull(routeProvider);
    }

    BrowserProxy(SharedRateBudget sharedBudget, ConnectionRoute.Provider routeProvider, boolean allowLoopback, int establishTimeoutMs) {
        this(sharedBudget, false, InetAddress::getAllByName, allowLoopback, IDLE_TIMEOUT_MS, establishTimeoutMs);
        this.routes = Objects.requireNonNull(routeProvider);
    }

    BrowserProxy(RateSettings initialSettings, Resolver resolver, boolean allowLoopbackForTests) {
        this(initialSettings, resolver, allowLoopbackForTests, IDLE_TIMEOUT_MS);
    }

    BrowserProxy(
            RateSettings initialSettings,
            Resolver resolver,
            boolean allowLoopbackForTests,
            int idleTimeoutMs
    ) {
        this(
                new SharedRateBudget(initialSettings),
                true,
                resolver,
                allowLoopbackForTests,
                idleTimeoutMs);
    }

    BrowserProxy(
            SharedRateBudget sharedBudget,
            boolean budgetOwnershipTransferred,
            Resolver resolver,
            boolean allowLoopbackForTests,
            int idleTimeoutMs
    ) {
        this(
                sharedBudget,
                budgetOwnershipTransferred,
                resolver,
                allowLoopbackForTests,
                idleTimeoutMs,
                ESTABLISH_TIMEOUT_MS);
    }

    /**
     * Every other constructor ends here; idle timeout must be 50 to 120000 ms and establishment
     * timeout 50 to 30000 ms.
     */
    BrowserProxy(
            SharedRateBudget sharedBudget,
            boolean budgetOwnershipTransferred,
            Resolver resolver,
            boolean allowLoopbackForTests,
            int idleTimeoutMs,
            int establishTimeoutMs
    ) {
        if (sharedBudget == null || resolver == null) throw new NullPointerException();
        if (idleTimeoutMs < 50 || idleTimeoutMs > 120000) {
            throw new IllegalArgumentException("Invalid idle timeout");
        }
        if (establishTimeoutMs < 50 || establishTimeoutMs > 30000) {
            throw new IllegalArgumentException("Invalid establishment timeout");
        }
        budget = sharedBudget;
        ownsBudget = budgetOwnershipTransferred;
        this.resolver = resolver;
        localTestEndpoints = allowLoopbackForTests;
        this.idleTimeoutMillis = idleTimeoutMs;
        establishmentTimeoutMillis = establishTimeoutMs;
    }

    public synchronized int start() throws IOException {
        if (closed) throw new IOException("Proxy has been closed");
        if (listener != null) return listener.getLocalPort();
        ServerSocket bound = new ServerSocket();
        try {
            bound.bind(new InetSocketAddress(
                    InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 32);
        } catch (IOException e) {
            closeQuietly(bound);
            throw e;
        }
        listener = bound;
        daemonFactory("browsing-accept").newThread(this::acceptLoop).start();
        return bound.getLocalPort();
    }

    public void updateSettings(RateSettings settings) {
        budget.update(settings);
    }

    /**
     * The local flag stops pacing in this proxy's pumps; the budget itself is switched only when
     * this proxy owns it.
     */
    public void setBudgetEnabled(boolean enabled) {
        budgetEnabled = enabled;
        if (ownsBudget) budget.setEnabled(enabled);
    }

    /**
     * Rates cover the time since the previous call, which then becomes the new start point.
     * Example: 1,250,000 bytes received over 0.5 s gives 1,250,000 × 8 / 0.5 / 1,000,000 = 20
     * Mbps. The 1 ms floor avoids dividing by zero on back-to-back calls.
     */
    public synchronized Stats snapshot() {
        long now = System.nanoTime();
        long receivedTotal = received.get();
        long sentTotal = sent.get();
        double seconds = Math.max(0.001, (now - lastSnapshotNanos) / 1_000_000_000.0);
        Stats stats = new Stats(receivedTotal, sentTotal, connections.size(),
                (receivedTotal - lastReceived) * 8.0 / seconds / 1_000_000.0,
                (sentTotal - lastSent) * 8.0 / seconds / 1_000_000.0);
        lastSnapshotNanos = now;
        lastReceived = receivedTotal;
        lastSent = sentTotal;
        return stats;
    }

    /**
     * Runs on its own daemon thread until closed. When all slots are taken, the new socket is
     * closed with no reply. Any accept error, including the one caused by close shutting the
     * listener, closes the whole proxy and ends the loop.
     */
    private void acceptLoop() {
        while (!closed) {
            Socket accepted = null;
            try {
                accepted = listener.accept();
                if (!slots.tryAcquire()) {
                    closeQuietly(accepted);
                    continue;
                }
                Connection connection = new Connection(accepted);
                // Holding the lock that close also holds means a connection is either added before
                // close walks the set or is closed here, never left running.
                synchronized (this) {
                    if (closed) {
                        connection.close();
                        return;
                    }
                    connections.add(connection);
                }
                try {
                    workers.execute(() -> handle(connection));
                } catch (RejectedExecutionException rejected) {
                    connection.close();
                }
            } catch (IOException e) {
                closeQuietly(accepted);
                if (!closed) close();
                return;
            }
        }
    }

    /**
     * established stops a late error response after the 200 reply has been sent. tunneled hands
     * cleanup to the pump threads; until it is set, the finally block closes the connection. If
     * the second pump cannot start, execute throws, tunneled stays false and the connection is
     * closed without an error reply.
     */
    private void handle(Connection connection) {
        boolean established = false;
        boolean tunneled = false;
        try {
            Socket client = connection.client;
            configure(client);
            // The 8 s timeout covers reading the request headers; it is replaced by the short poll
            // timeout once the tunnel is open.
            client.setSoTimeout(CONNECT_TIMEOUT_MS);
            Target target = parseConnect(readHeaders(client.getInputStream()), localTestEndpoints);
            long establishmentDeadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(establishmentTimeoutMillis);
            // Read once into a local because routes is assigned after construction and is not
            // volatile.
            ConnectionRoute.Provider selectedRoutes = routes;
            connection.scope = selectedRoutes == null
                    ? null
                    : selectedRoutes.beginConnection();
            AdaptiveBandwidthController controller = budget.controller();
            if (controller != null) {
                AdaptiveBandwidthController.Permit permit = controller.request(
                        target.host.toLowerCase(Locale.ROOT),
                        true,
                        AdaptiveBandwidthController.Priority.INTERACTIVE,
                        6,
                        () -> checkEstablishment(connection, establishmentDeadline));
                // Connection.close can run while request waits. Then admission was still null when
                // close ran, so the permit would never be released unless it is closed here. The
                // connection's lock makes the done check and the assignment one step against
                // close.
                synchronized (connection) {
                    if (connection.done.get()) {
                        permit.close();
                        throw new InterruptedIOException("Browser connection stopped");
                    }
                    connection.admission = permit;
                }
            }
            establish(target, connection, establishmentDeadline);
            checkEstablishment(connection, establishmentDeadline);
            if (connection.route != null) connection.route.checkAvailable();
            client.getOutputStream().write(
                    "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            // The client already got its 200 reply; later failures must not write an error response.
            established = true;
            // The admission permit is held only while connecting and is freed as soon as the
            // tunnel is open.
            connection.releaseAdmission();
            client.setSoTimeout(readPollMillis());
            // Set to two before the second pump starts, so whichever pump ends last closes the
            // connection.
            connection.pipes.set(2);
            workers.execute(() -> pump(connection, false));
            tunneled = true;
            pump(connection, true);
        } catch (ProxyFailure e) {
            // ProxyFailure carries its own status and message; other errors become a generic 502
            // reply.
            if (!established) respond(connection.client, e.status, e.getMessage());
        } catch (Exception e) {
            if (!established) respond(connection.client, 502,
                    "Browsing proxy could not establish this connection");
        } finally {
            if (!tunneled) connection.close();
        }
    }

    /**
     * Retries inside one deadline. Example: a ConnectException on attempts 1 and 2 waits 200 ms
     * and then 400 ms, and a third failure is thrown. An UnknownHostException waits 2200 ms. When
     * the route becomes unavailable, the route is dropped and chosen again if the scope allows
     * recovery.
     */
    private void establish(
            Target target,
            Connection connection,
            long establishmentDeadline
    ) throws IOException {
        for (int attempt = 0; ; ) {
            checkEstablishment(connection, establishmentDeadline);
            boolean selectingRoute = true;
            boolean dnsAttempt = true;
            try {
                // A route is picked once per connection and reused across retries; only the
                // unavailable path clears it so that it is picked again.
                if (connection.route == null && connection.scope != null) {
                    connection.route = connection.scope.choose();
                    if (connection.route == null) {
                        throw new IOException("No browsing route was selected");
                    }
                }
                if (connection.route != null) connection.route.checkAvailable();
                selectingRoute = false;
                attempt++;
                InetAddress[] targetAddresses = resolve(
                        target.host, connection, establishmentDeadline);
                // Empty, null or oversized results count as a failed lookup and are not retried,
                // because ProxyFailure is not an UnknownHostException.
                if (targetAddresses == null
                        || targetAddresses.length == 0
                        || targetAddresses.length > MAX_CONNECTIONS) {
                    throw new ProxyFailure(502, "Name resolution failed");
                }
                // One disallowed address rejects the whole request with 403, even when other
                // addresses are allowed.
                for (InetAddress address : targetAddresses) {
                    if (!localTestEndpoints && !PublicAddressPolicy.allows(address)) {
                        throw new ProxyFailure(403,
                                "Private network destinations are unavailable through this browsing proxy");
                    }
                }
                dnsAttempt = false;
                // Captured so that sockets made during this attempt use this attempt's route even
                // if connection.route is later cleared.
                ConnectionRoute attemptRoute = connection.route;
                connection.remote = TcpConnector.connect(
                        targetAddresses,
                        target.port,
                        remainingMillis(establishmentDeadline, CONNECT_TIMEOUT_MS),
                        4000,
                        MAX_CONNECTIONS,
                        new TcpConnector.Sockets() {
                    @Override
                    public Socket create() throws IOException {
                        Socket socket = attemptRoute == null
                                ? new Socket()
                                : attemptRoute.createSocket();
                        // Registered before configuring, so Connection.close or discardAttempt can
                        // close a socket that is still connecting.
                        connection.connecting.add(socket);
                        try {
                            configure(socket);
                            return socket;
                        } catch (IOException configurationFailure) {
                            discard(socket);
                            throw configurationFailure;
                        }
                    }

                    @Override
                    public void discard(Socket socket) {
                        connection.connecting.remove(socket);
                        closeQuietly(socket);
                    }
                },
                        () -> {
                            checkEstablishment(connection, establishmentDeadline);
                            if (attemptRoute != null) attemptRoute.checkAvailable();
                        });
                // The connected socket is now held in remote, so it leaves the set of sockets
                // still connecting.
                connection.connecting.remove(connection.remote);
                checkEstablishment(connection, establishmentDeadline);
                if (connection.route != null) connection.route.checkAvailable();
                return;
            } catch (ConnectionRoute.UnavailableException unavailable) {
                discardAttempt(connection);
                if (connection.scope != null
                        && connection.scope.allowsRouteRecovery()
                        && attempt < MAX_ESTABLISH_ATTEMPTS) {
                    connection.route = null;
                    pauseEstablishment(
                            connection, establishmentDeadline, 200);
                    continue;
                }
                throw unavailable;
            } catch (IOException failure) {
                discardAttempt(connection);
                // Route selection failures are final; lookup and connect failures may be retried.
                boolean retryable = !selectingRoute && (dnsAttempt
                        ? failure instanceof UnknownHostException
                        : failure instanceof ConnectException
                        || failure instanceof NoRouteToHostException
                        || failure instanceof SocketTimeoutException);
                if (!retryable || attempt >= MAX_ESTABLISH_ATTEMPTS
                        || Thread.currentThread().isInterrupted()) throw failure;
                pauseEstablishment(
                        connection,
                        establishmentDeadline,
                        dnsAttempt ? DNS_RETRY_DELAY_MS : attempt * 200);
            }
        }
    }

    /**
     * Closes everything from the failed attempt, so the next attempt starts with no remote and no
     * sockets still connecting.
     */
    private void discardAttempt(Connection connection) {
        closeQuietly(connection.remote);
        connection.remote = null;
        for (Socket socket : connection.connecting) closeQuietly(socket);
        connection.connecting.clear();
    }

    /**
     * A stop, whether from close, disconnectAll, Connection.close or an interrupt, throws
     * InterruptedIOException; passing the deadline throws SocketTimeoutException, which establish
     * treats as retryable but which then fails the next check.
     */
    private void checkEstablishment(
            Connection connection,
            long establishmentDeadline
    ) throws IOException {
        if (closed || connection.stopping
                || connection.done.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Browser connection stopped");
        }
        if (connection.scope != null) connection.scope.check();
        if (System.nanoTime() >= establishmentDeadline) {
            throw new SocketTimeoutException("Browser connection establishment timed out");
        }
    }

    /**
     * Example: with 3500 ms left and a maximum of 8000 the result is 3500; with 20000 ms left it
     * is 8000; with under 1 ms left it throws instead of returning 0.
     */
    private static int remainingMillis(long establishmentDeadline, int maximumMillis)
            throws SocketTimeoutException {
        long remaining = TimeUnit.NANOSECONDS.toMillis(
                establishmentDeadline - System.nanoTime());
        if (remaining < 1L) {
            throw new SocketTimeoutException("Browser connection establishment timed out");
        }
        return (int) Math.min(remaining, maximumMillis);
    }

    /**
     * Sleeps in slices of at most 25 ms and checks for a stop between them, so a stop ends the
     * pause quickly. The pause is cut at the deadline, and the final check then throws: a 200 ms
     * pause with 100 ms left ends in a timeout after about 100 ms.
     */
    private void pauseEstablishment(
            Connection connection,
            long establishmentDeadline,
            int millis
    ) throws IOException {
        long finish = Math.min(
                establishmentDeadline,
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis));
        while (System.nanoTime() < finish) {
            checkEstablishment(connection, establishmentDeadline);
            try {
                Thread.sleep(Math.min(25L,
                        Math.max(1L, TimeUnit.NANOSECONDS.toMillis(
                                finish - System.nanoTime()))));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Browser connection stopped");
            }
        }
        checkEstablishment(connection, establishmentDeadline);
    }

    /**
     * The lookup runs on a DNS worker while this thread polls every 100 ms, so a stop or the 5 s
     * lookup limit ends the wait even if the lookup itself blocks. Both threads call
     * checkConnection, and the worker sees the interrupt from cancel(true).
     */
    private InetAddress[] resolve(
            String host,
            Connection connection,
            long establishmentDeadline
    ) throws IOException {
        PerformanceTuning.tuneDnsExecutor(dnsWorkers);
        ConnectionRoute route = connection.route;
        FutureTask<InetAddress[]> task = new FutureTask<>(() -> {
            checkConnection(connection);
            InetAddress[] values = route == null
                    ? resolver.resolve(host) : route.resolve(host);
            checkConnection(connection);
            return values;
        });
        // Publishing under the connection's lock either lets a later Connection.close find and
        // cancel the task, or fails here because close has already run.
        synchronized (connection) {
            checkConnection(connection);
            connection.lookup = task;
        }
        long deadline = Math.min(
                establishmentDeadline,
                System.nanoTime() + TimeUnit.SECONDS.toNanos(5));
        try {
            try {
                dnsWorkers.execute(task);
            } catch (RejectedExecutionException busy) {
                throw new IOException("Resolver busy", busy);
            }
            while (true) {
                checkEstablishment(connection, establishmentDeadline);
                checkConnection(connection);
                long nanos = deadline - System.nanoTime();
                if (nanos <= 0) throw new SocketTimeoutException("Name resolution timed out");
                try {
                    InetAddress[] values = task.get(Math.min(nanos, TimeUnit.MILLISECONDS.toNanos(100)),
                            TimeUnit.NANOSECONDS);
                    checkConnection(connection);
                    return values;
                } catch (TimeoutException ignored) {
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Name resolution stopped");
        } catch (CancellationException cancelled) {
            throw new InterruptedIOException("Name resolution stopped");
        } catch (ExecutionException failed) {
            // Resolver IOExceptions, such as UnknownHostException, are rethrown unwrapped so that
            // establish can still tell whether they are retryable.
            Throwable cause = failed.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("Name resolution failed", cause);
        } finally {
            // The task is cancelled and removed from the pool every time, including when it never
            // started, and the field is cleared only if it still holds this task.
            task.cancel(true);
            dnsWorkers.remove(task);
            synchronized (connection) {
                if (connection.lookup == task) connection.lookup = null;
            }
        }
    }

    /**
     * Unlike checkEstablishment it ignores the deadline and scope and checks route availability
     * instead, so it can also run on the DNS worker.
     */
    private void checkConnection(Connection connection) throws IOException {
        if (closed || connection.stopping
                || connection.done.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Browser connection stopped");
        }
        if (connection.route != null) connection.route.checkAvailable();
    }

    /**
     * Copies one direction: download reads remote and writes client, upload does the reverse. Each
     * chunk is read, paced by the route and then by the budget, written and counted. Download
     * bytes are reported to the route before pacing, upload bytes only after they are written.
     */
    private void pump(Connection connection, boolean download) {
        Socket from = download ? connection.remote : connection.client;
        Socket to = download ? connection.client : connection.remote;
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            while (!closed && !connection.done.get()) {
                if (connection.route != null) connection.route.checkAvailable();
                int count;
                try {
                    count = input.read(buffer);
                } catch (SocketTimeoutException idle) {
                    if (connection.pacingWaiters.get() > 0) continue;
                    long idleNanos = System.nanoTime() - connection.lastActivityNanos;
                    if (idleNanos > TimeUnit.MILLISECONDS.toNanos(idleTimeoutMillis)) throw idle;
                    continue;
                }
                if (count == -1) break;
                if (count == 0) continue;
                if (download && connection.route != null) {
                    connection.route.recordTransfer(count, true);
                }
                // Activity is marked before and after pacing, so a long rate wait in one direction
                // does not look idle to the other.
                connection.lastActivityNanos = System.nanoTime();
                connection.pacingWaiters.incrementAndGet();
                try {
                    if (connection.route != null) {
                        connection.route.acquire(count, download, () -> {
                            if (closed || connection.done.get()) {
                                throw new IOException("Browser connection stopped");
                            }
                        });
                    }
                    if (budgetEnabled) {
                        budget.acquire(count, download, () -> {
                            if (closed || connection.done.get()) {
                                throw new IOException("Browser connection stopped");
                            }
                        });
                    }
                } finally {
                    connection.lastActivityNanos = System.nanoTime();
                    connection.pacingWaiters.decrementAndGet();
                }
                // Pacing can wait a long time, so stop is checked again before writing a chunk
                // that nobody should receive.
                if (closed || connection.done.get()) {
                    break;
                }
                output.write(buffer, 0, count);
                if (!download && connection.route != null) {
                    connection.route.recordTransfer(count, false);
                }
                connection.lastActivityNanos = System.nanoTime();
                (download ? received : sent).addAndGet(count);
            }
            // Half-close so the other direction can finish; a failure here is not fatal.
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        } catch (IOException | RuntimeException ignored) {
            connection.close();
        } finally {
            if (connection.pipes.decrementAndGet() == 0) connection.close();
        }
    }

    private void configure(Socket socket) throws SocketException {
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(readPollMillis());
    }

    /**
     * A quarter of the idle timeout, clamped to 10..2000 ms. Example: 30000 gives 2000, 100 gives
     * 25 and 50 gives 12.
     */
    private int readPollMillis() {
        return Math.min(READ_POLL_MS, Math.max(10, idleTimeoutMillis / 4));
    }

    /**
     * Reads one byte at a time so that nothing after the blank line is taken from the stream;
     * those bytes belong to the tunnel. state is 1 after CR, 2 after CR LF, 3 after CR LF CR and 4
     * when done, and a stray CR restarts at 1. Example: CR CR LF CR LF moves through 1, 1, 2, 3,
     * 4.
     */
    private static String readHeaders(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Counts progress through the terminating CR LF CR LF sequence.
        int state = 0;
        while (output.size() < HEADER_LIMIT) {
            int value = input.read();
            if (value < 0) throw new ProxyFailure(400, "Incomplete proxy request");
            if (value == 0 || value > 0x7f) {
                throw new ProxyFailure(400, "Invalid proxy header");
            }
            output.write(value);
            if ((state == 0 || state == 2) && value == '\r') state++;
            else if ((state == 1 || state == 3) && value == '\n') state++;
            else state = value == '\r' ? 1 : 0;
            if (state == 4) return output.toString(StandardCharsets.US_ASCII.name());
        }
        throw new ProxyFailure(431, "Proxy headers too large");
    }

    /**
     * Accepts only a request line of exactly three fields ending in HTTP/1.0 or HTTP/1.1. The
     * method must be CONNECT, matched case-sensitively, and any other method gets 405. Header
     * names must be tokens, body headers are refused and control characters in values are
     * rejected.
     */
    static Target parseConnect(String request, boolean allowLoopbackForTests) throws IOException {
        String[] lines = request.split("\r\n");
        // The -1 limit keeps empty fields, so a doubled or trailing space makes the count differ
        // from three.
        String[] parts = lines[0].split(" ", -1);
        if (parts.length != 3 || !parts[2].matches("HTTP/1\\.[01]")) {
            throw new ProxyFailure(400, "Invalid proxy request");
        }
        if (!"CONNECT".equals(parts[0])) {
            throw new ProxyFailure(405, "This browsing proxy supports HTTPS sites only");
        }
        for (int index = 1; index < lines.length; index++) {
            if (lines[index].isEmpty()) continue;
            int colon = lines[index].indexOf(':');
            if (colon <= 0 || !lines[index].substring(0, colon).matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+")) {
                throw new ProxyFailure(400, "Invalid proxy header");
            }
            String name = lines[index].substring(0, colon);
            if (name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Content-Length")) {
                throw new ProxyFailure(400, "CONNECT request bodies are unavailable");
            }
            for (int value = colon + 1; value < lines[index].length(); value++) {
                char character = lines[index].charAt(value);
                if ((character < 0x20 && character != '\t') || character == 0x7f) {
                    throw new ProxyFailure(400, "Invalid proxy header");
                }
            }
        }
        String authority = parts[1];
        String host, portText;
        // Bracketed form: "[::1]:443" gives host "::1" and port text "443". "[]:443" fails because
        // close must be at least 2, and only hex digits and colons are allowed inside the
        // brackets.
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            if (close < 2 || close + 1 >= authority.length()
                    || authority.charAt(close + 1) != ':') {
                throw new ProxyFailure(400, "Invalid HTTPS address");
            }
            host = authority.substring(1, close);
            if (!host.matches("[0-9A-Fa-f:]+")) {
                throw new ProxyFailure(400, "Invalid IPv6 address");
            }
            portText = authority.substring(close + 2);
        } else {
            // Exactly one colon is required: "example.com:443" splits into "example.com" and
            // "443", while "a:b:443" and "example.com" are rejected.
            int colon = authority.lastIndexOf(':');
            if (colon <= 0 || authority.indexOf(':') != colon) {
                throw new ProxyFailure(400, "HTTPS port required");
            }
            host = authority.substring(0, colon);
            portText = authority.substring(colon + 1);
            if (host.length() > 253 || !host.matches("[A-Za-z0-9.-]+")
                    || host.startsWith(".") || host.contains("..")) {
                throw new ProxyFailure(400, "Invalid hostname");
            }
            try {
                // Applies the IDN STD3 ASCII rules to the already ASCII-only name, and turns a
                // rejection into a 400 reply.
                host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
            } catch (IllegalArgumentException e) {
                throw new ProxyFailure(400, "Invalid hostname");
            }
        }
        int port;
        try {
            // The digit pattern rejects signs and long values before parsing, so parseInt cannot
            // overflow; "00443" still parses to 443.
            if (!portText.matches("[0-9]{1,5}")) throw new NumberFormatException();
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            throw new ProxyFailure(400, "Invalid HTTPS port");
        }
        // Unless loopback test mode is on, only ports 443, 8080 and 8443 are allowed, and blocked
        // ports get 403.
        if (port < 1 || port > 65535
                || (!allowLoopbackForTests && port != 443 && port != 8080 && port != 8443)) {
            throw new ProxyFailure(403,
                    "This browsing proxy supports HTTPS ports 443, 8080 and 8443");
        }
        return new Target(host, port);
    }

    /**
     * Errors while writing the reply are ignored; the caller's finally block closes the socket.
     */
    private static void respond(Socket socket, int status, String message) {
        try {
            byte[] body = message.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + status + " Proxy Error\r\nConnection: close\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(body);
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs once. Closing the listener makes accept throw, which ends acceptLoop, and shutdownNow
     * interrupts running workers.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (ownsBudget) budget.close();
        closeQuietly(listener);
        for (Connection connection : connections) connection.close();
        workers.shutdownNow();
        dnsWorkers.shutdownNow();
    }

    /**
     * Unlike close, the listener and pools stay up. Marking every tracked connection as stopping
     * before closing any lets establishment checks on all of them fail at once. The copy keeps the
     * loop unaffected as close removes entries from the live set.
     */
    public void disconnectAll() {
        List<Connection> stopping = new ArrayList<>(connections);
        for (Connection connection : stopping) connection.stopping = true;
        for (Connection connection : stopping) connection.close();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Daemon threads keep the JVM able to exit while tunnels are open; the counter gives each
     * thread a unique numbered name.
     */
    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger number = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + number.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Totals are running byte counts since construction; the Mbps values cover only the interval
     * measured by snapshot.
     */
    public static final class Stats {
        public final long downloadBytes, uploadBytes;
        public final int activeConnections;
        public final double downloadMbps, uploadMbps;

        Stats(long downloadBytes, long uploadBytes, int active,
              double downloadMbps, double uploadMbps) {
            this.downloadBytes = downloadBytes;
            this.uploadBytes = uploadBytes;
            activeConnections = active;
            this.downloadMbps = downloadMbps;
            this.uploadMbps = uploadMbps;
        }
    }

    /**
     * Holds the host as returned by parseConnect, in ASCII form for names, and a port that has
     * passed the port check.
     */
    static final class Target {
        final String host;
        final int port;

        Target(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Maps a host to all its addresses; the public constructors use InetAddress::getAllByName.
     */
    interface Resolver {
        InetAddress[] resolve(String host) throws IOException;
    }

    /**
     * As an IOException it passes through establish unchanged and is never retried; handle sends
     * its status and message to the client.
     */
    private static final class ProxyFailure extends IOException {
        final int status;

        ProxyFailure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Per-client state shared by handle, both pumps, the DNS task and close; fields written on one
     * thread and read on another are volatile or atomic.
     */
    private final class Connection implements Closeable {
        final Socket client;
        volatile Socket remote;
        volatile ConnectionRoute route;
        volatile ConnectionRoute.Scope scope;
        /**
         * Sockets still connecting for the current attempt, so they can be closed from another
         * thread.
         */
        final Set<Socket> connecting = ConcurrentHashMap.newKeySet();
        /**
         * The lookup in progress, cancelled by close so a blocked lookup does not outlive the
         * connection.
         */
        volatile FutureTask<InetAddress[]> lookup;
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Pumps still running; the one that brings it to zero closes the connection.
         */
        final AtomicInteger pipes = new AtomicInteger();
        /**
         * Counts both directions, so an idle direction stays open while the other one is waiting
         * on pacing.
         */
        final AtomicInteger pacingWaiters = new AtomicInteger();
        volatile boolean stopping;
        /**
         * Guarded by this object's lock, which handle, releaseAdmission and close all hold when
         * they touch it.
         */
        AdaptiveBandwidthController.Permit admission;
        volatile long lastActivityNanos = System.nanoTime();

        Connection(Socket client) {
            this.client = client;
        }

        synchronized void releaseAdmission() {
            if (admission != null) {
                admission.close();
                admission = null;
            }
        }

        /**
         * The compare-and-set makes the body run once, so the slot and the permit are released
         * exactly once however many threads call close.
         */
        @Override
        public synchronized void close() {
            if (done.compareAndSet(false, true)) {
                FutureTask<InetAddress[]> active = lookup;
                if (active != null) {
                    active.cancel(true);
                    dnsWorkers.remove(active);
                }
                closeQuietly(client);
                for (Socket socket : connecting) closeQuietly(socket);
                connecting.clear();
                closeQuietly(remote);
                releaseAdmission();
                connections.remove(this);
                slots.release();
            }
        }
    }
}
