/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast;

/** The player state that the device last reported. */
public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;
    private final long position;

    public MediaStatus(int playerState, int idleReason, long position) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.position = position;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public long getStreamPosition() {
        return position;
    }
}
