/*
 * Sends a 100,000-byte file to a path the test server answers with HTTP 500. It checks the three
 * results of a failure: the job's FAILED state, the message on its card, and one line in the job's
 * diagnostics.log.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {
    /** U5: a server error leaves a failed card with its message and a diagnostics record. */
    @Test
    public void serverErrorIsShownAndRecorded() throws Exception {
        UploadsActivity uploads = UploadsScreen.open();
        UploadsScreen.pick(uploads, UploadsScreen.file("refused.bin", 100_000));
        UploadsScreen.send(uploads, "https://files.example/error/500", "Send file directly (PUT)");
        assertTrue(Phone.await(() -> UploadsScreen.jobs(uploads).stream()
                .anyMatch(job -> "FAILED".equals(job.state)), 30_000));
        UploadStore.Job job = UploadsScreen.jobs(uploads).get(0);
        assertTrue(Phone.await(() -> Screen.views(uploads.getWindow().getDecorView()).stream().anyMatch(view ->
                view instanceof TextView text && text.getText().toString().startsWith("Upload server returned HTTP 500.")), 5_000));
        File record = new File(new UploadStore(uploads).directory(job.id), "diagnostics.log");
        String line = Files.readString(record.toPath()).trim();
        // The record ends with the job id, the exception type and the status, separated by middle
        // dots.
        assertTrue(line, line.endsWith(" · " + job.id + " · HttpException · HTTP 500"));
        // Exactly one line, so the failure is recorded once.
        assertEquals(1, line.split("\n").length);
    }
}
