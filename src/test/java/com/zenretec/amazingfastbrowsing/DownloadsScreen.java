/*
 * Helpers shared by the download tests. serve writes a file for the test host, open launches the
 * browser and follows to Downloads, newDownload submits a link, and job checks the store for a
 * matching job.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

/** Opens the Downloads screen as a person would and starts downloads from it. */
final class DownloadsScreen {
    private DownloadsScreen() {
    }

    /**
     * The generator is seeded with the size, so a given size yields the same bytes on every run.
     * The file lands under hosts.dir/www/files.
     */
    static byte[] serve(String name, int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/" + name).toPath(), content);
        return content;
    }

    static DownloadsActivity open() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertTrue(Screen.tap(browser, "Downloads"));
        // Returns the activity started by tapping the Downloads tile.
        return Phone.follow();
    }

    static void newDownload(DownloadsActivity downloads, String link) {
        assertTrue(Screen.tap(downloads, "New download"));
        Phone.step();
        // Types into the field tagged direct-download.url before pressing the positive button. A
        // refused link leaves the dialog open for the caller to inspect.
        Screen.type(downloads, "direct-download.url", link);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
    }

    /**
     * Any exception while reading the store counts as no match, so await keeps polling instead of
     * failing.
     */
    static boolean job(DownloadsActivity downloads, Predicate<SegmentedDownloadStore.Job> test) {
        try {
            return new SegmentedDownloadStore(downloads).list().stream().anyMatch(test);
        } catch (Exception e) {
            return false;
        }
    }
}
