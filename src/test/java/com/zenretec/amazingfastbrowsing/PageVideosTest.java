/*
 * Checks PageVideos.parse and PageVideos.pauseScript. Parse turns the JSON value of the
 * video-inspection script into videos with a castable flag, a refusal reason, a mime type and
 * millisecond times. PauseScript builds the script that addresses one video by its frame path and
 * index.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageVideosTest {
    /**
     * Wraps one video in a page value with two inaccessible frames, generation 4 and a page URL,
     * checks that those pass through, and returns the single video; fields missing from the
     * video's JSON are accepted.
     */
    private static PageVideos.Video one(String video) {
        PageVideos.Result result = PageVideos.parse("{\"videos\":[" + video + "],\"inaccessibleFrames\":2}",
                null, 4, "https://site.example/");
        assertEquals(2, result.inaccessibleFrames);
        assertEquals("https://site.example/", result.pageUrl);
        return result.videos.get(0);
    }

    /** Seconds become ms, the type comes from the extension when the page gives none. */
    @Test
    public void readsTheScriptValue() {
        PageVideos.Video video = one("{\"url\":\"https://cdn.example/a.webm?x=1\",\"title\":\"A\",\"mime\":\"\","
                + "\"position\":1.5,\"duration\":90,\"live\":false,\"drm\":false,\"frames\":[1,0],\"index\":3}");
        assertTrue(video.castable());
        // The query string does not stop the extension from giving the type.
        assertEquals("video/webm", video.mime);
        assertEquals(90_000, video.durationMs);
        assertEquals(1_500, video.positionMs);
        // A page mime is lowercased and its parameters are dropped.
        assertEquals("video/mp4", one("{\"url\":\"https://cdn.example/b\",\"mime\":\"Video/MP4; codecs=avc1\"}").mime);
        // The frame path [1,0] and element index 3 from the JSON end up in the pause script.
        assertTrue(PageVideos.pauseScript(video).contains("p=[1,0]"));
        assertTrue(PageVideos.pauseScript(video).contains("('video')[3]"));
    }

    /** Empty, blob:, data:, non-https and DRM sources are listed with a reason and not castable. */
    @Test
    public void refusesWhatATvCannotOpen() {
        for (String source : new String[] {"", "blob:https://site.example/1", "data:video/mp4;base64,AA",
                "http://cdn.example/a.mp4"}) {
            PageVideos.Video video = one("{\"url\":\"" + source + "\"}");
            assertFalse(source, video.castable());
            assertFalse(video.reason.isEmpty());
        }
        // An https source is still refused when the page reports DRM.
        assertFalse(one("{\"url\":\"https://cdn.example/a.mp4\",\"drm\":true}").castable());
    }

    /** "null" and malformed values give an empty result for the same page. */
    @Test
    public void emptyForNullOrBadJson() {
        for (String value : new String[] {"null", "{bad", ""}) {
            PageVideos.Result result = PageVideos.parse(value, null, 7, "https://site.example/");
            assertTrue(result.videos.isEmpty());
            // The generation passed in is kept even when nothing could be read.
            assertEquals(7, result.generation);
        }
    }
}
