/*
 * Robolectric tests of the browser page cover three things: ad-request blocking with its per-site
 * exception, a retry of a failed host lookup before the error page, and the page file chooser
 * handing its result back and recording it in Uploads. Each test opens BrowserActivity through
 * BrowserPage and drives it with menus and taps. It then calls the WebView's installed
 * WebViewClient or WebChromeClient directly to act as the page. After each menu action or
 * navigation the tests fetch the WebView again rather than reusing the old reference.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowserPagesTest {
    /** B12 and B10: a listed ad host is blocked across sites, not on its own site, and not on a
     * site that the menu excepts; Page activity counts the blocked requests (B11). */
    @Test
    public void adRequestsBlockedUnlessExcepted() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Privacy"));
        assertTrue(Screen.tap(browser, "Block ads & trackers"));
        // Turning blocking on leaves a dialog open, and dismissing it keeps the next
        // getLatestAlertDialog call from finding this one instead of the Page activity dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        BrowserPage.go(browser, "https://files.example/files/news.html");
        WebView web = BrowserPage.web(browser);
        // The client is read from the Robolectric shadow so requests can be fed straight into the
        // app's interception code without any network.
        WebViewClient client = shadowOf(web).getWebViewClient();
        String ad = "https://ads.doubleclick.net/tag.js";
        // A non-null response means the request was answered locally, so it was blocked. The
        // first-party script on files.example returns null and passes. The same ad URL with the
        // flag set to true also passes.
        assertNotNull(client.shouldInterceptRequest(web, PhoneSession.request(ad, false)));
        assertNull(client.shouldInterceptRequest(web, PhoneSession.request("https://files.example/app.js", false)));
        assertNull(client.shouldInterceptRequest(web, PhoneSession.request(ad, true)));
        BrowserPage.menu(browser, "Page activity");
        String activity = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // Only the first of the three intercepted requests was blocked, so the count must read
        // exactly 1. The assertion message carries the actual dialog text on failure.
        assertTrue(activity, activity.startsWith("1 requests blocked by ad blocking"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Excepts the current site, files.example. The WebView is then read again, and the same ad
        // URL must now pass.
        BrowserPage.menu(browser, "Ad blocking for this site");
        web = BrowserPage.web(browser);
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, PhoneSession.request(ad, false)));

        // On the ad host's own site its script is not cross-site, so it passes even with no
        // exception.
        BrowserPage.go(browser, "https://www.doubleclick.net/");
        web = BrowserPage.web(browser);
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, PhoneSession.request(ad, false)));
    }

    /** B12: a failed lookup is retried once on the www address, then the error page shows. */
    @Test
    public void errorRetriedOnceThenErrorPage() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, "https://example.co.uk/shop");
        // Runs twice, and each pass reports ERROR_HOST_LOOKUP for whatever URL the WebView holds
        // at that moment. The second report therefore targets the address that the first retry
        // loaded.
        for (int attempt = 0; attempt < 2; attempt++) {
            WebView web = BrowserPage.web(browser);
            shadowOf(web).getWebViewClient().onReceivedError(web, PhoneSession.request(web.getUrl(), true),
                    new WebResourceError() {
                        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                    });
            // Lets 1.1 seconds of phone time pass so any delayed retry has run before the check.
            Phone.pass(Duration.ofMillis(1_100));
            if (attempt == 0) assertEquals("https://www.example.co.uk/shop", BrowserPage.loaded(browser));
        }
        // The failure on the www address is not retried again, so the error page must be on
        // screen.
        assertNotNull(Screen.find(browser.getWindow().getDecorView(), "This page could not open"));
    }

    /** B13: files picked for a page go to the page, and Uploads lists them as a website record. */
    @Test
    public void pageFileChooserHandsOffAndRecords() throws Exception {
        // A fresh temp directory keeps the file name exactly form.pdf, and that name is later
        // looked up in Uploads.
        File picked = new File(Files.createTempDirectory("picked").toFile(), "form.pdf");
        Files.writeString(picked.toPath(), "%PDF-1.4 test");
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, "https://files.example/files/form.html");
        BrowserPage.finish(browser);
        WebView web = BrowserPage.web(browser);
        // A one-element array lets the callback lambda store the URIs it receives, since a lambda
        // may only capture effectively final locals.
        Uri[][] given = new Uri[1][];
        // A true return means the app takes over the chooser and will invoke the callback later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> given[0] = uris,
                PhoneSession.chooserParams()));
        // The chooser intent is captured so the result can be delivered to that exact request.
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        Uri uri = PhoneDocuments.pick(picked);
        // Returns RESULT_OK with the picked URI as data, and the following step lets the app pass
        // it on to the page callback.
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Phone.step();
        // The page must receive the very URI that was picked, unchanged.
        assertEquals(uri, given[0][0]);
        assertTrue(Screen.tap(browser, "Home"));
        assertTrue(Screen.tap(browser, "Uploads"));
        UploadsActivity uploads = Phone.follow();
        // The Uploads list fills in asynchronously, so the test waits up to 5 seconds for its
        // section label.
        assertTrue(Phone.await(() -> Screen.find(uploads.getWindow().getDecorView(), "Selected for website") != null, 5_000));
        assertNotNull(Screen.find(uploads.getWindow().getDecorView(), "form.pdf"));
    }
}
