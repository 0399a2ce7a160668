/*
 * Adapts a pinned HTTPS transport to the media relay's transport interface, and lets a request's
 * payload check run at each step its connection route takes. The check is held in a thread-local
 * only while the three-argument open runs. Any route chosen on that thread during that call is
 * wrapped so it calls the check before resolving, creating a socket and checking availability. It
 * also calls the check, together with the rate budget's own check, when acquiring bytes.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.cast.MediaRelay;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Objects;

/** Media relay transport whose route also runs the current request's check. */
public final class CastRelayTransport implements MediaRelay.Transport {
    private final PinnedHttpsTransport transport;
    /**
     * Holds the payload check of the open call running on this thread; empty at all other times.
     */
    private final ThreadLocal<MediaRelay.Check> activity = new ThreadLocal<>();

    public CastRelayTransport(ConnectionRoute.Provider routes) {
        Objects.requireNonNull(routes);
        this.transport = new PinnedHttpsTransport(() -> {
            ConnectionRoute selected = routes.choose();
            MediaRelay.Check request = activity.get();
            // With no check set on this thread, such as during the two-argument open, the chosen
            // route is used unwrapped.
            if (request == null) return selected;
            return new ConnectionRoute() {
                @Override public InetAddress[] resolve(String host) throws IOException {
                    request.check(); return selected.resolve(host);
                }
                @Override public Socket createSocket() throws IOException {
                    request.check(); return selected.createSocket();
                }
                @Override public void checkAvailable() throws IOException {
                    request.check(); selected.checkAvailable();
                }
                @Override public void acquire(int bytes, boolean constrained,
                        SharedRateBudget.Check check) throws IOException {
                    // The payload check runs first, then the budget's own check, each time the
                    // route acquires rate budget.
                    selected.acquire(bytes, constrained, () -> {
                        request.check(); check.check();
                    });
                }
            };
        }, PerformanceTuning.Workload.BROWSING);
    }

    @Override public MediaRelay.Response open(String url, Map<String, String> headers)
            throws IOException {
        var response = transport.open(url, headers);
        return new MediaRelay.Response(response.status, response.headers, response.body, response);
    }

    @Override public MediaRelay.Response open(String url, Map<String, String> headers,
            MediaRelay.Check payloadCheck) throws IOException {
        activity.set(payloadCheck);
        try {
            // Running the check once before opening makes a stopped request fail even if no route
            // step calls it.
            payloadCheck.check();
            return open(url, headers);
        } finally {
            // Removed in finally so a later request on the same thread never sees this check.
            activity.remove();
        }
    }

    @Override public void cancel() { transport.cancel(); }
}
