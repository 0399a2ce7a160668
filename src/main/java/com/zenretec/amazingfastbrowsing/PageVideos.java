/*
 * Turns the JSON returned by a page inspection script into an immutable Result holding up to 20
 * Video entries. Each entry is tagged with the inspected WebView and a generation number, so later
 * code can tell whether it still belongs to the page on screen. Each video gets a normalised MIME
 * type, times in milliseconds, a frame path of at most three iframe indexes, and a reason it
 * cannot be cast, which is empty when it can. pauseScript turns a Video's frame path and index
 * back into a script that walks to that element and pauses it.
 */
package com.zenretec.amazingfastbrowsing;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The videos that BrowserActivity's inspection script found on a page, each with whether a TV can
 * play it and, when not, why.
 */
final class PageVideos {
    /**
     * Cap on the videos kept by parse; later items are ignored.
     */
    private static final int MAX_VIDEOS = 20;

    private PageVideos() {
    }

    static final class Result {
        /** The WebView that was inspected; freshness checks compare it by identity. */
        final WebView sourceToken;
        /**
         * Copied unchanged from the caller; nothing here compares it.
         */
        final long generation;
        final String pageUrl;
        final List<Video> videos;
        /**
         * Clamped to 0 through 12 by parse.
         */
        final int inaccessibleFrames;
        final String message;

        private Result(WebView sourceToken, long generation, String pageUrl, List<Video> videos,
                       int inaccessibleFrames, String message) {
            this.sourceToken = sourceToken;
            this.generation = generation;
            this.pageUrl = pageUrl;
            // Wrapped read-only; the list built by parse or empty is the only reference to it.
            this.videos = Collections.unmodifiableList(videos);
            this.inaccessibleFrames = inaccessibleFrames;
            this.message = message;
        }
    }

    static final class Video {
        final String url;
        final String title;
        /** Lowercase type without parameters, from the URL's extension when the page gives none. */
        final String mime;
        /** Why the video cannot be cast; empty when it can. */
        final String reason;
        final boolean live;
        final long durationMs;
        final long positionMs;
        final WebView sourceToken;
        final long generation;
        final String pageUrl;
        /** The iframe indexes from the top document, and the video's index in its document. */
        final int[] frames;
        final int index;

        private Video(String url, String title, String mime, String reason, boolean live,
                      long durationMs, long positionMs, WebView sourceToken, long generation,
                      String pageUrl, int[] frames, int index) {
            this.url = url;
            this.title = title;
            this.mime = mime;
            this.reason = reason;
            this.live = live;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.sourceToken = sourceToken;
            this.generation = generation;
            this.pageUrl = pageUrl;
            this.frames = frames;
            this.index = index;
        }

        boolean castable() {
            return reason.isEmpty();
        }
    }

    static Result empty(WebView sourceToken, long generation, String pageUrl, String message) {
        return new Result(sourceToken, generation, pageUrl, new ArrayList<>(), 0, message);
    }

