package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /** D1: a page's file link, confirmed, is downloaded in parts and saved whole. */
    @Test
    public void pageDownloadIsSavedWhole() throws Exception {
        byte[] content = new byte[6_000_000];
        new Random(7).nextBytes(content);
        File served = new File(System.getProperty("hosts.dir"), "www/files/page-download.bin");
        Files.write(served.toPath(), content);

        Phone.connect();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ConnectionSelection.save(browser, Set.of());
        Screen.type(browser, "Search", "https://files.example/files/index.html");
        assertTrue(Screen.tap(browser, "Go to website or search"));
        Phone.step();
        WebView web = Screen.find(browser.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/files/page-download.bin",
                "Test", "", "application/octet-stream", content.length);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertEquals(DownloadsActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        SegmentedDownloadStore store = new SegmentedDownloadStore(browser);
        assertTrue(Phone.await(() -> {
            try {
                return store.list().stream().anyMatch(SegmentedDownloadStore.Job::successful);
            } catch (Exception e) {
                return false;
            }
        }, 60_000));
        SegmentedDownloadStore.Job job = store.list().get(0);
        assertArrayEquals(content, Files.readAllBytes(store.completeFile(job.id).toPath()));
    }
}
