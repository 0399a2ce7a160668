package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadResumeTest {
    /** U3: a parallel tus upload stopped midway resumes from the card and ends with the same bytes. */
    @Test
    public void stoppedTusUploadResumes() throws Exception {
        UploadsActivity uploads = UploadsScreen.open();
        File file = UploadsScreen.file("resumed.bin", 24_000_000);
        UploadsScreen.pick(uploads, file);
        UploadsScreen.send(uploads, "https://files.example/tus/", "Parallel upload (tus)");
        assertTrue(Phone.await(() -> UploadsScreen.jobs(uploads).stream().anyMatch(job -> job.bytes > 0), 30_000));
        assertTrue(Phone.await(() -> Screen.tap(uploads, "Details"), 5_000));
        assertTrue(Screen.tap(uploads, "Stop upload"));
        assertTrue(Phone.await(() -> Screen.find(uploads.getWindow().getDecorView(), "Resume upload") != null, 20_000));
        long stoppedAt = UploadsScreen.jobs(uploads).get(0).bytes;
        assertTrue(stoppedAt < file.length());
        File received = UploadsScreen.received("resumed.bin");
        assertTrue(Phone.await(() -> {
            // While the card still offers Resume (the stop may still be settling), it is tapped.
            Screen.tap(uploads, "Resume upload");
            return received.length() == file.length();
        }, 150_000));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
    }
}
