/*
 * Builds a scrollable dialog that lists every TrafficPriority value as a button with a short
 * description, and marks the stored choice as selected. Tapping a button stores that priority
 * through ConnectionPrioritySettings.set, which also makes it current. It then dismisses the
 * dialog and runs the caller's changed callback. label supplies the display name used both as
 * button text and in its content description.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenretec.amazingfastbrowsing.net.TrafficPriority;

/** User-visible objective for choosing among simultaneously available internet routes. */
final class ConnectionPriorityDialog {
    private ConnectionPriorityDialog() {}

    static AlertDialog show(Activity activity, Runnable changed) {
        LinearLayout contents = ConnectionUi.column(activity);
        int pad = BrowserUi.dp(activity, 20);
        contents.setPadding(pad, pad, pad, pad);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(contents);

        // The dialog is created before any buttons so their click listeners can capture it, and it
        // is shown only after every option has been added.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Connection priority")
                .setView(scroller)
                .setNegativeButton("Close", null)
                .create();
        TrafficPriority selected = ConnectionPrioritySettings.selected(activity);
        for (TrafficPriority priority : TrafficPriority.values()) {
            // This switch expression has no default, so a new TrafficPriority constant will not
            // compile here or in label until it gets its own text.
            String description = switch (priority) {
                case SPEED -> "Favor faster pages and transfers.";
                case STREAMING -> "Give video priority over file transfers.";
                case REDUNDANT -> "Keep another selected network ready as a backup.";
            };
            Button option = BrowserUi.button(activity, label(priority),
                    selected == priority);
            // Tags each option with its enum name, e.g. connection.priority.SPEED, so every option
            // has a distinct tag.
            option.setTag("connection.priority." + priority.name());
            option.setSelected(selected == priority);
            option.setContentDescription(label(priority)
                    + (selected == priority ? ", selected" : ""));
            ConnectionUi.add(contents, option, 16);
            ConnectionUi.add(contents,
                    ConnectionUi.text(activity, description, 13, BrowserUi.SECONDARY), 6);
            option.setOnClickListener(button -> {
                // Ignores taps that arrive after the dialog is dismissed or while the activity is
                // finishing or destroyed, so no setting is written and changed never runs against
                // a dead activity.
                if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ConnectionPrioritySettings.set(activity, priority);
                dialog.dismiss();
                changed.run();
            });
        }
        dialog.show();
        ConnectionUi.styleDialog(activity, dialog);
        return dialog;
    }

    static String label(TrafficPriority priority) {
        return switch (priority) {
            case SPEED -> "Speed";
            case STREAMING -> "Streaming";
            case REDUNDANT -> "Redundant";
        };
    }
}
