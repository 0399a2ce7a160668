/*
 * Shows the download screen and keeps it current by polling. onResume posts poll, and refresh runs
 * both repository reads on the single worker thread, then posts the results to the main handler,
 * where render fills the History and Saved files lists and arms the next poll a second later. The
 * generation token and the querying flag keep reads from overlapping and drop results that arrive
 * after a pause. User actions go through change, which runs them on the worker, toasts any message
 * and starts a fresh read. Rows are kept per download id in two ordered maps, so their views are
 * reused.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads: History with progress and per-download actions, Saved files with the download
 * folder, New download by link, settings and diagnostics. Built in code like UploadsActivity.
 */
public final class DownloadsActivity extends FragmentActivity
        implements DownloadSettingsDialog.SampleHost {
    /** Request code for choosing the Downloads folder below API 29. */
    private static final int CHOOSE_FOLDER = 82;
    private static final int NAVY = BrowserActivity.NAVY, CARD = BrowserActivity.CARD;
    private static final int MINT = BrowserActivity.MINT, WHITE = BrowserActivity.WHITE;
    private static final int MUTED = BrowserActivity.MUTED;

    /**
     * All view updates and poll scheduling go through this main-thread handler, and onDestroy
     * clears everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One thread, so repository reads and changes run in the order they were asked for. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One shared Runnable instance, so removeCallbacks(poll) can cancel whichever poll is pending.
     */
    private final Runnable poll = this::refresh;
    /**
     * Insertion order matches display order, which fill relies on when it compares the key order
     * with the new ids.
     */
    private final Map<Long, DownloadRow> rows = new LinkedHashMap<>();
    private final Map<Long, DownloadRow> savedRows = new LinkedHashMap<>();
    /** Saved files are read through a repository of their own, so History keeps its speed samples. */
    private DownloadRepository repository, savedRepository;
    private BrowserCastController cast;
    private ConnectionStatusView status;
    private LinearLayout settings, list, savedList;
    private TextView budget, summary, empty, savedEmpty, location, error;
    private Button settingsButton, modeButton, chooseFolder;
    /**
     * Entries from the last successful render; clearHistory reads them, and before the first
     * render the empty list makes it report nothing to clear.
     */
    private List<DownloadRepository.Entry> history = List.of();
    /** generation changes on every resume and pause, so reads started before are dropped. */
    private int generation;
    /**
     * querying is true while a read is in flight and blocks a second refresh until the result is
     * posted back.
     */
    private boolean querying, resumed, destroyed;

    @Override public void onCreate(Bundle saved) {
        // The theme is applied before super.onCreate and before buildScreen creates any view.
        BrowserTheme.apply(this);
        super.onCreate(saved);
        repository = new DownloadRepository(getApplicationContext());
        savedRepository = new DownloadRepository(getApplicationContext());
        cast = new BrowserCastController(this, null);
        buildScreen();
        // System back goes through goBack, so an open settings card closes before the activity
        // finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goBack(); }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        ConnectionChanges.onActivityStarted(this);
        cast.onStart();
    }

    @Override protected void onStop() {
        cast.onStop();
        ConnectionChanges.onActivityStopped(this);
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Any read started before this point carries an older token, and its result is dropped.
        generation++;
        // A dropped read returns before it clears querying, so the flag is cleared here; otherwise
        // refresh would never run again after a pause.
        querying = false;
        SegmentedDownloadService.recoverPending(this);
        refreshConfiguration();
        // Removing before posting leaves exactly one poll pending.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    @Override protected void onPause() {
        resumed = false;
        // Invalidates an in-flight read, so its result is never rendered while paused.
        generation++;
        main.removeCallbacks(poll);
        // Only the History repository's speeds are reset; savedRepository is left alone.
        repository.resetSpeeds();
        super.onPause();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // A null token removes every pending callback and message, including poll and any queued
        // result posts.
        main.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the running task and discards queued ones; posts that still
        // arrive return early because destroyed is set.
        worker.shutdownNow();
        cast.close();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful folder pick with a Uri is handled; the intent's flags are passed on
        // together with the Uri.
        if (request != CHOOSE_FOLDER || result != RESULT_OK || data == null || data.getData() == null) return;
        change(() -> {
            // The folder is stored and completed downloads are reconciled on the worker, and the
            // returned text is shown as a toast.
            DownloadLibrary.selectFolder(this, data.getData(), data.getFlags());
            DownloadLibrary.reconcileCompleted(this);
            return "Downloads folder chosen.";
        });
    }

    private void buildScreen() {
        LinearLayout root = ConnectionUi.screen(this, "downloads.screen", "Downloads", this::goBack);
        // The cast relies on the screen's first child being its header row.
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        settingsButton = ConnectionUi.button(this, "Settings", false);
        settingsButton.setContentDescription("Download settings");
        settingsButton.setOnClickListener(view -> setSettings(settings.getVisibility() != View.VISIBLE));
        // -2 is WRAP_CONTENT, so the button keeps its natural size at the end of the header.
        header.addView(settingsButton, new LinearLayout.LayoutParams(-2, -2));
        ImageButton castButton = BrowserUi.icon(this, R.drawable.ic_cast, "Cast controls");
        castButton.setOnClickListener(view -> cast.show());
        header.addView(castButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = ConnectionUi.column(this);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll view take all space below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The status view opens the connections dialog, which refreshes the configuration text
        // when it closes.
        status = new ConnectionStatusView(this, () -> ConnectionsDialog.show(this,
                this::refreshConfiguration), PerformanceTuning.Workload.DOWNLOAD);
        ConnectionUi.add(content, status, 0);
        LinearLayout actions = pair(ConnectionUi.button(this, "New download", true),
                modeButton = ConnectionUi.button(this, "Download mode", false));
        // Child 0 is the New download button; the dialog's callback triggers an immediate read so
        // a new download shows without waiting for the next poll.
        actions.getChildAt(0).setOnClickListener(view ->
                DirectDownloadDialog.show(this, this::refreshNow));
        modeButton.setTag("downloads.mode");
        modeButton.setOnClickListener(view -> BrowsingModeDialog.show(this,
                PerformanceTuning.Workload.DOWNLOAD, this::refreshConfiguration));
        ConnectionUi.add(content, actions, 12);

        settings = ConnectionUi.card(this, content);
        Button connections = ConnectionUi.button(this, "Connections", false);
        connections.setTag("downloads.connections");
        connections.setOnClickListener(view -> ConnectionsDialog.show(this, this::refreshConfiguration));
        Button test = ConnectionUi.button(this, "Test speed", false);
        test.setOnClickListener(view -> DownloadSettingsDialog.show(this, this::refreshConfiguration));
        ConnectionUi.add(settings, pair(connections, test), 8);
        budget = ConnectionUi.text(this, "", 13, MUTED);
        ConnectionUi.add(settings, budget, 8);
        Button background = ConnectionUi.button(this, "Background transfers", false);
        background.setOnClickListener(view -> BackgroundTransfersHelp.show(this));
        Button diagnostics = ConnectionUi.button(this, "Diagnostics", false);
        diagnostics.setOnClickListener(view -> DownloadDiagnostics.show(this));
        ConnectionUi.add(settings, pair(background, diagnostics), 8);
        // The settings card starts hidden and is toggled by the Settings button.
        setSettings(false);

        LinearLayout historyHeader = new LinearLayout(this);
        historyHeader.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Weight 1 on the title pushes the Clear history button to the far end.
        historyHeader.addView(ConnectionUi.title(this, "History"), new LinearLayout.LayoutParams(0, -2, 1));
        Button clear = ConnectionUi.button(this, "Clear history", false);
        clear.setOnClickListener(view -> clearHistory());
        historyHeader.addView(clear);
        ConnectionUi.add(content, historyHeader, 18);
        summary = ConnectionUi.text(this, "", 13, MUTED);
        ConnectionUi.add(content, summary, 4);
        error = ConnectionUi.text(this, "", 13, BrowserUi.WARNING);
        ConnectionUi.add(content, error, 4);
        empty = ConnectionUi.text(this, "No downloads yet", 16, MUTED);
        empty.setTag("downloads.empty");
        ConnectionUi.add(content, empty, 8);
        list = ConnectionUi.column(this);
        ConnectionUi.add(content, list, 0);

        LinearLayout savedHeader = new LinearLayout(this);
        savedHeader.setGravity(android.view.Gravity.CENTER_VERTICAL);
        savedHeader.addView(ConnectionUi.title(this, "Saved files"), new LinearLayout.LayoutParams(0, -2, 1));
        Button folder = ConnectionUi.button(this, "Open folder", false);
        folder.setOnClickListener(view -> openFolder());
        savedHeader.addView(folder);
        ConnectionUi.add(content, savedHeader, 24);
        location = ConnectionUi.text(this, "", 13, MUTED);
        ConnectionUi.add(content, location, 4);
        chooseFolder = ConnectionUi.button(this, "Choose Downloads", false);
        chooseFolder.setOnClickListener(view -> {
            try {
                // The folder picker is only offered when DownloadLibrary says a folder is still
                // needed (see render).
                startActivityForResult(DownloadLibrary.selectFolderIntent(), CHOOSE_FOLDER);
            } catch (ActivityNotFoundException missing) {
                toast("No folder picker is available on this phone.");
            }
        });
        ConnectionUi.add(content, chooseFolder, 8);
        savedEmpty = ConnectionUi.text(this, "No saved files yet", 16, MUTED);
        ConnectionUi.add(content, savedEmpty, 8);
        savedList = ConnectionUi.column(this);
        ConnectionUi.add(content, savedList, 0);
        setContentView(root);
    }

    private void goBack() {
        // The first back press closes the settings card, and a later one finishes the activity.
        if (settings.getVisibility() == View.VISIBLE) setSettings(false);
        else finish();
    }

    private void setSettings(boolean enabled) {
        settings.setVisibility(enabled ? View.VISIBLE : View.GONE);
        settingsButton.setSelected(enabled);
        settingsButton.setContentDescription(enabled ? "Close download settings" : "Download settings");
    }

    private void refreshConfiguration() {
        set(budget, DownloadSettingsDialog.description(this, PerformanceTuning.Workload.DOWNLOAD));
        modeButton.setContentDescription("Download mode · "
                + BandwidthSettings.mode(this, PerformanceTuning.Workload.DOWNLOAD).label);
        status.refresh();
    }

    private void refreshNow() {
        // The pending poll is cancelled first; if a read is already in flight, refresh returns at
        // once and that read's result arms the next poll.
        main.removeCallbacks(poll);
        refresh();
    }

    /** Reads History and Saved files on the worker; the next poll is armed from the result. */
    private void refresh() {
        // Skips while paused, destroyed or already reading, so at most one read runs at a time.
        if (!resumed || destroyed || querying) return;
        refreshConfiguration();
        // Retries backup deletions on the main thread on every poll.
        BackupDeletes.retry(this);
        querying = true;
        // Captured so the result can tell whether a pause or resume happened while it was being
        // read.
        int token = generation;
        worker.execute(() -> {
            // If query succeeds but querySavedFiles throws, all is set and savedFiles stays null;
            // the null check below treats that as a failure too.
            DownloadRepository.Result all = null, savedFiles = null;
            try {
                all = repository.query();
                savedFiles = savedRepository.querySavedFiles();
            } catch (RuntimeException ignored) {
                // Shown below as waiting for updates.
            }
            // Final copies, so the main-thread lambda can capture them.
            DownloadRepository.Result result = all, files = savedFiles;
            main.post(() -> {
                // A stale result is dropped without clearing querying or arming a poll; onResume
                // restarts both.
                if (destroyed || !resumed || token != generation) return;
                querying = false;
                // On failure the old rows stay on screen and only the summary text changes.
                if (result == null || files == null) set(summary, "Waiting for download updates");
                else render(result, files);
                // The next poll is timed from the result, not from the start, so reads never
                // overlap and a slow read stretches the interval.
                main.postDelayed(poll, 1_000L);
            });
        });
    }

    private void render(DownloadRepository.Result result, DownloadRepository.Result files) {
        history = result.entries;
        int active = 0;
        // The active count feeds the summary; zero active gives an empty summary.
        for (DownloadRepository.Entry entry : history) if (entry.active()) active++;
        set(summary, active > 0 ? active + " active" : "");
        // Examples: errors "A" and "B" give "A\nB"; "A" and "A" give "A"; "" and "B" give "B" with
        // no leading line break.
        String problems = result.error + (files.error.isEmpty() || files.error.equals(result.error)
                ? "" : (result.error.isEmpty() ? "" : "\n") + files.error);
        set(error, problems);
        error.setVisibility(problems.isEmpty() ? View.GONE : View.VISIBLE);
        empty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        fill(list, rows, history, false);
        set(location, DownloadLibrary.locationLabel(this));
        chooseFolder.setVisibility(DownloadLibrary.needsFolderSelection(this) ? View.VISIBLE : View.GONE);
        savedEmpty.setVisibility(files.entries.isEmpty() ? View.VISIBLE : View.GONE);
        fill(savedList, savedRows, files.entries, true);
    }

    /** Reuses rows by id and rebuilds the list only when the ids or their order change. */
    private void fill(LinearLayout target, Map<Long, DownloadRow> byId,
                      List<DownloadRepository.Entry> entries, boolean savedFile) {
        List<Long> ids = new ArrayList<>();
        for (DownloadRepository.Entry entry : entries) ids.add(entry.id);
        // Compares ordered keys with ordered ids; [3, 5] against [5, 3] is a change in order and
        // rebuilds the list.
        if (!new ArrayList<>(byId.keySet()).equals(ids)) {
            Map<Long, DownloadRow> old = new LinkedHashMap<>(byId);
            byId.clear();
            target.removeAllViews();
            for (DownloadRepository.Entry entry : entries) {
                // Existing row objects are reused by id, so only views of new ids are created.
                DownloadRow row = old.get(entry.id);
                if (row == null) row = new DownloadRow(savedFile);
                byId.put(entry.id, row);
                ConnectionUi.add(target, row.container, 12);
            }
        }
        // Every entry is updated on every call, whether or not the list was rebuilt.
        for (DownloadRepository.Entry entry : entries) byId.get(entry.id).update(entry);
    }

    /** Finished history is cleared, or unfinished downloads removed, as the user chooses. */
    private void clearHistory() {
        // An entry can land in both sets if both checks accept it.
        Set<Long> completed = new HashSet<>(), unfinished = new HashSet<>();
        for (DownloadRepository.Entry entry : history) {
            if (entry.historyClearable()) completed.add(entry.id);
            if (entry.unfinishedHistoryClearable()) unfinished.add(entry.id);
        }
        if (completed.isEmpty() && unfinished.isEmpty()) {
            toast("There is no history to clear.");
            return;
        }
        // Counts are shown even when one side is zero.
        String[] choices = {"Finished downloads (" + completed.size() + ")",
                "Unfinished downloads (" + unfinished.size() + ")"};
        new AlertDialog.Builder(this)
                .setTitle("Clear history")
                .setItems(choices, (dialog, which) -> {
                    // Each choice fills only its own set, and the other stays empty.
                    Set<Long> finished = which == 0 ? completed : Set.of();
                    Set<Long> removals = which == 1 ? unfinished : Set.of();
                    // Choosing a side with zero entries does nothing, with no message.
                    if (finished.isEmpty() && removals.isEmpty()) return;
                    change(() -> {
                        DownloadRepository.ClearResult cleared = repository.clearHistory(finished, removals);
                        if (!cleared.error.isEmpty()) return cleared.error;
                        // Example: 2 removed with 1 removal requested reads "2 removed, 1 removal
                        // requested."; with none requested it reads "2 removed.".
                        return which == 0 ? cleared.cleared + " cleared from history."
                                : cleared.removed + " removed"
                                + (cleared.removalRequested > 0 ? ", " + cleared.removalRequested
                                + " removal requested" : "") + ".";
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Publishes waiting files again, then opens the folder (or a picker inside it). */
    private void openFolder() {
        change(() -> {
            // Reconciling runs on the worker first; the intent is then started on the main thread,
            // which is posted before change posts its refresh.
            DownloadLibrary.reconcileCompleted(this);
            main.post(() -> {
                if (destroyed) return;
                Intent view = DownloadLibrary.viewFolderIntent(this);
                try {
                    // A null intent is treated like a missing handler, so the browse fallback is
                    // tried.
                    if (view == null) throw new ActivityNotFoundException();
                    startActivity(view);
                } catch (ActivityNotFoundException | SecurityException missing) {
                    try {
                        startActivity(DownloadLibrary.browseFolderIntent(this));
                    } catch (ActivityNotFoundException | SecurityException none) {
                        toast("No file manager can open the download folder.");
                    }
                }
            });
            // An empty message means change shows no toast but still refreshes.
            return "";
        });
    }

    private void open(long id, boolean chooser) {
        worker.execute(() -> {
            // The intent is built on the worker because it goes through the repository; a null
            // intent means the file cannot be opened yet.
            Intent intent = chooser ? repository.openWithIntent(id) : repository.openIntent(id);
            main.post(() -> {
                if (destroyed) return;
                if (intent == null) {
                    toast("This file is not available to open yet.");
                    return;
                }
                try {
                    // With chooser set, the system chooser is shown even if one app is the
                    // default.
                    startActivity(chooser ? Intent.createChooser(intent, "Open with") : intent);
                } catch (ActivityNotFoundException missing) {
                    toast("No app on this phone can open this file.");
                }
            });
        });
    }

    private void deleteBackup(long id) {
        // Deletion runs only after the positive button; an empty result means success, so no toast
        // is shown.
        new AlertDialog.Builder(this).setTitle("Delete this server backup?")
                .setMessage("Removes both server copies. The file saved on this phone stays. A download still using the backup will stop.")
                .setNegativeButton("Keep backup", null)
                .setPositiveButton("Delete backup", (dialog, option) -> change(() ->
                        SegmentedDownloadService.deleteBackup(this, id) ? ""
                                : "The backup could not be deleted. Try again."))
                .show();
    }

    /** Runs a change on the worker, shows its message (if any) and rereads the lists. */
    private void change(ThrowingSupplier action) {
        // After destroy no action is queued, because the worker has been shut down.
        if (destroyed) return;
        worker.execute(() -> {
            String message;
            try {
                message = action.get();
            } catch (Exception failed) {
                // The exception's message is shown as is, with a fixed text when it has none.
                message = failed.getMessage() == null ? "This download could not be changed." : failed.getMessage();
            }
            // Final copy, so the main-thread lambda can capture it.
            String shown = message;
            main.post(() -> {
                if (destroyed) return;
                if (!shown.isEmpty()) toast(shown);
                // Every change, successful or not, ends with an immediate reread of both lists.
                refreshNow();
            });
        });
    }

    /**
     * Lets actions throw checked exceptions; change turns them into a toast.
     */
    private interface ThrowingSupplier {
        String get() throws Exception;
    }

    /**
     * When a sample starts, every upload is stopped through UploadService.
     */
    @Override public void onSampleStarted() { UploadService.stopAll(this); }

    @Override public void onSampleFinished() {
        // After a sample, the configuration text and lists are refreshed unless the activity is
        // gone.
        if (!destroyed) { refreshConfiguration(); refreshNow(); }
    }

    /** Views for one download; current holds the latest entry that the buttons act on. */
    private final class DownloadRow {
        final LinearLayout container = ConnectionUi.column(DownloadsActivity.this);
        final TextView name = ConnectionUi.text(DownloadsActivity.this, "", 17, WHITE);
        final TextView state = ConnectionUi.text(DownloadsActivity.this, "", 13, MINT);
        final TextView amount = ConnectionUi.text(DownloadsActivity.this, "", 15, WHITE);
        final TextView speed = ConnectionUi.text(DownloadsActivity.this, "", 18, MINT);
        final TextView time = ConnectionUi.text(DownloadsActivity.this, "", 13, MUTED);
        final TextView detail = ConnectionUi.text(DownloadsActivity.this, "", 13, MUTED);
        final ProgressBar bar = new ProgressBar(DownloadsActivity.this, null,
                android.R.attr.progressBarStyleHorizontal);
        final Button pause = button("Pause"), resume = button("Resume"), cancel = button("Cancel");
        final Button open = button("Open"), openWith = button("Open with"), castFile = button("Cast file");
        /**
         * Set by update; the click listeners read it at click time, so they act on the most recent
         * entry.
         */
        DownloadRepository.Entry current;
        final BackupRowView backup = new BackupRowView(DownloadsActivity.this, () -> {
            // Guards clicks that come before the first update.
            if (current != null) deleteBackup(current.id);
        });
        final boolean savedFile;

        DownloadRow(boolean savedFile) {
            this.savedFile = savedFile;
            container.setPadding(dp(16), dp(16), dp(16), dp(16));
            container.setBackground(BrowserUi.shape(DownloadsActivity.this, CARD, 18));
            name.setMaxLines(3);
            name.setEllipsize(TextUtils.TruncateAt.END);
            ConnectionUi.add(container, name, 0);
            ConnectionUi.add(container, state, 6);
            // Progress runs 0 to 1000, so a percent is scaled by 10; 42% becomes 420.
            bar.setMax(1000);
            bar.setProgressTintList(ColorStateList.valueOf(BrowserUi.resolve(DownloadsActivity.this, MINT)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(6));
            params.topMargin = dp(12);
            container.addView(bar, params);
            ConnectionUi.add(container, amount, 8);
            ConnectionUi.add(container, speed, 4);
            ConnectionUi.add(container, time, 4);
            ConnectionUi.add(container, detail, 4);
            ConnectionUi.add(container, pair(pause, resume), 8);
            ConnectionUi.add(container, cancel, 8);
            ConnectionUi.add(container, pair(open, openWith), 8);
            ConnectionUi.add(container, castFile, 8);
            ConnectionUi.add(container, backup.view, 8);
            // Pause returns false when not possible, and that result becomes the toast text.
            pause.setOnClickListener(view -> change(() -> repository.pause(current.id) ? ""
                    : "This download cannot be paused now."));
            resume.setOnClickListener(view -> change(() -> {
                SegmentedDownloadService.resume(DownloadsActivity.this, current.id);
                return "";
            }));
            cancel.setOnClickListener(view -> change(() -> repository.cancel(current.id) ? ""
                    : "This download could not be cancelled."));
            open.setOnClickListener(view -> open(current.id, false));
            openWith.setOnClickListener(view -> open(current.id, true));
            // Casting starts at once on the main thread, with an empty MIME hint.
            castFile.setOnClickListener(view -> cast.castDownload(current.id, current.filename, ""));
        }

        void update(DownloadRepository.Entry entry) {
            current = entry;
            set(name, BrowserPolicy.safeText(entry.filename, 110));
            set(state, entry.statusLabel());
            // A negative percent means no progress can be computed, and the bar turns
            // indeterminate below.
            int percent = DownloadProgress.percent(entry.downloadedBytes, entry.totalBytes);
            set(amount, entry.totalBytes >= 0
                    ? DownloadProgress.bytes(entry.downloadedBytes) + " / " + DownloadProgress.bytes(entry.totalBytes)
                    : DownloadProgress.bytes(entry.downloadedBytes) + " · size unknown");
            // The bar appears only on active History rows, never on saved-file rows.
            bar.setVisibility(entry.active() && !savedFile ? View.VISIBLE : View.GONE);
            bar.setIndeterminate(percent < 0);
            if (percent >= 0) bar.setProgress(percent * 10);
            boolean transferring = entry.transferring() && !savedFile;
            speed.setVisibility(transferring ? View.VISIBLE : View.GONE);
            set(speed, entry.recentBytesPerSecond >= 0
                    ? DownloadProgress.speed(entry.recentBytesPerSecond)
                    + (entry.connections > 1 ? " · " + entry.connections + " connections" : "")
                    : "Measuring download speed…");
            // Hidden when no elapsed time is known, and always on saved-file rows.
            time.setVisibility(entry.elapsedMillis >= 0 && !savedFile ? View.VISIBLE : View.GONE);
            set(time, (entry.active() ? "Elapsed: " : "Total time: ")
                    + DownloadProgress.duration(entry.elapsedMillis)
                    + (transferring && entry.etaMillis >= 0
                    ? " · about " + DownloadProgress.duration(entry.etaMillis) + " left" : ""));
            // Saved-file rows never show a reason, and an empty reason hides the line.
            String reason = savedFile ? "" : BrowserPolicy.safeText(entry.reasonLabel(), 300);
            set(detail, reason);
            detail.setVisibility(reason.isEmpty() ? View.GONE : View.VISIBLE);
            show(pause, !savedFile && entry.canPause());
            show(resume, !savedFile && entry.canResume());
            show(cancel, !savedFile && entry.active());
            show(open, entry.successful());
            show(openWith, entry.successful());
            // Cast is offered only for successful entries with a negative id whose file name maps
            // to a non-empty MIME type.
            show(castFile, entry.successful() && entry.id < 0
                    && !BrowserCastController.downloadMime(entry.filename, "").isEmpty());
            if (savedFile) backup.view.setVisibility(View.GONE);
            else backup.update(entry.backup);
            // This runs after the bar and speed visibility was set above, so during server
            // preparation it overrides them and the amount text.
            if (!savedFile && BackupRowView.serverPreparation(entry.phase)) {
                bar.setVisibility(View.GONE);
                speed.setVisibility(View.GONE);
                set(amount, "Phone transfer waits for the backup.");
            }
        }
    }

    private Button button(String label) {
        return ConnectionUi.button(this, label, false);
    }

    private LinearLayout pair(Button leading, Button trailing) {
        // Two equal-weight halves with an 8dp gap; show relies on such rows having exactly two
        // children.
        LinearLayout row = new LinearLayout(this);
        row.addView(leading, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(8);
        row.addView(trailing, params);
        return row;
    }

    /** Hides a button, and a pair's row once both of its buttons are hidden. */
    private static void show(Button button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Only a LinearLayout parent with exactly two children is treated as a pair, so buttons
        // placed directly in the row's column are not affected.
        if (button.getParent() instanceof LinearLayout row && row.getChildCount() == 2) {
            boolean any = row.getChildAt(0).getVisibility() == View.VISIBLE
                    || row.getChildAt(1).getVisibility() == View.VISIBLE;
            row.setVisibility(any ? View.VISIBLE : View.GONE);
        }
    }

    private void toast(String message) {
        // Long duration, since several messages hold a full sentence of advice.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static void set(TextView view, String value) {
        // Skips setText when the text is unchanged, so the one-second poll does not reset views
        // that show the same value.
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private int dp(int value) {
        // Converts through ConnectionUi, so sizes match the other screens built with it.
        return ConnectionUi.dp(this, value);
    }
}
