package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
    /** U1/U3: a picked file sent by parallel tus arrives whole at the destination. */
    @Test
    public void pickedFileUploadedByTus() throws Exception {
        byte[] content = new byte[3_500_000];
        new Random(11).nextBytes(content);
        File picked = new File(Files.createTempDirectory("picked").toFile(), "tus-upload.bin");
        Files.write(picked.toPath(), content);
        File received = new File(System.getProperty("hosts.dir"), "data/uploads/tus-upload.bin");
        received.delete();

        Phone.connect();
        UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        ConnectionSelection.save(uploads, Set.of());
        assertTrue(Screen.tap(uploads, "New upload"));
        assertTrue(Screen.tap(uploads, "Choose a file"));
        ShadowActivity.IntentForResult request = shadowOf(uploads).getNextStartedActivityForResult();
        shadowOf(uploads).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(PhoneDocuments.pick(picked)));
        Phone.await(() -> Screen.find(uploads.getWindow().getDecorView(), "tus-upload.bin") != null, 5_000);
        Screen.type(uploads, "uploads.destination", "https://files.example/tus/");
        assertTrue(Screen.tap(uploads, "Advanced"));
        assertTrue(Screen.tap(uploads, "Parallel upload (tus)"));
        assertTrue(Screen.tap(uploads, "Start upload"));
        assertTrue(Phone.await(() -> received.length() == content.length, 60_000));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }
}
