/*
 * Lists the other installed apps that can open plain https links, puts the recommended package
 * first, and keeps the user's pick in private preferences under KEY. select() checks a choice
 * against installed() before storing it. preferred() and label() read the stored package back and
 * match it against a freshly built list. An empty value, an unknown package or one no longer
 * installed all resolve to no browser, which the labels show as asking every time.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExternalBrowserSettings {
    static final String KEY = "externalBrowserPackage";
    static final String RECOMMENDED_PACKAGE = "com.brave.browser";

    private ExternalBrowserSettings() {}

    /**
     * Probe for a generic web link. The host only makes the intent a concrete browsable VIEW of an
     * https URL, and installed() then rejects filters that name their own authorities.
     */
    static Intent queryIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static List<Browser> installed(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolved =
                pm.queryIntentActivities(
                        queryIntent(),
                        PackageManager.GET_RESOLVED_FILTER
                                | PackageManager.MATCH_DEFAULT_ONLY
                                | PackageManager.MATCH_ALL);
        Map<String, Browser> browsers = new LinkedHashMap<>();
        for (ResolveInfo resolveInfo : resolved) {
            ActivityInfo activity = resolveInfo.activityInfo;
            // Keeps only enabled, exported activities of other enabled apps whose filter handles
            // VIEW and BROWSABLE for https without naming any host, so apps that claim only
            // particular sites drop out. Activities guarded by a permission this app lacks are
            // skipped too.
            if (activity == null || !activity.enabled || !activity.exported
                    || activity.applicationInfo == null || !activity.applicationInfo.enabled
                    || activity.packageName == null || activity.name == null
                    || context.getPackageName().equals(activity.packageName)
                    || !activity.packageName.equals(activity.applicationInfo.packageName)
                    || resolveInfo.filter == null
                    || !resolveInfo.filter.hasAction(Intent.ACTION_VIEW)
                    || !resolveInfo.filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                    || !resolveInfo.filter.hasDataScheme("https")
                    || resolveInfo.filter.countDataAuthorities() != 0
                    || activity.permission != null && !activity.permission.isEmpty()
                    && context.checkSelfPermission(activity.permission)
                    != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            try {
                // If loading a label or icon throws a RuntimeException, only that entry is
                // dropped. A null label falls back to the package name.
                CharSequence loaded = resolveInfo.loadLabel(pm);
                String label = loaded == null ? activity.packageName : loaded.toString();
                Drawable icon = resolveInfo.loadIcon(pm);
                Browser browser =
                        new Browser(
                                new ComponentName(activity.packageName, activity.name), label, icon);
                
                // One entry per package: the first resolved activity wins, and LinkedHashMap keeps
                // query order until the sort.
                browsers.putIfAbsent(activity.packageName, browser);
            } catch (RuntimeException ignored) {
                
            }
        }
        List<Browser> result = new ArrayList<>(browsers.values());
        // Booleans sort false first, so negating recommended() puts the recommended package on
        // top. Ties break by case-insensitive label, then by package name.
        result.sort(
                Comparator.comparing((Browser browser) -> !browser.recommended())
                        .thenComparing(Browser::label, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Browser::packageName));
        return List.copyOf(result);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("browser", Context.MODE_PRIVATE);
    }

    /**
     * The recommended package is the default when nothing is stored. A non-string value under KEY
     * throws ClassCastException and yields null, as do an empty string and a package missing from
     * browsers.
     */
    static Browser preferred(Context context, List<Browser> browsers) {
        String selected;
        try {
            selected =
                    prefs(context)
                            .getString(KEY, RECOMMENDED_PACKAGE);
        } catch (ClassCastException invalid) {
            return null;
        }
        return browsers.stream()
                .filter(browser -> browser.packageName().equals(selected))
                .findFirst()
                .orElse(null);
    }

    static Browser preferred(Context context) {
        return preferred(context, installed(context));
    }

    static String label(Context context) {
        Browser selected = preferred(context);
        return selected == null ? "Ask every time" : selected.label();
    }

    static String actionLabel(Browser selected) {
        return selected == null ? "Open in another browser" : "Open in " + selected.label();
    }

    /**
     * An empty packageName is stored without a check and means no preferred browser. Any other
     * value must match a browser from installed(); otherwise nothing is written and the method
     * returns false.
     */
    static boolean select(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        if (!packageName.isEmpty()
                && installed(context).stream()
                        .noneMatch(browser -> browser.packageName().equals(packageName))) {
            return false;
        }
        

        prefs(context).edit().putString(KEY, packageName).apply();
        return true;
    }

    record Browser(ComponentName component, String label, Drawable icon) {
        String packageName() {
            return component.getPackageName();
        }

        boolean recommended() {
            return RECOMMENDED_PACKAGE.equals(packageName());
        }
    }
}
