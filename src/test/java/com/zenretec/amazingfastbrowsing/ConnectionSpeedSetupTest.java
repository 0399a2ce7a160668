package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.BrowserProxy;
import com.zenretec.amazingfastbrowsing.net.BrowserRoutes;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.TrafficPriority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSpeedSetupTest {
    private static String text(String tag, BrowserActivity browser) {
        TextView view = (TextView) Screen.find(Screen.window(browser), tag);
        return view == null ? "" : view.getText().toString();
    }

    /** N5: each selected connection is tested together, and the results applied per connection. */
    @Test
    public void perConnectionSpeedSetup() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertEquals(Set.of(ConnectionSelection.Path.WIFI, ConnectionSelection.Path.CELLULAR), ConnectionSelection.selected(browser));
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Advanced"));
        assertTrue(Screen.tap(browser, "Test speed"));
        assertTrue(Phone.await(() -> Screen.tap(browser, "speed.test.combined"), 5_000));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> text("speed.combined-result", browser).contains("Mb/s"), 150_000));
        assertTrue(Screen.tap(browser, "Apply"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Test speed"));
        assertTrue(Phone.await(() -> text("speed.status.WIFI", browser).startsWith("Saved · ↓"), 5_000));
    }
}
