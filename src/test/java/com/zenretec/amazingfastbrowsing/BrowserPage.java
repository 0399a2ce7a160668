package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Set;

/** Drives BrowserActivity as a person would: the address bar, the menu, and the page's WebView. */
final class BrowserPage {
    private BrowserPage() {
    }

    /** The browser on the phone's default connection (Connections > Use phone default). */
    static BrowserActivity open() {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        ConnectionSelection.save(browser, Set.of());
        return browser;
    }

    static void go(BrowserActivity browser, String input) {
        assertTrue(Screen.type(browser, "Search", input));
        assertTrue(Screen.tap(browser, "Go to website or search"));
        Phone.step();
    }

    /** The page's WebView, also while a message page covers it. */
    static WebView web(BrowserActivity browser) {
        return PhoneSession.webView(browser.getWindow().getDecorView());
    }

    static String loaded(BrowserActivity browser) {
        WebView web = web(browser);
        return web == null ? "about:blank" : shadowOf(web).getLastLoadedUrl();
    }

    /** The page reports that it finished loading, as the start's `loaded` does. */
    static void finish(BrowserActivity browser) {
        PhoneSession.loaded(web(browser));
        Phone.step();
    }

    static void menu(BrowserActivity browser, String row) {
        assertTrue(Screen.tap(browser, "Menu"));
        Phone.step();
        if (Screen.find(Screen.window(browser), row) == null) assertTrue(Screen.tap(browser, "More tools"));
        assertTrue(row, Screen.tap(browser, row));
        Phone.step();
    }
}
