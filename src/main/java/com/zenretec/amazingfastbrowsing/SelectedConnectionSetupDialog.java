/*
 * Shows one card per selected connection, each with a status line, a Test speed button, a Known
 * connection speed checkbox and download and upload fields, plus a Test all connections button
 * when there are two or more cards. A test starts only after a confirmation prompt. It runs
 * SpeedProbe on its own single-thread executor and posts results back through the main-thread
 * Handler, where they fill the fields as editable drafts. Apply validates every row before saving
 * anything, then saves either a known-capacity binding or a routing baseline per row. The
 * Controller holds a network lease and a lifecycle registration from show until dismiss; pausing
 * or stopping the activity cancels a running test. Dismissing the dialog is the single teardown
 * path.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.SpeedProbe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Measures selected connections and saves their known speeds or routing estimates. */
final class SelectedConnectionSetupDialog {
    /**
     * Only the static show entry point is used; the holder class is never instantiated.
     */
    private SelectedConnectionSetupDialog() {
    }

    /**
     * The constructor builds the views without registering anything, so show must be called to
     * retain the lease and listen to the lifecycle; applied runs only after a successful Apply.
     */
    static void show(Activity activity, Runnable applied) {
        new Controller(activity, applied).show();
    }

    static final class Row {
        final ConnectionSelection.Path path;
        final TextView status;
        final EditText down;
        final EditText up;
        final Button sample;
        final CheckBox known;
        final LinearLayout manual;
        /**
         * The route the current field values were measured on; set only by a completed test and
         * cleared by any edit to either field, so Apply then records the live network id instead.
         */
        ConnectionNetworks.Route measuredRoute;
        /**
         * A captured binding owned by this row while the checkbox is checked; closed when it is
         * replaced, unchecked or the dialog is dismissed, and handed off (set to null) once
         * saveKnownCapacity accepts it.
         */
        BandwidthSettings.CapacityBinding knownDraft;

        Row(
                Activity activity,
                ConnectionSelection.Path path,
                LinearLayout body
        ) {
            this.path = path;
            LinearLayout card = ConnectionUi.card(activity, body);
            String label = ConnectionSummary.label(path);
            ConnectionUi.add(card, ConnectionUi.title(activity, label), 0);
            status = ConnectionUi.text(activity, "", 13, BrowserActivity.MUTED);
            status.setTag("speed.status." + path.name());
            ConnectionUi.add(card, status, 6);
            known = new CheckBox(activity);
            known.setText("Known connection speed");
            known.setTextColor(BrowserUi.resolve(activity, BrowserActivity.WHITE));
            known.setMinHeight(ConnectionUi.dp(activity, 48));
            known.setTag("speed.known." + path.key);
            // The checked state is restored before the Controller attaches its listener, so this
            // does not trigger a capture; the Controller captures explicitly for rows that start
            // checked.
            known.setChecked(BandwidthSettings.knownCapacity(activity, path.key));
            sample = ConnectionUi.button(activity, "Test speed", false);
            sample.setTag("speed.test." + path.name());
            sample.setContentDescription("Test speed on " + label);
            ConnectionUi.add(card, sample, 8);
            manual = ConnectionUi.column(activity);
            down = ConnectionUi.field(activity, label + " download · Mb/s");
            up = ConnectionUi.field(activity, label + " upload · Mb/s (optional)");
            // Checked rows show the saved known speeds, others the routing baseline; number turns
            // zero or negatives into an empty field, and these setText calls precede the text
            // watcher, so they do not clear measuredRoute.
            down.setText(number(known.isChecked()
                    ? BandwidthSettings.knownMbps(activity, path.key, true)
                    : BandwidthSettings.pathDownloadMbps(activity, path.key)));
            up.setText(number(known.isChecked()
                    ? BandwidthSettings.knownMbps(activity, path.key, false)
                    : BandwidthSettings.pathUploadMbps(activity, path.key)));
            ConnectionUi.add(manual, known, 0);
            ConnectionUi.add(manual, down, 0);
            ConnectionUi.add(manual, up, 4);
            // The checkbox and fields sit in a collapsible section; apply forces it visible when a
            // row fails validation so the error can be seen.
            ConnectionUi.disclosure(activity, card, "Enter speeds", manual);
        }
    }

