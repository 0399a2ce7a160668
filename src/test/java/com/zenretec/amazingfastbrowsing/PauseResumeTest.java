/*
 * Takes a 3,000,000-byte download from a slow path through pause and resume. It first uses the
 * Pause and Resume buttons on the screen, then the notification's Pause all action, and finally
 * checks the completed file byte for byte. Each step waits for the opposite button to appear,
 * because the screen only changes once the download's state has changed.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    /** D2: a large download is paused and resumed from the screen and paused from the notification. */
    @Test
    public void pauseAndResumeFromScreenAndNotification() throws Exception {
        byte[] content = DownloadsScreen.serve("slow.bin", 3_000_000);
        DownloadsActivity downloads = DownloadsScreen.open();
        DownloadsScreen.newDownload(downloads, "https://files.example/slow/slow.bin");
        // Waiting for the first bytes makes the pause interrupt a running transfer.
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, j -> j.bytes > 0), 20_000));
        // While it runs, the download shows its speed and the time left.
        assertTrue(Phone.await(() -> Screen.views(downloads.getWindow().getDecorView()).stream().anyMatch(view ->
                view instanceof TextView text && text.getText().toString().endsWith(" left")), 20_000));
        assertTrue(Screen.tap(downloads, "Pause"));
        assertTrue(Phone.await(() -> Screen.find(downloads.getWindow().getDecorView(), "Resume") != null, 20_000));
        assertTrue(Phone.await(() -> {
            // A download still pausing asks for Resume again shortly.
            Screen.tap(downloads, "Resume");
            return Screen.find(downloads.getWindow().getDecorView(), "Pause") != null;
        }, 20_000));
        // The notification action is sent through its PendingIntent, as the system would send it
        // on a tap.
        Notification.Action pauseAll = Phone.notificationAction("Pause all");
        assertNotNull(pauseAll);
        pauseAll.actionIntent.send();
        assertTrue(Phone.await(() -> Screen.find(downloads.getWindow().getDecorView(), "Resume") != null, 20_000));
        assertTrue(Screen.tap(downloads, "Resume"));
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, SegmentedDownloadStore.Job::successful), 60_000));
        SegmentedDownloadStore store = new SegmentedDownloadStore(downloads);
        // The first listed job is taken as this download, and its complete file must equal the
        // served bytes.
        assertArrayEquals(content, Files.readAllBytes(store.completeFile(store.list().get(0).id).toPath()));
    }
}
