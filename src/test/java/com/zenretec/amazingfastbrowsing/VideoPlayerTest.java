/*
 * Plays local videos in the video player screen and checks rotation, pause, a colour preset and
 * its saved preference. The videos are a synthetic MP4 picked from documents and a downloaded MP4
 * from Saved videos; two other files must be refused. Mp4 builds the video bytes, which
 * PageCastTest also uses. Pick answers the player's file chooser, and state reads the status line
 * that most assertions go by.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /** An MP4 file whose movie header says 90 seconds. */
    static byte[] mp4(int size) {
        // Seeded random bytes fill the whole buffer; only the headers written below overwrite its
        // start.
        ByteBuffer video = ByteBuffer.allocate(size);
        new Random(size).nextBytes(video.array());
        // A 24-byte ftyp box: size, type, major brand, minor version 512 and one compatible brand.
        video.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isom".getBytes()).putInt(0);
        // A 116-byte moov box whose 108-byte mvhd gives timescale 1000 and duration 90,000, so
        // 90,000 / 1000 = 90 seconds; the rest of mvhd stays random.
        video.putInt(8 + 108).put("moov".getBytes()).putInt(108).put("mvhd".getBytes())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(90_000);
        return video.array();
    }

    private static String state(Activity player) {
        return ((TextView) Screen.find(player.getWindow().getDecorView(), "player.state")).getText().toString();
    }

    private static void pick(Activity player, File file) {
        assertTrue(Screen.tap(player, "Choose video"));
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PhoneDocuments.pick(file)));
    }

    /** V1: a picked MP4 plays, keeps playing across a rotation, pauses and takes a colour preset;
     * a saved download plays; a file that is no video is refused with VideoSource's message, and
     * one the player cannot play with the player's error. */
    @Test
    public void playsPickedAndSavedVideosWithColours() throws Exception {
        File folder = Files.createTempDirectory("videos").toFile();
        File clip = new File(folder, "clip.mp4");
        Files.write(clip.toPath(), mp4(400_000));
        File notes = new File(folder, "notes.txt");
        Files.writeString(notes.toPath(), "not a video, only some words for the test file");
        File avi = new File(folder, "old.avi");
        // Starts with a RIFF AVI header but holds nothing playable.
        Files.writeString(avi.toPath(), "RIFF\0\0\0\0AVI LIST, then words that no player can play");
        // Saved videos can only list a finished download, so this file is downloaded and awaited
        // first.
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/saved.mp4").toPath(), mp4(600_000));
        DownloadsActivity downloads = DownloadsScreen.open();
        DownloadsScreen.newDownload(downloads, "https://files.example/files/saved.mp4");
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, SegmentedDownloadStore.Job::successful), 30_000));

        BrowserActivity browser = Phone.launch();
        assertTrue(Screen.tap(browser, "Video player"));
        // The player is built from the intent the browser started, since Robolectric does not
        // start it by itself.
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        VideoPlayerActivity player = screen.get();
        pick(player, clip);
        // The 90-second header shows as 1 min 30 sec.
        assertTrue(Phone.await(() -> state(player).startsWith("Playing") && state(player).endsWith("/ 1 min 30 sec"), 5_000));
        RuntimeEnvironment.setQualifiers("+land");
        // After the change, state is read through screen.get(), the activity the controller now
        // holds.
        screen.configurationChange();
        assertTrue(state(screen.get()), state(screen.get()).startsWith("Playing"));
        assertTrue(Screen.tap(player, "Pause"));
        assertTrue(state(player), state(player).startsWith("Paused"));

        View picture = Screen.find(player.getWindow().getDecorView(), "player.picture");
        // The picture's colour filter is read from View's private layer paint, before and after
        // the preset.
        Paint before = ((Paint) ReflectionHelpers.getField(picture, "mLayerPaint"));
        assertTrue(Screen.tap(player, "player.preset.RED"));
        assertNotEquals(before.getColorFilter(), ((Paint) ReflectionHelpers.getField(picture, "mLayerPaint")).getColorFilter());
        assertEquals(VideoEffects.Preset.RED, VideoEffects.parse(
                player.getSharedPreferences("video_player", 0).getString("preset", null)));

        assertTrue(Screen.tap(player, "Saved videos"));
        assertTrue(Phone.await(() -> Screen.tap(player, "saved.mp4"), 5_000));
        assertTrue(Phone.await(() -> state(player).startsWith("Playing"), 5_000));
        // The title now shows the saved video and no longer the picked clip.
        assertNotNull(Screen.find(player.getWindow().getDecorView(), "saved.mp4"));
        assertNull(Screen.find(player.getWindow().getDecorView(), "clip.mp4"));

        // The AVI is accepted as a video file but the player fails, so the player's own error
        // shows.
        pick(player, avi);
        assertTrue(Phone.await(() -> state(player).equals("This video could not be played."), 5_000));

        // Plain text is refused before playback with the message about supported files.
        pick(player, notes);
        assertTrue(Phone.await(() -> state(player).equals("Choose an MP4, WebM or another supported local video file."), 5_000));
    }
}
