package com.zenretec.amazingfastbrowsing;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The phone's part, for the start and the tests: the parts of a current Android System WebView
 * that Robolectric's lacks. Each evaluated script keeps its callback until the page answers it,
 * and a search in the page is kept; a page load is fetched through the proxy that
 * ProxyController set, keeping the cookies that the site sets, as the WebView's network stack
 * does; and the WebView reports proxy override and per-site deletion of browsing data.
 * Rendering and page scripts are not rebuilt.
 */
@Implements(WebView.class)
public class ShadowPhoneWebView extends ShadowWebView {
    /** The proxy that ProxyController set for every WebView, or null. */
    private static volatile ProxyConfig override;
    /** What the page was last asked to find (Find in page), or null. */
    public String found;
    /** The scripts evaluated on this page whose callbacks have not been answered, oldest first. */
    private final List<Map.Entry<String, ValueCallback<String>>> waiting = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) waiting.add(Map.entry(script, callback));
    }

    /** Answers the newest waiting script whose code contains marker; false if none waits. */
    public boolean answer(String marker, String value) {
        for (int i = waiting.size() - 1; i >= 0; i--) {
            if (waiting.get(i).getKey().contains(marker)) {
                waiting.remove(i).getValue().onReceiveValue(value);
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected void findAllAsync(String find) {
        found = find;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        fetch(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        fetch(url);
    }

    private static void fetch(String url) {
        ProxyConfig config = override;
        if (config == null || !url.startsWith("http")) return;
        URI proxy = URI.create(config.getProxyRules().get(0).getUrl());
        new Thread(() -> {
            try {
                URLConnection connection = URI.create(url).toURL().openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxy.getHost(), proxy.getPort())));
                try (InputStream page = connection.getInputStream()) {
                    page.readAllBytes();
                }
                synchronized (CookieManager.class) {
                    for (String cookie : connection.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
                        CookieManager.getInstance().setCookie(url, cookie);
                    }
                }
            } catch (Exception failed) {
                // The page shows the WebView's own error, which is not rendered here.
            }
        }, "webview-fetch").start();
    }

    /** WebViewFeature: this WebView has proxy override and per-site deletion of browsing data. */
    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.PROXY_OVERRIDE.equals(feature)
                    || WebViewFeature.DELETE_BROWSING_DATA.equals(feature);
        }
    }

    /** ProxyController: sets and clears the proxy that every WebView's loads go through. */
    @Implements(ProxyController.class)
    public static class Controller {
        @Implementation
        protected static ProxyController getInstance() {
            return new ProxyController() {
                @Override
                public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
                    override = config;
                    executor.execute(listener);
                }

                @Override
                public void clearProxyOverride(Executor executor, Runnable listener) {
                    override = null;
                    executor.execute(listener);
                }
            };
        }
    }

    /** WebStorageCompat: removes the cookies that the phone's WebView stores, of one site or all. */
    @Implements(className = "androidx.webkit.WebStorageCompat")
    public static class Storage {
        @Implementation
        protected static String deleteBrowsingDataForSite(WebStorage storage, String site, Executor executor,
                                                          Runnable done) {
            String host = URI.create(site.contains("://") ? site : "https://" + site).getHost();
            String domain = host;
            for (String rest = host; rest.contains("."); rest = rest.substring(rest.indexOf('.') + 1)) {
                if (PublicSuffixes.isRegistrableDomain(rest)) domain = rest;
            }
            String family = domain;
            synchronized (CookieManager.class) {
                List<?> cookies = ReflectionHelpers.getField(CookieManager.getInstance(), "store");
                cookies.removeIf(cookie -> {
                    String owner = ReflectionHelpers.getField(cookie, "mHostname");
                    return owner.equals(family) || owner.endsWith("." + family);
                });
            }
            executor.execute(done);
            return family;
        }

        @Implementation
        protected static void deleteBrowsingData(WebStorage storage, Runnable done) {
            synchronized (CookieManager.class) {
                CookieManager.getInstance().removeAllCookies(null);
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(done);
        }
    }
}
