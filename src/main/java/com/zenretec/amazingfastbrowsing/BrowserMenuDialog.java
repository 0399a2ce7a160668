/*
 * Builds the browser menu as a bottom-sheet Dialog entirely in code, from a Snapshot of page state
 * fixed when the menu opens. Shortcut cells and list rows are all wired through action(). A click
 * goes to choose(), which checks again that the dialog is showing, the activity is alive and the
 * caller's stillCurrent supplier still holds, then dismisses the dialog and hands the Action to
 * the caller's consumer. While the dialog is started, a main-thread Runnable rewrites the
 * live-traffic text once a second. The consumed flag, set by dismiss(), makes showing, polling and
 * choosing one-shot.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class BrowserMenuDialog extends Dialog {
    /**
     * Each value becomes the view tag "browser.menu.action.<NAME>" and is the value handed to the
     * selected consumer; enabled() decides which values are greyed out.
     */
    enum Action {
        MODE, SITE_AD_BLOCKING, BOOKMARK_PAGE, BOOKMARKS, SHARE, OPEN_BROWSER, FIND, HISTORY, DOWNLOADS, SETTINGS,
        CAST, HOTSPOT, UPLOADS, CONNECTIONS, RELIABLE_BROWSING, VIDEO_PLAYER, RESET_SITE, PAGE_ACTIVITY
    }

    record Snapshot(String site, boolean pageAvailable, boolean findAvailable, boolean adBlockingPaused,
        boolean adBlockingEnabled, String modeLabel, boolean reliableBrowsing) {
        /**
         * Normalises inputs so later code never sees null. A null site becomes "", and a null or
         * blank modeLabel becomes "Standard+". row() calls value.isEmpty(), so this matters for
         * the mode row.
         */
        Snapshot {
            site = site == null ? "" : site;
            modeLabel = modeLabel == null || modeLabel.isBlank() ? "Standard+" : modeLabel;
        }
    }

    private final Activity activity;
    private final Snapshot snapshot;
    /**
     * Caller-supplied check that current() combines with activity liveness. It gates showing, each
     * poll tick and delivery of the chosen action.
     */
    private final BooleanSupplier stillCurrent;
    private final Consumer<Action> selected;
    private final TextView traffic;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by dismiss() and never cleared. After that, show() does nothing, poll stops
     * rescheduling, and choose() ignores further taps, including a quick double tap.
     */
    private boolean consumed;
    /**
     * Reposts itself every 1000 ms only while the dialog is not consumed and is still current.
     * onStart runs it once synchronously, and onStop removes the pending post.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (consumed || !current()) return;
            refreshTraffic();
            main.postDelayed(this, 1_000L);
        }
    };

    private BrowserMenuDialog(Activity activity, Snapshot snapshot, BooleanSupplier stillCurrent,
        Consumer<Action> selected) {
        super(activity);
        this.activity = Objects.requireNonNull(activity);
        this.snapshot = Objects.requireNonNull(snapshot);
        this.stillCurrent = Objects.requireNonNull(stillCurrent);
        this.selected = Objects.requireNonNull(selected);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        LinearLayout sheet = new LinearLayout(activity) {
            @Override protected void onMeasure(int width, int height) {
                // Caps the sheet at 86% of screen height. For example, on a 2000 px tall display
                // max is 1720. An incoming AT_MOST 1900 becomes AT_MOST 1720, and UNSPECIFIED also
                // becomes 1720. The result is always AT_MOST, so the sheet still wraps short
                // content.
                int max = Math.round(getResources().getDisplayMetrics().heightPixels * .86F);
                int bounded = MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED ? max : Math.min(max, MeasureSpec.getSize(height));
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(bounded, MeasureSpec.AT_MOST));
            }
        };
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setTag("browser.menu.sheet");
        // Pads the sides and bottom for system bars and display cutouts. The top is left unpadded
        // because the window sits at the bottom. Insets are returned unconsumed so children still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(sheet, (v, insets) -> {
            Insets gesture = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(gesture.left, 0, gesture.right, gesture.bottom);
            return insets;
        });
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(BrowserUi.resolve(activity, BrowserUi.BACKGROUND));
        float radius = dp(24);
        // Radii come in x,y pairs starting at top-left. Only the two top corners are rounded,
        // because the sheet meets the bottom edge.
        sheetBg.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        sheet.setBackground(sheetBg);

        View handle = new View(activity);
        handle.setBackground(BrowserUi.shape(activity, BrowserUi.BORDER, 2));
        handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(dp(34), dp(4));
        hl.gravity = Gravity.CENTER_HORIZONTAL;
        hl.topMargin = dp(10);
        sheet.addView(handle, hl);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(10), dp(8), dp(12));
        LinearLayout title = column();
        TextView heading = text("Browser menu", 22, BrowserUi.TEXT, true);
        ViewCompat.setAccessibilityHeading(heading, true);
        title.addView(heading);
        // The site subtitle appears only when a page exists. Snapshot guarantees the text is
        // non-null, and it is ellipsized to one line.
        if (snapshot.pageAvailable()) {
            TextView site = text(snapshot.site(), 13, BrowserUi.SECONDARY, false);
            site.setMaxLines(1);
            site.setEllipsize(TextUtils.TruncateAt.END);
            title.addView(site);
        }
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        ImageButton close = BrowserUi.icon(activity, R.drawable.ic_close, "Close menu");
        close.setTag("browser.menu.close");
        close.setOnClickListener(v -> dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        sheet.addView(header);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("browser.menu.scroll");
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setPadding(dp(16), 0, dp(16), dp(20));
        LinearLayout content = column();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same shorthand is used for layout sizes
        // throughout.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        // Large font on a narrow screen: stack the shortcuts as full-width rows.
        if (activity.getResources().getConfiguration().fontScale > 1.2F
            && activity.getResources().getConfiguration().screenWidthDp < 360) {
            // In the stacked form, spacing adds a 6 dp top margin to the second row instead of a
            // left margin.
            quickRow(content, Action.DOWNLOADS, R.drawable.ic_download, "Downloads", false);
            quickRow(content, Action.UPLOADS, R.drawable.ic_upload, "Uploads", true);
        } else {
            ShortcutRow quick = new ShortcutRow(activity);
            quick(quick, Action.DOWNLOADS, R.drawable.ic_download, "Downloads", false);
            quick(quick, Action.UPLOADS, R.drawable.ic_upload, "Uploads", true);
            content.addView(quick);
        }

        // Page-bound rows are only added when a page exists. FIND can still appear disabled,
        // because enabled() also requires findAvailable.
        if (snapshot.pageAvailable()) {
            row(content, Action.BOOKMARK_PAGE, R.drawable.ic_bookmark_add, "Bookmark this page", "");
            row(content, Action.SHARE, R.drawable.ic_share, "Share page", "");
            row(content, Action.FIND, R.drawable.ic_search, "Find in page", "");
        }
        row(content, Action.BOOKMARKS, R.drawable.ic_bookmark, "Bookmarks", "");
        row(content, Action.CONNECTIONS, R.drawable.ic_connections, "Connections", "");
        row(content, Action.SETTINGS, R.drawable.ic_settings, "Settings", "");

        // The overflow column is not added to content here. It goes to ConnectionUi.disclosure
        // together with content, under the "More tools" label.
        LinearLayout overflow = column();
        row(overflow, Action.MODE, R.drawable.ic_tune, "Browsing mode", snapshot.modeLabel());
        row(overflow, Action.HISTORY, R.drawable.ic_history, "History", "");
        row(overflow, Action.VIDEO_PLAYER, R.drawable.ic_play, "Video player", "");
        row(overflow, Action.CAST, R.drawable.ic_cast, "Cast video", "");
        row(overflow, Action.HOTSPOT, R.drawable.ic_hotspot, "Hotspot setup", "");
        row(overflow, Action.RELIABLE_BROWSING, R.drawable.ic_reliable,
            "Reliable browsing", snapshot.reliableBrowsing() ? "On" : "Off");
        if (snapshot.pageAvailable()) {
            row(overflow, Action.OPEN_BROWSER, R.drawable.ic_share,
                ExternalBrowserSettings.actionLabel(ExternalBrowserSettings.preferred(activity)), "");
            row(overflow, Action.PAGE_ACTIVITY, R.drawable.ic_tune, "Page activity", "");
            row(overflow, Action.SITE_AD_BLOCKING, R.drawable.ic_shield, "Ad blocking for this site",
                !snapshot.adBlockingEnabled() ? "Off · enable in Settings" : snapshot.adBlockingPaused() ? "Paused" : "On");
            row(overflow, Action.RESET_SITE, R.drawable.ic_reload, "Reset this website", "");
        }
        // Starts empty and is filled by the first poll() run in onStart().
        this.traffic = text("", 12, BrowserUi.SECONDARY, false);
        traffic.setTag("browser.menu.traffic");
        traffic.setPadding(dp(14), dp(12), dp(14), dp(12));
        traffic.setBackground(BrowserUi.shape(activity, BrowserUi.SURFACE, 12));
        traffic.setLineSpacing(dp(3), 1F);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
        tl.topMargin = dp(8);
        overflow.addView(traffic, tl);
        View more = ConnectionUi.disclosure(activity, content, "More tools", overflow);
        more.setTag("browser.menu.more");
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        setContentView(sheet);
        Window window = getWindow();
        // getWindow() can be null, so window styling is guarded. The transparent window background
        // lets the sheet's rounded corners show through the dim.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(.48F);
            window.setGravity(Gravity.BOTTOM);
            window.setNavigationBarColor(BrowserUi.resolve(activity, BrowserUi.BACKGROUND));
        }
    }

    /**
     * Shows the dialog only if the activity and caller are still current. The dialog is returned
     * either way, so the caller can hold or dismiss it.
     */
    static BrowserMenuDialog show(Activity activity, Snapshot snapshot, BooleanSupplier stillCurrent,
        Consumer<Action> selected) {
        BrowserMenuDialog dialog = new BrowserMenuDialog(activity, snapshot, stillCurrent, selected);
        if (dialog.current()) dialog.show();
        return dialog;
    }

    /**
     * Repeats the consumed and current checks so direct show() calls obey them too. Width is the
     * screen width capped at 560 dp: a 1080 px screen at density 3 gives 560 dp = 1680 px, so the
     * width is 1080. The layout is set after super.show(), and insets are requested again so the
     * sheet padding is recomputed.
     */
    @Override public void show() {
        if (consumed || !current()) return;
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels, dp(560)), -2);
            window.setGravity(Gravity.BOTTOM);
            ViewCompat.requestApplyInsets(window.getDecorView());
        }
    }

    @Override protected void onStart() { super.onStart(); poll.run(); }
    /**
     * Pending polls are removed before super.onStop(), so no tick runs while the dialog is
     * stopped.
     */
    @Override protected void onStop() { main.removeCallbacks(poll); super.onStop(); }
    /**
     * consumed is set before dismissing, so any poll tick or click handled afterwards is rejected.
     */
    @Override public void dismiss() { consumed = true; super.dismiss(); }

    /**
     * Builds a "Live app traffic" heading and a total line. After that it appends either "Android
     * automatic" or one line per path that is both selected and available. setText runs only when
     * the string changed, which avoids relayout on every one-second tick. The local named snapshot
     * shadows the field.
     */
    private void refreshTraffic() {
        ConnectionNetworks.LiveTraffic snapshot = ConnectionNetworks.get(activity).liveTraffic();
        StringBuilder text = new StringBuilder("Live app traffic\nTotal · ")
            .append(ConnectionUi.trafficRates(snapshot.down(), snapshot.up()));
        if (snapshot.automatic()) {
            text.append("\nAndroid automatic");
        } else {
            for (ConnectionNetworks.Status status : snapshot.paths()) {
                if (status.selected && status.available) {
                    text.append('\n').append(ConnectionSummary.label(status.path)).append(" · ")
                        .append(ConnectionUi.trafficRates(status.downloadBytesPerSecond, status.uploadBytesPerSecond));
                }
            }
        }
        if (!text.toString().contentEquals(traffic.getText())) traffic.setText(text.toString());
    }

    private boolean current() {
        // Requires the activity to be neither finishing nor destroyed, and the caller's supplier
        // to return true.
        return !activity.isFinishing() && !activity.isDestroyed() && stillCurrent.getAsBoolean();
    }

    /**
     * Page-bound actions need pageAvailable. FIND also needs findAvailable. Every other action is
     * always enabled.
     */
    private boolean enabled(Action action) {
        switch (action) {
            case SITE_AD_BLOCKING:
            case BOOKMARK_PAGE:
            case SHARE:
            case OPEN_BROWSER:
            case RESET_SITE:
            case PAGE_ACTIVITY:
                return snapshot.pageAvailable();
            case FIND:
                return snapshot.pageAvailable() && snapshot.findAvailable();
            default:
                return true;
        }
    }

    /**
     * Steps run in this order: reject if consumed, hidden, stale or disabled; dismiss, which sets
     * consumed; then query current() again before delivering. The caller's supplier is therefore
     * consulted after the dismissal as well.
     */
    private void choose(Action action) {
        if (consumed || !isShowing() || !current() || !enabled(action)) return;
        dismiss();
        if (current()) selected.accept(action);
    }

    /**
     * Builds one shortcut cell: an accent icon above a centred label, with a minimum height of 68
     * dp. spacing adds an 8 dp left margin, used for the second cell.
     */
    private void quick(LinearLayout parent, Action action, int icon, String label, boolean spacing) {
        LinearLayout cell = column();
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(6), dp(8), dp(6), dp(8));
        cell.setMinimumHeight(dp(68));
        cell.setBackground(background(BrowserUi.SURFACE, 14));

        cell.addView(icon(icon, BrowserUi.ACCENT), new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView text = text(label, 13, BrowserUi.TEXT, true);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = dp(7);
        cell.addView(text, tp);
        action(cell, action, label);

        // Weighted cells share the row width equally.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1F);
        if (spacing) clp.leftMargin = dp(8);
        parent.addView(cell, clp);
    }

    /**
     * Reuses row() and restyles its result. The cast relies on child 0 being the icon ImageView
     * that row() adds first. The layout-params cast holds because row() adds the row with
     * LinearLayout.LayoutParams.
     */
    private void quickRow(LinearLayout parent, Action action, int icon, String label, boolean spacing) {
        LinearLayout row = row(parent, action, icon, label, "");
        row.setMinimumHeight(dp(56));
        row.setBackground(background(BrowserUi.SURFACE, 14));
        ((ImageView) row.getChildAt(0)).setImageTintList(ColorStateList.valueOf(
            BrowserUi.resolve(activity, BrowserUi.ACCENT)));
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) row.getLayoutParams();
        if (spacing) rp.topMargin = dp(6);
        row.setLayoutParams(rp);
    }

    /**
     * Lays out a row as icon, a weighted title/value column, and a chevron. The value line is
     * added only when non-empty. The spoken description joins the two, e.g. "Reliable browsing,
     * On". The row is returned so quickRow() can restyle it.
     */
    private LinearLayout row(LinearLayout parent, Action action, int icon, String title, String value) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(12), dp(11), dp(10), dp(11));
        row.setBackground(background(Color.TRANSPARENT, 12));
        row.addView(icon(icon, BrowserUi.SECONDARY), new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout labels = column();
        labels.addView(text(title, 15, BrowserUi.TEXT, true));
        if (!value.isEmpty()) {
            TextView v = text(value, 12, BrowserUi.SECONDARY, false);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-1, -2);
            vp.topMargin = dp(3);
            labels.addView(v, vp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1F);
        lp.leftMargin = dp(14);
        lp.rightMargin = dp(8);
        row.addView(labels, lp);
        row.addView(icon(R.drawable.ic_chevron, BrowserUi.SECONDARY), new LinearLayout.LayoutParams(dp(16), dp(16)));
        action(row, action, title + (value.isEmpty() ? "" : ", " + value));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Disabled views stay in the layout at 0.42 alpha. Children are hidden from accessibility, so
     * each cell or row is announced as one Button with the combined description. Every click still
     * goes through choose(), which rechecks enabled().
     */
    private void action(View view, Action action, String description) {
        view.setTag("browser.menu.action." + action.name());
        view.setContentDescription(description);
        view.setFocusable(true);
        view.setClickable(true);
        boolean enabled = enabled(action);
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1F : .42F);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                group.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        view.setOnClickListener(v -> choose(action));
    }

    private ImageView icon(int resource, int color) {
        ImageView image = new ImageView(activity);
        image.setImageResource(resource);
        image.setImageTintList(ColorStateList.valueOf(BrowserUi.resolve(activity, color)));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Layers a ripple over a rounded shape of the given colour. A white shape with the same radius
     * serves as the mask, so the ripple stays inside the rounded corners.
     */
    private RippleDrawable background(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x227DD3C7),
            BrowserUi.shape(activity, color, radius), BrowserUi.shape(activity, Color.WHITE, radius));
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * sizeSp is applied in scaled pixels, so it follows the user's font scale. Font padding is
     * turned off to keep rows compact.
     */
    private TextView text(String value, int sizeSp, int roleColor, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(BrowserUi.resolve(activity, roleColor));
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Converts density-independent pixels to pixels for this activity through BrowserUi.dp.
     */
    private int dp(float value) { return BrowserUi.dp(activity, value); }
}
