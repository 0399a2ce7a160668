/*
 * Handles a broadcast whose action is "pause-all" by asking SegmentedDownloadService to pause
 * every download, and ignores any other action.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadPauseReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("pause-all".equals(intent.getAction())) SegmentedDownloadService.pauseAll(context);
    }
}
