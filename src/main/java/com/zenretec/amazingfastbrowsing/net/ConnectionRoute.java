package com.zenretec.amazingfastbrowsing.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/** A socket-producing route with independent download/upload bandwidth reservations. */
public interface ConnectionRoute {
    Socket createSocket() throws IOException;

    /** Resolves a name through this route. */
    InetAddress[] resolve(String host) throws IOException;

    /** Throws if the route can no longer be used. */
    void checkAvailable() throws IOException;

    /** Waits for bandwidth permission before bytes are transferred. */
    void acquire(int bytes, boolean download, SharedRateBudget.Check check) throws IOException;

    /** Records wire bytes after a route performs a low-level transfer itself. */
    default void recordTransfer(int bytes, boolean download) { }

    /**
     * Being a functional interface lets a lambda or method reference, such as a scope's choose,
     * serve as the source.
     */
    @FunctionalInterface
    interface Provider {
        ConnectionRoute choose() throws IOException;

        /** Starts a connection scope that stops when the current thread is interrupted. */
        default Scope beginConnection() throws IOException {
            // The default scope only watches the thread's interrupt flag and keeps the default of
            // no route recovery.
            return new Scope() {
                @Override public void check() throws IOException {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Connection stopped");
                    }
                }

                @Override public ConnectionRoute choose() throws IOException {
                    check();
                    return Provider.this.choose();
                }
            };
        }
    }

    /** A checked connection stage that chooses its route. */
    interface Scope {
        void check() throws IOException;
        ConnectionRoute choose() throws IOException;
        /**
         * Scopes refuse route recovery unless they override this.
         */
        default boolean allowsRouteRecovery() { return false; }
    }

    /** Signals that a route is no longer available. */
    final class UnavailableException extends IOException {
        /**
         * A distinct type lets callers drop a retained route on this failure alone, while other
         * IOExceptions still propagate.
         */
        public UnavailableException(String message) { super(message); }
    }
}
