/*
 * Robolectric tests of BrowserActivity's Settings screen cover privacy switches, per-site
 * ad-blocking exceptions, clearing browsing data, information dialogs and the app rows. Both tests
 * start from settings(), tap rows by their visible text and read dialog text through message().
 * Outcomes are checked in the "browser" shared preferences, in toasts and on screen.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsTest {
    /**
     * Opens the browser and its Settings menu, leaving the caller on the Settings screen.
     */
    private static BrowserActivity settings() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.menu(browser, "Settings");
        return browser;
    }

    /**
     * Reads the message text of the most recent AlertDialog. It fails with an exception if no
     * dialog has been shown or the dialog has no message view.
     */
    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** B8: privacy switches and exceptions, clearing data, privacy pages. */
    @Test
    public void privacyRows() throws Exception {
        BrowserActivity browser = settings();
        assertTrue(Screen.tap(browser, "Privacy"));
        assertTrue(Screen.tap(browser, "Block ads & trackers"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        BrowserPage.go(browser, "https://files.example/files/site.html");
        BrowserPage.finish(browser);
        BrowserPage.menu(browser, "Ad blocking for this site");
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Privacy"));
        assertTrue(Screen.tap(browser, "Hide images"));
        SharedPreferences prefs = browser.getSharedPreferences("browser", Context.MODE_PRIVATE);
        // The Hide images switch is stored under the key "light".
        assertTrue(prefs.getBoolean("light", false));
        assertTrue(Screen.tap(browser, "Ad blocking details"));
        Phone.step();
        // The details list must name files.example, the site excepted earlier in this test.
        assertTrue(message().contains("files.example"));
        // The neutral button removes the exceptions, which leaves no allowSites key at all rather
        // than an empty value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.step();
        assertFalse(prefs.contains("allowSites"));

        assertTrue(Screen.tap(browser, "Privacy & browser details"));
        Phone.step();
        // Item 11 is the entry whose dialog is titled AI advisor, as the next assertion requires.
        // Reordering that list breaks this index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(11);
        Phone.step();
        assertEquals("AI advisor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertTrue(Screen.tap(browser, "Clear browsing data"));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing finishes asynchronously, so the test waits for the toast before checking that
        // the history key is gone and the tab count is back to one.
        assertTrue(Phone.await(() -> "Browsing data cleared.".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertFalse(prefs.contains("history"));
        assertNotNull(Screen.find(browser.getWindow().getDecorView(), "Tabs · 1"));
    }

    /** B8: open-source notices show the licence texts; default browser; version; appearance. */
    @Test
    public void appRows() {
        BrowserActivity browser = settings();
        assertTrue(Screen.tap(browser, "App settings"));
        // The version label must match this exact text.
        assertNotNull(Screen.find(Screen.window(browser), "Version 7.27"));
        assertTrue(Screen.tap(browser, "Open-source notices"));
        Phone.step();
        // Item 1 of the notices list must open a text containing the Apache License.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.step();
        assertTrue(message().contains("Apache License"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(Screen.tap(browser, "Default browser"));
        Phone.step();
        // Only checks that some activity was started; its intent is not inspected.
        assertNotNull(shadowOf(browser).getNextStartedActivity());
        assertTrue(Screen.tap(browser, "Appearance · Dark"));
        Phone.step();
        // The row reads Dark, so the theme starts dark, and tapping it must leave the theme not
        // dark.
        assertFalse(BrowserTheme.isDark(browser));
    }
}
