/*
 * Routes download-worker advice and profile queries to one optional, globally installed Provider.
 * Each entry point reads the volatile field once into a local, so the null check and the call use
 * the same instance even if install runs at the same moment. Any RuntimeException from the
 * provider is swallowed and becomes the no-advice answer: do nothing, null, or zero.
 */
package com.zenretec.amazingfastbrowsing.net;

/** Holds an optional provider that gives download worker advice. */
public final class NetworkAdviceBridge {
    private static volatile Provider provider;

    private NetworkAdviceBridge() {
    }

    /**
     * Installing also resets the new provider so it starts with no transfer-local advice; passing
     * null turns all advice off.
     */
    public static void install(Provider value) {
        provider = value;
        newTransfer();
    }

    public static void newTransfer() {
        Provider value = provider;
        if (value == null) return;
        try {
            value.reset();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns null both when no provider is installed and when the provider throws, so callers
     * cannot tell these apart from a provider with no profile.
     */
    public static Profile effectivePolicy() {
        Provider value = provider;
        if (value == null) return null;
        try {
            return value.currentProfile();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void networkChanged() {
        Provider value = provider;
        if (value == null) return;
        try {
            value.networkChanged();
        } catch (RuntimeException ignored) {
        }
    }

    /** Returns a bounded advisory count, or zero to keep the request operation. */
    public static int suggestDownloadWorkers(
            int mode,
            double downloadMbps,
            double sampleSeconds,
            int activeWorkers,
            int serverWorkerCeiling,
            int networkErrors
    ) {
        // Only the four known modes map to a local ceiling; any other mode leaves zero, which the
        // guard below turns into the no-advice result.
        int localCeiling;
        switch (mode) {
            case 25:
                localCeiling = 4;
                break;
            case 50:
                localCeiling = 8;
                break;
            case 75:
                localCeiling = 16;
                break;
            case 99:
                localCeiling = 32;
                break;
            default:
                localCeiling = 0;
        }
        // Any out-of-range input returns zero before the provider is consulted, so a provider only
        // ever sees finite, positive rates and counts inside these bounds.
        if (localCeiling == 0
                || !Double.isFinite(downloadMbps) || downloadMbps <= 0 || downloadMbps > 10000
                || !Double.isFinite(sampleSeconds) || sampleSeconds < 1 || sampleSeconds > 120
                || activeWorkers < 1 || activeWorkers > 32
                || serverWorkerCeiling < 1 || serverWorkerCeiling > 32
                || networkErrors < 0 || networkErrors > 100) return 0;
        Provider value = provider;
        if (value == null) return 0;
        try {
            // The sample carries the tighter of the server and local ceilings, not the raw server
            // value. Example: mode 50 gives a local ceiling of 8, so with a server ceiling of 12
            // the provider sees 8.
            int suggestion = value.suggest(new Sample(
                    mode,
                    downloadMbps,
                    sampleSeconds,
                    activeWorkers,
                    Math.min(serverWorkerCeiling, localCeiling),
                    networkErrors
            ));
            // Suggestions outside 1 through that same cap are discarded: continuing the example, 6
            // is returned as is, while 10 or 0 becomes 0.
            return suggestion >= 1 && suggestion <= Math.min(serverWorkerCeiling, localCeiling)
                    ? suggestion : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    public record Sample(
            int mode,
            double downloadMbps,
            double sampleSeconds,
            int activeWorkers,
            int serverWorkerCeiling,
            int networkErrors
    ) {}

    public record Profile(
            int mode,
            boolean reliableBrowsing,
            boolean mergeConnections,
            int downloadWorkers,
            int uploadWorkers
    ) {
        /**
         * Rejects any mode other than the four known ones and any worker count other than 8, 16 or
         * 32, so every constructed Profile holds only those values.
         */
        public Profile {
            boolean validMode = mode == 25 || mode == 50 || mode == 75 || mode == 99;
            if (!validMode || !validWorkers(downloadWorkers) || !validWorkers(uploadWorkers)) {
                throw new IllegalArgumentException("Invalid network tuning profile.");
            }
        }

        private static boolean validWorkers(int value) {
            return value == 8 || value == 16 || value == 32;
        }
    }

    public interface Provider {
        int suggest(Sample sample);

        /** Clears transfer-local advice. */
        default void reset() {
        }

        /** Called on network transitions; resets by default. */
        default void networkChanged() {
            reset();
        }

        /** Returns the effective profile, or null when none applies. */
        default Profile currentProfile() {
            return null;
        }
    }
}
