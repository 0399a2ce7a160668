/*
 * Helpers shared by the upload tests. Open reaches the Uploads screen from a freshly launched
 * browser. File makes the bytes to pick, and pick answers the file chooser with that file. Send
 * fills in the destination and method and starts the upload. Received and jobs expose what the
 * server stored and what the app recorded. A test calls open, then file and pick, then send.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** Opens the Uploads screen as a person would and fills its form. */
final class UploadsScreen {
    private UploadsScreen() {
    }

    static UploadsActivity open() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertTrue(Screen.tap(browser, "Uploads"));
        return Phone.follow();
    }

    /** A file of random bytes on the phone, to be picked. */
    static File file(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes.
        new Random(size).nextBytes(content);
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), content);
        // Removes the server's copy from an earlier run so a length check cannot pass before this
        // upload.
        received(name).delete();
        return file;
    }

    static void pick(UploadsActivity uploads, File file) {
        assertTrue(Screen.tap(uploads, "New upload"));
        assertTrue(Screen.tap(uploads, "Choose a file"));
        // The chooser started for a result is answered with RESULT_OK and a document URI for the
        // file.
        ShadowActivity.IntentForResult request = shadowOf(uploads).getNextStartedActivityForResult();
        shadowOf(uploads).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(PhoneDocuments.pick(file)));
        try {
            assertTrue(Phone.await(() -> Screen.find(uploads.getWindow().getDecorView(), file.getName()) != null, 5_000));
        } catch (InterruptedException stopped) {
            // The method cannot throw the checked exception, so the interruption fails the test
            // instead.
            throw new AssertionError(stopped);
        }
    }

    static void send(UploadsActivity uploads, String destination, String method) {
        Screen.type(uploads, "uploads.destination", destination);
        // Method options hidden under Advanced are revealed first; Advanced is tapped only when
        // the option is not already visible.
        if (Screen.find(uploads.getWindow().getDecorView(), method) == null) {
            assertTrue(Screen.tap(uploads, "Advanced"));
        }
        assertTrue(Screen.tap(uploads, method));
        assertTrue(Screen.tap(uploads, "Start upload"));
        Phone.step();
    }

    static File received(String name) {
        return new File(System.getProperty("hosts.dir"), "data/uploads/" + name);
    }

    static List<UploadStore.Job> jobs(UploadsActivity uploads) {
        try {
            return new UploadStore(uploads).list();
        } catch (Exception unreadable) {
            // An unreadable store counts as no jobs, so polling conditions keep waiting instead of
            // throwing.
            return List.of();
        }
    }
}
