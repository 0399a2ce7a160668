/*
 * Stores the chosen TrafficPriority by enum name in private SharedPreferences and pushes it into
 * TrafficPriority.setCurrent. selected falls back to SPEED when nothing is stored or the stored
 * value is unusable. apply reloads the stored value into the current priority, and set writes the
 * value and updates the current priority together.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenretec.amazingfastbrowsing.net.TrafficPriority;

final class ConnectionPrioritySettings {
    static final String PREFERENCES = "connection_priority";
    static final String KEY = "priority";

    private ConnectionPrioritySettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static TrafficPriority selected(Context context) {
        try {
            return TrafficPriority.valueOf(prefs(context).getString(
                    KEY, TrafficPriority.SPEED.name()));
        } catch (IllegalArgumentException | NullPointerException | ClassCastException e) {
            return TrafficPriority.SPEED;
        }
    }

    static void apply(Context context) {
        TrafficPriority.setCurrent(selected(context));
    }

    static void set(Context context, TrafficPriority priority) {
        if (priority == null) {
            throw new IllegalArgumentException("Choose a connection priority.");
        }
        prefs(context).edit().putString(KEY, priority.name()).apply();
        TrafficPriority.setCurrent(priority);
    }
}
