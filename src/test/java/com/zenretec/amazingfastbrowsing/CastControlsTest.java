package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CastControlsTest {

    /** C3: Playback controls pause the TV, and the relay notification's Stop casting ends it. */
    @Test
    public void controlsPauseAndTheNotificationStopsCasting() throws Exception {
        byte[] video = new byte[30_000_000];
        new Random(9).nextBytes(video);
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes("ISO-8859-1"), 0, video, 0, 12);
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/long.mp4").toPath(), video);
        Tv.reset();
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertTrue(Screen.tap(browser, "Downloads"));
        DownloadsActivity downloads = Phone.follow();
        DownloadsScreen.newDownload(downloads, "https://files.example/files/long.mp4");
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Cast file"), 60_000));
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Living room TV"), 10_000));
        assertTrue(Phone.await(() -> { try { return "PLAYING".equals(Tv.status().getString("playerState")); }
                catch (Exception e) { return false; } }, 15_000));

        assertTrue(Screen.tap(browser, "Menu"));
        Phone.step();
        assertTrue(Screen.tap(browser, "More tools"));
        assertTrue(Screen.tap(browser, "Cast video"));
        assertTrue(Phone.await(() -> Screen.tap(browser, "Playback controls"), 10_000));
        CastControlsActivity controls = Phone.follow();
        assertTrue(Phone.await(() -> Screen.tap(controls, "Pause"), 5_000));
        assertTrue(Phone.await(() -> { try { return "PAUSED".equals(Tv.status().getString("playerState")); }
                catch (Exception e) { return false; } }, 5_000));

        Notification.Action stop = Phone.notificationAction("Stop casting");
        assertNotNull(stop);
        stop.actionIntent.send();
        assertTrue(Phone.await(() -> { try { return "CANCELLED".equals(Tv.status().getString("idleReason")); }
                catch (Exception e) { return false; } }, 10_000));
        assertEquals("IDLE", Tv.status().getString("playerState"));
    }
}
