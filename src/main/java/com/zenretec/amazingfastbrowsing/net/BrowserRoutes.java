/*
 * Wraps a route provider so that, while stable mode is on, the first route that passes its
 * availability check is reused for later choices. The reuse lasts until that route reports
 * UnavailableException, the mode changes or clear is called. Each such reset bumps a revision
 * counter. Connection scopes record the revision when they start and fail with
 * InterruptedIOException once it differs, so a stage begun under earlier choices stops instead of
 * picking a new route. All state is guarded by the instance monitor, and scope methods lock the
 * same monitor.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Objects;

/** Holds a browsing route across short-lived connection stages while stable mode is on. */
public final class BrowserRoutes implements ConnectionRoute.Provider {
    private final ConnectionRoute.Provider selected;
    private boolean stable;
    private ConnectionRoute retained;
    /**
     * Increased on every mode change and clear. Scopes compare it only for equality with the value
     * they captured.
     */
    private long revision;

    public BrowserRoutes(ConnectionRoute.Provider selected) {
        this.selected = Objects.requireNonNull(selected);
    }

    public synchronized boolean isStable() {
        return stable;
    }

    public synchronized void setStable(boolean value) {
        if (stable != value) {
            stable = value;
            // Dropping the retained route here means that switching stable mode on always starts
            // from a fresh selection.
            retained = null;
            revision++;
        }
    }

    public synchronized void clear() {
        retained = null;
        revision++;
    }

    public synchronized ConnectionRoute retainedIfAvailable() {
        // Returns null instead of throwing, and unlike chooseUsing it keeps a retained route that
        // fails its check.
        if (!stable || retained == null) return null;
        try {
            retained.checkAvailable();
            return retained;
        } catch (IOException ignored) {
            return null;
        }
    }

    @Override
    public synchronized ConnectionRoute choose() throws IOException {
        return chooseUsing(selected);
    }

    @Override
    public synchronized ConnectionRoute.Scope beginConnection() throws IOException {
        long started = revision;
        ConnectionRoute.Scope underlying = selected.beginConnection();
        return new ConnectionRoute.Scope() {
            @Override
            public void check() throws IOException {
                synchronized (BrowserRoutes.this) {
                    if (started != revision) {
                        throw new InterruptedIOException("Browsing connection choices changed");
                    }
                    underlying.check();
                }
            }

            @Override
            public ConnectionRoute choose() throws IOException {
                synchronized (BrowserRoutes.this) {
                    check();
                    // Selection goes through the underlying scope's choose, so its own checks
                    // apply. Checking again afterwards returns the route only if the underlying
                    // scope still passes.
                    ConnectionRoute selected = chooseUsing(underlying::choose);
                    check();
                    return selected;
                }
            }

            @Override
            public boolean allowsRouteRecovery() {
                return underlying.allowsRouteRecovery();
            }
        };
    }

    private ConnectionRoute chooseUsing(ConnectionRoute.Provider source) throws IOException {
        if (!stable) return checkedSelection(source);
        if (retained != null) {
            try {
                retained.checkAvailable();
                return retained;
            } catch (ConnectionRoute.UnavailableException expired) {
                retained = null;
            }
        }
        retained = checkedSelection(source);
        return retained;
    }

    private ConnectionRoute checkedSelection(ConnectionRoute.Provider source) throws IOException {
        ConnectionRoute selected = source.choose();
        // A chosen route is checked before it is returned, so chooseUsing never retains a route
        // that failed its check.
        if (selected == null) throw new IOException("No browsing connection is available.");
        selected.checkAvailable();
        return selected;
    }
}
