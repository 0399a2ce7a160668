/*
 * A Robolectric test that a download started from a page's file link and confirmed runs to
 * success, and the saved file equals the 6,000,000 served bytes.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /** D1: a page's file link, confirmed, is downloaded in parts and saved whole. */
    @Test
    public void pageDownloadIsSavedWhole() throws Exception {
        byte[] content = DownloadsScreen.serve("page-download.bin", 6_000_000);
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, "https://files.example/files/index.html");
        // Fires the listener directly, as the WebView would for a file link.
        shadowOf(BrowserPage.web(browser)).getDownloadListener().onDownloadStart(
                "https://files.example/files/page-download.bin", "Test", "", "application/octet-stream", content.length);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        // Follows the activity that confirming started, which is Downloads.
        DownloadsActivity downloads = Phone.follow();
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, SegmentedDownloadStore.Job::successful), 60_000));
        SegmentedDownloadStore store = new SegmentedDownloadStore(downloads);
        // Takes the first listed job, assuming this test's download is the only one.
        assertArrayEquals(content, Files.readAllBytes(store.completeFile(store.list().get(0).id).toPath()));
    }
}