    /** json is the script's value as evaluateJavascript gives it; "null" or bad JSON is empty. */
    static Result parse(String json, WebView web, long generation, String expectedUrl) {
        try {
            // evaluateJavascript hands back the text null when the script returns nothing, so
            // that, like null or blank input, gives the empty result without parsing.
            if (json == null || json.isBlank() || json.trim().equals("null")) {
                return empty(web, generation, expectedUrl, "No videos were found on this page.");
            }
            JSONObject root = new JSONObject(json);
            JSONArray items = root.optJSONArray("videos");
            List<Video> videos = new ArrayList<>();
            // Stops once 20 videos are kept; items that are not objects are skipped and do not
            // count.
            for (int i = 0; items != null && i < items.length() && videos.size() < MAX_VIDEOS; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) videos.add(video(item, web, generation, expectedUrl));
            }
            // A missing or negative count becomes 0, and larger counts are capped, so 40 is
            // reported as 12.
            int blocked = Math.max(0, Math.min(12, root.optInt("inaccessibleFrames", 0)));
            return new Result(web, generation, expectedUrl, videos, blocked,
                    videos.isEmpty() ? "No videos were found on this page." : "");
        } catch (Exception malformed) {
            return empty(web, generation, expectedUrl, "The page's video list could not be read.");
        }
    }

    /** Pauses the video at its frame path and index; does nothing if the page changed. */
    static String pauseScript(Video video) {
        // Joins the frame indexes with commas: frames {1, 0} with index 2 give p=[1,0] and the
        // third video element in the script.
        StringBuilder path = new StringBuilder();
        for (int frame : video.frames) {
            if (path.length() > 0) path.append(',');
            path.append(frame);
        }
        // Each step takes the p[i]-th iframe's contentDocument; a missing frame or a frame with no
        // readable document throws into the empty catch, and the script does nothing.
        return "(function(){try{var d=document,p=[" + path + "];"
                + "for(var i=0;i<p.length;i++){d=d.getElementsByTagName('iframe')[p[i]].contentDocument;}"
                + "var v=d.getElementsByTagName('video')[" + video.index + "];if(v)v.pause();}catch(e){}})()";
    }

    private static Video video(JSONObject item, WebView web, long generation, String pageUrl) {
        String url = item.optString("url", "").trim();
        String mime = mime(item.optString("mime", ""), url);
        boolean live = item.optBoolean("live", false);
        JSONArray path = item.optJSONArray("frames");
        // At most three levels of nesting are kept; deeper indexes are dropped and negative ones
        // become 0.
        int[] frames = new int[path == null ? 0 : Math.min(path.length(), 3)];
        for (int i = 0; i < frames.length; i++) frames[i] = Math.max(0, path.optInt(i, 0));
        return new Video(url, BrowserPolicy.safeText(item.optString("title", ""), 160), mime,
                reason(url, item.optBoolean("drm", false)), live,
                live ? 0 : millis(item.optDouble("duration", 0)),
                millis(item.optDouble("position", 0)), web, generation, pageUrl, frames,
                Math.max(0, item.optInt("index", 0)));
    }

    private static String reason(String url, boolean drm) {
        String lower = url.toLowerCase(Locale.ROOT);
        // Checks run in order and the first match wins: empty, blob:, data:, DRM, then anything
        // that is not https. A DRM video at an http address therefore reports DRM.
        if (url.isEmpty()) return "This video has no address a TV can open.";
        if (lower.startsWith("blob:")) return "This video plays from page memory (blob:) and cannot be cast.";
        if (lower.startsWith("data:")) return "This video is embedded in the page (data:) and cannot be cast.";
        if (drm) return "This video is protected (DRM) and cannot be cast.";
        if (!lower.startsWith("https://")) return "Only HTTPS videos can be cast.";
        return "";
    }

    private static String mime(String given, String url) {
        // A given type wins after lowercasing and cutting its parameters, so "Video/MP4;
        // codecs=avc1" gives video/mp4; only an empty result falls back to the URL.
        String type = given.toLowerCase(Locale.ROOT);
        int parameters = type.indexOf(';');
        if (parameters >= 0) type = type.substring(0, parameters);
        type = type.trim();
        if (!type.isEmpty()) return type;
        // The query and fragment are cut before the extension check, so clip.M3U8?x=1 gives
        // application/x-mpegurl.
        String path = url.toLowerCase(Locale.ROOT).replaceFirst("[?#].*$", "");
        if (path.endsWith(".mp4") || path.endsWith(".m4v")) return "video/mp4";
        if (path.endsWith(".webm")) return "video/webm";
        if (path.endsWith(".m3u8")) return "application/x-mpegurl";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        // An unknown extension leaves the type empty.
        return "";
    }

    private static long millis(double seconds) {
        // Seconds to rounded milliseconds: 12.3456 gives 12346, while NaN, infinity, zero and
        // negatives give 0.
        return Double.isFinite(seconds) && seconds > 0 ? Math.round(seconds * 1000) : 0;
    }
}
