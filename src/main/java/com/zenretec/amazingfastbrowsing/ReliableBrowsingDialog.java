/*
 * Builds and shows a scrollable dialog that switches browsing between one network connection and
 * several. Each change of the switch runs a shared refresh action, which updates the status line,
 * the reload warning and the positive button's label. Refresh runs again once the dialog is shown,
 * because the buttons only exist from then on. The positive button's click handler is replaced
 * after showing, so Done closes the dialog only through a guarded path. That path calls save only
 * when the choice differs from initialEnabled. Cancel just dismisses.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ReliableBrowsingDialog {
    /**
     * Placed on the switch so it can be found in the view tree with findViewWithTag.
     */
    static final String SWITCH_TAG = "reliable-browsing.choice";

    private ReliableBrowsingDialog() {
    }

    /**
     * confirmAttached is checked only at the moment of saving. save receives the new value only
     * when it differs from initialEnabled. The dialog is already showing when it is returned.
     */
    static AlertDialog show(Activity activity, boolean initialEnabled,
                            BooleanSupplier confirmAttached, Consumer<Boolean> save) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = BrowserUi.dp(activity, 22);
        root.setPadding(pad, BrowserUi.dp(activity, 16), pad, pad);

        add(root, text(activity, "New page connections can use multiple selected networks. "
                + "Turn this on to keep browsing on one connection.", 16, BrowserUi.TEXT), 0);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(BrowserUi.dp(activity, 14), BrowserUi.dp(activity, 8),
                BrowserUi.dp(activity, 14), BrowserUi.dp(activity, 12));
        card.setBackground(BrowserUi.shape(activity, BrowserUi.SURFACE, 14));

        Switch choice = new Switch(activity);
        choice.setTag(SWITCH_TAG);
        choice.setText("Use one connection for websites");
        choice.setTextSize(16f);
        choice.setTextColor(BrowserUi.resolve(activity, BrowserUi.TEXT));
        choice.setMinHeight(BrowserUi.dp(activity, 64));
        choice.setSwitchPadding(BrowserUi.dp(activity, 12));
        choice.setChecked(initialEnabled);
        // ColorStateList uses the first state set that matches. The checked entry must come before
        // the empty catch-all, or the catch-all would always win. The thumb is accent-coloured
        // when on and secondary-coloured when off.
        choice.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{BrowserUi.resolve(activity, BrowserUi.ACCENT),
                        BrowserUi.resolve(activity, BrowserUi.SECONDARY)}));
        add(card, choice, 0);

        TextView state = text(activity, "", 13, BrowserUi.SECONDARY);
        add(card, state, 0);
        add(root, card, 18);

        add(root, text(activity, "Downloads and uploads keep their own connection settings.", 14,
                BrowserUi.TEXT), 18);
        TextView warning = text(activity, "Reload open pages after saving. Downloads keep running.",
                13, BrowserUi.WARNING);
        add(root, warning, 14);

        Button details = BrowserUi.button(activity, "When a connection drops", false);
        add(root, details, 18);
        TextView explanation = text(activity, "Another selected connection can be used for new "
                + "page loads. Each encrypted connection stays on one network, and a website may "
                + "reuse that connection for several resources. With no connections selected, "
                + "Android chooses the network.", 13, BrowserUi.SECONDARY);
        // Starts hidden. The details button below toggles both its visibility and its own label.
        explanation.setVisibility(View.GONE);
        add(root, explanation, 10);
        details.setOnClickListener(v -> {
            boolean show = explanation.getVisibility() != View.VISIBLE;
            explanation.setVisibility(show ? View.VISIBLE : View.GONE);
            details.setText(show ? "Hide connection details" : "When a connection drops");
        });

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Reliable browsing")
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Done", null)
                .create();
        // A one-element array lets the click lambda change the flag. Once set, later taps are
        // ignored, so a double tap cannot save twice.
        boolean[] pending = new boolean[1];

        Runnable refresh = () -> {
            boolean enabled = choice.isChecked();
            state.setText(enabled ? "On · one selected connection for browsing."
                    : "Off · new page connections use multiple selected networks.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                choice.setStateDescription(enabled ? "On" : "Off");
            }
            // The warning and the Save change label appear only while the switch differs from its
            // starting value. For example, start off and turn on: the warning shows and the button
            // reads Save change. Turn off again: the warning hides and the button reads Done.
            warning.setVisibility(enabled == initialEnabled ? View.GONE : View.VISIBLE);
            // getButton returns null until the dialog is shown. Any earlier refresh skips the
            // label, and the refresh in the show listener sets it.
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                String label = enabled == initialEnabled ? "Done" : "Save change";
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(label);
            }
        };
        // Keep the status text, warning and button label in step with the switch.
        choice.setOnCheckedChangeListener((button, checked) -> refresh.run());

        // Buttons exist only from here on. Setting the positive listener here replaces
        // AlertDialog's automatic dismissal with the guarded handler.
        dialog.setOnShowListener(created -> {
            refresh.run();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Nothing happens if the dialog is already closing, a save has begun, the activity
                // is ending, or confirmAttached reports false. In those cases the dialog stays
                // open.
                if (!dialog.isShowing() || pending[0] || activity.isFinishing()
                        || activity.isDestroyed() || !confirmAttached.getAsBoolean()) return;
                pending[0] = true;
                boolean enabled = choice.isChecked();
                // The dialog is dismissed before save runs, and an unchanged choice closes it
                // without calling save.
                dialog.dismiss();
                if (enabled != initialEnabled) save.accept(enabled);
            });
        });
        dialog.show();
        return dialog;
    }

    private static TextView text(Activity activity, String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(BrowserUi.resolve(activity, color));
        view.setLineSpacing(BrowserUi.dp(activity, 2), 1f);
        return view;
    }

    /**
     * Each child fills the parent's width, wraps its height and is spaced from the view above by
     * topDp converted to pixels.
     */
    private static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = BrowserUi.dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }
}
