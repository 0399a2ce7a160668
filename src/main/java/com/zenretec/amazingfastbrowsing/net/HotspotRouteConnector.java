/*
 * Opens outbound TCP connections for hotspot clients, accepting only ports 80, 443 and 8443.
 * connect chooses a route, resolves the host through that route on a DNS executor and rejects the
 * request if any address is null, refused by PublicAddressPolicy or matched by the local
 * predicate. It then connects with sockets created by the route. The returned socket wraps the raw
 * one so every transfer is checked against closure, interruption, client activity and route
 * availability, and is charged to both the route and the shared budget. Raw sockets are tracked so
 * close can shut them all down together with the executor, after which every check throws.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/** Connects hotspot clients to public web destinations through a chosen route with budgeted transfers. */
public final class HotspotRouteConnector implements HotspotProxy.Connector, Closeable {
    private final ConnectionRoute.Provider routes;
    private final SharedRateBudget budget;
    private final Predicate<InetAddress> local;
    /**
     * Holds raw sockets from creation until a failed attempt is discarded or the wrapper is
     * closed; close() closes whatever remains.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ThreadPoolExecutor dns = PerformanceTuning.dnsExecutor("hotspot-dns", 32);

    public HotspotRouteConnector(ConnectionRoute.Provider routes, SharedRateBudget budget,
                                 Predicate<InetAddress> local) {
        this.routes = Objects.requireNonNull(routes);
        this.budget = Objects.requireNonNull(budget);
        this.local = Objects.requireNonNull(local);
    }

    @Override public Socket connect(String host, int port, HotspotProxy.Check activity) throws IOException {
        Objects.requireNonNull(activity);
        // The port is tested before any route is chosen or any name is resolved.
        if (port != 80 && port != 443 && port != 8443) throw new IOException("Only public web destinations are supported.");
        // No route exists yet, so only closure, interruption and client activity are checked here.
        check(null, activity);
        ConnectionRoute route = routes.choose();
        check(route, activity);
        InetAddress[] addresses = resolve(route, host, activity);
        // An empty answer and an answer of more than 32 addresses are both rejected.
        if (addresses == null || addresses.length == 0 || addresses.length > 32) {
            throw new IOException("Destination name resolution failed.");
        }
        // A single blocked address fails the whole connect rather than being skipped, so a mixed
        // public and private answer never connects.
        for (InetAddress address : addresses) {
            boolean blocked = address == null || !PublicAddressPolicy.allows(address);
            if (address != null) {
                try {
                    blocked |= local.test(address);
                } catch (RuntimeException failed) {
                    // A failing local check counts as a local destination.
                    blocked = true;
                }
            }
            if (blocked) {
                throw new IOException("Private, local and reserved destinations are unavailable through sharing.");
            }
        }
        // The socket factory registers each socket so close() can reach it, and discard
        // unregisters and closes it. The lambda gives the connector the same route and activity
        // check.
        Socket raw = TcpConnector.connect(addresses, port, 8_000, 3_000, new TcpConnector.Sockets() {
            @Override public Socket create() throws IOException {
                Socket created = route.createSocket();
                sockets.add(created);
                return created;
            }

            @Override public void discard(Socket socket) {
                sockets.remove(socket);
                quietClose(socket);
            }
        }, () -> check(route, activity));
        // If the final check or the wrapper setup fails, the raw socket is untracked and closed
        // before the error is rethrown.
        try {
            check(route, activity);
            return new RoutedSocket(raw, route, activity);
        } catch (IOException | RuntimeException e) {
            sockets.remove(raw);
            quietClose(raw);
            throw e;
        }
    }

    private InetAddress[] resolve(ConnectionRoute route, String host, HotspotProxy.Check activity)
            throws IOException {
        PerformanceTuning.tuneDnsExecutor(dns);
        Future<InetAddress[]> future;
        try {
            // The lookup runs on the executor so this thread can keep polling. The task checks
            // before and after resolving, so a lookup that ends after a stop still fails.
            future = dns.submit(() -> {
                check(route, activity);
                InetAddress[] addresses = route.resolve(host);
                check(route, activity);
                return addresses;
            });
        } catch (RejectedExecutionException busy) {
            throw new IOException("Sharing resolver is busy or stopped.");
        }
        // The overall limit is 5 s, polled in 100 ms waits, so a stop or route loss is noticed
        // within about one wait and the loop waits at most about 50 times.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        try {
            while (true) {
                if (System.nanoTime() >= deadline) {
                    throw new IOException("Name resolution timed out on the selected connection.");
                }
                check(route, activity);
                try {
                    return future.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    // Re-check the route and owner before continuing to wait.
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Sharing stopped.");
        } catch (ExecutionException e) {
            throw new IOException("Name resolution failed on the selected connection.", e.getCause());
        } finally {
            // Cancelling in finally interrupts a lookup still running after a timeout or failure.
            // After a successful get it has no effect.
            future.cancel(true);
        }
    }

    private void check(ConnectionRoute route, HotspotProxy.Check activity) throws IOException {
        // Closure and thread interruption both surface as InterruptedIOException.
        if (closed.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Sharing stopped.");
        activity.check();
        if (route != null) route.checkAvailable();
    }

    @Override public void close() {
        // compareAndSet makes close run once; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return;
        for (Socket socket : sockets) quietClose(socket);
        sockets.clear();
        dns.shutdownNow();
    }

    private static void quietClose(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }

    private final class RoutedSocket extends Socket {
        private final Socket raw;
        private final ConnectionRoute route;
        private final HotspotProxy.Check activity;
        private final InputStream input;
        private final OutputStream output;
        private final AtomicBoolean ended = new AtomicBoolean();

        RoutedSocket(Socket raw, ConnectionRoute route, HotspotProxy.Check activity) throws IOException {
            this.raw = raw;
            this.route = route;
            this.activity = activity;
            input = new FilterInputStream(raw.getInputStream()) {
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
                    // Each read is capped at 8192 bytes, and only the bytes actually read are
                    // charged, after they arrive.
                    int read = in.read(buffer, offset, Math.min(8192, length));
                    if (read > 0) {
                        route.recordTransfer(read, true);
                        charge(read, true);
                    }
                    return read;
                }

                @Override public void close() throws IOException { RoutedSocket.this.close(); }
            };
            output = new FilterOutputStream(raw.getOutputStream()) {
                @Override public void write(int value) throws IOException {
                    // Uploads are charged before the bytes are written and recorded after the
                    // write.
                    charge(1, false);
                    out.write(value);
                    route.recordTransfer(1, false);
                }

                @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                    // Bounds are validated first, so nothing is charged or written for invalid
                    // arguments.
                    if (offset < 0 || length < 0 || offset > buffer.length - length) {
                        throw new IndexOutOfBoundsException();
                    }
                    int written = 0;
                    while (written < length) {
                        // Writes go out in chunks of at most 8192 bytes, each charged separately.
                        // For example, 20,000 bytes become 8192, 8192 and 3616.
                        int chunk = Math.min(8192, length - written);
                        charge(chunk, false);
                        out.write(buffer, offset + written, chunk);
                        route.recordTransfer(chunk, false);
                        written += chunk;
                    }
                }

                @Override public void close() throws IOException { RoutedSocket.this.close(); }
            };
        }

        private void check() throws IOException {
            if (ended.get() || raw.isClosed()) throw new IOException("Sharing connection stopped.");
            // The no-op activity makes this test only closure, interruption and the route; pulse
            // adds the client activity check.
            HotspotRouteConnector.this.check(route, () -> {});
        }

        private void pulse() throws IOException {
            check();
            activity.check();
            check();
        }

        private void charge(int bytes, boolean download) throws IOException {
            pulse();
            // pulse is passed as the check callback to the route and budget waits. Downloads use
            // acquireRequired and uploads use acquire.
            route.acquire(bytes, download, this::pulse);
            if (download) budget.acquireRequired(bytes, true, this::pulse);
            else budget.acquire(bytes, false, this::pulse);
            check();
        }

        @Override public InputStream getInputStream() { return input; }
        @Override public OutputStream getOutputStream() { return output; }
        @Override public boolean isConnected() { return raw.isConnected(); }
        @Override public boolean isClosed() { return ended.get() || raw.isClosed(); }
        @Override public void setSoTimeout(int timeout) throws SocketException { raw.setSoTimeout(timeout); }
        @Override public void shutdownOutput() throws IOException { raw.shutdownOutput(); }
        @Override public void shutdownInput() throws IOException { raw.shutdownInput(); }

        @Override public void close() throws IOException {
            // Closing either stream closes the whole socket once. The raw socket is removed from
            // tracking even if its close throws.
            if (!ended.compareAndSet(false, true)) return;
            try {
                raw.close();
            } finally {
                sockets.remove(raw);
            }
        }
    }
}
