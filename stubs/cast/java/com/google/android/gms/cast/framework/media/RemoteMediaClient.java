/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.DeviceChannel;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends media commands to the device and keeps what it last reported (polled every second while
 * the session is connected), so the getters never block.
 */
public final class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
    }

    private static final ScheduledExecutorService CHANNEL = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "cast-media");
        thread.setDaemon(true);
        return thread;
    });

    private final CastDevice device;
    private volatile MediaInfo mediaInfo;
    private volatile MediaStatus mediaStatus;
    private ScheduledFuture<?> polling;

    public RemoteMediaClient(CastDevice device) {
        this.device = device;
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        MediaInfo info = request.getMediaInfo();
        MediaMetadata metadata = info.getMetadata();
        return command(() -> new JSONObject()
                .put("type", "LOAD")
                .put("contentId", info.getContentId())
                .put("contentType", info.getContentType())
                .put("streamType", info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? "LIVE" : "BUFFERED")
                .put("duration", info.getStreamDuration())
                .put("title", metadata == null ? "" : String.valueOf(metadata.getString(MediaMetadata.KEY_TITLE)))
                .put("autoplay", request.getAutoplay())
                .put("currentTime", request.getCurrentTime()));
    }

    public PendingResult<MediaChannelResult> stop() {
        return command(() -> new JSONObject().put("type", "STOP"));
    }

    public PendingResult<MediaChannelResult> pause() {
        return command(() -> new JSONObject().put("type", "PAUSE"));
    }

    public PendingResult<MediaChannelResult> play() {
        return command(() -> new JSONObject().put("type", "PLAY"));
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /**
     * Status here comes only from this one-second poll and from command answers, so the getters
     * can trail the device by about a second, while the Cast SDK updates status from messages the
     * receiver sends.
     */
    public synchronized void startPolling() {
        if (polling == null) {
            polling = CHANNEL.scheduleWithFixedDelay(() -> {
                try {
                    JSONObject command = new JSONObject().put("type", "STATUS");
                    update(DeviceChannel.send(device, command));
                } catch (Exception unreachable) {
                    mediaStatus = null;
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopPolling() {
        if (polling != null) polling.cancel(false);
        polling = null;
    }

    private interface Command {
        JSONObject build() throws Exception;
    }

    private PendingResult<MediaChannelResult> command(Command command) {
        PendingResult<MediaChannelResult> pending = new PendingResult<>();
        CHANNEL.execute(() -> {
            int code;
            try {
                JSONObject answer = DeviceChannel.send(device, command.build());
                code = answer.optBoolean("ok", false) ? Status.SUCCESS : Status.INTERNAL_ERROR;
                update(answer);
            } catch (Exception unreachable) {
                code = Status.INTERNAL_ERROR;
            }
            Status status = new Status(code);
            pending.complete(() -> status);
        });
        return pending;
    }

    /** Takes the device's report: its content and its player state. */
    private void update(JSONObject report) {
        String contentId = report.optString("contentId", "");
        // A report yields only the content ID and type, so getMediaInfo() has no stream type,
        // duration or title even after load() sent them, while the SDK's media info carries what
        // the receiver reports.
        mediaInfo = contentId.isEmpty() ? null : new MediaInfo.Builder(contentId)
                .setContentType(report.optString("contentType", ""))
                .build();
        int state = switch (report.optString("playerState", "IDLE")) {
            case "PLAYING" -> MediaStatus.PLAYER_STATE_PLAYING;
            case "PAUSED" -> MediaStatus.PLAYER_STATE_PAUSED;
            case "BUFFERING" -> MediaStatus.PLAYER_STATE_BUFFERING;
            default -> MediaStatus.PLAYER_STATE_IDLE;
        };
        int reason = switch (report.optString("idleReason", "NONE")) {
            case "FINISHED" -> MediaStatus.IDLE_REASON_FINISHED;
            case "CANCELLED" -> MediaStatus.IDLE_REASON_CANCELED;
            case "ERROR" -> MediaStatus.IDLE_REASON_ERROR;
            default -> MediaStatus.IDLE_REASON_NONE;
        };
        mediaStatus = new MediaStatus(state, reason, report.optLong("position", 0));
    }
}
