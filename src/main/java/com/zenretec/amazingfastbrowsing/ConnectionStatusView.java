/*
 * Draws a clickable connection summary in one of two layouts: a compact icon with a count of
 * active connections, or a full row with a heading, details, an optional warning line and a
 * chevron. refresh gathers state from ConnectionNetworks, BandwidthSettings, BrowserRuntime and
 * the system's default network, then passes it to present, which builds the texts, the tint and
 * the accessibility description. A click anywhere runs the open callback given at construction.
 * Views that belong to the other layout stay null, so present checks compact before touching them.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

/** Clickable summary of the selected connections; the compact form is exposed as a button. */
final class ConnectionStatusView extends LinearLayout {
    /**
     * Fixed at construction. Either count is non-null, or heading, details and attention are
     * non-null, never both.
     */
    private final boolean compact;
    /**
     * Chooses the bandwidth mode shown in the title, and whether the details talk about downloads
     * only.
     */
    private final PerformanceTuning.Workload workload;
    private final TextView heading;
    private final TextView details;
    private final TextView attention;
    private final TextView count;
    private final ImageView symbol;

    ConnectionStatusView(Context context, Runnable open) {
        this(context, open, false);
    }

    ConnectionStatusView(Context context, Runnable open, boolean compact) {
        this(context, open, compact, PerformanceTuning.Workload.BROWSING);
    }

    ConnectionStatusView(Context context, Runnable open,
            PerformanceTuning.Workload workload) {
        this(context, open, false, workload);
    }

