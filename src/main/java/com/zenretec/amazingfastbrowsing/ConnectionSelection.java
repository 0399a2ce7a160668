package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;

import java.util.EnumSet;
import java.util.Set;

/** Contract for the user's explicit internet-path choices. */
public final class ConnectionSelection {
    static final String PREFERENCES = "connection_selection";
    static final String KEY = "paths";

    private ConnectionSelection() {}

    /** Stable network transports a user may include in automatic multipath routing. */
    public enum Path {
        /**
         * Each path owns one distinct bit of the stored int. The bits are persisted, so reusing or
         * reassigning a bit changes the meaning of saved selections. An int holds at most 32
         * paths.
         */
        WIFI("wifi", "Wi-Fi", 1 << 0),
        CELLULAR("cellular", "Cellular", 1 << 1),
        BLUETOOTH("bluetooth", "Bluetooth internet", 1 << 2),
        WIFI2("wifi2", "Wi-Fi 2", 1 << 3),
        USB("usb", "USB tethering", 1 << 4),
        ETHERNET("ethernet", "Ethernet / USB cable", 1 << 5);

        public final String key;
        public final String label;
        final int bit;

        Path(String key, String label, int bit) {
            this.key = key;
            this.label = label;
            this.bit = bit;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Defaults to Wi-Fi and cellular; an unreadable stored value selects nothing. */
    public static EnumSet<Path> selected(Context context) {
        // Default mask is WIFI | CELLULAR = 1 | 2 = 3.
        int all = Path.WIFI.bit | Path.CELLULAR.bit;
        int stored;
        try {
            stored = prefs(context).getInt(KEY, all);
        } catch (ClassCastException corrupt) {
            // A non-int value under the key gives an empty set, which callers treat as the phone
            // default.
            stored = 0;
        }
        EnumSet<Path> result = EnumSet.noneOf(Path.class);
        for (Path path : Path.values()) {
            // Stored bits that match no path are ignored.
            if ((stored & path.bit) != 0) {
                result.add(path);
            }
        }
        return result;
    }

    /** Persists the selected network paths; an empty set means the phone default. */
    public static void save(Context context, Set<Path> paths) {
        // Only null is rejected. An empty set stores 0, meaning the phone default.
        if (paths == null) {
            throw new IllegalArgumentException("Choose connections or leave all unchecked for the phone default.");
        }
        int bits = 0;
        for (Path path : paths) {
            if (path == null) {
                throw new IllegalArgumentException("Unknown connection.");
            }
            // Example: {WIFI, USB} stores 1 | 16 = 17.
            bits |= path.bit;
        }
        prefs(context).edit().putInt(KEY, bits).apply();
    }

    public static boolean hasSelection(Context context) {
        return !selected(context).isEmpty();
    }

    /**
     * Reports whether the effective network policy allows using more than one
     * selected internet path; without a policy merging is allowed.
     */
    static boolean allowsMerging() {
        NetworkAdviceBridge.Profile profile = NetworkAdviceBridge.effectivePolicy();
        return profile == null || profile.mergeConnections();
    }

    static boolean merging(Context context) {
        // Needs both a policy that allows merging and at least two selected paths. Selected paths
        // are counted, not the ones currently available.
        return allowsMerging() && selected(context).size() > 1;
    }
}
