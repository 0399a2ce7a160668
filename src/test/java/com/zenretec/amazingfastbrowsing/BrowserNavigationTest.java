/*
 * Tests how the browser navigates: what the address bar does with words, addresses and an empty
 * entry; VIEW links sent by other apps; and tabs with back and forward. The tests drive the app
 * through BrowserPage and Screen, and read what the tab's WebView last loaded, its current URL,
 * the Tabs · n label and toasts. Phone.step runs the posted work after each action.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserNavigationTest {
    /** B2: words go to the search URL, an address opens in the tab, an empty bar goes home. */
    @Test
    public void addressBar() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, "fast browsing");
        // Words become a DuckDuckGo query, with the space encoded as +: fast browsing gives
        // q=fast+browsing.
        assertEquals("https://duckduckgo.com/?q=fast+browsing", BrowserPage.loaded(browser));
        BrowserPage.go(browser, "files.example/files/page.html");
        assertEquals("https://files.example/files/page.html", BrowserPage.loaded(browser));
        BrowserPage.go(browser, "");
        // At home the tab has no WebView, so loaded would read about:blank. The home page's Video
        // player view is shown instead.
        assertNull(BrowserPage.web(browser));
        assertNotNull(Screen.find(browser.getWindow().getDecorView(), "Video player"));
    }

    /** B3: a link from another app opens (http upgraded); other schemes are refused with a toast. */
    @Test
    public void linksFromOtherApps() {
        Phone.connect();
        // An empty set selects the phone's default connection. It is saved before the activity is
        // built, because this test starts the browser with an intent and not through
        // BrowserPage.open.
        ConnectionSelection.save(RuntimeEnvironment.getApplication(), java.util.Set.of());
        // setup creates, starts and resumes the activity with the link as its launch intent; the
        // http link is expected to load as https.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example/files/a.html"))).setup();
        BrowserActivity browser = controller.get();
        Phone.step();
        assertEquals("https://files.example/files/a.html", BrowserPage.loaded(browser));
        // newIntent delivers a second link to the running browser. It opens in a new tab, so the
        // tab label reads Tabs · 2.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/files/b.html")));
        Phone.step();
        assertEquals("https://files.example/files/b.html", BrowserPage.loaded(browser));
        assertTrue(Screen.find(browser.getWindow().getDecorView(), "Tabs · 2") != null);
        // A scheme other than http or https is refused: nothing loads and a toast says so.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/c")));
        Phone.step();
        assertEquals("That link cannot open in this browser.", ShadowToast.getTextOfLatestToast());
    }

    /** B4: tabs up to 8 (the ninth is refused), back and forward through a tab's pages, home. */
    @Test
    public void tabsAndHistoryNavigation() {
        BrowserActivity browser = BrowserPage.open();
        // Two pages loaded and finished in one tab give it a history, so Back and Forward each
        // have a page to move to.
        BrowserPage.go(browser, "https://files.example/files/one.html");
        BrowserPage.finish(browser);
        BrowserPage.go(browser, "https://files.example/files/two.html");
        BrowserPage.finish(browser);
        assertTrue(Screen.tap(browser, "Back"));
        Phone.step();
        assertEquals("https://files.example/files/one.html", BrowserPage.web(browser).getUrl());
        assertTrue(Screen.tap(browser, "Forward"));
        Phone.step();
        assertEquals("https://files.example/files/two.html", BrowserPage.web(browser).getUrl());
        assertTrue(Screen.tap(browser, "Home"));
        Phone.step();
        // The home tab is tab 1, so each pass adds one tab and checks the label, from Tabs · 2 up
        // to Tabs · 8.
        for (int tab = 2; tab <= 8; tab++) {
            assertTrue(Screen.tap(browser, "New tab"));
            Phone.step();
            assertNotNull(Screen.find(browser.getWindow().getDecorView(), "Tabs · " + tab));
        }
        // The ninth tap's result is not asserted. The count stays at 8, and the toast tells the
        // person to close a tab first.
        Screen.tap(browser, "New tab");
        Phone.step();
        assertNotNull(Screen.find(browser.getWindow().getDecorView(), "Tabs · 8"));
        assertEquals("All 8 tabs are open. Open Tabs and close one to add another.", ShadowToast.getTextOfLatestToast());
    }
}
