/*
 * Stores bandwidth baselines, per-workload performance modes and per-connection known speeds in
 * one private preference file, and turns them into shared byte-rate budgets. sharedBudget is the
 * central step: it drops stale known speeds, reads the three modes, and pushes rates into the
 * default group and one group per connection path. Every setter persists its value and then calls
 * sharedBudget, so the budgets follow the stored settings. The static maps are read and written
 * under the BandwidthSettings class lock. Known speeds are tied to a CapacityBinding, and they are
 * discarded once that binding no longer reports its original identity.
 */
package com.zenretec.amazingfastbrowsing;

import static com.zenretec.amazingfastbrowsing.net.PerformanceTuning.Workload.BROWSING;
import static com.zenretec.amazingfastbrowsing.net.PerformanceTuning.Workload.DOWNLOAD;
import static com.zenretec.amazingfastbrowsing.net.PerformanceTuning.Workload.UPLOAD;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class BandwidthSettings
{
    /**
     * Name of the preference file that holds every key used here: mode keys, baseline keys,
     * "path.<key>.*" keys and "known.<key>.active" tokens.
     */
    static final String PREFERENCES = "bandwidth_modes";

    private BandwidthSettings() {}

    /**
     * Static synchronized, so it shares the class lock used by the other synchronized blocks here.
     * Any caller's context is reduced to the application context before the file is opened.
     */
    private static synchronized SharedPreferences prefs(Context context)
    {
        context = context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // One-time move of baselines from the older preference files.
        if (!preferences.getBoolean("migrated", false))
        {
            SharedPreferences browse = context.getSharedPreferences("browser", Context.MODE_PRIVATE);
            SharedPreferences older = context.getSharedPreferences("download_bandwidth", Context.MODE_PRIVATE);
            // A browser baseline takes priority. Without one, the older single "baseline" value
            // becomes the download estimate, upload is stored as 0 (unknown) and the network is
            // stored as empty.
            double down = baseline(browse, "baselineDown"), up = baseline(older, "baseline");
            boolean fromBrowser = down > 0;
            if (!fromBrowser)
            {
                down = up;
                up = 0;
            }
            else
                up = baseline(browse, "baselineUp");
            android.content.SharedPreferences.Editor edit = preferences.edit().putBoolean("migrated", true);
            if (!preferences.contains("mode"))
                edit.putString("mode", BrowsingMode.FAST.name());
            // Existing values are never overwritten, and nothing is written when neither older
            // file held a valid download baseline.
            if (down > 0 && !preferences.contains("down"))
                edit.putString("down", Double.toString(down)).putString("up", Double.toString(up))
                        .putString("network", fromBrowser ? browse.getString("baselineNetwork", "") : "");
            edit.apply();
        }
        // Runs on every call, after migration. Download and upload modes that are missing copy the
        // browsing mode, which falls back to FAST when it is unreadable.
        if (!preferences.contains("downloadMode") || !preferences.contains("uploadMode"))
        {
            String inherited = readMode(preferences, "mode").name();
            android.content.SharedPreferences.Editor edit = preferences.edit();
            if (!preferences.contains("downloadMode"))
                edit.putString("downloadMode", inherited);
            if (!preferences.contains("uploadMode"))
                edit.putString("uploadMode", inherited);
            edit.apply();
        }
        return preferences;
    }

    /**
     * Maps each workload to its preference key. Browsing uses the plain "mode" key that migration
     * writes.
     */
    private static String modeKey(PerformanceTuning.Workload workload)
    {
        switch (workload)
        {
            case BROWSING:
                return "mode";
            case DOWNLOAD:
                return "downloadMode";
            case UPLOAD:
                return "uploadMode";
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Any malformed stored value falls back to FAST: an unknown name, a null, or a value of
     * another preference type. It never throws.
     */
    private static BrowsingMode readMode(SharedPreferences preferences, String key)
    {
        try
        {
            return BrowsingMode.valueOf(preferences.getString(key, BrowsingMode.FAST.name()));
        }
        catch (IllegalArgumentException | NullPointerException | ClassCastException malformed)
        {
            return BrowsingMode.FAST;
        }
    }

    /**
     * Reads all three modes and pushes their percents into PerformanceTuning on every call, so a
     * mode read also re-applies the global levels.
     */
    private static Modes syncProfiles(Context context)
    {
        SharedPreferences preferences = prefs(context);
        Modes modes = new Modes(readMode(preferences, "mode"),
                readMode(preferences, "downloadMode"), readMode(preferences, "uploadMode"));
        PerformanceTuning.setLevels(modes.browsing.percent, modes.download.percent, modes.upload.percent);
        return modes;
    }

    static BrowsingMode mode(Context context)
    {
        return mode(context, BROWSING);
    }

    synchronized static BrowsingMode mode(Context context, PerformanceTuning.Workload workload)
    {
        return syncProfiles(context).selected(workload);
    }

    static BrowsingMode manualMode(Context context)
    {
        return mode(context);
    }

    static void setMode(Context context, BrowsingMode mode)
    {
        setMode(context, BROWSING, mode);
    }

    /**
     * A null mode is rejected before anything is written. The sharedBudget call afterwards
     * recomputes every budget with the new percent.
     */
    static void setMode(Context context, PerformanceTuning.Workload workload, BrowsingMode mode)
    {
        if (mode == null)
            throw new IllegalArgumentException("Choose a performance mode.");
        synchronized (BandwidthSettings.class)
        {
            prefs(context).edit().putString(modeKey(workload), mode.name()).apply();
        }
        sharedBudget(context);
    }

    static double downloadMbps(Context context)
    {
        return estimate(context, true);
    }

    static double uploadMbps(Context context)
    {
        return estimate(context, false);
    }

    static boolean configured(Context context)
    {
        return downloadMbps(context) > 0;
    }

    static String network(Context context)
    {
        return prefs(context).getString("network", "");
    }

    /**
     * The download estimate must lie between 0.1 and 10,000 Mb/s. An upload of exactly 0 is
     * accepted and means unknown.
     */
    static void saveBaseline(Context context, double down, double up, String network)
    {
        if (!valid(down) || (up != 0 && !valid(up)))
            throw new IllegalArgumentException(
                    "Enter an estimate from 0.1 to 10,000 Mb/s. Upload may be left unknown.");
        prefs(context).edit().putString("down", Double.toString(down)).putString("up", Double.toString(up))
                .putString("network", network == null ? "" : network).apply();
        sharedBudget(context);
    }

    /**
     * Budgets for one connection. Each workload view draws from the shared aggregate and is also
     * capped by that workload's own limit.
     */
    private static final class RateGroup
    {
        final SharedRateBudget aggregate = SharedRateBudget.configurable();
        final EnumMap<PerformanceTuning.Workload, SharedRateBudget> limits =
                new EnumMap<>(PerformanceTuning.Workload.class);
        final EnumMap<PerformanceTuning.Workload, SharedRateBudget> views =
                new EnumMap<>(PerformanceTuning.Workload.class);

        RateGroup()
        {
            for (PerformanceTuning.Workload workload : PerformanceTuning.Workload.values())
            {
                SharedRateBudget limit = SharedRateBudget.configurable();
                limits.put(workload, limit);
                views.put(workload, aggregate.limitedBy(limit));
            }
        }

        /**
         * Mb/s are converted to bytes per second with 125,000 (1,000,000 bits / 8). For example,
         * 80 Mb/s down with browsing 50%, download 100% and upload 25% gives limits of 5,000,000,
         * 10,000,000 and 2,500,000 B/s. The aggregate gets the highest of these, 10,000,000. A
         * null capacity sets every rate to 0.
         */
        void update(KnownCapacity capacity, Modes modes)
        {
            double down = capacity == null ? 0 : capacity.down * 125000.0;
            double up = capacity == null ? 0 : capacity.up * 125000.0;
            double hardest = 0;
            for (Map.Entry<PerformanceTuning.Workload, SharedRateBudget> entry : limits.entrySet())
            {
                double use = modes.selected(entry.getKey()).percent / 100.0;
                entry.getValue().updateRates(down * use, up * use);
                hardest = Math.max(hardest, use);
            }
            aggregate.updateRates(down * hardest, up * hardest);
        }

        /**
         * Zeroes every rate at once. refreshKnown uses it when a known speed is discarded.
         */
        void clear()
        {
            for (SharedRateBudget limit : limits.values())
                limit.updateRates(0, 0);
            aggregate.updateRates(0, 0);
        }
    }

    /**
     * Budgets used when no connection path is selected; its aggregate is the object sharedBudget
     * returns.
     */
    private static final RateGroup DEFAULT_BUDGETS = new RateGroup();
    /**
     * One group per ConnectionSelection.Path key, created lazily by sharedBudget. Guarded by the
     * class lock.
     */
    private static final Map<String, RateGroup> PATH_BUDGETS = new HashMap<>();
    /**
     * Known speeds keyed by "default" or a path key. Guarded by the class lock; entries live only
     * in memory.
     */
    private static final Map<String, KnownCapacity> KNOWN = new HashMap<>();

    private record Modes(BrowsingMode browsing, BrowsingMode download, BrowsingMode upload)
    {
        BrowsingMode selected(PerformanceTuning.Workload workload)
        {
            switch (workload)
            {
                case BROWSING:
                    return browsing;
                case DOWNLOAD:
                    return download;
                case UPLOAD:
                    return upload;
                default:
                    throw new IncompatibleClassChangeError();
            }
        }
    }

    /**
     * refreshKnown runs before the update, so stale known speeds are already gone when rates are
     * computed. The default group gets its known speed only while no path is selected. Each path
     * group gets its own only while that path is selected; every other group is set to 0.
     */
    static SharedRateBudget sharedBudget(Context context)
    {
        SharedRateBudget budget = DEFAULT_BUDGETS.aggregate;
        budget.controlledBy(AdaptiveNetwork.get(context).controller());
        refreshKnown(context);
        synchronized (BandwidthSettings.class)
        {
            Modes modes = syncProfiles(context);
            EnumSet<ConnectionSelection.Path> selected = ConnectionSelection.selected(context);
            DEFAULT_BUDGETS.update(selected.isEmpty() ? KNOWN.get("default") : null, modes);
            for (ConnectionSelection.Path path : ConnectionSelection.Path.values())
                PATH_BUDGETS.computeIfAbsent(path.key, unused -> new RateGroup()).update(
                        selected.contains(path) ? KNOWN.get(path.key) : null, modes);
            return budget;
        }
    }

    /**
     * Recomputes first, so the returned default-group view reflects the current modes and known
     * speed.
     */
    static SharedRateBudget budget(Context context, PerformanceTuning.Workload workload)
    {
        sharedBudget(context);
        return DEFAULT_BUDGETS.views.get(workload);
    }

    /**
     * Reports whether any aggregate, the default one or a per-path one, currently has a positive
     * download rate.
     */
    static boolean downloadCapActive()
    {
        synchronized (BandwidthSettings.class)
        {
            if (DEFAULT_BUDGETS.aggregate.bytesPerSecond(true) > 0)
                return true;
            for (RateGroup group : PATH_BUDGETS.values())
                if (group.aggregate.bytesPerSecond(true) > 0)
                    return true;
            return false;
        }
    }

    /**
     * With no selection, the single stored baseline is returned. Otherwise the values of selected
     * paths that have a download baseline are summed. Paths without one are skipped.
     */
    private static double estimate(Context context, boolean download)
    {
        if (!ConnectionSelection.hasSelection(context))
            return baseline(prefs(context), download ? "down" : "up");
        double total = 0;
        for (ConnectionSelection.Path path : ConnectionSelection.selected(context))
        {
            if (!pathConfigured(context, path.key))
                continue;
            double value = download ? pathDownloadMbps(context, path.key) : pathUploadMbps(context, path.key);
            // One unknown upload makes the whole upload estimate unknown. For example, A at 50/10
            // and B at 20/0 give 70 down but 0 up.
            if (!download && value == 0)
                return 0;
            total += value;
        }
        return total;
    }

    static boolean pathConfigured(Context context, String key)
    {
        return pathDownloadMbps(context, key) > 0;
    }

    static double pathDownloadMbps(Context context, String key)
    {
        return baseline(prefs(context), "path." + key + ".down");
    }

    static double pathUploadMbps(Context context, String key)
    {
        return baseline(prefs(context), "path." + key + ".up");
    }

    static String pathNetwork(Context context, String key)
    {
        return prefs(context).getString("path." + key + ".network", "");
    }

    static String pathLifetime(Context context, String key)
    {
        return prefs(context).getString("path." + key + ".lifetime", "");
    }

    /**
     * The key must match a Path key. The lifetime string records the connection's current budget
     * identity next to the speeds.
     */
    static void savePathBaseline(Context context, String key, double down, double up, String network)
    {
        boolean valid = false;
        for (ConnectionSelection.Path path : ConnectionSelection.Path.values())
            valid |= path.key.equals(key);
        if (!valid || !valid(down) || (up != 0 && !valid(up)))
            throw new IllegalArgumentException("Enter a valid connection estimate.");
        String lifetime = ConnectionNetworks.get(context).budgetIdentity(key);
        prefs(context).edit().putString("path." + key + ".down", Double.toString(down))
                .putString("path." + key + ".up", Double.toString(up))
                .putString("path." + key + ".network", network == null ? "" : network)
                .putString("path." + key + ".lifetime", lifetime).apply();
        sharedBudget(context);
    }
    static void acquirePath(Context context, String key, int bytes, boolean required,
                            SharedRateBudget.Check stillCurrent) throws IOException
    {
        acquirePath(context, key, BROWSING, bytes, required, stillCurrent);
    }

    /**
     * The group is read under the lock but used outside it, so waiting for bandwidth never holds
     * the class lock.
     */
    static void acquirePath(Context context, String key, PerformanceTuning.Workload workload,
                            int bytes, boolean required, SharedRateBudget.Check stillCurrent)
            throws IOException
    {
        RateGroup group;
        synchronized (BandwidthSettings.class)
        {
            group = PATH_BUDGETS.get(key);
        }
        // A missing group for a valid path key means sharedBudget has not yet run. That call
        // creates every path group, and then the lookup is retried.
        if (group == null && knownKey(key) && !"default".equals(key))
        {
            sharedBudget(context);
            synchronized (BandwidthSettings.class)
            {
                group = PATH_BUDGETS.get(key);
            }
        }
        if (group == null)
            throw new IOException("Unknown connection.");
        SharedRateBudget budget = group.views.get(workload);
        // Required requests go through acquireRequired with true; others go through acquire with
        // false. Both receive the caller's stillCurrent check.
        if (required)
            budget.acquireRequired(bytes, true, stillCurrent);
        else
            budget.acquire(bytes, false, stillCurrent);
    }

    static void networksChanged(Context context)
    {
        sharedBudget(context);
    }

    static void clearPathBaseline(Context context, String key)
    {
        prefs(context).edit().remove("path." + key + ".down").remove("path." + key + ".up")
                .remove("path." + key + ".network").remove("path." + key + ".lifetime")
                .apply();
        sharedBudget(context);
    }

    /**
     * The identity is captured once. currentIdentity re-reads it each time, so the binding goes
     * stale when the network's budget identity changes. An empty identity is refused up front.
     */
    static CapacityBinding capturePath(Context context, String key, ConnectionNetworks networks)
            throws IOException
    {
        String identity = networks.budgetIdentity(key);
        if (identity.isEmpty())
            throw new IOException("Connect this selected network first.");
        return new CapacityBinding()
        {
            @Override public String identity()
            {
                return identity;
            }

            @Override public String currentIdentity()
            {
                return networks.budgetIdentity(key);
            }
        };
    }

    static CapacityBinding captureDefault(Context context) throws IOException
    {
        return new DefaultBinding(context.getApplicationContext());
    }

    /**
     * At least one direction must be non-zero, and each non-zero direction must be a valid value.
     */
    static void saveKnownCapacity(Context context, String key, double down, double up,
                                  CapacityBinding binding) throws IOException
    {
        if (!knownKey(key) || (down != 0 && !valid(down)) || (up != 0 && !valid(up))
                || (down == 0 && up == 0))
            throw new IllegalArgumentException("Enter at least one known speed from 0.1 to 10,000 Mb/s.");
        // The binding must still report the identity it was created with. Otherwise the speeds
        // could belong to a different connection.
        if (binding == null || binding.identity().isEmpty()
                || !binding.identity().equals(binding.currentIdentity()))
            throw new IOException("Connection changed. Review its known speed again.");
        KnownCapacity replacement = new KnownCapacity(down, up, binding);
        KnownCapacity previous;
        synchronized (BandwidthSettings.class)
        {
            // A fresh random token is persisted as the active marker. refreshKnown later drops the
            // entry if the stored token no longer matches.
            previous = KNOWN.put(key, replacement);
            prefs(context).edit().putString("known." + key + ".active", replacement.token).apply();
        }
        // The replaced binding is closed outside the lock, and only when it is a different object.
        if (previous != null && previous.binding != binding)
            previous.binding.close();
        sharedBudget(context);
        synchronized (BandwidthSettings.class)
        {
            // The binding can go stale between the check above and the sharedBudget call.
            // refreshKnown then removes the new entry, and this check reports that as a changed
            // connection.
            if (KNOWN.get(key) != replacement)
                throw new IOException("Connection changed. Review its known speed again.");
        }
    }

    static boolean knownCapacity(Context context, String key)
    {
        sharedBudget(context);
        synchronized (BandwidthSettings.class)
        {
            return KNOWN.containsKey(key);
        }
    }

    /**
     * Refreshes first so stale entries read as 0. Returns Mb/s for the requested direction, and 0
     * when no known speed exists.
     */
    static double knownMbps(Context context, String key, boolean download)
    {
        sharedBudget(context);
        synchronized (BandwidthSettings.class)
        {
            KnownCapacity capacity = KNOWN.get(key);
            return capacity == null ? 0 : (download ? capacity.down : capacity.up);
        }
    }

    static double targetMbps(Context context, String key, boolean download)
    {
        return targetMbps(context, key, BROWSING, download);
    }

    /**
     * Converts the view's bytes per second back to Mb/s by dividing by 125,000. "default" means
     * the default group, and an unknown path key gives 0.
     */
    static double targetMbps(Context context, String key, PerformanceTuning.Workload workload,
                             boolean download)
    {
        sharedBudget(context);
        synchronized (BandwidthSettings.class)
        {
            RateGroup group = "default".equals(key) ? DEFAULT_BUDGETS : PATH_BUDGETS.get(key);
            return group == null ? 0 : group.views.get(workload).bytesPerSecond(download) / 125000.0;
        }
    }

    /**
     * Browsing shows both directions, while the download and upload workloads each show only their
     * own direction. A zero rate is printed as "uncapped".
     */
    static String targetSummary(Context context, String key)
    {
        double down = targetMbps(context, key, true), up = targetMbps(context, key, false);
        double dd = targetMbps(context, key, DOWNLOAD, true);
        double uu = targetMbps(context, key, UPLOAD, false);
        return "Known speed targets\nBrowsing ↓ " + formatRate(down) + " · ↑ " + formatRate(up)
                + "\nDownloads ↓ " + formatRate(dd) + " · Uploads ↑ " + formatRate(uu);
    }

    private static String formatRate(double mbps)
    {
        return mbps > 0 ? String.format(Locale.US, "%.2f Mb/s", mbps) : "uncapped";
    }

    /**
     * The binding is closed outside the lock. The following sharedBudget call sets the group's
     * rates to 0 because the known speed is gone.
     */
    static void clearKnownCapacity(Context context, String key)
    {
        KnownCapacity previous;
        synchronized (BandwidthSettings.class)
        {
            previous = KNOWN.remove(key);
            prefs(context).edit().remove("known." + key + ".active").apply();
        }
        if (previous != null)
            previous.binding.close();
        sharedBudget(context);
    }

    /**
     * One known speed paired with the binding that proves it still belongs to the same connection.
     */
    private static final class KnownCapacity
    {
        /**
         * Unique per instance. It links this in-memory entry to the "known.<key>.active"
         * preference.
         */
        final String token = UUID.randomUUID().toString();
        final double down, up;
        final CapacityBinding binding;

        KnownCapacity(double down, double up, CapacityBinding binding)
        {
            this.down = down;
            this.up = up;
            this.binding = binding;
        }
    }

    /**
     * Accepts "default" or any Path key, and nothing else.
     */
    private static boolean knownKey(String key)
    {
        if ("default".equals(key))
            return true;
        for (ConnectionSelection.Path path : ConnectionSelection.Path.values())
            if (path.key.equals(key))
                return true;
        return false;
    }

    /**
     * The map is copied under the lock, then each entry is checked outside it, because binding
     * checks may query the system.
     */
    private static void refreshKnown(Context context)
    {
        Map<String, KnownCapacity> current;
        synchronized (BandwidthSettings.class)
        {
            if (KNOWN.isEmpty())
                return;
            current = new HashMap<>(KNOWN);
        }
        for (Map.Entry<String, KnownCapacity> entry : current.entrySet())
        {
            boolean valid;
            String key = entry.getKey();
            KnownCapacity capacity = entry.getValue();
            try
            {
                // An entry stays only if three things hold. Its token is still the stored one. A
                // default entry also needs no path to be selected. Its binding still reports its
                // original identity. Any runtime failure while checking counts as invalid.
                valid = capacity.token.equals(prefs(context).getString("known." + key + ".active", ""))
                        && (!"default".equals(key) || !ConnectionSelection.hasSelection(context))
                        && capacity.binding.identity().equals(capacity.binding.currentIdentity());
            }
            catch (RuntimeException unavailable)
            {
                valid = false;
            }
            if (valid)
                continue;
            boolean removed;
            synchronized (BandwidthSettings.class)
            {
                // An entry is removed only if it is still the same instance. A replacement saved
                // while this check ran is left alone.
                removed = KNOWN.get(key) == capacity;
                if (removed)
                {
                    KNOWN.remove(key);
                    prefs(context).edit().remove("known." + key + ".active").apply();
                    RateGroup group = "default".equals(key) ? DEFAULT_BUDGETS : PATH_BUDGETS.get(key);
                    if (group != null)
                        group.clear();
                }
            }
            // Only the caller that actually removed the entry closes its binding, so each binding
            // is closed once from here.
            if (removed)
                capacity.binding.close();
        }
    }

    /**
     * Accepts finite values from 0.1 to 10,000 inclusive. NaN, infinities, 0 and negatives all
     * fail.
     */
    private static boolean valid(double value)
    {
        return Double.isFinite(value) && value >= 0.1 && value <= 10000;
    }

    /**
     * Values are stored as strings. A parse error, a wrong preference type, or a value out of
     * range all give 0.
     */
    private static double baseline(SharedPreferences preferences, String key)
    {
        try
        {
            double value = Double.parseDouble(preferences.getString(key, "0"));
            return valid(value) ? value : 0;
        }
        catch (RuntimeException malformed)
        {
            return 0;
        }
    }

    /**
     * identity is fixed at creation. currentIdentity returns that same value only while the
     * connection is unchanged. close is a no-op unless overridden.
     */
    interface CapacityBinding extends AutoCloseable
    {
        String identity();
        String currentIdentity();
        @Override default void close() {}
    }

    /**
     * Wraps the ConnectivityManager calls DefaultBinding needs, so the binding can run against any
     * backend passed to its second constructor.
     */
    interface DefaultNetworkBackend
    {
        Network active();
        void observe(ConnectivityManager.NetworkCallback callback);
        void release(ConnectivityManager.NetworkCallback callback);
    }

    /**
     * Binds a known default-network speed to the network that was active when the binding was
     * created.
     */
    static final class DefaultBinding implements CapacityBinding
    {
        final String identity = UUID.randomUUID().toString();
        final DefaultNetworkBackend backend;
        final Context context;
        final Network network;
        /**
         * A different network becoming available means the default changed. Losing the captured
         * network also invalidates the binding.
         */
        final NetworkCallback callback = new NetworkCallback()
        {
            @Override public void onAvailable(Network available)
            {
                if (!DefaultBinding.this.network.equals(available))
                    invalidate();
            }

            @Override public void onLost(Network lost)
            {
                if (DefaultBinding.this.network.equals(lost))
                    invalidate();
            }
        };
        /**
         * Volatile, so currentIdentity on other threads sees changes made by the callback thread
         * and by close.
         */
        volatile boolean invalid, closed;

        /**
         * Callbacks are registered on a main-looper handler, so they run on the main thread. With
         * no ConnectivityManager, active returns null and construction fails before observe is
         * called.
         */
        DefaultBinding(Context context) throws IOException
        {
            this(context, new DefaultNetworkBackend()
            {
                final ConnectivityManager manager =
                        context.getSystemService(ConnectivityManager.class);

                @Override public Network active()
                {
                    return manager == null ? null : manager.getActiveNetwork();
                }

                @Override public void observe(NetworkCallback callback)
                {
                    manager.registerDefaultNetworkCallback(callback, new Handler(Looper.getMainLooper()));
                }

                @Override public void release(NetworkCallback callback)
                {
                    manager.unregisterNetworkCallback(callback);
                }
            });
        }

        /**
         * The identity is checked again after registration, because the default network can change
         * between active() and observe().
         */
        DefaultBinding(Context context, DefaultNetworkBackend backend) throws IOException
        {
            this.context = context;
            this.backend = backend;
            network = backend.active();
            if (network == null)
                throw new IOException("Connect to the Internet first.");
            try
            {
                backend.observe(callback);
                if (!identity.equals(currentIdentity()))
                    throw new IOException("Connection changed. Try again.");
            }
            catch (Exception failure)
            {
                // close unregisters the callback. Every failure, including the mismatch above, is
                // rethrown wrapped as "could not be observed".
                close();
                throw new IOException("Connection could not be observed.", failure);
            }
        }

        /**
         * Runs at most once per binding. It tells the adaptive controller about the change, then
         * recomputes budgets. refreshKnown then sees an empty currentIdentity and drops the known
         * speed.
         */
        void invalidate()
        {
            if (invalid)
                return;
            invalid = true;
            AdaptiveNetwork.get(context).controller().networkChanged();
            networksChanged(context);
        }

        @Override public String identity()
        {
            return identity;
        }

        /**
         * Returns empty once the binding is closed or invalidated, or when the active network
         * differs from the captured one. That empty value never matches identity.
         */
        @Override public String currentIdentity()
        {
            return closed || invalid || !network.equals(backend.active()) ? "" : identity;
        }

        /**
         * Synchronized and idempotent. closed is set before release, so currentIdentity already
         * returns empty while the callback is being released.
         */
        @Override public synchronized void close()
        {
            if (closed)
                return;
            closed = true;
            try
            {
                // Release failures are swallowed so that close always completes.
                backend.release(callback);
            }
            catch (RuntimeException ignored)
            {
            }
        }
    }

}
