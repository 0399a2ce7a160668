/*
 * A Robolectric test of a page download with server backup. It fires the WebView download
 * listener, ticks the backup option and follows the job on Downloads until it succeeds and the
 * saved file matches. It then deletes the backup from the screen and polls each node folder under
 * hosts.dir, via deleted(), until both mark it deleted.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadBackupTest {
    /** D1 with D4: a page's file link downloaded with server backup: the nodes capture the file,
     * the phone restores it from them, and the backup is deleted from the Downloads screen. */
    @Test
    public void backupIsCapturedRestoredAndDeleted() throws Exception {
        byte[] content = DownloadsScreen.serve("backed-up.bin", 5_000_000);
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, "https://files.example/files/index.html");
        WebView web = BrowserPage.web(browser);
        // Invokes the listener directly, the way the WebView would for a file link, passing the
        // content length.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/files/backed-up.bin",
                "Test", "", "application/octet-stream", content.length);
        assertTrue(Screen.tap(browser, "Download options"));
        ((CheckBox) Screen.find(Screen.window(browser), "backup.option")).setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        DownloadsActivity downloads = Phone.follow();
        // Polls the store for up to 60 seconds until some job has succeeded.
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, SegmentedDownloadStore.Job::successful), 60_000));
        SegmentedDownloadStore store = new SegmentedDownloadStore(downloads);
        // Takes the first listed job, which assumes this test's download is the only one.
        SegmentedDownloadStore.Job job = store.list().get(0);
        assertArrayEquals(content, Files.readAllBytes(store.completeFile(job.id).toPath()));
        assertTrue(Phone.await(() -> Screen.find(downloads.getWindow().getDecorView(), "Saved on both servers.") != null, 10_000));

        assertTrue(Screen.tap(downloads, "Delete server backup"));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backup id names the folder kept for it on each node.
        String id = store.get(job.id).backup.id();
        File data = new File(System.getProperty("hosts.dir"), "data/backup");
        // Both node copies must be marked, with up to 30 seconds allowed.
        assertTrue(Phone.await(() -> deleted(new File(data, "sg/" + id)) && deleted(new File(data, "us/" + id)), 30_000));
    }

    /**
     * Returns true only if the node's meta file has "deleted" with a newline on each side, so a
     * final line without a trailing newline does not match. A missing or unreadable file gives
     * false, so polling continues.
     */
    static boolean deleted(File node) {
        try {
            return Files.readString(new File(node, "meta").toPath()).contains("\ndeleted\n");
        } catch (Exception missing) {
            return false;
        }
    }
}
