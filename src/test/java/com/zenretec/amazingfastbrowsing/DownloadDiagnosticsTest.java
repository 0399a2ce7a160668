/*
 * A Robolectric test that a download of a file absent from the server ends in a job that
 * Diagnostics lists by id. Clear history item 1 then removes that job, leaving the list empty.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadDiagnosticsTest {
    /** D5 and clear history: a failed download is in Diagnostics and is removed as unfinished. */
    @Test
    public void failureIsInDiagnosticsAndClearedAsUnfinished() throws Exception {
        DownloadsActivity downloads = DownloadsScreen.open();
        DownloadsScreen.newDownload(downloads, "https://files.example/files/missing.bin");
        // Waits up to 30 seconds for some job to reach status 16.
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, j -> j.status == 16), 30_000));
        long id = new SegmentedDownloadStore(downloads).list().get(0).id;
        assertTrue(Screen.tap(downloads, "Settings"));
        assertTrue(Screen.tap(downloads, "Diagnostics"));
        Phone.step();
        String recorded = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // The id must sit between " · " separators. For example, id 5 does not match inside " · 15
        // · ".
        assertTrue(recorded, recorded.contains(" · " + id + " · "));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(Screen.tap(downloads, "Clear history"));
        Phone.step();
        // Item 1 is the option that removes exactly this one unfinished job, as the "1 removed."
        // toast confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Phone.await(() -> "1 removed.".equals(ShadowToast.getTextOfLatestToast()), 15_000));
        assertTrue(Phone.await(() -> Screen.find(downloads.getWindow().getDecorView(), "No downloads yet") != null, 5_000));
    }
}
