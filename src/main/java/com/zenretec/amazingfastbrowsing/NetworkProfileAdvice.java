package com.zenretec.amazingfastbrowsing;

import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;

import org.json.JSONObject;

/**
 * Profile advice: the local profile used until the advisor answers, the request body of a profile
 * request, and the check that a server profile stays within what the user allowed. The request
 * carries only performance settings, the number of ready approved connections and numeric
 * transfer rates: no URLs or file names.
 */
final class NetworkProfileAdvice {
    private NetworkProfileAdvice() {
    }

    /**
     * What BrowserActivity reports: the browsing mode percent, the manual reliable-browsing
     * switch, whether more than one connection is selected, and how many selected ones are ready.
     */
    record State(int mode, boolean reliableBrowsing, boolean multiplePaths, int readyPaths) {
    }

    /** The user's own choices as a profile, or null for a mode that no profile describes. */
    static NetworkAdviceBridge.Profile fallback(State state) {
        int workers = workerLimit(state.mode());
        if (workers == 0) return null;
        return new NetworkAdviceBridge.Profile(state.mode(), state.reliableBrowsing(),
                state.multiplePaths(), workers, workers);
    }

    static JSONObject payload(State state, ConnectionNetworks.LiveTraffic traffic) throws Exception {
        return new JSONObject()
                .put("kind", "profile")
                .put("mode", state.mode())
                .put("reliableBrowsing", state.reliableBrowsing())
                .put("multiplePaths", state.multiplePaths())
                .put("readyPaths", state.readyPaths())
                .put("automatic", traffic.automatic())
                .put("downloadBytesPerSecond", traffic.down())
                .put("uploadBytesPerSecond", traffic.up());
    }

    /**
     * Accepts {"available":true,"profile":{mode, reliableBrowsing, mergeConnections,
     * downloadWorkers, uploadWorkers}} only when the mode is the user's, merging is asked for only
     * with more than one selected connection, reliable browsing stays on when the user turned it
     * on, and the worker counts stay within the mode's limit. Anything else gives null.
     */
    static NetworkAdviceBridge.Profile validate(JSONObject response, State state) {
        try {
            if (!response.optBoolean("available", false)) return null;
            JSONObject profile = response.getJSONObject("profile");
            int mode = whole(profile.get("mode"));
            boolean reliable = profile.getBoolean("reliableBrowsing");
            boolean merge = profile.getBoolean("mergeConnections");
            int download = whole(profile.get("downloadWorkers"));
            int upload = whole(profile.get("uploadWorkers"));
            int limit = workerLimit(state.mode());
            if (mode != state.mode() || (merge && !state.multiplePaths())
                    || (state.reliableBrowsing() && !reliable)
                    || download > limit || upload > limit) return null;
            return new NetworkAdviceBridge.Profile(mode, reliable, merge, download, upload);
        } catch (Exception invalid) {
            return null;
        }
    }

    /** 8, 16 or 32 workers by mode (the counts a Profile accepts); 0 for an unknown mode. */
    private static int workerLimit(int mode) {
        return switch (mode) {
            case 25, 50 -> 8;
            case 75 -> 16;
            case 99 -> 32;
            default -> 0;
        };
    }

    private static int whole(Object value) {
        if (!(value instanceof Number number) || number.doubleValue() != number.intValue()) {
            throw new IllegalArgumentException("Not a whole number.");
        }
        return number.intValue();
    }
}