    /**
     * Tests selected routes alone or together. Results are kept as editable
     * drafts and are only saved when Apply is tapped.
     */
    static final class Controller implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        final Runnable applied;
        final ConnectionNetworks networks;
        /**
         * Retained in show and onActivityStarted, released in onActivityStopped and on dismiss;
         * null while the activity is stopped and after the dialog closes.
         */
        ConnectionNetworks.Lease lease;
        /**
         * Every UI change coming from the worker thread goes through this Handler, so view updates
         * and the flags below stay on the main thread.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        final List<Row> rows = new ArrayList<>();
        final Button combined;
        final TextView combinedStatus;
        final AlertDialog dialog;
        /**
         * Shared with SpeedProbe as its cancel signal; pause, stop and dismiss set it, and run
         * resets it before each new test.
         */
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Guard flags checked by confirm, run, apply and the posted callbacks; testing stays true
         * until the worker's finally block posts its reset.
         */
        boolean foreground = true;
        boolean closed;
        boolean testing;

        Controller(Activity activity, Runnable applied) {
            // Uses the shared ConnectionNetworks for this activity; the three-argument form takes
            // any networks object.
            this(activity, applied, ConnectionNetworks.get(activity));
        }

        Controller(
                Activity activity,
                Runnable applied,
                ConnectionNetworks networks
        ) {
            this.activity = activity;
            this.applied = applied;
            this.networks = networks;
            LinearLayout body = ConnectionUi.column(activity);
            int pad = ConnectionUi.dp(activity, 20);
            body.setPadding(pad, ConnectionUi.dp(activity, 8), pad, pad);
            body.setBackgroundColor(BrowserUi.resolve(activity, BrowserActivity.NAVY));
            combined = ConnectionUi.button(activity, "Test all connections", true);
            combined.setTag("speed.test.combined");
            ConnectionUi.add(body, combined, 12);
            combinedStatus = ConnectionUi.text(
                    activity,
                    "Only available selected connections are tested.",
                    13,
                    BrowserActivity.MUTED
            );
            combinedStatus.setTag("speed.combined-result");
            ConnectionUi.add(body, combinedStatus, 6);

            // Rows are created in the order ConnectionSelection.selected returns, and later code
            // relies on rows and parsed sharing that order.
            for (ConnectionSelection.Path path : ConnectionSelection.selected(
                    activity
            )) {
                Row row = new Row(activity, path, body);
                rows.add(row);
                ConnectionNetworks.Status status = status(row.path);
                String network = BandwidthSettings.pathNetwork(
                        activity,
                        row.path.key
                );
                // Status precedence: a checked row shows its known-speed target summary; otherwise
                // a missing or unavailable status wins. Next comes a saved network id that differs
                // from the current one, then a saved baseline, then "Not tested". For example, a
                // saved id "A" with a current id "B" gives "Network changed · test again". An
                // upload of zero or less shows as "unknown".
                row.status.setText(
                        row.known.isChecked()
                                ? BandwidthSettings.targetSummary(
                                activity,
                                row.path.key
                        )
                                :
                                status == null || !status.available
                                ? "Unavailable · connect in Android Settings"
                                : !network.isEmpty()
                                && !network.equals(status.networkId)
                                ? "Network changed · test again"
                                :
                                BandwidthSettings.pathConfigured(
                                        activity,
                                        row.path.key
                                )
                                ? "Saved · ↓ " + number(
                                BandwidthSettings.pathDownloadMbps(
                                        activity,
                                        row.path.key
                                )
                        ) + " Mb/s · ↑ " + (
                                BandwidthSettings.pathUploadMbps(
                                        activity,
                                        row.path.key
                                ) > 0
                                        ? number(
                                        BandwidthSettings.pathUploadMbps(
                                                activity,
                                                row.path.key
                                        )
                                ) + " Mb/s" : "unknown"
                        )
                                : "Not tested · connection usable"
                );
                // Each toggle recaptures or closes the draft through captureKnown; the initial
                // capture for a checked row is done explicitly just below, because setChecked ran
                // before this listener existed.
                row.known.setOnCheckedChangeListener(
                        (button, checked) -> captureKnown(row)
                );
                if (row.known.isChecked()) {
                    captureKnown(row);
                }
                android.text.TextWatcher manualChanged =
                        new android.text.TextWatcher() {
                            @Override
                            public void beforeTextChanged(
                                    CharSequence text,
                                    int start,
                                    int count,
                                    int after
                            ) {
                            }

                            @Override
                            public void onTextChanged(
                                    CharSequence text,
                                    int start,
                                    int before,
                                    int count
                            ) {
                                // A manual edit detaches the values from the tested route, so
                                // Apply no longer uses that route's network id.
                                row.measuredRoute = null;
                                // accept writes test values into these fields while testing is
                                // still true, so the guard keeps its own writes from replacing the
                                // result text with "Entered speeds".
                                if (!testing) {
                                    row.status.setText(
                                            "Entered speeds · tap Apply"
                                    );
                                }
                            }

                            @Override
                            public void afterTextChanged(
                                    android.text.Editable editable
                            ) {
                            }
                        };
                row.down.addTextChangedListener(manualChanged);
                row.up.addTextChangedListener(manualChanged);
                // A per-row test confirms just this row with nothing reported as skipped.
                row.sample.setOnClickListener(v -> confirm(
                        java.util.List.of(row),
                        0
                ));
            }

            // A combined test needs at least two rows, so the button and its status are hidden
            // otherwise.
            combined.setVisibility(rows.size() > 1 ? View.VISIBLE : View.GONE);
            combinedStatus.setVisibility(
                    rows.size() > 1 ? View.VISIBLE : View.GONE
            );
            combined.setOnClickListener(v -> confirmAvailable());
            TextView details = ConnectionUi.text(
                    activity,
                    "Automatic is uncapped. Saved estimates help route new "
                            + "transfers; they never enable a limit automatically. "
                            + "With Known connection speed enabled, each "
                            + "activity’s Standard+, Balanced, Performance or "
                            + "Beast Mode targets 25%, 50%, 75% or 99% of "
                            + "your entered speeds.\n\n"
                            + "Supported app traffic shares the budget on each "
                            + "connection. Either direction may be blank and "
                            + "stays uncapped. These targets cannot reserve "
                            + "bandwidth for other apps or exceed real network "
                            + "or server capacity.\n\n"
                            + "Known speed applies only to the current "
                            + "connection session. A reconnect, changed "
                            + "selection or app restart returns it to Automatic. "
                            + "Mobile-backed Wi-Fi varies too; choose a known "
                            + "speed only when you know it is stable.\n\n"
                            + "Tests start only with your approval and can use "
                            + "mobile data. Results are samples. Apply saves "
                            + "routing estimates when Known connection speed "
                            + "is off; a blank download clears that estimate.",
                    13,
                    BrowserActivity.MUTED
            );
            details.setTag("connection-setup.details");
            ConnectionUi.disclosure(
                    activity,
                    body,
                    "About speeds",
                    details
            );

            ScrollView scroll = new ScrollView(activity);
            scroll.addView(body);
            // Apply gets a null listener here and its real click handler in the show listener.
            // This stops AlertDialog's automatic dismiss, so apply can keep the dialog open on
            // invalid input and dismiss it only after saving.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Test speed")
                    .setView(scroll)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Apply", null)
                    .create();
            dialog.setOnShowListener(shown -> {
                ConnectionUi.styleDialog(activity, dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(v -> apply());
            });
            // Runs on every dismissal, whether from Cancel, a successful Apply or activity
            // destruction. It marks the dialog closed, cancels any running test, closes drafts
            // still owned by rows, releases the lease and unregisters the lifecycle callbacks.
            // Drafts already saved were nulled in apply, so they are not closed here.
            dialog.setOnDismissListener(closed -> {
                this.closed = true;
                cancelled.set(true);
                for (Row row : rows) {
                    if (row.knownDraft != null) {
                        row.knownDraft.close();
                    }
                }
                release();
                activity.getApplication()
                        .unregisterActivityLifecycleCallbacks(this);
            });
        }

        /**
         * The old draft is always closed first, so repeated toggles never hold two bindings. A new
         * one is captured only when checked. If capture throws, knownDraft stays null and Apply
         * later refuses with "Connection changed".
         */
        void captureKnown(Row row) {
            if (row.knownDraft != null) {
                row.knownDraft.close();
                row.knownDraft = null;
            }
            if (!row.known.isChecked()) {
                return;
            }
            try {
                row.knownDraft = BandwidthSettings.capturePath(
                        activity,
                        row.path.key,
                        networks
                );
            } catch (Exception ignored) {
                row.status.setText("Connect this selected network before "
                        + "setting a known speed.");
            }
        }

        void show() {
            // The lease is retained before the dialog appears, and the callbacks are registered so
            // a later pause or stop can cancel tests.
            lease = networks.retain();
            activity.getApplication()
                    .registerActivityLifecycleCallbacks(this);
            dialog.show();
        }

        /**
         * Only rows whose live status is both selected and available are offered. For example,
         * with three rows and two available, confirm receives those two and skipped = 1, and the
         * prompt reads "Test 2 available connections?" with "1 unavailable connection skipped".
         */
        void confirmAvailable() {
            java.util.List<Row> ready = new java.util.ArrayList<>();
            for (Row row : rows) {
                ConnectionNetworks.Status status = status(row.path);
                if (status != null && status.selected && status.available) {
                    ready.add(row);
                }
            }
            if (ready.isEmpty()) {
                combinedStatus.setText(
                        "No selected connections are available · connect one first"
                );
                return;
            }
            confirm(ready, rows.size() - ready.size());
        }

        void confirm(java.util.List<Row> targets, int skipped) {
            // Silently ignores a request while closed, backgrounded or already testing, or when
            // given no targets.
            if (closed || !foreground || testing || targets.isEmpty()) {
                return;
            }
            int count = targets.size();
            // The label-based title is used only for exactly one target with nothing skipped. The
            // data estimate scales with the count: two targets read "Uses up to 50 MB total (25 MB
            // per connection)".
            AlertDialog confirm = new AlertDialog.Builder(activity)
                    .setTitle(count > 1 || skipped > 0
                            ? "Test " + count + " available connection"
                            + (count == 1 ? "" : "s") + "?"
                            : "Test " + ConnectionSummary
                            .label(targets.get(0).path) + " speed?")
                    .setMessage(targetNames(targets)
                            + (skipped > 0
                            ? "\n" + skipped + " unavailable connection"
                            + (skipped == 1 ? "" : "s") + " skipped" : "")
                            + "\n\nUses up to " + (count * 25) + " MB"
                            + (count > 1
                            ? " total (25 MB per connection)" : "")
                            + ". Cloudflare receives the tested IP address"
                            + (count > 1 ? "es" : "")
                            + ". Paid mobile or tethering data may be used."
                            + "\n\nDownloads pause. Uploads, Cast and sharing "
                            + "stop. Page connections close; reload or resume "
                            + "afterwards.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Test speed",
                            (prompt, which) -> run(targets))
                    .create();
            confirm.setOnShowListener(shown ->
                    ConnectionUi.styleDialog(activity, confirm));
            confirm.show();
        }

        void run(java.util.List<Row> targets) {
            // The guards are re-checked because the confirmation can be answered after the
            // activity paused, the dialog closed or another test began.
            if (closed || !foreground || testing || activity.isDestroyed()) {
                return;
            }
            Map<String, ConnectionNetworks.Route> routes =
                    new LinkedHashMap<>();
            Map<String, SpeedProbe.ConnectionFactory> factories =
                    new LinkedHashMap<>();
            // All routes are resolved before any service is stopped, so one unresolvable route
            // aborts the whole test and leaves other traffic untouched.
            try {
                for (Row row : targets) {
                    ConnectionNetworks.Route route =
                            networks.routeFor(row.path);
                    routes.put(row.path.key, route);
                    factories.put(row.path.key, route.probeFactory());
                }
            } catch (Exception unavailable) {
                for (Row row : targets) {
                    row.status.setText(
                            "Connection unavailable · connect it first"
                    );
                }
                return;
            }
            // Pauses downloads, stops uploads, Cast and sharing, and closes proxy connections,
            // matching what the confirmation prompt announced.
            SegmentedDownloadService.pauseAll(activity);
            UploadService.stopAll(activity);
            CastRelayService.stop(activity);
            HotspotSharingService.stop(
                    activity,
                    "Sharing stopped for the speed test. Start sharing again "
                            + "afterwards."
            );
            BrowserRuntime runtime = BrowserRuntime.get();
            if (runtime.proxy != null) {
                runtime.proxy.disconnectAll();
            }
            if (activity instanceof DownloadSettingsDialog.SampleHost) {
                ((DownloadSettingsDialog.SampleHost) activity)
                        .onSampleStarted();
            }
            // Reset here because an earlier pause or stop may have left the flag set; controls are
            // disabled for the whole run.
            cancelled.set(false);
            testing = true;
            enabled(false);
            for (Row row : targets) {
                row.status.setText("Testing…");
            }
            if (targets.size() > 1) {
                combinedStatus.setText("Testing together…");
            }
            // A fresh executor per run, shut down in the finally block once its single task ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    if (targets.size() == 1) {
                        Row row = targets.get(0);
                        SpeedProbe.Result result = SpeedProbe.measure(
                                cancelled,
                                (message, value) ->
                                        progress(List.of(row), message),
                                factories.get(row.path.key)
                        );
                        // Re-checks the route after measuring, so a connection that dropped
                        // mid-test throws and is reported through the failure branch instead of
                        // being accepted.
                        routes.get(row.path.key).checkAvailable();
                        main.post(() -> accept(
                                targets,
                                routes,
                                Map.of(row.path.key, result),
                                null
                        ));
                    } else {
                        // Measures all targets together from the factories keyed by path key;
                        // per-row results come back in result.paths under the same keys.
                        SpeedProbe.CombinedResult result =
                                SpeedProbe.measureCombined(
                                        factories,
                                        cancelled,
                                        (message, perPath,
                                         value) ->
                                                progress(targets, message)
                                );
                        for (ConnectionNetworks.Route route
                                : routes.values()) {
                            route.checkAvailable();
                        }
                        main.post(() -> accept(
                                targets,
                                routes,
                                result.paths,
                                result
                        ));
                    }
                } catch (Exception failed) {
                    main.post(() -> {
                        if (closed || activity.isDestroyed()) return;
                        for (Row row : targets) {
                            row.status.setText(
                                    "Test unavailable or cancelled · try again"
                            );
                        }
                        if (targets.size() > 1) {
                            combinedStatus.setText(
                                    "Combined test not completed"
                            );
                        }
                    });
                } finally {
                    executor.shutdown();
                    // Posted after the success or failure post, and the Handler runs posts in
                    // order, so accept still sees testing as true. The host activity is told the
                    // sample finished even when the dialog has closed.
                    main.post(() -> {
                        testing = false;
                        if (!activity.isDestroyed()
                                && activity instanceof
                                DownloadSettingsDialog.SampleHost) {
                            ((DownloadSettingsDialog.SampleHost) activity)
                                    .onSampleFinished();
                        }
                        if (!closed && !activity.isDestroyed()) {
                            enabled(true);
                        }
                    });
                }
            });
        }

        /**
         * Called from the worker thread, so the update is posted; probe messages have "Measuring"
         * replaced with "Testing" and an ellipsis appended.
         */
        void progress(java.util.List<Row> targets, String message) {
            main.post(() -> {
                if (closed || activity.isDestroyed()) return;
                String value = message.replace("Measuring", "Testing") + "…";
                for (Row row : targets) row.status.setText(value);
                if (targets.size() > 1) {
                    combinedStatus.setText(value);
                }
            });
        }

        void accept(
                java.util.List<Row> targets,
                Map<String, ConnectionNetworks.Route> routes,
                Map<String, SpeedProbe.Result> results,
                SpeedProbe.CombinedResult combinedResult
        ) {
            if (closed || activity.isDestroyed()) return;
            // All-or-nothing: the result is accepted only if the test was not cancelled and the
            // activity is still in the foreground. Each target also needs a live route and
            // download and upload values within 0.1–10,000 Mb/s. For example, download 50 with
            // upload 0.05 rejects the whole test, combined rows included.
            boolean completed = !cancelled.get() && foreground;
            for (Row row : targets) {
                SpeedProbe.Result result = results.get(row.path.key);
                completed &= routeAvailable(routes.get(row.path.key))
                        && result != null
                        && valid(result.downloadMbps)
                        && valid(result.uploadMbps);
            }
            if (!completed) {
                for (Row row : targets) {
                    row.status.setText(
                            "Network changed or test cancelled · test again"
                    );
                }
                if (combinedResult != null) {
                    combinedStatus.setText("Combined result not applied");
                }
                return;
            }
            for (Row row : targets) {
                SpeedProbe.Result result = results.get(row.path.key);
                row.down.setText(number(result.downloadMbps));
                row.up.setText(number(result.uploadMbps));
                // Assigned after the two setText calls, because those fire the text watcher, which
                // clears measuredRoute.
                row.measuredRoute = routes.get(row.path.key);
                row.status.setText(
                        "↓ " + number(result.downloadMbps) + " Mb/s · "
                                + "↑ " + number(result.uploadMbps) + " Mb/s\n"
                                + "Tested now · tap Apply"
                );
            }
            if (combinedResult != null) {
                combinedStatus.setText(
                        "Together · ↓ "
                                + number(combinedResult.downloadMbps)
                                + " Mb/s · ↑ "
                                + number(combinedResult.uploadMbps)
                                + " Mb/s\n"
                                + targetNames(targets)
                                + " · tap Apply"
                );
            }
        }

        /**
         * Apply works in three passes: it checks that tested routes are still live, then parses
         * and validates every row into parsed, and only then saves. So invalid input or a changed
         * connection on any row leaves all settings untouched.
         */
        void apply() {
            if (closed || testing || !foreground || activity.isDestroyed()) {
                return;
            }
            List<double[]> parsed = new ArrayList<>();
            for (Row row : rows) {
                if (row.measuredRoute != null
                        && !routeAvailable(row.measuredRoute)) {
                    row.status.setText("Network changed · test again or "
                            + "enter speeds");
                    return;
                }
            }
            for (Row row : rows) {
                // A known row needs a draft whose captured identity still matches the current one;
                // otherwise the user must re-toggle to recapture.
                if (row.known.isChecked()
                        && (row.knownDraft == null
                        || !row.knownDraft.identity().equals(
                                row.knownDraft.currentIdentity()))) {
                    row.status.setText("Connection changed · review "
                            + "Known connection speed again.");
                    return;
                }
                try {
                    String rawDown = row.down.getText().toString().trim();
                    String rawUp = row.up.getText().toString().trim();
                    // Blank fields count as 0, while non-blank ones must be numbers within
                    // 0.1–10,000. Unparseable text makes parseDouble throw the same
                    // NumberFormatException. For example, "0" typed explicitly fails, but a blank
                    // field passes.
                    double down = rawDown.isEmpty()
                            ? 0 : Double.parseDouble(rawDown);
                    double up = rawUp.isEmpty()
                            ? 0 : Double.parseDouble(rawUp);
                    if (!rawDown.isEmpty() && !valid(down)
                            || !rawUp.isEmpty() && !valid(up)
                            || row.known.isChecked() && down == 0 && up == 0) {
                        throw new NumberFormatException();
                    }
                    // An unchecked row with no download becomes null, meaning its baseline is
                    // cleared and any upload is dropped. A checked row keeps both values, so blank
                    // download with upload "20" saves [0, 20] as a known speed.
                    parsed.add(down == 0 && !row.known.isChecked()
                            ? null
                            : new double[]{down, up});
                } catch (NumberFormatException invalid) {
                    row.manual.setVisibility(View.VISIBLE);
                    row.down.setError("Use 0.1–10,000 Mb/s. Known speed "
                            + "needs at least one direction.");
                    return;
                }
            }
            // parsed has exactly one entry per row, null included, so index i matches rows.get(i).
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                double[] value = parsed.get(i);
                if (row.known.isChecked()) {
                    try {
                        BandwidthSettings.saveKnownCapacity(
                                activity,
                                row.path.key,
                                value[0],
                                value[1],
                                row.knownDraft
                        );
                        // Ownership passed to the saved setting, so the dismiss teardown must not
                        // close this draft.
                        row.knownDraft = null;
                    } catch (Exception stale) {
                        // Rows before this one are already saved, so the mode is re-synced and
                        // their handed-off drafts are recaptured so Apply can run again.
                        for (int j = 0; j < i; j++) {
                            captureKnown(rows.get(j));
                        }
                        BrowserRuntime.get().syncMode(activity);
                        row.status.setText(
                                "Connection changed · review Known connection "
                                        + "speed again."
                        );
                        return;
                    }
                } else {
                    // A row saved as an estimate drops any known capacity first, then clears or
                    // saves its baseline.
                    BandwidthSettings.clearKnownCapacity(
                            activity,
                            row.path.key
                    );
                    if (value == null) {
                        BandwidthSettings.clearPathBaseline(
                                activity,
                                row.path.key
                        );
                    } else {
                        ConnectionNetworks.Status status = status(row.path);
                        // Tested values are tied to the network they were measured on; manually
                        // entered ones use the current status, or an empty id when the path has no
                        // status.
                        String network = row.measuredRoute != null
                                ? row.measuredRoute.networkId
                                : status == null ? "" : status.networkId;
                        BandwidthSettings.savePathBaseline(
                                activity,
                                row.path.key,
                                value[0],
                                value[1],
                                network
                        );
                    }
                }
            }
            // The mode is synced once after all rows are saved; dismiss then runs the teardown
            // before the callback.
            BrowserRuntime.get().syncMode(activity);
            dialog.dismiss();
            if (applied != null) {
                applied.run();
            }
        }

        ConnectionNetworks.Status status(
                ConnectionSelection.Path path
        ) {
            // Scans the current snapshot, comparing paths with ==, and returns null when the path
            // has no entry.
            for (ConnectionNetworks.Status status : networks.snapshot()) {
                if (status.path == path) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Turns checkAvailable's exception into false; a null route counts as unavailable.
         */
        boolean routeAvailable(ConnectionNetworks.Route route) {
            if (route == null) {
                return false;
            }
            try {
                route.checkAvailable();
                return true;
            } catch (Exception unavailable) {
                return false;
            }
        }

        /**
         * Joins row labels with " + " in target order, for prompts and the combined summary.
         */
        String targetNames(List<Row> targets) {
            return String.join(" + ", targets.stream()
                    .map(row -> ConnectionSummary.label(row.path))
                    .toArray(String[]::new));
        }

        /**
         * Covers every row, not only the tested ones, plus the combined button and Apply; Cancel
         * is left enabled, so a test can still be abandoned.
         */
        void enabled(boolean enabled) {
            for (Row row : rows) {
                row.down.setEnabled(enabled);
                row.up.setEnabled(enabled);
                row.sample.setEnabled(enabled);
                row.known.setEnabled(enabled);
            }
            combined.setEnabled(enabled);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(enabled);
        }

        void release() {
            // Safe to call repeatedly: stop and dismiss both call it, and only the first call
            // closes the lease.
            ConnectionNetworks.Lease held = lease;
            if (held != null) {
                held.close();
                lease = null;
            }
        }

        @Override
        public void onActivityStarted(Activity entered) {
            if (entered == activity) {
                foreground = true;
                // A restart re-retains the lease released on stop, unless the dialog has already
                // closed.
                if (!closed && lease == null) {
                    lease = networks.retain();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity resumed) {
            if (resumed == activity) {
                foreground = true;
            }
        }

        @Override
        public void onActivityPaused(Activity paused) {
            // Pausing cancels a running test but keeps the lease; stopping also releases it.
            if (paused == activity) {
                foreground = false;
                cancelled.set(true);
            }
        }

        @Override
        public void onActivityStopped(Activity stopped) {
            if (stopped == activity) {
                foreground = false;
                cancelled.set(true);
                release();
            }
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) {
                // Dismissing runs the dismiss listener, which performs the full teardown.
                dialog.dismiss();
            }
        }

        @Override
        public void onActivityCreated(
                Activity created,
                Bundle state
        ) {
        }

        @Override
        public void onActivitySaveInstanceState(
                Activity saved,
                Bundle out
        ) {
        }
    }

    /**
     * Inclusive range 0.1–10,000 Mb/s; NaN and infinities fail Double.isFinite, so 0.1 passes and
     * 0.09 fails.
     */
    private static boolean valid(double mbps) {
        return Double.isFinite(mbps) && mbps >= 0.1 && mbps <= 10000;
    }

    /**
     * Formats to two decimals with the US locale, so the decimal point is one Double.parseDouble
     * accepts ("12.5" becomes "12.50"); zero or negative gives an empty field.
     */
    private static String number(double mbps) {
        return mbps > 0
                ? String.format(java.util.Locale.US, "%.2f", mbps)
                : "";
    }
}
