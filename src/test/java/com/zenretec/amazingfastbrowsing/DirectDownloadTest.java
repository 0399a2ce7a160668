/*
 * A Robolectric test of a download typed as a link on the Downloads screen. An http link and an
 * empty link each leave an error on the field. An https link downloads a 2,500,000-byte file, and
 * Open hands out a VIEW intent whose content matches the served bytes.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DirectDownloadTest {
    /** D3 and D6: a link is refused unless https (an empty one too); an https link is saved, listed and opened. */
    @Test
    public void newDownloadByLinkIsSavedAndOpens() throws Exception {
        // The returned bytes are kept to compare against what Open finally exposes.
        byte[] content = DownloadsScreen.serve("by-link.bin", 2_500_000);
        DownloadsActivity downloads = DownloadsScreen.open();
        DownloadsScreen.newDownload(downloads, "http://files.example/files/by-link.bin");
        EditText link = (EditText) Screen.find(Screen.window(downloads), "direct-download.url");
        // The http link is refused, and the dialog stays open with this error on the field.
        assertEquals("Use a secure file link starting with https://.", link.getError().toString());
        link.setText("");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The empty link is refused too; only that some error is set is checked.
        assertTrue(link.getError() != null);
        link.setText("https://files.example/files/by-link.bin");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Open button appearing is taken as the sign the download finished, with up to 30
        // seconds allowed.
        assertTrue(Phone.await(() -> Screen.find(downloads.getWindow().getDecorView(), "Open") != null, 30_000));
        assertTrue(Screen.tap(downloads, "Open"));
        // The condition never holds, so the call only lets 300 ms pass for the open to take
        // effect.
        Phone.await(() -> false, 300);
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Reads through the content resolver and compares byte for byte with the served file.
        try (InputStream input = downloads.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(content, input.readAllBytes());
        }
    }
}
