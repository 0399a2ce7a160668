/*
 * Keeps a ConnectionNetworks lease for each started Activity and applies a new choice of
 * connection paths. onActivityStarted retains at most one lease per activity and onActivityStopped
 * closes it. save checks the new set, then stops casting, hotspot sharing, page loads and proxy
 * connections before it stores the choice and lets the runtime and downloads adjust.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class ConnectionChanges {
    private static final Map<Activity, ConnectionNetworks.Lease> VISIBLE =
            new WeakHashMap<>();

    static void onActivityStarted(Activity activity) {
        // The guard keeps a repeated start from retaining a second lease for the same activity.
        if (!VISIBLE.containsKey(activity)) {
            VISIBLE.put(
                    activity,
                    ConnectionNetworks.get(
                            activity).retain());
        }
    }

    static void onActivityStopped(Activity activity) {
        ConnectionNetworks.Lease lease = VISIBLE.remove(activity);
        if (lease != null) lease.close();
    }

    /**
     * A null set or null element throws IllegalArgumentException; a selection equal to the saved
     * one returns before anything is torn down.
     */
    static void save(Activity activity, Set<ConnectionSelection.Path> paths) {
        if (paths == null) {
            throw new IllegalArgumentException("Invalid connection selection.");
        }
        for (ConnectionSelection.Path path : paths) {
            if (path == null) {
                throw new IllegalArgumentException("Invalid connection selection.");
            }
        }
        if (ConnectionSelection.selected(activity).equals(paths)) return;

        CastRelayService.stop(activity);
        HotspotSharingService.stop(activity, "Connection choices changed. Start sharing again and pair your devices.");
        if (activity instanceof BrowserActivity browser) {
            browser.suspendPageLoads();
        }
        BrowserRuntime runtime = BrowserRuntime.get();
        if (runtime.proxy != null) runtime.proxy.disconnectAll();

        // Commit only after local traffic has been stopped.
        ConnectionSelection.save(activity, paths);
        // Once the choice is saved, the runtime mode is resynced and pending downloads are
        // recovered.
        runtime.syncMode(activity);
        SegmentedDownloadService.recoverPending(activity);

        if (activity instanceof DownloadSettingsDialog.SampleHost host) {
            host.onSampleFinished();
        }
    }
}
