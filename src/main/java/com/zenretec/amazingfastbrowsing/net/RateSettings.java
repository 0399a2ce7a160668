/*
 * Validated, immutable pair of download and upload baselines in Mb/s plus one browsing percentage,
 * converted into byte-per-second budgets.
 */
package com.zenretec.amazingfastbrowsing.net;

/** Two independent user baselines with one shared browsing budget. */
public final class RateSettings {
    public final double downloadMbps;
    public final double uploadMbps;
    /** Browsing budget as a whole percent, 10..99. */
    public final int percent;

    public RateSettings(double downloadMbps, double uploadMbps, int percent) {
        // NaN is rejected explicitly because range comparisons alone would let it through.
        if (!Double.isFinite(downloadMbps) || downloadMbps < 0.1 || downloadMbps > 10000
                || !Double.isFinite(uploadMbps) || uploadMbps < 0.1 || uploadMbps > 10000)
            throw new IllegalArgumentException("Baselines must be finite numbers from 0.1 to 10000 Mb/s.");
        if (percent < 10 || percent > 99)
            throw new IllegalArgumentException("The browsing budget must be from 10 to 99 percent.");
        this.downloadMbps = downloadMbps;
        this.uploadMbps = uploadMbps;
        this.percent = percent;
    }

    /**
     * One Mb/s is 125,000 bytes per second, scaled by the percent: 100 Mb/s at 50 percent gives
     * 6,250,000 bytes per second.
     */
    public double downloadBytesPerSecond() { return downloadMbps * 125_000d * percent / 100d; }
    public double uploadBytesPerSecond() { return uploadMbps * 125_000d * percent / 100d; }
}
