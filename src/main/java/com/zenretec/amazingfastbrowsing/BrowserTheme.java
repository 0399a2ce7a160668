/*
 * Stores the dark-mode choice in the "browser" preferences and applies the matching theme to an
 * activity.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

final class BrowserTheme {
    private BrowserTheme() {
    }

    /**
     * Dark is the default when the preference has never been written.
     */
    static boolean isDark(Context context) {
        return context.getSharedPreferences("browser", Context.MODE_PRIVATE)
                .getBoolean("darkMode", true);
    }

    static void setDark(Context context, boolean dark) {
        context.getSharedPreferences("browser", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("darkMode", dark)
                .apply();
    }

    /**
     * AppCompat activities get the Cast themes and others get the App themes. The theme must be
     * set before super.onCreate, as CastControlsActivity does.
     */
    static void apply(Activity activity) {
        boolean dark = isDark(activity);
        if (activity instanceof AppCompatActivity) {
            activity.setTheme(dark ? R.style.CastTheme : R.style.CastThemeLight);
        } else {
            activity.setTheme(dark ? R.style.AppTheme : R.style.AppThemeLight);
        }
    }
}
