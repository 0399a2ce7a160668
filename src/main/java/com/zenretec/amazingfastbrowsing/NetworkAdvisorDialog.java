/*
 * Builds the AI advisor dialog in code: an icon, a switch and a status line that a
 * self-rescheduling runnable refreshes each second from NetworkAdvisor while the dialog is
 * showing. Moving the switch writes the choice to the advisor, redraws at once and then runs the
 * caller's callback; dismissing the dialog stops the refresh.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Settings > Advanced > AI advisor: shows the advisor's status and turns it on or off. Turning it
 * on is the consent to send the numbers the privacy page describes.
 */
final class NetworkAdvisorDialog {
    /**
     * Tags for finding the switch and the status line in the view tree.
     */
    static final String SWITCH_TAG = "advisor.choice";
    static final String STATUS_TAG = "advisor.status";

    private NetworkAdvisorDialog() {
    }

    /** changed runs after each change of the choice. */
    static AlertDialog show(Activity activity, Runnable changed) {
        NetworkAdvisor advisor = NetworkAdvisor.get(activity);
        LinearLayout root = ConnectionUi.column(activity);
        int pad = BrowserUi.dp(activity, 22);
        root.setPadding(pad, BrowserUi.dp(activity, 16), pad, pad);

        ImageView icon = new ImageView(activity);
        ConnectionUi.add(root, icon, 0);
        Switch choice = new Switch(activity);
        choice.setTag(SWITCH_TAG);
        choice.setText("Use AI advisor");
        choice.setTextSize(16f);
        choice.setTextColor(BrowserUi.resolve(activity, BrowserUi.TEXT));
        choice.setMinHeight(BrowserUi.dp(activity, 64));
        ConnectionUi.add(root, choice, 8);
        TextView status = ConnectionUi.text(activity, "", 14, BrowserUi.ACCENT);
        status.setTag(STATUS_TAG);
        ConnectionUi.add(root, status, 4);
        ConnectionUi.add(root, ConnectionUi.text(activity, "When on, the advisor receives your "
                + "performance settings, the number of ready approved connections and numeric "
                + "transfer measurements, never addresses or file names. Its advice is checked "
                + "against your approved connections, saved modes and transfer limits before use. "
                + "When off, the browser tunes itself on this phone.", 13, BrowserUi.SECONDARY), 12);

        Handler main = new Handler(Looper.getMainLooper());
        // Reads the advisor on each run, so a change made elsewhere shows within a second.
        Runnable render = new Runnable() {
            @Override public void run() {
                boolean on = advisor.enabled();
                icon.setImageResource(on ? R.drawable.ic_ai_advisor : R.drawable.ic_ai_advisor_off);
                icon.setContentDescription(on ? "AI advisor on" : "AI advisor off");
                // Set only when it differs; this programmatic change reaches the listener with
                // checked equal to enabled(), where it returns early.
                if (choice.isChecked() != on) choice.setChecked(on);
                status.setText(advisor.status());
                main.postDelayed(this, 1_000);
            }
        };
        render.run();
        choice.setOnCheckedChangeListener((view, checked) -> {
            // Ignores the echo of render's own setChecked, so the advisor and changed are touched
            // only by a real change.
            if (checked == advisor.enabled()) return;
            if (checked) advisor.setEnabled(true);
            else advisor.disable();
            // The pending refresh is removed before render runs again, since render posts a new
            // one and two loops would otherwise run.
            main.removeCallbacks(render);
            render.run();
            changed.run();
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("AI advisor")
                .setView(root)
                .setPositiveButton("Done", null)
                .create();
        // Without this, render would keep posting itself every second after the dialog is gone.
        dialog.setOnDismissListener(ignored -> main.removeCallbacks(render));
        dialog.show();
        ConnectionUi.styleDialog(activity, dialog);
        return dialog;
    }
}
