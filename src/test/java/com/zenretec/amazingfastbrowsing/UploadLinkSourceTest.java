/*
 * Uploads from a pasted link instead of a picked file. Files.example serves 1,800,000 bytes from
 * seed 4; the phone fetches them and PUTs them under the name set in Advanced; the receiver's copy
 * must match.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadLinkSourceTest {
    /** U2: a file link is fetched first, then uploaded. */
    @Test
    public void fileLinkIsFetchedThenUploaded() throws Exception {
        byte[] content = new byte[1_800_000];
        new Random(4).nextBytes(content);
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/source.bin").toPath(), content);
        File received = UploadsScreen.received("linked.bin");
        // A copy left by an earlier run would satisfy the length wait before this upload happened.
        received.delete();
        UploadsActivity uploads = UploadsScreen.open();
        assertTrue(Screen.tap(uploads, "New upload"));
        assertTrue(Screen.tap(uploads, "Paste file link"));
        Screen.type(uploads, "uploads.source-link", "https://files.example/files/source.bin");
        assertTrue(Screen.tap(uploads, "Advanced"));
        // The receiver stores the file under the name typed here, not the link's source.bin.
        Screen.type(uploads, "uploads.filename", "linked.bin");
        UploadsScreen.send(uploads, "https://files.example/uploads/linked.bin", "Send file directly (PUT)");
        assertTrue(Phone.await(() -> received.length() == content.length, 30_000));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }
}
