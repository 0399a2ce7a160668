package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

/** Opens the Downloads screen as a person would and starts downloads from it. */
final class DownloadsScreen {
    private DownloadsScreen() {
    }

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
        return Phone.follow();
    }

    static void newDownload(DownloadsActivity downloads, String link) {
        assertTrue(Screen.tap(downloads, "New download"));
        Phone.step();
        Screen.type(downloads, "direct-download.url", link);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
    }

    static boolean job(DownloadsActivity downloads, Predicate<SegmentedDownloadStore.Job> test) {
        try {
            return new SegmentedDownloadStore(downloads).list().stream().anyMatch(test);
        } catch (Exception e) {
            return false;
        }
    }
}
