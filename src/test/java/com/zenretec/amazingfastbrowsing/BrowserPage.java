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

    static WebView web(BrowserActivity browser) {
        return Screen.find(browser.getWindow().getDecorView(), WebView.class);
    }

    static String loaded(BrowserActivity browser) {
        WebView web = web(browser);
        return web == null ? "about:blank" : shadowOf(web).getLastLoadedUrl();
    }

    /** The page reports that it finished loading, and the WebView keeps it in its history. */
    static void finish(BrowserActivity browser) {
        WebView web = web(browser);
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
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
