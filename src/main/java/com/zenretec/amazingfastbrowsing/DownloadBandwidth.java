package com.zenretec.amazingfastbrowsing;

import android.content.Context;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.IOException;

final class DownloadBandwidth {
  static final String PREFERENCES = "download_bandwidth";

  private DownloadBandwidth() {}

  /**
   * Replaces only the download baseline. Upload speed and network are read back and saved
   * unchanged.
   */
  static void save(Context context, double bestMbps, int percent) {
    BrowsingMode mode = BrowsingMode.fromPercent(percent);
    BandwidthSettings.saveBaseline(
        context,
        bestMbps,
        BandwidthSettings.uploadMbps(context),
        BandwidthSettings.network(context));
    BandwidthSettings.setMode(context, PerformanceTuning.Workload.DOWNLOAD, mode);
  }

  static double getBaselineMbps(Context context) {
    return BandwidthSettings.downloadMbps(context);
  }

  static int getPercent(Context context) {
    return BandwidthSettings.mode(context, PerformanceTuning.Workload.DOWNLOAD).percent;
  }

  static boolean configured(Context context) {
    return BandwidthSettings.configured(context);
  }

  static double effectiveBytesPerSecond(Context context) {
    return BandwidthSettings.budget(context, PerformanceTuning.Workload.DOWNLOAD).bytesPerSecond(true);
  }

  interface Check {
    void check() throws IOException;
  }

  /** Shared download-engine limiter. */
  static final class Limiter {
    private final SharedRateBudget shared;

    Limiter(Context context) {
      this(BandwidthSettings.budget(context, PerformanceTuning.Workload.DOWNLOAD));
    }

    Limiter(SharedRateBudget budget) {
      shared = budget;
    }

    /**
     * Chunks must be 0 to 65,536 bytes; zero is accepted. The check is passed on, so a wait can be
     * cut short when it throws.
     */
    void acquire(int bytes, Check check) throws IOException {
      if (bytes < 0 || bytes > 65_536) throw new IOException("Invalid transfer chunk.");
      shared.acquireRequired(bytes, true, check::check);
    }
  }
}
