/*
 * A Robolectric test of casting a finished MP4 to a device shown as Living room TV, with status
 * read from Tv until it plays. Stopping from the relay notification must end playback and remove
 * the action. The Cast controls panel then opens a playback screen that must use the light cast
 * theme and offer a working route item.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadCastTest {
    /** C2 and C3: a completed MP4 is cast through the phone's relay and the TV plays it; the relay
     * notification's Stop casting stops the TV; the screen's Cast control opens the panel, whose
     * Playback controls open the controls screen in the app's theme with its route button. */
    @Test
    public void savedVideoIsCastThroughTheRelay() throws Exception {
        // A 30,000,000-byte MP4 served from the test host's www folder.
        byte[] video = VideoPlayerTest.mp4(30_000_000);
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/cast.mp4").toPath(), video);
        Tv.reset();
        DownloadsActivity downloads = DownloadsScreen.open();
        // Light is set here so the controls screen must later pick CastThemeLight.
        BrowserTheme.setDark(downloads, false);
        DownloadsScreen.newDownload(downloads, "https://files.example/files/cast.mp4");
        // The Cast file action only appears once the download is done, so the tap is retried for
        // up to 30 seconds.
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Cast file"), 30_000));
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Living room TV"), 10_000));
        assertTrue(Phone.await(() -> playing(Tv.status()), 15_000));
        assertTrue(Phone.await(() -> Phone.notificationAction("Stop casting") != null, 5_000));
        // Sends the notification action's PendingIntent as a tap on it would.
        Phone.notificationAction("Stop casting").actionIntent.send();
        // Stopping leaves the player idle with reason CANCELLED.
        assertTrue(Phone.await(() -> "CANCELLED".equals(Tv.status().optString("idleReason")), 10_000));
        assertTrue(Phone.await(() -> Phone.notificationAction("Stop casting") == null, 10_000));

        assertTrue(Screen.tap(downloads, "Cast controls"));
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Playback controls"), 10_000));
        CastControlsActivity controls = Phone.follow();
        // Reads, by reflection, the theme id the controls activity applied.
        assertEquals(R.style.CastThemeLight, (int) ReflectionHelpers.callInstanceMethod(controls, "getThemeResId"));
        MenuItem route = shadowOf(controls).getOptionsMenu().findItem(8101);
        // The route item's action provider must handle its default action and open a list that
        // shows the TV.
        assertTrue(MenuItemCompat.getActionProvider(route).onPerformDefaultAction());
        assertTrue(Phone.await(() -> Screen.find(Screen.window(controls), "Living room TV") != null, 5_000));
    }

    /**
     * The content id must be a plain http URL on the local relay address rather than the https
     * file link. That is how the test tells the TV is fed through the phone.
     */
    private static boolean playing(JSONObject tv) {
        return "PLAYING".equals(tv.optString("playerState")) && tv.optString("contentId").startsWith("http://192.168.77.1:");
    }
}
