/*
 * Shows an explanatory dialog about how background downloads and uploads behave, with a Close
 * button and a button that opens this app's system details page.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Holds only a static helper; the private constructor prevents instances.
 */
final class BackgroundTransfersHelp {
    private BackgroundTransfersHelp() {}

    static void show(Activity activity) {
        // The Close button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Background transfers")
                .setMessage("Downloads and supported uploads continue while you browse, use another app or turn the screen off. If one selected connection drops, remaining connections keep working. When every connection is unavailable, the transfer waits and continues automatically when a usable connection returns. Keep notifications enabled to see progress and stop transfers.\n\nResumable uploads check the server’s saved position before continuing. Direct PUT uploads may restart the file after a connection loss. A form POST with an unconfirmed response needs a destination check before another submission. Website-managed uploads follow that website’s own resume support.\n\nAndroid can delay transfers for battery, memory or temperature limits. Saved resumable work continues when Android permits it. Force stop, the system Stop button and switching off the phone end app work. Reopen the browser afterwards. If transfers keep stopping, review this app’s battery and background settings.")
                .setNegativeButton("Close", null)
                .setPositiveButton("App settings", (dialog, button) -> {
                    // If starting the settings screen throws, for example because no activity
                    // handles the intent, a long toast gives the manual path instead.
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException ignored) {
                        android.widget.Toast.makeText(activity, "Open Android Settings → Apps → The Amazing Browser.", android.widget.Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
}
