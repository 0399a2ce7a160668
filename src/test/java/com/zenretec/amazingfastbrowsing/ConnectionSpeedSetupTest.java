/*
 * A Robolectric test that, with both networks connected, the default selection holds Wi-Fi and
 * cellular. A combined speed test then runs over both, and Apply saves a per-connection result
 * that shows as Saved on the Wi-Fi row.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSpeedSetupTest {
    /** N5: each selected connection is tested together, and the results applied per connection. */
    @Test
    public void perConnectionSpeedSetup() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertEquals(Set.of(ConnectionSelection.Path.WIFI, ConnectionSelection.Path.CELLULAR), ConnectionSelection.selected(browser));
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Advanced"));
        assertTrue(Screen.tap(browser, "Test speed"));
        // The combined option may appear only after an asynchronous load, so the tap is retried
        // until it succeeds.
        assertTrue(Phone.await(() -> Screen.tap(browser, "speed.test.combined"), 5_000));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The combined test can run long, so up to 150 seconds are allowed for a result containing
        // Mb/s.
        assertTrue(Phone.await(() -> ConnectionsTest.text("speed.combined-result", browser).contains("Mb/s"), 150_000));
        assertTrue(Screen.tap(browser, "Apply"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Test speed"));
        // Reopening Test speed must now show the saved figure on the Wi-Fi row.
        assertTrue(Phone.await(() -> ConnectionsTest.text("speed.status.WIFI", browser).startsWith("Saved · ↓"), 5_000));
    }
}
