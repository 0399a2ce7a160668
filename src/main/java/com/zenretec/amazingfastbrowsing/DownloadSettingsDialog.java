/*
 * Builds the speed settings dialog for the default connection, or hands off to the
 * selected-connection setup dialog when a connection selection exists. The user either sets a
 * known capacity for "default", or saves an optional download and upload baseline tied to a
 * network id, and can fill both fields from a speed test. The listeners share state through
 * captured one-element arrays and an AtomicBoolean: the closed, testing and visible flags, the
 * cancel flag, the test guard kept for Apply, the capacity binding, and the reference network.
 * Application lifecycle callbacks cancel a running test when the host pauses or stops, and dismiss
 * the dialog when the host is destroyed. Dismissal releases everything the dialog holds, while a
 * test runs on its own executor and posts each update back to the main looper.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SpeedProbe;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class DownloadSettingsDialog {
    private DownloadSettingsDialog() {}

    /**
     * Joins the mode title and bandwidth label, then adds either "Automatic connection" or a count
     * of connections that are both selected and available; with two selected and one available it
     * ends "· 1 selected connection active", and with none available "· 0 selected connections
     * active".
     */
    static String description(Activity activity, PerformanceTuning.Workload workload) {
        String base = BrowsingModeDialog.title(workload) + " · "
                + BandwidthSettings.mode(activity, workload).label;
        if (!ConnectionSelection.hasSelection(activity)) return base + " · Automatic connection";
        int active = 0;
        for (ConnectionNetworks.Status status:
                ConnectionNetworks.get(activity).snapshot())
            if (status.selected && status.available) ++active;
        return base + " · " + active + " selected connection" +
                (active == 1 ? "" : "s") + " active";
    }

    static void show(Activity activity, Runnable onApplied) {
        // With a selection, none of the default-connection UI below is built.
        if (ConnectionSelection.hasSelection(activity)) {
            SelectedConnectionSetupDialog.show(activity, onApplied);
            return;
        }
        // Converts 20 dp to pixels; at density 2.75 this gives 55 px, so the column's top padding
        // is 27 px after integer division.
        int pad = Math.round(activity.getResources()
                .getDisplayMetrics().density * 20);
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad / 2, pad, pad);
        ScrollView content = new ScrollView(activity); content.addView(column);

        // A saved known capacity for "default" takes priority for prefilling both fields;
        // otherwise the last saved baseline speeds are used.
        boolean savedCapacity = BandwidthSettings.knownCapacity(activity, "default");
        double defaultDown = savedCapacity
                ? BandwidthSettings.knownMbps(activity, "default", true)
                : BandwidthSettings.downloadMbps(activity);
        double defaultUp = savedCapacity
                ? BandwidthSettings.knownMbps(activity, "default", false)
                : BandwidthSettings.uploadMbps(activity);

        CheckBox knownCapacity = new CheckBox(activity);
        knownCapacity.setText("Known connection speed");
        knownCapacity.setTextColor(BrowserUi.resolve(activity, BrowserActivity.WHITE));
        knownCapacity.setTextSize(15);
        knownCapacity.setMinHeight(ConnectionUi.dp(activity, 48));
        knownCapacity.setButtonTintList(ColorStateList.valueOf(
                BrowserUi.resolve(activity, BrowserActivity.MINT)));
        knownCapacity.setTag("speed.known.default");
        knownCapacity.setChecked(savedCapacity);

        Button measure = ConnectionUi.button(activity, "Test speed", true); column.addView(measure);
        LinearLayout baselineFields = ConnectionUi.column(activity);
        ConnectionUi.add(baselineFields, knownCapacity, 0);
        EditText download = baselineField(activity, "Download speed · Mb/s");
        EditText upload = baselineField(activity, "Upload speed · Mb/s (optional)");
        // Zero or negative means nothing is saved, which leaves the field blank. Locale.US keeps
        // the decimal point that Double.parseDouble expects when Apply reads the text back.
        download.setText(defaultDown > 0.0
                ? String.format(Locale.US, "%.2f", defaultDown) : "");
        upload.setText(defaultUp > 0.0
                ? String.format(Locale.US, "%.2f", defaultUp) : "");
        baselineFields.addView(download); ConnectionUi.add(baselineFields, upload, 8);
        TextView estimate = ConnectionUi.text(activity, "", 14, BrowserActivity.MINT);
        estimate.setPadding(0, pad / 2, 0, pad / 2);
        estimate.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The first matching case wins: the known-capacity target summary, "No speed saved yet."
        // when no download baseline exists, the saved speeds when the active network still equals
        // the baseline's network, and otherwise a prompt to test again; a zero upload shows as
        // "unknown".
        estimate.setText(savedCapacity
                ? BandwidthSettings.targetSummary(activity, "default")
                : defaultDown <= 0.0 ? "No speed saved yet."
                : network(activity).equals(
                BandwidthSettings.network(activity))
                ? String.format(Locale.US,
                "Saved · ↓ %.2f Mb/s · ↑ %s", defaultDown,
                defaultUp > 0.0
                        ? String.format(Locale.US, "%.2f Mb/s", defaultUp)
                        : "unknown")
                : "Network changed · test again"); column.addView(estimate);
        ConnectionUi.disclosure(activity, column, "Enter speeds", baselineFields);
        TextView help = ConnectionUi.text(activity, "", 13,
                BrowserActivity.MUTED);
        help.setTag("connection-setup.details");
        help.setPadding(0, pad / 2, 0, 0);
        help.setText("Automatic is uncapped. Saved estimates are optional routing hints. With Known connection speed enabled, each activity’s Standard+, Balanced, Performance or Beast Mode targets 25%, 50%, 75% or 99% of the speeds you enter.\n\nAll supported app traffic shares the connection’s total budget. A blank direction stays uncapped. Targets cannot reserve bandwidth for other apps or exceed real network capacity.\n\nKnown speed applies to the current connection session. Reconnecting or restarting the app returns to Automatic. Speed tests remain optional samples and never turn this setting on automatically.");
        ConnectionUi.disclosure(activity, column, "Help", help);

        Handler handler = new Handler(Looper.getMainLooper());
        // The one-element arrays let the lambdas and anonymous classes below change these values,
        // and each is used on the main thread; cancel is an AtomicBoolean because it is also
        // handed to SpeedProbe on the worker thread.
        AtomicBoolean cancel = new AtomicBoolean(); boolean[] closed = {false};
        boolean[] testing = {false}, visible = {true};
        DefaultSpeedTestGuard[] test = {null};
        BandwidthSettings.CapacityBinding[] knownBinding = {null};
        // Releases the previous binding first, so at most one binding is held, and unchecking the
        // box only releases it; if capture throws, knownBinding stays null and the status line
        // asks for a connection.
        Runnable bindKnown = () -> {
            if (knownBinding[0] != null) {
                knownBinding[0].close();
                knownBinding[0] = null;
            }
            if (!knownCapacity.isChecked()) return;
            try {
                knownBinding[0] = BandwidthSettings.captureDefault(activity);
            } catch (Exception unavailable) {
                estimate.setText("Connect to the Internet before setting a known speed.");
            }
        };
        knownCapacity.setOnCheckedChangeListener((view, checked) -> bindKnown.run());
        // setChecked(savedCapacity) ran before the listener was attached, so a saved capacity
        // needs its binding captured here explicitly.
        if (savedCapacity) bindKnown.run();
        // The network that the entered speeds belong to, passed to saveBaseline on Apply: the
        // stored baseline's network when a baseline exists, otherwise the current active network.
        String[] reference = {defaultDown > 0.0
                ? BandwidthSettings.network(activity) : network(activity)};
        // The Apply listener is replaced in the show listener, so a validation failure can return
        // without the dialog closing.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Test speed")
                .setView(content).setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", null).create();
        // Any edit discards the kept test guard and ties the speeds to the current network. The
        // prefill setText calls above ran before this watcher was added, so they do not trigger
        // it.
        TextWatcher editedSpeed = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start,
                                                    int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start,
                                                int before, int count) {
                if (test[0] != null) { test[0].close(); test[0] = null; }
                reference[0] = network(activity);
                estimate.setText("Entered speeds · tap Apply");
            }
            @Override public void afterTextChanged(Editable text) {}
        };
        download.addTextChangedListener(editedSpeed);
        upload.addTextChangedListener(editedSpeed);
        Application app = activity.getApplication();
        // Reacts only to the host activity: started or resumed marks it visible, paused or stopped
        // marks it hidden and cancels a running test, and destroyed cancels and dismisses, which
        // runs the cleanup in the dismiss listener.
        Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity owner,
                                                    Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity owner) {
                if (owner == activity) visible[0] = true;
            }
            @Override public void onActivityResumed(Activity owner) {
                if (owner == activity) visible[0] = true;
            }
            @Override public void onActivityPaused(Activity owner) {
                if (owner == activity) {
                    visible[0] = false;
                    cancel.set(true);
                }
            }
            @Override public void onActivityStopped(Activity owner) {
                if (owner == activity) {
                    visible[0] = false;
                    cancel.set(true);
                }
            }
            @Override public void onActivitySaveInstanceState(Activity owner,
                                                              Bundle outState) {}
            @Override public void onActivityDestroyed(Activity owner) {
                if (owner == activity) {
                    cancel.set(true);
                    dialog.dismiss();
                }
            }
        };
        app.registerActivityLifecycleCallbacks(lifecycle);
        // Runs on every kind of close (Cancel, Apply or host destruction). closed makes pending
        // posted callbacks skip their UI updates, and unregistering stops the application from
        // calling back into this activity. A guard that a test is still using is not in test[0],
        // so the worker's cleanup closes it instead.
        dialog.setOnDismissListener(unused -> {
            closed[0] = true;
            cancel.set(true);
            if (test[0] != null) test[0].close();
            if (knownBinding[0] != null) knownBinding[0].close();
            app.unregisterActivityLifecycleCallbacks(lifecycle);
        });
        dialog.setOnShowListener(ignored -> {
            ConnectionUi.styleDialog(activity, dialog);
            Button apply = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            apply.setOnClickListener(view -> {
                // Apply is ignored while a test runs, while the host is hidden, or once it is
                // destroyed.
                if (testing[0] || !visible[0] || activity.isDestroyed())
                    return;
                // Speeds filled from a test are only accepted while that test's connection is
                // still available.
                if (test[0] != null) try {
                    test[0].checkAvailable();
                } catch (Exception changed) {
                    estimate.setText("Network changed · test again or enter speeds");
                    return;
                }
                // A blank field reads as 0.0, meaning no value. Unparsable text and values outside
                // validSpeed both go through NumberFormatException, and the fields section is made
                // visible so the error can be seen.
                double downMbps, upMbps;
                try {
                    String text = download.getText()
                            .toString().trim();
                    downMbps = text.isEmpty() ? 0.0
                            : Double.parseDouble(text);
                    if (!text.isEmpty() && !validSpeed(downMbps))
                        throw new NumberFormatException();
                } catch (NumberFormatException invalid) {
                    baselineFields.setVisibility(View.VISIBLE);
                    download.setError("Enter a speed between 0.1 and 10,000 Mb/s.");
                    return;
                }
                try {
                    String text = upload.getText().toString()
                            .trim();
                    upMbps = text.isEmpty() ? 0.0
                            : Double.parseDouble(text);
                    if (!text.isEmpty() && !validSpeed(upMbps))
                        throw new NumberFormatException();
                } catch (NumberFormatException invalid) {
                    baselineFields.setVisibility(View.VISIBLE);
                    upload.setError("Enter a speed between 0.1 and 10,000 Mb/s, or leave blank.");
                    return;
                }
                // Known-capacity mode needs at least one direction. Once saveKnownCapacity
                // succeeds, knownBinding is cleared so the dismiss listener does not close that
                // binding; on failure the binding stays held and the dialog stays open.
                if (knownCapacity.isChecked()) {
                    if (downMbps == 0.0 && upMbps == 0.0) {
                        baselineFields.setVisibility(View.VISIBLE);
                        download.setError("Enter at least one known speed.");
                        return;
                    }
                    try {
                        BandwidthSettings.saveKnownCapacity(activity, "default",
                                downMbps, upMbps, knownBinding[0]);
                        knownBinding[0] = null;
                    } catch (Exception unbound) {
                        estimate.setText("Connection changed or unavailable · review known speed again.");
                        return;
                    }
                } else {
                    // Baseline mode rejects an upload given without a download, clears any known
                    // capacity, and saves a baseline only when download is positive. Both fields
                    // blank only clears; a download of 50 with a blank upload saves 50 and 0.
                    if (downMbps == 0.0 && upMbps > 0.0) {
                        baselineFields.setVisibility(View.VISIBLE);
                        download.setError("Enter download speed for a routing estimate.");
                        return;
                    }
                    BandwidthSettings.clearKnownCapacity(activity, "default");
                    if (downMbps > 0.0) {
                        BandwidthSettings.saveBaseline(activity, downMbps,
                                upMbps, reference[0]);
                    }
                }
                // The runtime is synced after settings are stored and before the dialog closes and
                // the caller's callback runs.
                BrowserRuntime.get().syncMode(activity);
                dialog.dismiss();
                if (onApplied != null) onApplied.run();
            });
            measure.setOnClickListener(ignored2 ->
                    new AlertDialog.Builder(activity)
                            .setTitle("Test speed?")
                            .setMessage("Uses up to 25 MB. Cloudflare receives your IP address. Paid mobile or tethering data may be used.\n\nDownloads pause. Uploads, Cast and sharing stop. Reload pages or resume transfers afterwards.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Test speed", (ignored3, which) -> {
                                // Checked again on confirmation, because the dialog may have
                                // closed, or another test may have started, while the prompt was
                                // open.
                                if (closed[0] || !visible[0]
                                        || activity.isDestroyed()
                                        || testing[0])
                                    return;
                                DefaultSpeedTestGuard guard;
                                try {
                                    // Constructing the guard throws when the connection is
                                    // unavailable, and this happens before any transfer is paused,
                                    // so a failure here leaves transfers untouched.
                                    guard = new DefaultSpeedTestGuard(activity);
                                } catch (Exception unavailable) {
                                    estimate.setText(
                                            "Connection unavailable · connect it first");
                                    return;
                                }
                                SegmentedDownloadService.pauseAll(activity);
                                UploadService.stopAll(activity);
                                CastRelayService.stop(activity);
                                HotspotSharingService.stop(activity,
                                        "Sharing stopped for the speed check. Start sharing again afterwards.");
                                // cancel may still be set from an earlier pause, so it is reset
                                // for this run. The controls are then disabled so that no edit or
                                // Apply can happen during the test.
                                cancel.set(false); testing[0] = true;
                                BrowserRuntime runtime =
                                        BrowserRuntime.get();
                                if (runtime.proxy != null)
                                    runtime.proxy.disconnectAll();
                                if (activity instanceof SampleHost)
                                    ((SampleHost)activity)
                                            .onSampleStarted();
                                measure.setEnabled(false);
                                knownCapacity.setEnabled(false);
                                download.setEnabled(false);
                                upload.setEnabled(false);
                                apply.setEnabled(false);
                                estimate.setText("Testing…");
                                // The guard's network id, compared with the active network when
                                // the result arrives.
                                String measuredNetwork = guard.networkId;
                                ExecutorService executor =
                                        Executors.newSingleThreadExecutor();
                                executor.execute(() -> {
                                    try {
                                        SpeedProbe.Result result =
                                                SpeedProbe.measure(
                                                        cancel, (status, percent) ->
                                                                handler.post(() -> {
                                                                    if (closed[0] || activity.isDestroyed()) return;
                                                                    estimate.setText(status.replace("Measuring", "Testing") + "…");
                                                                }), guard.factory());
                                        // The result is checked in this order: the guard is still
                                        // available, the test was not cancelled, the active
                                        // network is unchanged, and both speeds are in range. Any
                                        // failure leaves the fields as they were.
                                        handler.post(() -> {
                                            if (closed[0] || activity.isDestroyed()) return;
                                            try {
                                                guard.checkAvailable();
                                            } catch (Exception changed) {
                                                estimate.setText("Network changed · test again");
                                                return;
                                            }
                                            if (cancel.get()) {
                                                estimate.setText("Test cancelled · transfers stay stopped");
                                                return;
                                            }
                                            if (!measuredNetwork.equals(network(activity))) {
                                                estimate.setText("Network changed · test again");
                                                return;
                                            }
                                            if (!validSpeed(result.downloadMbps) ||
                                                    !validSpeed(result.uploadMbps)) {
                                                estimate.setText("Result outside supported range · try again");
                                                return;
                                            }
                                            // These setText calls fire the text watcher, which
                                            // closes the previously kept guard and resets
                                            // reference[0]; the next two lines then point both at
                                            // this test, so they must come after.
                                            download.setText(String.format(Locale.US, "%.2f", result.downloadMbps));
                                            upload.setText(String.format(Locale.US, "%.2f", result.uploadMbps));
                                            reference[0] = measuredNetwork;
                                            test[0] = guard;
                                            estimate.setText(String.format(Locale.US, "↓ %.2f Mb/s · ↑ %.2f Mb/s\nTested now · tap Apply", result.downloadMbps, result.uploadMbps));
                                        });
                                    } catch (Exception failed) {
                                        handler.post(() -> {
                                            if (!closed[0] && !activity.isDestroyed())
                                                estimate.setText("Test unavailable or cancelled · try again");
                                        });
                                    } finally {
                                        executor.shutdown();
                                        // Handler runs posts in FIFO order, so this runs after the
                                        // result post and sees test[0] set when the result was
                                        // kept; otherwise the guard is closed. Controls come back
                                        // only while the dialog is still open.
                                        handler.post(() -> {
                                            if (test[0] != guard) guard.close();
                                            testing[0] = false;
                                            if (!activity.isDestroyed() && activity instanceof SampleHost)
                                                ((SampleHost)activity)
                                                        .onSampleFinished();
                                            if (!closed[0] && !activity.isDestroyed()) {
                                                measure.setEnabled(true);
                                                knownCapacity.setEnabled(true);
                                                download.setEnabled(true);
                                                upload.setEnabled(true);
                                                apply.setEnabled(true);
                                            }
                                        });
                                    }
                                });
                            }).show());
        });
        dialog.show();
    }

    /**
     * Accepts finite values from 0.1 to 10000 inclusive, so 0.05, NaN and infinity fail while
     * 10000 passes.
     */
    private static boolean validSpeed(double mbps) {
        return Double.isFinite(mbps) && mbps >= 0.1 && mbps <= 10000.0;
    }

    private static EditText baselineField(Activity activity, String label) {
        return ConnectionUi.field(activity, label);
    }

    /**
     * Uses the active Network's toString as an id for comparing networks, with "offline" when
     * there is none and "unknown" when the lookup throws.
     */
    private static String network(Activity activity) {
        try {
            Network n = activity.getSystemService(ConnectivityManager.class)
                    .getActiveNetwork();
            return n == null ? "offline" : n.toString();
        } catch (RuntimeException ignored) { return "unknown"; }
    }

    /**
     * An optional interface on the host activity; onSampleFinished is skipped if the host was
     * destroyed during the test.
     */
    interface SampleHost {
        void onSampleStarted(); void onSampleFinished();
    }
}
