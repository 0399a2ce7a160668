/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Starts a session on the device the user picks and tells the listeners, on the main thread. */
public final class SessionManager {
    /** The error a failed start reports when the device does not answer. */
    static final int NETWORK_ERROR = 7;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final CastOptions options;
    private volatile CastSession current;

    SessionManager(CastOptions options) {
        this.options = options;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /**
     * The class argument is ignored here and in removeSessionManagerListener, unlike the Cast SDK,
     * which uses it to choose whose session events reach the listener. Listeners here only ever
     * hear starting, started, start-failed, ending and ended, because the resume and suspend
     * callbacks, which the SDK calls, are never called by this class.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener,
                                          Class<CastSession> type) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener,
                                             Class<CastSession> type) {
        listeners.remove(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        current = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        boolean stop = stopCasting && options.getStopReceiverApplicationWhenEndingSession();
        session.setConnected(false);
        if (stop) {
            new Thread(() -> {
                try {
                    DeviceChannel.send(session.getCastDevice(), new JSONObject().put("type", "STOP"));
                } catch (Exception ignored) {
                    // The device may already be gone.
                }
            }, "cast-end").start();
        }
        androidx.mediarouter.media.MediaRouter.selectDefault();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }

    /** Called when the media router selects a Cast device. */
    void start(CastDevice device) {
        if (current != null) endCurrentSession(false);
        CastSession session = new CastSession(device);
        current = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        new Thread(() -> {
            boolean answered;
            try {
                answered = DeviceChannel.send(device, new JSONObject().put("type", "STATUS")) != null;
            } catch (Exception unreachable) {
                answered = false;
            }
            boolean connected = answered;
            main.post(() -> {
                if (current != session) return;
                if (connected) {
                    session.setConnected(true);
                    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                        listener.onSessionStarted(session, session.getSessionId());
                    }
                } else {
                    current = null;
                    androidx.mediarouter.media.MediaRouter.selectDefault();
                    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                        listener.onSessionStartFailed(session, NETWORK_ERROR);
                    }
                }
            });
        }, "cast-start").start();
    }
}
