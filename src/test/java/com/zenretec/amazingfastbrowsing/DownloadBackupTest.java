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
public class DownloadBackupTest {
    /** D4: the nodes capture the file, the phone restores it from them, and the backup is deleted. */
    @Test
    public void backupIsCapturedRestoredAndDeleted() throws Exception {
        byte[] content = DownloadsScreen.serve("backed-up.bin", 5_000_000);
        DownloadsActivity downloads = DownloadsScreen.open();
        assertTrue(Screen.tap(downloads, "New download"));
        Phone.step();
        Screen.type(downloads, "direct-download.url", "https://files.example/files/backed-up.bin");
        assertTrue(Screen.tap(downloads, "Advanced"));
        ((CheckBox) Screen.find(Screen.window(downloads), "backup.option")).setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> DownloadsScreen.job(downloads, SegmentedDownloadStore.Job::successful), 60_000));
        SegmentedDownloadStore store = new SegmentedDownloadStore(downloads);
        SegmentedDownloadStore.Job job = store.list().get(0);
        assertArrayEquals(content, Files.readAllBytes(store.completeFile(job.id).toPath()));
        assertTrue(Phone.await(() -> Screen.find(downloads.getWindow().getDecorView(), "Saved on both servers.") != null, 10_000));

        assertTrue(Screen.tap(downloads, "Delete server backup"));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String id = store.get(job.id).backup.id();
        File data = new File(System.getProperty("hosts.dir"), "data/backup");
        assertTrue(Phone.await(() -> deleted(new File(data, "sg/" + id)) && deleted(new File(data, "us/" + id)), 30_000));
    }

    static boolean deleted(File node) {
        try {
            return Files.readString(new File(node, "meta").toPath()).contains("\ndeleted\n");
        } catch (Exception missing) {
            return false;
        }
    }
}
