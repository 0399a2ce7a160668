/*
 * Tests the browser menu's rows against the phone's shadows: Share page, Find in page, opening the
 * page in another browser, resetting one site's data, choosing a browsing mode, and turning on
 * reliable browsing. onPage gives each test a browser on the default connection with PAGE loaded
 * and finished. Results come from started intents, toasts, dialog titles, cookies, saved settings,
 * and the query that ShadowPhoneWebView keeps in found.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.webkit.CookieManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {
    private static final String PAGE = "https://files.example/files/article.html";

    /**
     * Opens the browser, loads PAGE and reports the load as done, so menu rows that act on the
     * current page have one.
     */
    private static BrowserActivity onPage() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, PAGE);
        BrowserPage.finish(browser);
        return browser;
    }

    /** B7: Share page hands the address to a chooser; Find in page searches the page. */
    @Test
    public void shareAndFind() {
        BrowserActivity browser = onPage();
        BrowserPage.menu(browser, "Share page");
        // Share page starts a chooser; the send intent it wraps as EXTRA_INTENT carries the page
        // address as EXTRA_TEXT.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
        BrowserPage.menu(browser, "Find in page");
        // The find field is matched by its hint. The positive button runs the search, and the
        // shadow's findAllAsync keeps the query in found.
        assertTrue(Screen.type(browser, "Find on this page", "fast"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertEquals("Find matches", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("fast", ((ShadowPhoneWebView) shadowOf(BrowserPage.web(browser))).found);
        // The neutral button leaves the Find matches dialog showing, so a person can step through
        // matches without it closing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** B9: the page opens in another installed browser. */
    @Test
    public void openInAnotherBrowser() {
        BrowserActivity browser = onPage();
        // Builds an exported activity in another package that handles browsable https VIEW
        // intents, labelled Other Browser. It is registered for the intent that
        // ExternalBrowserSettings.queryIntent builds, so the browser's query finds it.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.example.otherbrowser";
        other.activityInfo.name = "org.example.otherbrowser.Main";
        other.activityInfo.exported = true;
        other.activityInfo.applicationInfo = new ApplicationInfo();
        other.activityInfo.applicationInfo.packageName = "org.example.otherbrowser";
        other.filter = new IntentFilter(Intent.ACTION_VIEW);
        other.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        other.filter.addDataScheme("https");
        other.nonLocalizedLabel = "Other Browser";
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(ExternalBrowserSettings.queryIntent(), other);
        BrowserPage.menu(browser, "Open in another browser");
        Phone.step();
        assertTrue(Screen.tap(browser, "Other Browser"));
        Phone.step();
        // A confirming dialog may follow the pick; its positive button is pressed only if it still
        // shows, so the test passes with or without one.
        if (ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Phone.step();
        }
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(PAGE, opened.getDataString());
        assertEquals("org.example.otherbrowser", opened.getComponent().getPackageName());
    }

    /** B10: Reset this website removes that site's cookies, keeps other sites', and says so. */
    @Test
    public void resetWebsite() {
        BrowserActivity browser = onPage();
        // The phone's WebStorageCompat shadow removes cookies by the site's registrable domain.
        // For files.example, the loop checks files.example and stops at example, which has no dot,
        // so files.example is the family either way. Only hosts equal to it or ending in
        // .files.example lose cookies, so other.example's session=2 stays.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(PAGE, "session=1");
        cookies.setCookie("https://other.example/", "session=2");
        BrowserPage.menu(browser, "Reset this website");
        assertTrue(Screen.tap(browser, "Reset and reload"));
        Phone.step();
        assertNull(cookies.getCookie(PAGE));
        assertEquals("session=2", cookies.getCookie("https://other.example/"));
        assertEquals("Website data reset.", ShadowToast.getTextOfLatestToast());
    }

    /** B14 and B15: a browsing mode is chosen per workload; reliable browsing is switched on. */
    @Test
    public void browsingModeAndReliableBrowsing() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.menu(browser, "Browsing mode");
        // The third mode is checked to differ from the saved one first, so the equality after
        // clickOnItem(2) proves the choice changed it.
        BrowsingMode chosen = BrowsingMode.values()[2];
        assertNotEquals(chosen, BandwidthSettings.mode(browser));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Phone.step();
        assertEquals(chosen, BandwidthSettings.mode(browser));
        // A view in the activity's window then reads Browsing mode · followed by the chosen mode's
        // label.
        assertTrue(Screen.find(browser.getWindow().getDecorView(), "Browsing mode · " + chosen.label) != null);

        BrowserPage.menu(browser, "Reliable browsing");
        Switch choice = (Switch) Screen.find(Screen.window(browser), ReliableBrowsingDialog.SWITCH_TAG);
        assertFalse(choice.isChecked());
        // setChecked only moves the switch; the setting is saved when the positive button is
        // pressed, after which manualStableConnection reports it on.
        choice.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertTrue(BrowserRuntime.get().manualStableConnection(browser));
    }
}
