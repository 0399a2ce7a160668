/*
 * Casts a page's video from the browser to the Cast receiver on the test LAN in four rounds. All
 * rounds share one browser, one WebView and one cast session. The rounds are: relayed through the
 * phone; refused for a blob and then played directly; failing for a missing file; and stopped from
 * the panel. Each round opens Cast video from the menu and then hands the page's inspection result
 * to the WebView shadow through answer. Tv.finished reads back what the receiver actually fetched.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PageCastTest {
    /**
     * The page's first video; the receiver fetching this exact URL shows that it played directly
     * rather than through the phone.
     */
    private static final String VIDEO = "https://files.example/files/page-video.mp4";

    /** C1 and C3: a page's video plays through the phone, then directly on the TV; a blob is
     * refused; a link the TV cannot fetch gives its failure; Stop casting on the panel ends the session. */
    @Test
    public void pageVideoPlaysThroughThePhoneThenDirectly() throws Exception {
        byte[] video = VideoPlayerTest.mp4(900_000);
        Files.write(new File(System.getProperty("hosts.dir"), "www/files/page-video.mp4").toPath(), video);
        // Clears the receiver so that a FINISHED status left by an earlier test is not read as
        // this one's.
        Tv.reset();
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        ConnectionSelection.save(browser, Set.of());
        Screen.type(browser, "Search", "https://files.example/files/watch.html");
        Screen.tap(browser, "Go to website or search");
        Phone.step();
        WebView web = BrowserPage.web(browser);
        // The page-finished callback is fired by hand so that the browser treats the page as
        // loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // Two videos: a castable https one with a 1.5 s position and an empty mime, and a blob one
        // that must be refused.
        String page = "{\"videos\":[{\"url\":\"" + VIDEO + "\",\"title\":\"Clip\",\"mime\":\"\",\"position\":1.5,"
                + "\"duration\":12,\"live\":false,\"drm\":false,\"frames\":[],\"index\":0},"
                + "{\"url\":\"blob:https://files.example/1\",\"title\":\"Stream\",\"mime\":\"video/mp4\","
                + "\"duration\":0,\"live\":false,\"drm\":false,\"frames\":[],\"index\":1}],\"inaccessibleFrames\":0}";

        castVideo(browser);
        // The tap is retried until the receiver has been discovered and listed.
        assertTrue(Phone.await(() -> Screen.tap(browser, "Living room TV"), 10_000));
        answer(web, page);
        // The relay is judged by bytes read equal to the 900,000-byte file and by a content URL on
        // the phone's LAN address.
        JSONObject relayed = Tv.finished(status -> status.optLong("bytes") == video.length);
        assertTrue(relayed.getString("contentId").startsWith("http://192.168.77.1:"));
        assertEquals(video.length, relayed.getLong("bytes"));

        // Later rounds do not pick the device again; they rely on the session opened in the first
        // round.
        castVideo(browser);
        answer(web, page);
        assertNotNull(Screen.find(Screen.window(browser),
                "This video plays from page memory (blob:) and cannot be cast."));
        assertTrue(Screen.tap(browser, "Playback options"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Play directly on TV"));
        JSONObject direct = Tv.finished(status -> VIDEO.equals(status.optString("contentId")));
        assertEquals(VIDEO, direct.getString("contentId"));
        assertEquals(video.length, direct.getLong("bytes"));

        castVideo(browser);
        // Pointing at a file that was never written to the files.example tree makes the receiver's
        // fetch fail.
        answer(web, page.replace("page-video.mp4", "missing.mp4"));
        assertTrue(Screen.tap(browser, "Playback options"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Play directly on TV"));
        assertTrue(Phone.await(() -> Screen.find(Screen.window(browser), "The device could not play this video") != null, 10_000));
        Screen.dialog().dismiss();

        castVideo(browser);
        answer(web, page);
        assertTrue(Screen.tap(browser, "Stop casting"));
        Phone.step();
        assertNull(CastContext.getSharedInstance(browser).getSessionManager().getCurrentCastSession());
    }

    private static void castVideo(BrowserActivity browser) {
        assertTrue(Screen.tap(browser, "Menu"));
        Phone.step();
        assertTrue(Screen.tap(browser, "More tools"));
        assertTrue(Screen.tap(browser, "Cast video"));
    }

    /** Gives the video-inspection script's value, as the page would. */
    private static void answer(WebView web, String json) throws InterruptedException {
        // Retries until the browser has asked for the inspection script's value, so the answer
        // reaches a pending request; the step then lets the browser handle it.
        assertTrue(Phone.await(() -> ((ShadowPhoneWebView) shadowOf(web)).answer(PhoneSession.VIDEO_INSPECTION, json), 10_000));
        Phone.step();
    }
}
