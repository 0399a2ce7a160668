/*
 * Uploads three picked files, each with a different method: PUT, form POST, and Automatic against
 * a tus endpoint. It checks every copy the receiver stores. Before the first upload it checks that
 * the form refuses an http or empty destination. Each upload waits on the sent helper.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadMethodsTest {
    /**
     * Waits until the receiver's copy reaches full length and no job is active, so the upload has
     * ended and not only delivered its bytes; then it compares the contents.
     */
    private static void sent(UploadsActivity uploads, File file) throws Exception {
        File received = UploadsScreen.received(file.getName());
        assertTrue(file.getName(), Phone.await(() -> received.length() == file.length()
                && UploadsScreen.jobs(uploads).stream().noneMatch(UploadStore.Job::active), 30_000));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
    }

    /** U1: PUT, form POST and Automatic (tus where offered) each deliver the picked file; an http
     * or empty destination is refused by the form. */
    @Test
    public void eachMethodDeliversThePickedFile() throws Exception {
        UploadsActivity uploads = UploadsScreen.open();
        File put = UploadsScreen.file("put.bin", 300_000);
        UploadsScreen.pick(uploads, put);
        // The http link is refused, and the same upload is retried below once the field is fixed.
        UploadsScreen.send(uploads, "http://files.example/uploads/put.bin", "Send file directly (PUT)");
        EditText destination = (EditText) Screen.find(uploads.getWindow().getDecorView(), "uploads.destination");
        assertEquals("Enter the receiving service’s public HTTPS upload link.", destination.getError().toString());
        destination.setText("");
        assertTrue(Screen.tap(uploads, "Start upload"));
        assertEquals("Enter the receiving service’s public HTTPS upload link.", destination.getError().toString());
        destination.setText("https://files.example/uploads/put.bin");
        assertTrue(Screen.tap(uploads, "Start upload"));
        sent(uploads, put);

        File form = UploadsScreen.file("form.bin", 200_000);
        UploadsScreen.pick(uploads, form);
        // The form POST goes to the directory URL, yet the receiver stores the file under the
        // picked file's name, as sent checks.
        UploadsScreen.send(uploads, "https://files.example/uploads/", "Send as a form (POST)");
        sent(uploads, form);

        File automatic = UploadsScreen.file("automatic.bin", 2_200_000);
        UploadsScreen.pick(uploads, automatic);
        UploadsScreen.send(uploads, "https://files.example/tus/", "Automatic");
        sent(uploads, automatic);
        // Automatic against the tus endpoint must leave a job marked parallel.
        assertTrue(UploadsScreen.jobs(uploads).stream().anyMatch(job -> job.parallel));
    }
}
