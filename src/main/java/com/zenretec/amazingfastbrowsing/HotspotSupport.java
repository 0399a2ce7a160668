/*
 * Reports Wi-Fi 5 and Wi-Fi 6 chipset hints and opens hotspot-related system Settings screens.
 * inspect reads the Wi-Fi feature flag and, from Android R, WifiManager's standard check. summary
 * then turns these into fixed labeled values, and it can be called directly with any sdk and
 * reader. openSettings walks a list of setting actions in order and launches the first resolved
 * activity that passes trusted.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public final class HotspotSupport {
    public static final class Feature {
        public final String label, value;
        Feature(String label, String value) { this.label = label; this.value = value; }
    }

    public static final class Summary {
        public final String title, detail;
        public final List<Feature> features;

        /**
         * The features are copied into an immutable list, and detail is always the shared DETAIL
         * text.
         */
        Summary(String title, List<Feature> features) {
            this.title = title;
            this.detail = DETAIL;
            this.features = List.copyOf(features);
        }
    }

    /**
     * Wraps the standard query so summary and value can run without a WifiManager.
     */
    interface StandardReader { boolean supports(int standard); }

    private static final String DETAIL =
            "These are Wi-Fi chipset hints only. They do not confirm hotspot "
                    + "support, the current hotspot generation or its speed. "
                    + "Check Android Settings for the options this phone provides.";
    static final String WIFI_TETHER_SETTINGS =
            "com.android.settings.WIFI_TETHER_SETTINGS";
    static final String TETHER_SETTINGS = "android.settings.TETHER_SETTINGS";

    private HotspotSupport() {}

    public static Summary inspect(Context context) {
        boolean hasWifi;
        try {
            hasWifi = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
        } catch (RuntimeException exception) {
            // If the package manager throws, hasWifi is treated as true but no reader is passed.
            // Each feature then reads "Unavailable", or the version message below R.
            return summary(true, Build.VERSION.SDK_INT, null);
        }

        StandardReader reader = null;
        if (hasWifi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WifiManager manager = context.getApplicationContext()
                        .getSystemService(WifiManager.class);
                // A method reference bound to this manager. A null manager leaves reader null.
                if (manager != null) reader = manager::isWifiStandardSupported;
            } catch (RuntimeException ignored) {}
        }
        return summary(hasWifi, Build.VERSION.SDK_INT, reader);
    }

    static Summary summary(boolean hasWifi, int sdk, StandardReader reader) {
        return new Summary(hasWifi ? "Wi-Fi chipset capabilities" : "Wi-Fi hardware unavailable", List.of(
                new Feature("Wi-Fi 5 (802.11ac)",
                        value(hasWifi, sdk, reader, ScanResult.WIFI_STANDARD_11AC)),
                new Feature("Wi-Fi 6 (802.11ax)",
                        value(hasWifi, sdk, reader, ScanResult.WIFI_STANDARD_11AX))));
    }

    /**
     * Checks in order: a version below R first, then missing hardware or reader, then the reader's
     * answer. For example, sdk 29 with a working reader still returns the version message, and a
     * reader that throws yields "Unavailable".
     */
    private static String value(boolean hasWifi, int sdk, StandardReader reader, int standard) {
        if (sdk < Build.VERSION_CODES.R) return "Unavailable on this Android version";
        if (!hasWifi || reader == null) return "Unavailable";
        try {
            return reader.supports(standard) ? "Reported supported" : "Not reported by Android";
        } catch (RuntimeException exception) {
            return "Unavailable";
        }
    }

    public static boolean openSettings(Activity activity) {
        // Tries the Wi-Fi tethering screen first, then general tethering, then wireless settings,
        // then the main Settings screen.
        return openSettings(activity, List.of(
                WIFI_TETHER_SETTINGS, TETHER_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS));
    }

    static boolean openTetherSettings(Activity activity) {
        return openSettings(activity, List.of(
                TETHER_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS,
                Settings.ACTION_SETTINGS));
    }

    /**
     * Skips any action whose query throws. For each trusted match it starts that exact component
     * and returns true on the first successful start. It returns false when no action resolves or
     * every start fails.
     */
    private static boolean openSettings(Activity activity, List<String> actions) {
        PackageManager packages = activity.getPackageManager();
        for (String action : actions) {
            Intent direct = new Intent(action);
            List<ResolveInfo> sources;
            try {
                sources = packages.queryIntentActivities(direct, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (RuntimeException exception) {
                continue;
            }
            for (ResolveInfo source : sources) {
                ActivityInfo info = source.activityInfo;
                if (!trusted(info)) continue;
                // An explicit component, so the launch goes to the activity that trusted accepted,
                // not to whatever resolution would pick.
                Intent open = new Intent(action).setComponent(
                        new ComponentName(info.packageName, info.name));
                try {
                    activity.startActivity(open);
                    return true;
                } catch (RuntimeException ignored) {}
            }
        }
        return false;
    }

    /**
     * Requires an enabled, exported activity with names set, an enabled app whose package name
     * matches, and the system or updated-system flag on that app.
     */
    static boolean trusted(ActivityInfo info) {
        return info != null && info.enabled && info.exported
                && info.packageName != null && info.name != null
                && info.applicationInfo != null && info.applicationInfo.enabled
                && info.packageName.equals(info.applicationInfo.packageName)
                && (info.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
