/*
 * Builds a player screen in code around a TextureView and a MediaPlayer. A video is opened on a
 * single worker thread through an Opener, carrying a CancellationSignal that a newer open or
 * onDestroy cancels. The result comes back on the main thread, where play() releases the old
 * player and source and prepares a new player on the source's file descriptor. player, source and
 * prepared change together: controls check player and prepared before touching the player, and
 * release() clears all three. The texture's surface may arrive before or after the player, so
 * whichever comes second connects them, and the chosen preset and strength are kept in shared
 * preferences.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a picked video or a completed download with the platform's player, in the video's own
 * proportions, with the colour presets of VideoEffects applied to the picture: contrast,
 * saturation and tint through a colour matrix, and from API 33 gamma and sharpness through a
 * shader on the picture.
 */
public final class VideoPlayerActivity extends Activity {
    /**
     * Request code that ties the picker's result to onActivityResult.
     */
    private static final int PICK_VIDEO = 91;
    /**
     * Preferences file that holds the chosen preset name and the strength.
     */
    private static final String PREFS = "video_player";
    private static final int WHITE = BrowserActivity.WHITE, MUTED = BrowserActivity.MUTED;
    /** Sharpens against the four neighbouring pixels, then applies gamma. */
    private static final String GAMMA_SHARPNESS = "uniform shader picture; uniform float gamma, sharpness;\n"
            + "half4 main(float2 at) {\n"
            + "  half4 c = picture.eval(at);\n"
            + "  half4 around = (picture.eval(at + float2(1, 0)) + picture.eval(at - float2(1, 0))\n"
            + "      + picture.eval(at + float2(0, 1)) + picture.eval(at - float2(0, 1))) * 0.25;\n"
            + "  half3 sharp = clamp(c.rgb + (c.rgb - around.rgb) * sharpness, 0.0, 1.0);\n"
            + "  return half4(pow(sharp, half3(1.0 / gamma)), c.a);\n"
            + "}\n";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Refreshes the seek bar, icon and time every 500 ms from onResume until onPause.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            renderPosition();
            main.postDelayed(this, 500);
        }
    };
    private TextureView picture;
    private Surface surface;
    private MediaPlayer player;
    /**
     * The open file behind player; release closes it together with the player.
     */
    private VideoSource source;
    /**
     * Signal of the newest open; cancelling it makes that open's result be closed on arrival
     * instead of played.
     */
    private CancellationSignal opening;
    private TextView title, state;
    private ImageButton playPause;
    private SeekBar position, strength;
    private LinearLayout presets;
    /** The header and the controls, hidden in fullscreen. */
    private View[] chrome;
    private VideoEffects.Preset preset;
    /**
     * prepared is true only from onPrepared until release, and every player query here waits for
     * it.
     */
    private boolean prepared, fullscreen, destroyed;
    /**
     * Reported by the player; 0 until then, which makes fitPicture leave the transform alone.
     */
    private int videoWidth, videoHeight;
    /** Compiled once (API 33+); each change of preset or strength sets its uniforms again. */
    private RuntimeShader gammaSharpness;

    static Intent intent(Context context) {
        return new Intent(context, VideoPlayerActivity.class);
    }

    @Override protected void onCreate(Bundle saved) {
        BrowserTheme.apply(this);
        super.onCreate(saved);
        preset = VideoEffects.parse(getSharedPreferences(PREFS, MODE_PRIVATE).getString("preset", null));
        buildScreen();
        // From API 33 back goes through the dispatcher, while onBackPressed covers older versions;
        // both end in goBack, so back first leaves fullscreen.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        // Runs after buildScreen, since it reads the strength bar and marks the preset buttons.
        applyEffects();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        goBack();
    }

    @Override protected void onPause() {
        // Pauses on leaving and stops the tick; renderPosition then shows the paused state and
        // time.
        if (player != null && prepared && player.isPlaying()) player.pause();
        main.removeCallbacks(tick);
        renderPosition();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        main.post(tick);
    }

    @Override protected void onDestroy() {
        // Set first so any result posted from the worker is closed rather than played.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        // A pending open is cancelled so its result is closed when it lands.
        if (opening != null) opening.cancel();
        worker.shutdownNow();
        release();
        // The surface is released after the player that draws to it.
        if (surface != null) surface.release();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_VIDEO && result == RESULT_OK && data != null) {
            // A picked document goes through the same open path as a saved download.
            open(signal -> VideoSource.picked(this, data.getData(), signal));
        }
    }

    private void buildScreen() {
        LinearLayout root = ConnectionUi.screen(this, "player.screen", "Video player", this::goBack);
        // Relies on the screen's header being its first child, with the title text as the header's
        // second child; play() writes the video's name there.
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        title = (TextView) header.getChildAt(1);

        picture = new TextureView(this);
        picture.setTag("player.picture");
        picture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Connects the player here when it already exists; otherwise play() attaches this
                // surface.
                surface = new Surface(texture);
                if (player != null) player.setSurface(surface);
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The player is detached before the surface is released; returning true lets the
                // texture be released with the view.
                if (player != null) player.setSurface(null);
                if (surface != null) surface.release();
                surface = null;
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
        // In fullscreen the picture is the only control left, so a tap on it leaves fullscreen.
        picture.setOnClickListener(view -> { if (fullscreen) setFullscreen(false); });
        picture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitPicture());
        // Fixed 220 dp height outside fullscreen; setFullscreen restores the same value.
        root.addView(picture, new LinearLayout.LayoutParams(-1, dp(220)));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = ConnectionUi.column(this);
        content.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        chrome = new View[] {header, scroll};

        state = ConnectionUi.text(this, "Choose a video to play.", 14, MUTED);
        state.setTag("player.state");
        ConnectionUi.add(content, state, 0);
        position = new SeekBar(this);
        position.setTag("player.position");
        position.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Only user drags seek; renderPosition's setProgress calls arrive with user false
                // and are ignored here.
                if (user && player != null && prepared) player.seekTo(value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        ConnectionUi.add(content, position, 8);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(android.view.Gravity.CENTER_VERTICAL);
        playPause = BrowserUi.icon(this, R.drawable.ic_play, "Play");
        playPause.setOnClickListener(view -> togglePlayback());
        // Disabled until a player is prepared.
        playPause.setEnabled(false);
        buttons.addView(playPause, new LinearLayout.LayoutParams(dp(56), dp(56)));
        ImageButton full = BrowserUi.icon(this, R.drawable.ic_fullscreen, "Fullscreen");
        full.setOnClickListener(view -> setFullscreen(true));
        buttons.addView(full, new LinearLayout.LayoutParams(dp(56), dp(56)));
        ConnectionUi.add(content, buttons, 4);
        Button choose = ConnectionUi.button(this, "Choose video", true);
        choose.setOnClickListener(view -> chooseVideo());
        ConnectionUi.add(content, choose, 8);
        Button saved = ConnectionUi.button(this, "Saved videos", false);
        saved.setOnClickListener(view -> chooseDownload());
        ConnectionUi.add(content, saved, 8);

        ConnectionUi.add(content, ConnectionUi.title(this, "Colours"), 18);
        presets = ConnectionUi.column(this);
        for (VideoEffects.Preset choice : VideoEffects.Preset.values()) {
            Button button = ConnectionUi.button(this, choice.label, false);
            // Tagged by preset name so applyEffects can mark the selected button.
            button.setTag("player.preset." + choice.name());
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_tune, 0, 0, 0);
            button.setCompoundDrawableTintList(ColorStateList.valueOf(choice.swatch));
            button.setOnClickListener(view -> {
                preset = choice;
                // Saved by name, which onCreate reads back through VideoEffects.parse.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("preset", choice.name()).apply();
                applyEffects();
            });
            ConnectionUi.add(presets, button, 6);
        }
        ConnectionUi.add(content, presets, 4);
        ConnectionUi.add(content, ConnectionUi.text(this, "Strength", 14, WHITE), 12);
        strength = new SeekBar(this);
        strength.setTag("player.strength");
        strength.setMax(100);
        // Defaults to 100 when nothing is saved; the listener is set afterwards, so this does not
        // save or apply.
        strength.setProgress(getSharedPreferences(PREFS, MODE_PRIVATE).getInt("strength", 100));
        strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Each change, including each step of a drag, is saved and applied at once.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("strength", value).apply();
                applyEffects();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        ConnectionUi.add(content, strength, 4);
        setContentView(root);
    }

    private void goBack() {
        if (fullscreen) setFullscreen(false);
        else finish();
    }

    private void chooseVideo() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), PICK_VIDEO);
        } catch (ActivityNotFoundException missing) {
            toast("No file picker is available on this phone.");
        }
    }

    /** Lists the completed videos that this app downloaded. */
    private void chooseDownload() {
        // The download store is read on the worker rather than the main thread.
        worker.execute(() -> {
            List<SegmentedDownloadStore.Job> videos = new ArrayList<>();
            try {
                for (SegmentedDownloadStore.Job job : new SegmentedDownloadStore(this).list()) {
                    // Only successful jobs whose type or file name marks a video are offered.
                    if (job.successful() && VideoSource.isVideo(job.mime, job.filename)) videos.add(job);
                }
            } catch (IOException unavailable) {
                // Shown as an empty list.
            }
            main.post(() -> {
                // An empty list, also given by a failed read, shows a toast instead of an empty
                // dialog.
                if (destroyed) return;
                if (videos.isEmpty()) {
                    toast("Choose a completed video from Saved files.");
                    return;
                }
                String[] names = new String[videos.size()];
                // Names are shortened to 100 characters for the list.
                for (int i = 0; i < names.length; i++) names[i] = BrowserPolicy.safeText(videos.get(i).filename, 100);
                new AlertDialog.Builder(this)
                        .setTitle("Saved videos")
                        .setItems(names, (dialog, which) -> {
                            // Only the id is captured; the opener reopens the download by id on
                            // the worker.
                            long id = videos.get(which).id;
                            open(signal -> VideoSource.download(this, id, signal));
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        });
    }

    /**
     * Runs on the worker and receives the signal that open() cancels when a newer open replaces
     * it.
     */
    private interface Opener {
        VideoSource open(CancellationSignal signal) throws IOException;
    }

    /** Opens and checks the file on the worker, then hands its descriptor to the player. */
    private void open(Opener opener) {
        // Cancels the previous open: picking A and then quickly B cancels A's signal, so A is
        // closed on arrival and only B plays.
        if (opening != null) opening.cancel();
        CancellationSignal signal = new CancellationSignal();
        opening = signal;
        state.setText("Opening video…");
        worker.execute(() -> {
            VideoSource opened = null;
            String failure = "";
            try {
                opened = opener.open(signal);
            } catch (IOException | RuntimeException error) {
                // A failure's message becomes the shown text, with a fixed fallback when the
                // exception has none.
                failure = error.getMessage() == null ? "This video could not be opened." : error.getMessage();
            }
            // Final copies so the main-thread lambda can capture them.
            VideoSource result = opened;
            String message = failure;
            main.post(() -> {
                // Checked on the main thread, where onDestroy and newer opens also run, so a stale
                // result is closed here instead of replacing the current video.
                if (destroyed || signal.isCanceled()) {
                    closeQuietly(result);
                    return;
                }
                if (result == null) {
                    state.setText(message);
                    toast(message);
                } else play(result);
            });
        });
    }

    private void play(VideoSource opened) {
        // Frees the previous player and closes its source before taking the new one.
        release();
        source = opened;
        title.setText(BrowserPolicy.safeText(opened.title, 80));
        MediaPlayer created = new MediaPlayer();
        // Stored before preparing so the callbacks can tell whether their player is still the
        // current one.
        player = created;
        try {
            created.setDataSource(opened.descriptor.getFileDescriptor(),
                    opened.descriptor.getStartOffset(), opened.descriptor.getLength());
            if (surface != null) created.setSurface(surface);
            created.setOnPreparedListener(ready -> {
                // A callback from a player that has since been released and replaced is ignored.
                if (player != ready) return;
                prepared = true;
                // getDuration can be negative when unknown, which becomes 0.
                position.setMax(Math.max(0, ready.getDuration()));
                ready.start();
                playPause.setEnabled(true);
                renderPosition();
            });
            created.setOnCompletionListener(done -> renderPosition());
            created.setOnVideoSizeChangedListener((sized, width, height) -> {
                videoWidth = width;
                videoHeight = height;
                fitPicture();
            });
            // Returning true marks the error as handled, so the completion listener is not called
            // after it.
            created.setOnErrorListener((failed, what, extra) -> {
                state.setText("This video could not be played.");
                release();
                return true;
            });
            created.prepareAsync();
        } catch (IOException | RuntimeException error) {
            state.setText("This video could not be played.");
            release();
        }
    }

    private void togglePlayback() {
        if (player == null || !prepared) return;
        if (player.isPlaying()) player.pause();
        else player.start();
        renderPosition();
    }

    private void renderPosition() {
        // Until a player is prepared only the play icon is reset; the text keeps what open or an
        // error wrote.
        if (player == null || !prepared) {
            playPause.setImageResource(R.drawable.ic_play);
            return;
        }
        boolean playing = player.isPlaying();
        int at = player.getCurrentPosition();
        int duration = player.getDuration();
        // The maximum is reset on every tick; a negative duration becomes 0.
        position.setMax(Math.max(0, duration));
        position.setProgress(at);
        playPause.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        playPause.setContentDescription(playing ? "Pause" : "Play");
        state.setText((playing ? "Playing" : "Paused") + " · " + DownloadProgress.duration(at)
                + " / " + DownloadProgress.duration(duration));
    }

    private void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        int visibility = enabled ? View.GONE : View.VISIBLE;
        View root = picture.getRootView();
        for (View part : chrome) part.setVisibility(visibility);
        // Height 0 with weight 1 fills the window once the chrome is gone; leaving fullscreen
        // restores the fixed 220 dp.
        picture.setLayoutParams(new LinearLayout.LayoutParams(-1, enabled ? 0 : dp(220), enabled ? 1 : 0));
        // System bars are hidden only from API 30 and only when the window has a controller;
        // earlier versions keep them.
        if (Build.VERSION.SDK_INT >= 30 && root.getWindowInsetsController() != null) {
            if (enabled) root.getWindowInsetsController().hide(WindowInsets.Type.systemBars());
            else root.getWindowInsetsController().show(WindowInsets.Type.systemBars());
        }
    }

    /** A TextureView stretches the video to the view: this scales it back to the video's proportions. */
    private void fitPicture() {
        // Called from both the size listener and the layout listener, so whichever comes last does
        // the fit once both the video size and the view size are known.
        if (videoWidth <= 0 || videoHeight <= 0 || picture.getWidth() == 0 || picture.getHeight() == 0) return;
        float video = (float) videoWidth / videoHeight, view = (float) picture.getWidth() / picture.getHeight();
        Matrix scale = new Matrix();
        // Only the axis that overflows shrinks: a 16:9 video in a 4:3 view gives x scale 1 and y
        // scale 1.33 / 1.78 = 0.75, centred, leaving bars above and below.
        scale.setScale(Math.min(1f, video / view), Math.min(1f, view / video),
                picture.getWidth() / 2f, picture.getHeight() / 2f);
        picture.setTransform(scale);
    }

    /** The picture's colour matrix and, from API 33, its gamma and sharpness for the chosen preset at the chosen strength. */
    private void applyEffects() {
        VideoEffects.Parameters effect = VideoEffects.parameters(preset, strength.getProgress());
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(effect.saturation());
        float contrast = effect.contrast();
        // The offset keeps grey 128 fixed while scaling around it: with contrast 1.5 the offset is
        // -64, so 128 stays 128 and 200 becomes 236.
        float offset = 128f * (1f - contrast);
        // postConcat applies each matrix after the one before, so the order is saturation, then
        // contrast, then tint.
        matrix.postConcat(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0}));
        // tint moves each channel's factor from 1 toward its preset value: red 1.2 at tint 0.5
        // gives 1.1, and tint 0 leaves colours unchanged.
        float tint = effect.tint();
        matrix.postConcat(new ColorMatrix(new float[] {
                1 + (effect.red() - 1) * tint, 0, 0, 0, 0,
                0, 1 + (effect.green() - 1) * tint, 0, 0, 0,
                0, 0, 1 + (effect.blue() - 1) * tint, 0, 0,
                0, 0, 0, 1, 0}));
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // The colour filter reaches the TextureView's picture through a hardware layer drawn with
        // this paint.
        picture.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        if (Build.VERSION.SDK_INT >= 33) {
            // Compiled on first use and then reused; later calls only update its uniforms.
            if (gammaSharpness == null) gammaSharpness = new RuntimeShader(GAMMA_SHARPNESS);
            gammaSharpness.setFloatUniform("gamma", effect.gamma());
            gammaSharpness.setFloatUniform("sharpness", effect.sharpness());
            // The shader reads the view's own rendering through its uniform named picture.
            picture.setRenderEffect(RenderEffect.createRuntimeShaderEffect(gammaSharpness, "picture"));
        }
        // Marks as selected only the button whose tag names the current preset.
        for (int i = 0; i < presets.getChildCount(); i++) {
            presets.getChildAt(i).setSelected(
                    ("player.preset." + preset.name()).equals(presets.getChildAt(i).getTag()));
        }
    }

    private void release() {
        // A second call finds player and source null and only disables the play button.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        closeQuietly(source);
        source = null;
        if (playPause != null) playPause.setEnabled(false);
    }

    /**
     * Close errors are ignored, and a null source does nothing.
     */
    private static void closeQuietly(VideoSource opened) {
        if (opened == null) return;
        try {
            opened.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        return ConnectionUi.dp(this, value);
    }
}
