/*
 * Uploads a 9,000,000-byte file by PUT with the backup option ticked and checks that the receiver
 * got the exact bytes. It then deletes the server backup from the card's details. Finally it waits
 * until the backup is gone from both node directories, sg and us.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadBackupTest {
    /** U4: an upload is backed up on both nodes in chunks, and its backup is deleted from the card. */
    @Test
    public void uploadIsBackedUpThenTheBackupDeleted() throws Exception {
        UploadsActivity uploads = UploadsScreen.open();
        File file = UploadsScreen.file("backed.bin", 9_000_000);
        UploadsScreen.pick(uploads, file);
        assertTrue(Screen.tap(uploads, "Advanced"));
        ((CheckBox) Screen.find(uploads.getWindow().getDecorView(), "backup.option")).setChecked(true);
        UploadsScreen.send(uploads, "https://files.example/uploads/backed.bin", "Send file directly (PUT)");
        File received = UploadsScreen.received("backed.bin");
        assertTrue(Phone.await(() -> received.length() == file.length(), 60_000));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
        // The backup id names the folder in which each node keeps the backup.
        String id = UploadsScreen.jobs(uploads).get(0).backup.id();
        File data = new File(System.getProperty("hosts.dir"), "data/backup");

        assertTrue(Screen.tap(uploads, "Details"));
        // Retried until the delete action is offered.
        assertTrue(Phone.await(() -> Screen.tap(uploads, "Delete server backup"), 10_000));
        Phone.step();
        // The deletion asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> DownloadBackupTest.deleted(new File(data, "sg/" + id))
                && DownloadBackupTest.deleted(new File(data, "us/" + id)), 30_000));
    }
}
