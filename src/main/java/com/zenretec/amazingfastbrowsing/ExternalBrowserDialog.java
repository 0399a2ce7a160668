/*
 * Lists installed browsers in a dialog, either to manage the remembered external browser or to
 * pick one for a single page. In managing mode the current preference is highlighted and an "Ask
 * every time" entry is added; in one-time mode nothing is remembered. Each row click goes through
 * choose, which checks the dialog is still live, looks the package up again, stores it when
 * managing, and then dismisses and passes the browser to the callback. The dialog is returned even
 * when the activity is not in the foreground and it was not shown.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ExternalBrowserDialog {
    private ExternalBrowserDialog() {}

    /**
     * Managing mode; the callback ignores which browser was chosen.
     */
    static AlertDialog show(Activity activity, BooleanSupplier foreground,
                            Runnable afterChoice) {
        return create(activity, foreground, true, ignored -> afterChoice.run());
    }

    /**
     * One-time mode: no preference highlighted, no "Ask every time" entry, and no choice stored.
     */
    static AlertDialog showOnce(Activity activity, BooleanSupplier foreground,
            Consumer<ExternalBrowserSettings.Browser> afterChoice) {
        return create(activity, foreground, false, afterChoice);
    }

    private static AlertDialog create(Activity activity, BooleanSupplier foreground,
            boolean managing, Consumer<ExternalBrowserSettings.Browser> afterChoice) {
        List<ExternalBrowserSettings.Browser> browsers = ExternalBrowserSettings.installed(activity);
        ExternalBrowserSettings.Browser preferred = managing
                ? ExternalBrowserSettings.preferred(activity, browsers) : null;

        LinearLayout layout = ConnectionUi.column(activity);
        int pad = BrowserUi.dp(activity, 20);
        layout.setPadding(pad, pad, pad, pad);
        ConnectionUi.add(layout, ConnectionUi.text(activity, managing
                ? "Used when you choose Open in another browser." : "Choose a browser for this page.",
                14, BrowserUi.SECONDARY), 0);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(managing ? "External browser" : "Open in another browser")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create();

        if (managing) {
            // Passes an empty package name, which choose accepts without a matching installed
            // browser, so afterChoice receives null.
            Button ask = BrowserUi.button(activity, "Ask every time", preferred == null);
            ask.setTag("external.browser.ask");
            ask.setSelected(preferred == null);
            ask.setContentDescription("Ask every time"
                    + (preferred == null ? ", selected" : ""));
            ConnectionUi.add(layout, ask, 16);
            ask.setOnClickListener(ignored -> choose(activity, dialog, foreground,
                    true, afterChoice, ""));
        }

        for (ExternalBrowserSettings.Browser browser : browsers) {
            // A row is selected when its package name matches the preferred browser's.
            boolean selected = preferred != null && preferred.packageName()
                    .equals(browser.packageName());
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(BrowserUi.dp(activity, 14), BrowserUi.dp(activity, 10),
                    BrowserUi.dp(activity, 14), BrowserUi.dp(activity, 10));
            row.setMinimumHeight(BrowserUi.dp(activity, 48));
            row.setFocusable(true);
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x227dd3c7),
                    BrowserUi.shape(activity, selected ? BrowserUi.ACCENT : BrowserUi.SURFACE, 12),
                    null));
            row.setTag("external.browser." + browser.packageName());
            row.setSelected(selected);
            row.setContentDescription(browser.label()
                    + (browser.recommended() ? ", Recommended" : "")
                    + (selected ? ", selected" : ""));
            // The row is announced as a button, and its child texts are hidden from accessibility
            // so only the row's content description is read.
            row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
            // Text on the accent background uses a contrasting color that depends on the theme;
            // unselected rows use the normal text color.
            int textColor = selected ? (BrowserTheme.isDark(activity)
                    ? BrowserUi.BACKGROUND : 0xffffffff) : BrowserUi.TEXT;
            TextView name = ConnectionUi.text(activity, browser.label(), 14, textColor);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(name, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Drawable icon = browser.icon();
            if (icon != null) {
                int size = BrowserUi.dp(activity, 28);
                icon.setBounds(0, 0, size, size);
                name.setCompoundDrawablesRelative(icon, null, null, null);
                name.setCompoundDrawablePadding(BrowserUi.dp(activity, 12));
            }
            if (browser.recommended()) {
                TextView tag = ConnectionUi.text(activity, "Recommended", 12, textColor);
                tag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                tag.setTag("external.browser.recommended");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginStart(BrowserUi.dp(activity, 12));
                row.addView(tag, params);
            }
            ConnectionUi.add(layout, row, 10);
            row.setOnClickListener(ignored -> choose(activity, dialog, foreground,
                    managing, afterChoice, browser.packageName()));
        }

        if (browsers.isEmpty()) {
            ConnectionUi.add(layout, ConnectionUi.text(activity,
                    "Install a browser to select it here.", 13, BrowserUi.SECONDARY), 14);
        }
        // This note is added only when at least one installed browser is recommended.
        if (browsers.stream().anyMatch(ExternalBrowserSettings.Browser::recommended)) {
            ConnectionUi.add(layout, ConnectionUi.text(activity,
                    "Brave opened GNU correctly in our Android compatibility test.",
                    13, BrowserUi.SECONDARY), 14);
        }
        // The dialog is shown only for a live activity in the foreground, and it is styled after
        // show.
        if (!activity.isFinishing() && !activity.isDestroyed() && foreground.getAsBoolean()) {
            dialog.show();
            ConnectionUi.styleDialog(activity, dialog);
        }
        return dialog;
    }

    private static void choose(Activity activity, AlertDialog dialog, BooleanSupplier foreground,
                               boolean remember,
                               Consumer<ExternalBrowserSettings.Browser> afterChoice,
                               String packageName) {
        // Ignores taps that arrive after the dialog closed or the activity left the foreground.
        if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()
                || !foreground.getAsBoolean()) return;
        // Queries the installed list again, so a browser removed since the dialog opened is not
        // found.
        ExternalBrowserSettings.Browser browser = ExternalBrowserSettings.installed(activity)
                .stream().filter(item -> item.packageName().equals(packageName))
                .findFirst().orElse(null);
        // && binds before ||, so this fails when a non-empty package is no longer installed or
        // when storing the choice fails; in either case the toast shows and the dialog stays open.
        if (!packageName.isEmpty() && browser == null
                || remember
                && !ExternalBrowserSettings.select(activity, packageName)) {
            Toast.makeText(activity, "That browser is no longer available. Choose another browser.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        dialog.dismiss();
        afterChoice.accept(browser);
    }
}
