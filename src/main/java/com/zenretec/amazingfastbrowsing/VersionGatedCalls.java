package com.zenretec.amazingfastbrowsing;

import android.app.Notification;
import android.app.job.JobParameters;
import android.net.wifi.WifiManager;
import android.window.OnBackInvokedDispatcher;

/** Version-gated API calls. */
public final class VersionGatedCalls {
    /**
     * This dispatcher exists only from API 33, so callers must check the SDK level first.
     */
    public static OnBackInvokedDispatcher onBackInvokedDispatcher(VideoPlayerActivity videoPlayerActivity) {
        return videoPlayerActivity.getOnBackInvokedDispatcher();
    }

    /**
     * Passing a foreground service type needs API 29 or later. Callers choose the older overload
     * below that.
     */
    public static void startForeground(CastRelayService castRelayService, int id, Notification notification, int type) {
        castRelayService.startForeground(id, notification, type);
    }

    public static void startForeground(HotspotSharingService hotspotSharingService, int id, Notification notification, int type) {
        hotspotSharingService.startForeground(id, notification, type);
    }

    /**
     * Attaching a job notification needs API 34 or later. Callers must gate on the version.
     */
    public static void setNotification(SegmentedDownloadService segmentedDownloadService, JobParameters jobParameters, int id, Notification notification, int policy) {
        segmentedDownloadService.setNotification(jobParameters, id, notification, policy);
    }

    public static void startForeground(SegmentedDownloadService segmentedDownloadService, int id, Notification notification, int type) {
        segmentedDownloadService.startForeground(id, notification, type);
    }

    public static void setNotification(UploadService uploadService, JobParameters jobParameters, int id, Notification notification, int policy) {
        uploadService.setNotification(jobParameters, id, notification, policy);
    }

    public static void startForeground(UploadService uploadService, int id, Notification notification, int type) {
        uploadService.startForeground(id, notification, type);
    }

    /**
     * Querying Wi-Fi standards needs API 30 or later.
     */
    public static boolean isWifiStandardSupported(WifiManager wifiManager, int standard) {
        return wifiManager.isWifiStandardSupported(standard);
    }
}
