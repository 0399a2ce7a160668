/*
 * Persists browser state in the "browser" SharedPreferences file: two boolean switches, a set of
 * allowed hosts, up to 8 saved tabs, and JSON link lists such as bookmarks. Reads are forgiving;
 * malformed JSON yields whatever entries were parsed before the error.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserStore {
    final SharedPreferences prefs;

    BrowserStore(Context context) {
        prefs = context.getSharedPreferences("browser", Context.MODE_PRIVATE);
    }

    boolean fast() { return prefs.getBoolean("fast", false); }
    boolean light() { return prefs.getBoolean("light", false); }

    /**
     * Returns a copy, because the set from getStringSet must not be modified. allowSite edits the
     * copy and writes it back.
     */
    Set<String> allowedHosts() {
        return new HashSet<>(prefs.getStringSet("allowSites", Collections.emptySet()));
    }

    void allowSite(String host, boolean allow) {
        Set<String> hosts = allowedHosts();
        if (allow) hosts.add(host); else hosts.remove(host);
        prefs.edit().putStringSet("allowSites", hosts).apply();
    }

    /**
     * Keeps the first 8 URLs and stores non-HTTP ones as about:blank. The selected index is
     * clamped; with 3 tabs and selected 5 it becomes 2, and with no tabs min gives -1 and max
     * lifts it to 0.
     */
    void saveTabs(List<String> urls, int selected) {
        JSONArray tabs = new JSONArray();
        for (String url : urls) {
            if (tabs.length() >= 8) break;
            tabs.put(BrowserPolicy.isHttp(url) ? BrowserPolicy.httpUrl(url) : "about:blank");
        }
        prefs.edit()
                .putString("tabs", tabs.toString())
                .putInt("selectedTab", Math.max(0, Math.min(selected, tabs.length() - 1)))
                .apply();
    }

    /**
     * Parsing errors are swallowed. An empty or unreadable list still yields one about:blank tab,
     * so callers always get at least one tab.
     */
    List<String> tabs() {
        List<String> urls = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("tabs", "[]"));
            for (int i = 0; i < Math.min(array.length(), 8); i++) {
                String url = array.optString(i);
                urls.add(BrowserPolicy.isHttp(url) ? BrowserPolicy.httpUrl(url) : "about:blank");
            }
        } catch (Exception ignored) {
        }
        if (urls.isEmpty()) urls.add("about:blank");
        return urls;
    }

    /**
     * Reads at most 100 entries. The first entry that is not an object or lacks url ends the loop,
     * keeping the earlier ones. A missing title falls back to the URL's host.
     */
    List<Link> links(String key) {
        List<Link> links = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < Math.min(array.length(), 100); i++) {
                JSONObject item = array.getJSONObject(i);
                String url = BrowserPolicy.httpUrl(item.getString("url"));
                links.add(new Link(BrowserPolicy.safeText(
                        item.optString("title", BrowserPolicy.host(url)), 100), url));
            }
        } catch (Exception ignored) {
        }
        return links;
    }

    /**
     * Removes any entry with the same URL, inserts the new link first, and trims to 50 for
     * "bookmarks" or 100 for other keys, so the oldest entries fall off the end.
     */
    void addLink(String key, String title, String url) {
        if (!BrowserPolicy.isHttp(url)) return;
        List<Link> links = links(key);
        links.removeIf(link -> link.url.equals(url));
        links.add(0, new Link(BrowserPolicy.safeText(title, 100), BrowserPolicy.httpUrl(url)));
        JSONArray array = new JSONArray();
        try {
            for (Link link : links.subList(0,
                    Math.min(key.equals("bookmarks") ? 50 : 100, links.size()))) {
                array.put(new JSONObject().put("title", link.title).put("url", link.url));
            }
        } catch (Exception ignored) {
            return;
        }
        prefs.edit().putString(key, array.toString()).apply();
    }

    /**
     * Rewrites the whole bookmark list without the matching URL. If JSON building fails, nothing
     * is saved.
     */
    void removeBookmark(String url) {
        List<Link> links = links("bookmarks");
        links.removeIf(link -> link.url.equals(url));
        JSONArray array = new JSONArray();
        try {
            for (Link link : links) {
                array.put(new JSONObject().put("title", link.title).put("url", link.url));
            }
        } catch (Exception ignored) {
            return;
        }
        prefs.edit().putString("bookmarks", array.toString()).apply();
    }

    record Link(String title, String url) { }
}