    /**
     * Only this private constructor combines both options, so from outside a compact view always
     * uses BROWSING and a DOWNLOAD view is always full-size.
     */
    private ConnectionStatusView(Context context, Runnable open, boolean compact,
            PerformanceTuning.Workload workload) {
        super(context);
        this.compact = compact;
        this.workload = workload;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(compact ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setClickable(true);
        setContentDescription("Connections");
        setTag("connection.status");
        setTooltipText("Connections");
        setOnClickListener(view -> open.run());

        symbol = new ImageView(context);
        symbol.setImageResource(R.drawable.ic_connections);
        symbol.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(symbol, new LayoutParams(dp(compact ? 20 : 24), dp(compact ? 20 : 24)));

        // Compact form: a 48dp minimum touch target with a ripple background and a count label. It
        // returns early and leaves heading, details and attention null.
        if (compact) {
            setPadding(dp(4), 0, dp(4), 0);
            setMinimumWidth(dp(48));
            setMinimumHeight(dp(48));
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x227DD3C7),
                    null, BrowserUi.shape(context, Color.WHITE, 12)));
            count = line(14, BrowserUi.ACCENT);
            count.setTag("connection.count");
            count.setText("0");
            count.setSingleLine(true);
            count.setIncludeFontPadding(false);
            count.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            count.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(3);
            addView(count, params);
            heading = null;
            details = null;
            attention = null;
            return;
        }
        count = null;
        setPadding(dp(12), dp(9), dp(12), dp(9));
        setMinimumHeight(dp(56));
        setBackground(BrowserUi.shape(context, BrowserUi.SURFACE, 12));

        // With zero width and weight 1, the text column fills the space between the icon and the
        // chevron.
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        LayoutParams textParams = new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(10);
        textParams.rightMargin = dp(6);
        addView(text, textParams);

        heading = line(12, BrowserUi.TEXT);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(heading);
        details = line(11, BrowserUi.SECONDARY);
        text.addView(details);
        attention = line(11, BrowserUi.WARNING);
        text.addView(attention);

        ImageView chevron = new ImageView(context);
        chevron.setImageResource(R.drawable.ic_chevron);
        chevron.setImageTintList(ColorStateList.valueOf(
                BrowserUi.resolve(context, BrowserUi.SECONDARY)));
        chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(chevron, new LayoutParams(dp(16), dp(20)));
    }

    /**
     * Accessibility services see the compact form as an image button and the full row as a plain
     * layout.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return compact ? ImageButton.class.getName()
                : super.getAccessibilityClassName();
    }

    /**
     * Collects fresh state on each call and leaves all rendering to present, which can also be
     * called directly with fixed values.
     */
    void refresh() {
        Context context = getContext();
        ConnectionSummary summary = ConnectionSummary.fromSnapshot(
                ConnectionNetworks.get(context).snapshot());
        BrowserRuntime runtime = BrowserRuntime.get();
        present(BandwidthSettings.mode(context, workload).label,
                summary, runtime.supported, runtime.stableConnection(context),
                runtime.stablePathKey(), automaticNetwork(context));
    }

    /**
     * With no selected paths, the title reads e.g. "performance · Automatic connection" and the
     * details name the default network, or it shows Offline and "waiting for internet" when
     * automaticNetwork is empty. With a selection, the details depend on the workload, WebView
     * multipath support and stable browsing.
     */
    void present(String performance, ConnectionSummary summary,
            boolean platformMultipath, boolean stableBrowsing,
            String stableNetworkKey, String automaticNetwork) {
        String title;
        String detailText;
        String warning = "";
        if (summary.selectedCount == 0) {
            title = performance + " \u00b7 "
                    + (automaticNetwork.isEmpty() ? "Offline" : "Automatic connection");
            String scope = workload == PerformanceTuning.Workload.DOWNLOAD
                    ? "Downloads" : "Browsing & downloads";
            detailText = scope + " \u00b7 "
                    + (automaticNetwork.isEmpty() ? "waiting for internet" : automaticNetwork);
        } else {
            title = performance + " \u00b7 " + summary.availabilityText();
            String ready = summary.readyCount == 0
                    ? "Waiting for a selected connection" : summary.readyNames();
            if (workload == PerformanceTuning.Workload.DOWNLOAD) {
                detailText = "Downloads \u00b7 " + ready;
            } else if (!platformMultipath) {
                detailText = "Browsing \u00b7 update WebView\nDownloads \u00b7 " + ready;
            } else if (stableBrowsing) {
                String route = "Waiting for a connection";
                for (ConnectionSelection.Path path : summary.readyPaths) {
                    if (path.key.equals(stableNetworkKey)) {
                        route = ConnectionSummary.label(path);
                    }
                }
                detailText = "Browsing \u00b7 "
                        + (stableNetworkKey.isEmpty() && summary.readyCount > 0
                                ? "One selected connection on next request" : route)
                        + "\nDownloads \u00b7 " + ready;
            } else {
                detailText = "Browsing & downloads \u00b7 " + ready;
            }
            if (summary.hasUnavailable()) {
                warning = "Unavailable \u00b7 " + summary.unavailableNames();
            }
        }
        // The number shown in compact form. With no selection it is 1 if a default network exists,
        // else 0; otherwise it is the ready count. For example, Wi-Fi and cellular selected with
        // only Wi-Fi up gives 1.
        int available = summary.selectedCount == 0
                ? (automaticNetwork.isEmpty() ? 0 : 1) : summary.readyCount;
        if (compact) {
            changed(count, Integer.toString(available));
        } else {
            changed(heading, title);
            changed(details, detailText);
            changed(attention, warning);
            attention.setVisibility(warning.isEmpty() ? GONE : VISIBLE);
        }
        // Tints the icon as a warning when any selected path is down. The compact form also warns
        // when nothing is selected and there is no usable default network, which the full form
        // shows as Offline text instead.
        boolean unhealthy = summary.hasUnavailable()
                || (compact && summary.selectedCount == 0 && automaticNetwork.isEmpty());
        int state = BrowserUi.resolve(getContext(),
                unhealthy ? BrowserUi.WARNING : BrowserUi.ACCENT);
        symbol.setImageTintList(ColorStateList.valueOf(state));
        if (compact) count.setTextColor(state);
        // Gives "1 active connection" for one, and "connections" for 0, 2 and more.
        String availableCount = available + " active connection"
                + (available == 1 ? "" : "s");
        String description = (compact ? availableCount + ". " : "") + title + ". "
                + detailText + (warning.isEmpty() ? "" : ". " + warning);
        // On API 30 and later the status goes into the state description and the fixed
        // "Connections" content description stays. Earlier versions put the status into the
        // content description itself.
        if (Build.VERSION.SDK_INT >= 30) {
            setStateDescription(description);
        } else {
            setContentDescription("Connections. " + description);
        }
    }

    /**
     * Names Android's default network. It returns an empty string when the network lacks internet
     * or validation, has no capabilities, or any call throws a RuntimeException; present treats
     * empty as offline.
     */
    private static String automaticNetwork(Context context) {
        try {
            ConnectivityManager connectivity =
                    context.getSystemService(ConnectivityManager.class);
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities =
                    connectivity.getNetworkCapabilities(network);
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return "";
            }
            // Checked first, so a VPN running over Wi-Fi or mobile data is reported as the VPN.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "Android default (VPN)";
            }
            // Link properties are fetched only for Ethernet transport, so the USB check gets a
            // null interface name for every other transport.
            LinkProperties properties = capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET)
                            ? connectivity.getLinkProperties(network) : null;
            String interfaceName = properties == null
                    ? null : properties.getInterfaceName();
            // Checked before the Wi-Fi and Ethernet tests, so a network that ConnectionNetworks
            // recognises as USB gets the USB tethering label rather than "Ethernet".
            if (ConnectionNetworks.isUsbNetwork(capabilities, interfaceName,
                    ConnectionNetworks.hasUsbTetherDriver(interfaceName))) {
                return ConnectionSummary.label(ConnectionSelection.Path.USB);
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "Wi-Fi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "Mobile data";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "Ethernet";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return "Bluetooth tethering";
            }
            return "Android default";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Builds one text line with its size in sp, its colour passed through BrowserUi.resolve, and
     * 2dp of extra line spacing.
     */
    private TextView line(int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(sizeSp);
        view.setTextColor(BrowserUi.resolve(getContext(), color));
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    /**
     * Calls setText only when the text differs, so repeated refreshes with the same values leave
     * the view untouched.
     */
    private static void changed(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private int dp(float value) {
        return BrowserUi.dp(getContext(), value);
    }
}
