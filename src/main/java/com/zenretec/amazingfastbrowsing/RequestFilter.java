/*
 * Decides whether a subresource request should be blocked because it goes to a listed ad or
 * tracking domain on a different site from the page.
 */
package com.zenretec.amazingfastbrowsing;

import java.util.List;
import java.util.Set;

public final class RequestFilter {
    // Built-in ad and tracking domains.
    public static final List<String> DOMAINS = List.of(
            "doubleclick.net", "googlesyndication.com", "google-analytics.com",
            "googletagmanager.com", "adnxs.com", "adsrvr.org", "criteo.com", "criteo.net",
            "outbrain.com", "taboola.com", "scorecardresearch.com", "quantserve.com",
            "hotjar.com", "hotjar.io", "clarity.ms", "demdex.net", "omtrdc.net",
            "rubiconproject.com", "pubmatic.com", "openx.net");

    private RequestFilter() {
    }

    /**
     * Main-frame loads, empty hosts, allowed pages and same-site pairs always pass. Example: on
     * page news.example, a request to stats.doubleclick.net is blocked. On a page at
     * doubleclick.net itself it passes, because the page belongs to that domain.
     */
    public static boolean blocks(String requestUrl, String pageUrl, boolean mainFrame,
            boolean subresource, Set<String> allowedSites) {
        if (mainFrame || !subresource) return false;
        String request = BrowserPolicy.host(requestUrl);
        String page = BrowserPolicy.host(pageUrl);
        if (request.isEmpty() || page.isEmpty() || allowedSites.contains(page)) return false;
        if (belongsTo(request, page) || belongsTo(page, request)) return false; // same-site

        for (String domain : DOMAINS) {
            if (belongsTo(request, domain) && !belongsTo(page, domain)) return true;
        }
        return false;
    }

    public static boolean belongsTo(String host, String domain) {
        // The leading dot means notdoubleclick.net does not belong to doubleclick.net, while
        // a.doubleclick.net does.
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
