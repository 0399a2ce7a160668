/*
 * Opens a TCP connection to one of several addresses of a single destination by racing connection
 * attempts on a shared daemon thread pool, returning the first socket that connects before the
 * overall deadline. The public overloads fill in defaults and funnel into one method that orders
 * the candidates, then polls every 10 ms to collect finished attempts and start new ones, with at
 * most two running at once. The caller thread and the running attempts share a lock and a
 * cancelled flag. A socket created after the race is decided is therefore discarded rather than
 * leaked, and every socket other than the returned one goes back through Sockets.discard.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TcpConnector {
    /**
     * Up to 32 threads with a 128-slot queue; once both are full, AbortPolicy throws
     * RejectedExecutionException, which connect reports as a busy IOException.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            0,
            32,
            30,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128),
            runnable -> {
                Thread thread = new Thread(runnable, "tab-connect");
                // Daemon threads keep pending connection attempts from holding the JVM open at
                // exit.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    static {
        // Raising the core size to 32 makes each submission start a fresh thread instead of
        // queueing behind a running one, and core timeout still lets idle threads exit after 30
        // seconds.
        WORKERS.setCorePoolSize(32);
        WORKERS.allowCoreThreadTimeOut(true);
    }

    private TcpConnector() {
    }

    public static Socket connect(
            InetAddress[] addresses,
            int port,
            int totalTimeoutMs,
            int attemptTimeoutMs,
            Sockets sockets,
            SharedRateBudget.Check check) throws IOException {
        // The 4 limits how many addresses become candidates, not how many attempts run together.
        return connect(addresses, port, totalTimeoutMs, attemptTimeoutMs, 4, sockets, check);
    }

    public static Socket connect(
            InetAddress[] addresses,
            int port,
            int totalTimeoutMs,
            int attemptTimeoutMs,
            int maxConcurrentAttempts,
            Sockets sockets,
            SharedRateBudget.Check check) throws IOException {
        // BROWSING selects which tuning profile supplies the delay before a fallback address is
        // tried.
        return connect(
                addresses,
                port,
                totalTimeoutMs,
                attemptTimeoutMs,
                maxConcurrentAttempts,
                PerformanceTuning.Workload.BROWSING,
                sockets,
                check);
    }

    public static Socket connect(
            InetAddress[] addresses,
            int port,
            int totalTimeoutMs,
            int attemptTimeoutMs,
            int maxConcurrentAttempts,
            PerformanceTuning.Workload workload,
            Sockets sockets,
            SharedRateBudget.Check check) throws IOException {
        // Rejects the request before any thread or socket is used; maxConcurrentAttempts must lie
        // in 1..32, and so must the address count.
        if (addresses == null
                || addresses.length == 0
                || addresses.length > 32
                || port < 1
                || port > 65535
                || totalTimeoutMs < 1
                || attemptTimeoutMs < 1
                || maxConcurrentAttempts < 1
                || maxConcurrentAttempts > 32) {
            throw new IOException("Invalid destination connection.");
        }
        for (InetAddress address : addresses) {
            if (address == null) {
                throw new IOException("Invalid destination address.");
            }
        }
        // Try the first address, then the first one of the other address family, then the rest.
        List<InetAddress> candidates = new ArrayList<>();
        // Candidate order: the first address, then the first address of the other family (4-byte
        // vs 16-byte), then the remaining addresses in input order. Example: [v6a, v6b, v4a, v4b]
        // with a limit of 3 gives [v6a, v4a, v6b].
        candidates.add(addresses[0]);
        for (int i = 1; i < addresses.length; i++) {
            // The size check keeps a limit of 1 to the first address alone.
            if (candidates.size() < maxConcurrentAttempts
                    && addresses[i].getAddress().length
                    != addresses[0].getAddress().length) {
                candidates.add(addresses[i]);
                break;
            }
        }
        for (InetAddress address : addresses) {
            // contains uses InetAddress equality, so a repeated address is tried only once.
            if (!candidates.contains(address)
                    && candidates.size() < maxConcurrentAttempts) {
                candidates.add(address);
            }
        }

        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(totalTimeoutMs);
        // Minimum gap between starting the first attempt and starting a second one while the first
        // is still pending.
        long staggerNanos = TimeUnit.MILLISECONDS.toNanos(PerformanceTuning
                .current(workload)
                .addressFallbackMillis);
        List<Attempt> attempts = new ArrayList<>();
        Object cancellationLock = new Object();
        // A one-element array lets every Attempt see the same mutable flag; it is read and written
        // only under cancellationLock.
        boolean[] cancelled = new boolean[] {false};
        // Replaced by each failed attempt's cause; whichever failure came last is thrown once
        // every candidate has been tried.
        IOException lastFailure = new IOException("Cannot connect to the destination.");
        int next = 0;
        int active = 0;
        long lastStart = 0L;
        try {
            try {
                while (true) {
                    // A failing rate-budget check throws here and reaches the outer catch, which
                    // cancels every attempt.
                    check.check();
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Connection stopped.");
                    }
                    for (Attempt attempt : attempts) {
                        // The observed flag makes each finished attempt decrement active and be
                        // inspected exactly once.
                        if (attempt.observed || !attempt.future.isDone()) {
                            continue;
                        }
                        attempt.observed = true;
                        active--;
                        try {
                            Socket socket = attempt.future.get();
                            // A socket that connected but is only collected after the deadline
                            // counts as a timeout; the outer catch then discards it together with
                            // the rest.
                            check.check();
                            if (System.nanoTime() >= deadline) {
                                throw new SocketTimeoutException("Destination connection timed out.");
                            }
                            // First successful attempt wins; stop and release all the others.
                            synchronized (cancellationLock) {
                                // Set under the lock, so any attempt still starting sees the flag
                                // and discards its own socket instead of publishing it.
                                cancelled[0] = true;
                                for (Attempt other : attempts) {
                                    if (other.future != null) {
                                        other.future.cancel(true);
                                    }
                                    if (other.socket != null && other.socket != socket) {
                                        sockets.discard(other.socket);
                                    }
                                }
                            }
                            // Removes cancelled tasks that are still queued so they do not occupy
                            // queue slots.
                            WORKERS.purge();
                            return socket;
                        } catch (ExecutionException failure) {
                            Throwable cause = failure.getCause();
                            lastFailure = cause instanceof IOException
                                    ? (IOException) cause
                                    : new IOException("Destination connection failed.", cause);
                            check.check();
                        } catch (CancellationException ignored) {
                            // A cancelled attempt is recorded as stopped and the race continues
                            // with the remaining candidates.
                            lastFailure = new InterruptedIOException("Connection stopped.");
                        }
                    }

                    long now = System.nanoTime();
                    if (now >= deadline) {
                        throw new SocketTimeoutException("Destination connection timed out.");
                    }

                    // Nothing is running and nothing is left to start, so the race is lost.
                    if (active == 0 && next == candidates.size()) {
                        throw lastFailure;
                    }
                    // At most two attempts run at once; a second one starts after the fallback delay.
                    if (next < candidates.size()
                            && active < 2
                            && (active == 0 || (now - lastStart >= staggerNanos))) {
                        Attempt attempt = new Attempt(
                                candidates.get(next++),
                                port,
                                attemptTimeoutMs,
                                deadline,
                                sockets,
                                check,
                                cancellationLock,
                                cancelled);
                        attempts.add(attempt);
                        try {
                            // The Future is stored on the caller thread right after submission;
                            // only the caller reads it.
                            attempt.future = WORKERS.submit(attempt::run);
                        } catch (RejectedExecutionException failure) {
                            attempts.remove(attempt);
                            throw new IOException("Connection setup is busy. Try again.", failure);
                        }
                        active++;
                        lastStart = now;
                        // Loops straight back without sleeping so that a further start or a
                        // finished attempt is handled promptly.
                        continue;
                    }

                    // Polling interval; an interrupt during the sleep is turned into
                    // InterruptedIOException below.
                    Thread.sleep(10L);
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt status that sleep cleared, for code further up the stack.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Connection stopped.");
            }
        } catch (Throwable failure) {
            synchronized (cancellationLock) {
                cancelled[0] = true;
                for (Attempt attempt : attempts) {
                    if (attempt.future != null) {
                        attempt.future.cancel(true);
                    }
                    if (attempt.socket != null && attempt.socket != null) {
                        sockets.discard(attempt.socket);
                    }
                }
            }
            WORKERS.purge();
            throw failure;
        }
    }

    /**
     * create must return an unconnected socket; discard receives every socket that connect does
     * not hand back.
     */
    public interface Sockets {
        Socket create() throws IOException;

        void discard(Socket socket);
    }

    /**
     * One connection try to a single address, run on a pool thread and sharing the deadline, lock
     * and cancelled flag with the caller.
     */
    private static final class Attempt {
        final InetAddress address;
        final int port;
        final int attemptMillis;
        final long deadline;
        final Sockets sockets;
        final SharedRateBudget.Check check;
        final Object cancellationLock;
        final boolean[] cancelled;
        /**
         * Volatile because the pool thread writes it and the caller thread reads it when cleaning
         * up.
         */
        volatile Socket socket;
        Future<Socket> future;
        /**
         * future and observed are used only by the caller thread.
         */
        boolean observed;

        Attempt(
                InetAddress address,
                int port,
                int attemptMillis,
                long deadline,
                Sockets sockets,
                SharedRateBudget.Check check,
                Object cancellationLock,
                boolean[] cancelled) {
            this.address = address;
            this.port = port;
            this.attemptMillis = attemptMillis;
            this.deadline = deadline;
            this.sockets = sockets;
            this.check = check;
            this.cancellationLock = cancellationLock;
            this.cancelled = cancelled;
        }

        Socket run() throws IOException {
            Socket socket = null;
            try {
                check.check();
                // Bounded by both the attempt timeout and the time left overall. Example: 3000 ms
                // per attempt with 1200 ms to the deadline gives 1200. The result fits an int
                // because it never exceeds attemptMillis.
                int remaining = (int) Math.min(
                        attemptMillis,
                        TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
                if (remaining < 1) {
                    throw new SocketTimeoutException("Destination connection timed out.");
                }
                socket = sockets.create();
                // Publishing the socket under the lock means either the caller sees it and
                // discards it, or this attempt sees the cancellation and discards it itself.
                synchronized (cancellationLock) {
                    if (cancelled[0]) {
                        throw new InterruptedIOException("Connection stopped.");
                    }
                    this.socket = socket;
                }
                check.check();
                long startedAt = System.nanoTime();
                socket.connect(new InetSocketAddress(address, port), remaining);
                check.check();
                // Feeds the measured connect time to the shared bandwidth controller, keyed by
                // local address, remote address and port.
                AdaptiveBandwidthController.shared().recordConnect(
                        socket.getLocalAddress().getHostAddress() + "|"
                                + address.getHostAddress() + ":" + port,
                        System.nanoTime() - startedAt);
                if (System.nanoTime() >= deadline) {
                    throw new SocketTimeoutException("Destination connection timed out.");
                }
                // A final check under the lock so a socket is never returned after another attempt
                // has already won.
                synchronized (cancellationLock) {
                    if (cancelled[0]) {
                        throw new InterruptedIOException("Connection stopped.");
                    }
                    return socket;
                }
            } catch (IOException | RuntimeException failure) {
                // Any failure after creation discards the socket here, so a failed attempt keeps
                // no open socket.
                if (socket != null) {
                    sockets.discard(socket);
                }
                throw failure;
            }
        }
    }
}
