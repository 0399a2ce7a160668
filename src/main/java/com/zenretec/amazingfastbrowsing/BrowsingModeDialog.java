/*
 * Shows a single-choice dialog for picking a BrowsingMode for one workload and saves the pick.
 * Browsing picks also re-sync the running browser runtime. Each row shows the label with a smaller
 * muted second line: the mode description for browsing, or a parallel-part count otherwise.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

final class BrowsingModeDialog {
    private BrowsingModeDialog() {
    }

    static void show(Activity activity, Runnable afterSelection) {
        show(activity, PerformanceTuning.Workload.BROWSING, afterSelection);
    }

    static void show(Activity activity, PerformanceTuning.Workload workload, Runnable afterSelection) {
        BrowsingMode[] modes = BrowsingMode.values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) labels[i] = modes[i].label;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_singlechoice, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                BrowsingMode mode = modes[position];
                String details = description(mode, workload);
                SpannableString text = new SpannableString(mode.label + "\n" + details);
                // The secondary spans start just after the newline, so the label keeps full size
                // and color.
                int secondaryStart = mode.label.length() + 1;
                text.setSpan(new RelativeSizeSpan(0.80f), secondaryStart, text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(BrowserUi.resolve(activity, BrowserActivity.MUTED)),
                        secondaryStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.setText(text);
                row.setSingleLine(false);
                row.setMaxLines(Integer.MAX_VALUE);
                row.setMinHeight(ConnectionUi.dp(activity, 56));
                row.setPadding(ConnectionUi.dp(activity, 20), ConnectionUi.dp(activity, 8),
                        ConnectionUi.dp(activity, 20), ConnectionUi.dp(activity, 8));
                row.setTextColor(BrowserUi.resolve(activity, BrowserActivity.WHITE));
                row.setTextSize(16);
                row.setContentDescription(mode.label + ". " + details);
                return row;
            }
        };
        // The current mode's ordinal selects the checked row, so row order must match
        // BrowsingMode.values(). The null listener is replaced after show below.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title(workload))
                .setSingleChoiceItems(adapter,
                        BandwidthSettings.mode(activity, workload).ordinal(), null)
                .setNegativeButton("Close", null)
                .create();
        dialog.show();
        ConnectionUi.styleDialog(activity, dialog);
        // Installed after show so it replaces the list's click handling. Clicks that arrive while
        // the dialog is closing or the activity is finishing are ignored.
        dialog.getListView().setOnItemClickListener((ignored, view, position, id) -> {
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
            BandwidthSettings.setMode(activity, workload, modes[position]);
            // Only the browsing workload affects the live proxy, so download and upload picks skip
            // the sync.
            if (workload == PerformanceTuning.Workload.BROWSING) {
                BrowserRuntime.get().syncMode(activity);
            }
            dialog.dismiss();
            if (afterSelection != null) afterSelection.run();
        });
    }

    /**
     * For browsing, this returns the mode's own description. Otherwise the count doubles per step,
     * for example ULTRA_FAST_PLUS gives "Up to 16 parallel parts."
     */
    private static String description(BrowsingMode mode, PerformanceTuning.Workload workload) {
        if (workload == PerformanceTuning.Workload.BROWSING) return mode.description;
        int connections = switch (mode) {
            case FAST -> 4;
            case ULTRA_FAST -> 8;
            case ULTRA_FAST_PLUS -> 16;
            case ULTRA_FAST_MAX_PLUS -> 32;
        };
        return "Up to " + connections + " parallel parts.";
    }

    static String title(PerformanceTuning.Workload workload) {
        return switch (workload) {
            case BROWSING -> "Browsing mode";
            case DOWNLOAD -> "Download mode";
            case UPLOAD -> "Upload mode";
        };
    }
}
