/*
 * Wraps WebView's per-site browsing-data deletion behind a small interface. The static operations
 * field selects the implementation in use and defaults to the WebView-backed one.
 */
package com.zenretec.amazingfastbrowsing;

import android.webkit.WebStorage;

import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.Executor;

final class BrowserSiteData {
    interface Operations {
        boolean supported();

        String delete(String site, Executor executor, Runnable callback);
    }

    static final Operations WEBVIEW = new Operations() {
        @Override
        public boolean supported() {
            // A WebView provider that throws during the feature check is treated as not supporting
            // site data deletion.
            try {
                return WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA);
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public String delete(String site, Executor executor, Runnable callback) {
            // Returns the value from deleteBrowsingDataForSite unchanged and runs callback on the
            // given executor.
            return WebStorageCompat.deleteBrowsingDataForSite(
                    WebStorage.getInstance(), site, executor, callback);
        }
    };

    /**
     * Mutable and non-final, so callers should go through operations rather than WEBVIEW so that a
     * replacement takes effect.
     */
    static Operations operations = WEBVIEW;

    private BrowserSiteData() {
    }
}
