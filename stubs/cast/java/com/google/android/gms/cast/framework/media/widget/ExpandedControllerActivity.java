/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** Shows the media on the current Cast device with play/pause and stop. */
public class ExpandedControllerActivity extends AppCompatActivity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView device;
    private TextView media;
    private TextView state;
    private Button playPause;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            main.postDelayed(this, 1_000);
        }
    };

    /**
     * The screen holds only a device name, a content line, a state line and play/pause and stop
     * buttons, while the Cast SDK's expanded controller also has a seek bar and shows the media's
     * artwork.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        device = new TextView(this);
        device.setTextSize(18);
        media = new TextView(this);
        state = new TextView(this);
        playPause = new Button(this);
        playPause.setOnClickListener(view -> {
            RemoteMediaClient client = client();
            MediaStatus status = client == null ? null : client.getMediaStatus();
            if (client == null || status == null) return;
            if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) client.play();
            else client.pause();
        });
        Button stop = new Button(this);
        stop.setText("Stop");
        stop.setOnClickListener(view -> {
            RemoteMediaClient client = client();
            if (client != null) client.stop();
        });
        root.addView(device);
        root.addView(media);
        root.addView(state);
        root.addView(playPause);
        root.addView(stop);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        main.post(refresh);
    }

    @Override
    protected void onStop() {
        main.removeCallbacks(refresh);
        super.onStop();
    }

    private CastSession session() {
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected() ? session : null;
    }

    private RemoteMediaClient client() {
        CastSession session = session();
        return session == null ? null : session.getRemoteMediaClient();
    }

    private void render() {
        CastSession session = session();
        device.setText(session == null ? "Not casting" : session.getCastDevice().getFriendlyName());
        RemoteMediaClient client = client();
        MediaInfo info = client == null ? null : client.getMediaInfo();
        MediaStatus status = client == null ? null : client.getMediaStatus();
        // The content ID is shown in place of a title, while the SDK's controller shows the title
        // from the media metadata.
        media.setText(info == null ? "No media" : info.getContentId());
        String label = "Idle";
        if (status != null) {
            label = switch (status.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING -> "Playing";
                case MediaStatus.PLAYER_STATE_PAUSED -> "Paused";
                case MediaStatus.PLAYER_STATE_BUFFERING -> "Buffering";
                default -> status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED ? "Finished" : "Idle";
            };
            label += " · " + status.getStreamPosition() / 1000 + " s";
        }
        state.setText(label);
        playPause.setText(status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED ? "Play" : "Pause");
        playPause.setEnabled(status != null && status.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE);
    }
}
