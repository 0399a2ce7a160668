/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.UUID;

public final class CastSession extends Session {
    private final String sessionId = UUID.randomUUID().toString();
    private final CastDevice device;
    private final RemoteMediaClient client;
    private volatile boolean connected;

    CastSession(CastDevice device) {
        this.device = device;
        this.client = new RemoteMediaClient(device);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The id is a random one made with the object and is given even when not connected, where the
     * library gives null.
     */
    public String getSessionId() {
        return sessionId;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? client : null;
    }

    void setConnected(boolean value) {
        connected = value;
        if (value) client.startPolling();
        else client.stopPolling();
    }
}
