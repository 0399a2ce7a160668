package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadCastTest {
    /** C2: a completed MP4 is cast through the phone's relay and the TV reads it to the end. */
    @Test
    public void savedVideoIsCastThroughTheRelay() throws Exception {
        byte[] video = new byte[1_200_000];
        new Random(3).nextBytes(video);
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes("ISO-8859-1"), 0, video, 0, 12);
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/cast.mp4").toPath(), video);
        Tv.reset();
        DownloadsActivity downloads = DownloadsScreen.open();
        DownloadsScreen.newDownload(downloads, "https://files.example/files/cast.mp4");
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Cast file"), 30_000));
        assertTrue(Phone.await(() -> Screen.tap(downloads, "Living room TV"), 10_000));
        JSONObject status = Tv.finished(tv -> tv.optLong("bytes") == video.length);
        assertEquals(video.length, status.getLong("bytes"));
        assertTrue(status.getString("contentId").startsWith("http://192.168.77.1:"));
    }
}
