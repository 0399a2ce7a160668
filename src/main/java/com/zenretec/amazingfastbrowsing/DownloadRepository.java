/*
 * Merges two download sources into one list: Android's DownloadManager, whose rows use positive
 * ids, and the app's segmented download store, whose jobs use negative ids. Extra metadata for
 * DownloadManager rows (start time, title, frozen elapsed time, history-cleared flag) lives in a
 * private SharedPreferences file under keys built by key. enqueue writes that metadata, query
 * reads both sources, feeds byte counts to one shared DownloadProgress to get speed and ETA, then
 * sorts newest first. clearHistory, pause, cancel and the open methods send each id to one source
 * or the other by its sign. Every non-private method of the outer class is synchronized on the
 * instance.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Id 0 is never valid in either source: query skips it and clearHistory counts it as skipped.
 */
final class DownloadRepository {
    static final String PREFERENCES = "download_history";
    /**
     * Static, so repositories built from different contexts share it. Instance synchronization
     * does not cover other instances. This lock makes query's check of historyCleared and its
     * write of completedElapsed one step with respect to clearHistory's metadata commit, so a
     * frozen time cannot be written back after the history is cleared.
     */
    private static final Object LEGACY_METADATA_LOCK = new Object();

    /**
     * Wall time is stored and compared with DownloadManager timestamps for elapsed durations.
     * Monotonic time only times speed samples, so changing the device clock does not distort
     * speed.
     */
    interface Clock {
        long wallMillis();

        long monotonicMillis();
    }

    /**
     * Holds exactly the five DownloadManager operations the repository needs, so a substitute can
     * replace the platform service; AndroidService forwards each call unchanged.
     */
    interface Service {
        long enqueue(DownloadManager.Request request);

        Cursor query(DownloadManager.Query query);

        int remove(long id);

        Uri completedUri(long id);

        String mimeType(long id);
    }

    private final Context context;
    private final SegmentedDownloadStore segmented;
    private final Service service;
    private final Clock clock;
    private final SharedPreferences prefs;
    /**
     * Speed state persists between query calls. query prunes it to the ids it saw, and
     * clearHistory and resetSpeeds wipe it.
     */
    private final DownloadProgress progress = new DownloadProgress();

    /**
     * Keeps only the application context so a long-lived repository does not pin the caller's
     * Activity.
     */
    DownloadRepository(Context context, Service service, Clock clock) {
        this.context = context.getApplicationContext();
        segmented = new SegmentedDownloadStore(this.context);
        this.service = service;
        this.clock = clock;
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    DownloadRepository(Context context) {
        this(context, new AndroidService(
                        context.getApplicationContext().getSystemService(DownloadManager.class)),
                new Clock() {
                    @Override
                    public long wallMillis() {
                        return System.currentTimeMillis();
                    }

                    @Override
                    public long monotonicMillis() {
                        return SystemClock.elapsedRealtime();
                    }
                });
    }

    /**
     * The start time is read before enqueue, so the elapsed time includes any time queued. A
     * non-positive id throws and writes no metadata. If the metadata write fails, the id is still
     * returned because the download exists; query then falls back to the cursor title and an
     * unknown start of -1.
     */
    synchronized long enqueue(DownloadManager.Request request, String filename) {
        long started = clock.wallMillis();
        long id = service.enqueue(request);
        if (id <= 0L) {
            throw new IllegalStateException("Android did not create the download.");
        }
        try {
            prefs.edit()
                    .putLong(key(id, "start"), started)
                    .putString(key(id, "title"), BrowserPolicy.safeFilename(filename))
                    .commit();
        } catch (RuntimeException ignored) {
        }
        return id;
    }

    synchronized void resetSpeeds() {
        progress.reset();
    }

    /**
     * DownloadManager rows count as transferring whenever RUNNING. A custom job must also be in
     * its download phase. A RUNNING job whose phase is, say, "Verifying" returns false, so its
     * speed is not sampled.
     */
    private static boolean isTransferring(int status, boolean custom, String phase) {
        return status == DownloadManager.STATUS_RUNNING
                && (!custom
                || phase.equals("Downloading") || phase.startsWith("Downloading · "));
    }

    synchronized Result query() {
        return query(false);
    }

    synchronized Result querySavedFiles() {
        return query(true);
    }

    /**
     * Reads DownloadManager rows first, then custom jobs; failure in one source still lets the
     * other fill the list, and errors are joined by newlines. With savedFilesOnly only successful
     * items remain. Otherwise DownloadManager rows are hidden when cleared and finished or failed,
     * but custom jobs only when cleared and successful.
     */
    private Result query(boolean savedFilesOnly) {
        List<Entry> entries = new ArrayList<>();
        Set<Long> visibleIds = new HashSet<>();
        long now = clock.wallMillis();
        long speedNow = clock.monotonicMillis();
        String error = "";
        // try-with-resources closes the cursor on every path. A null cursor is thrown so it lands
        // in the same catch as other service failures.
        try (Cursor cursor = service.query(new DownloadManager.Query())) {
            if (cursor == null) throw new IllegalStateException("Download service unavailable");
            while (cursor.moveToNext()) {
                int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                long id = cursor.getLong(idColumn);
                // Non-positive ids are not valid DownloadManager ids here and would collide with
                // custom job ids or the reserved 0.
                if (id <= 0L) continue;
                // The id is added before the filter below, so speed state survives for rows merely
                // hidden from this view.
                visibleIds.add(id);
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                boolean historyCleared = prefs.getBoolean(key(id, "historyCleared"), false);
                boolean terminal = status == DownloadManager.STATUS_SUCCESSFUL
                        || status == DownloadManager.STATUS_FAILED;
                if (savedFilesOnly ? status != DownloadManager.STATUS_SUCCESSFUL
                        : historyCleared && terminal) {
                    continue;
                }
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_REASON));
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                // A cleared row loses its start time, so it sorts after all rows with a known
                // start (see the sort below).
                long started = historyCleared ? -1L : prefs.getLong(key(id, "start"), -1L);
                // Title order is stored safe title, then the cursor's title, then "Download <id>",
                // e.g. "Download 17". A blank string counts as missing.
                String title = prefs.getString(key(id, "title"), null);
                if (title == null || title.isBlank()) {
                    title = cursor.getString(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TITLE));
                }
                if (title == null || title.isBlank()) title = "Download " + id;
                // Only finished or failed rows that are not cleared use a frozen value; running
                // rows always recompute.
                long frozen = historyCleared || !terminal ? -1L
                        : prefs.getLong(key(id, "completedElapsed"), -1L);
                long elapsed = frozen >= 0L ? frozen : DownloadProgress.elapsedMillis(
                        started, now, terminal, lastModified);
                // Remember the elapsed time of a finished download so it stays fixed later.
                if (frozen < 0L && terminal && elapsed >= 0L && !historyCleared) {
                    try {
                        synchronized (LEGACY_METADATA_LOCK) {
                            // historyCleared is read again under the lock because another
                            // repository instance may have cleared the row since the read above.
                            // apply is asynchronous, and a failed write is ignored; the next query
                            // simply tries again.
                            if (!prefs.getBoolean(key(id, "historyCleared"), false)) prefs.edit()
                                    .putLong(key(id, "completedElapsed"), elapsed)
                                    .apply();
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
                // custom is false, so any RUNNING row is sampled for speed whatever its phase.
                DownloadProgress.Reading reading = progress.observe(id, downloaded, total,
                        isTransferring(status, false, ""), speedNow);
                // Negative byte counts collapse to -1, one value for "unknown". Fields that only
                // custom jobs have are left blank, zero or an empty backup.
                entries.add(new Entry(id, BrowserPolicy.safeFilename(title),
                        Math.max(-1, downloaded), Math.max(-1, total), status, reason,
                        started, elapsed, reading.bytesPerSecond, reading.etaMillis,
                        false, "", "", 0, BackupSnapshot.of(null), historyCleared));
            }
        } catch (RuntimeException ignored) {
            entries.clear();
            visibleIds.clear();
            error = "Android\u2019s older download service is unavailable. Try again shortly.";
        }
        // Jobs from the segmented store are all custom entries with negative ids.
        try {
            for (SegmentedDownloadStore.Job job : segmented.list()) {
                if (savedFilesOnly ? !job.successful()
                        : job.historyCleared && job.successful()) continue;
                visibleIds.add(job.id);
                // Unfinished jobs are timed up to now. Example: started 1000, finished 0, now 6000
                // gives elapsed 5000. A finish before the start gives -1.
                long finished = job.finished > 0L ? job.finished : now;
                long elapsed = job.started > 0L && finished >= job.started
                        ? finished - job.started : -1L;
                boolean running = isTransferring(job.status, true, job.phase);
                DownloadProgress.Reading reading = progress.observe(job.id, job.bytes,
                        job.total, running, speedNow);
                entries.add(new Entry(job.id, job.filename, job.bytes, job.total, job.status,
                        0, job.started, elapsed, reading.bytesPerSecond,
                        reading.etaMillis, true, job.phase, job.error, job.connections,
                        job.backupSnapshot(), job.historyCleared));
            }
        } catch (IOException e) {
            error += (error.isEmpty() ? "" : "\n")
                    + "App download history is unavailable. Check free storage space.";
        }
        // Speed state for ids that no longer appear in either source is dropped, so the tracker
        // does not grow without bound.
        progress.retain(visibleIds);
        // Sorted by start time descending, ties by id descending. Starts 9000 (id 4), 5000 (id 3)
        // and 5000 (id -2) give 4, 3, -2; unknown starts of -1 come last.
        entries.sort(Comparator.comparingLong((Entry e) -> e.startedEpochMillis)
                .thenComparingLong(e -> e.id).reversed());
        return new Result(entries, error);
    }

    /**
     * Treats every given id as a completed download whose history should be hidden.
     */
    synchronized ClearResult clearHistory(Set<Long> ids) {
        return clearHistory(ids, Collections.emptySet());
    }

    /**
     * An id in both sets is handled only as history. Zero ids are counted as skipped, as are ids
     * the store rejects or whose status does not fit. Failures do not stop the remaining groups,
     * and their messages are joined by newlines. Example: completed {-1, 5}, unfinished {5, -7, 0}
     * clears -1 and 5 as history, asks the service to remove -7, and skips 0.
     */
    synchronized ClearResult clearHistory(Set<Long> completedIds, Set<Long> unfinishedIds) {
        Set<Long> history = Set.copyOf(completedIds);
        Set<Long> removals = new HashSet<>(unfinishedIds);
        removals.removeAll(history);
        String failure = "";
        Set<Long> customIds = new HashSet<>();
        Set<Long> customRemovalIds = new HashSet<>();
        Set<Long> legacyIds = new HashSet<>();
        Set<Long> legacyRemovalIds = new HashSet<>();
        int cleared = 0;
        int removed = 0;
        int removalRequested = 0;
        int skipped = 0;
        for (long id : history) {
            if (id < 0L) customIds.add(id);
            else if (id > 0L) legacyIds.add(id);
            else skipped++;
        }
        for (long id : removals) {
            if (id < 0L) customRemovalIds.add(id);
            else if (id > 0L) legacyRemovalIds.add(id);
            else skipped++;
        }
        if (!customIds.isEmpty()) {
            try {
                // The store returns how many it actually cleared. Example: 3 ids and 2 deleted add
                // 2 to cleared and 1 to skipped.
                int deleted = segmented.clearHistory(customIds);
                cleared += deleted;
                skipped += customIds.size() - deleted;
            } catch (IOException | RuntimeException e) {
                failure = "App download history could not be cleared. Check free storage space.";
            }
        }
        if (!customRemovalIds.isEmpty()) {
            // Removal of unfinished custom jobs is delegated, and its counts and error text are
            // passed through as they come.
            SegmentedDownloadService.RemovalResult result =
                    SegmentedDownloadService.removeUnfinished(context, customRemovalIds);
            removed = result.removed;
            removalRequested = result.removalRequested;
            skipped += result.skipped;
            if (!result.error.isEmpty()) failure += (failure.isEmpty() ? "" : "\n")
                    + result.error;
        }
        if (!legacyIds.isEmpty() || !legacyRemovalIds.isEmpty()) {
            try {
                // The whole read-and-commit runs under the shared lock, so a concurrent query
                // cannot write completedElapsed between this status check and the commit.
                synchronized (LEGACY_METADATA_LOCK) {
                    Set<Long> legacyToClear = new HashSet<>();
                    Set<Long> legacyToRemove = new HashSet<>();
                    boolean keptActive = false;
                    // Status is read again from DownloadManager instead of trusting the caller,
                    // because a download may have changed state since the list was shown.
                    try (Cursor cursor = service.query(new DownloadManager.Query())) {
                        if (cursor == null) {
                            throw new IllegalStateException("Download service unavailable");
                        }
                        while (cursor.moveToNext()) {
                            int column = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                            long id = cursor.getLong(column);
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS));
                            // A history id is cleared only if it is still successful and not
                            // already cleared.
                            if (legacyIds.contains(id)
                                    && status == DownloadManager.STATUS_SUCCESSFUL
                                    && !prefs.getBoolean(key(id, "historyCleared"), false)) {
                                legacyToClear.add(id);
                            }
                            if (legacyRemovalIds.contains(id)) {
                                // DownloadManager rows are not deleted here: failed ones are only
                                // marked cleared. Active ones are left in place and reported
                                // through keptActive.
                                if (status == DownloadManager.STATUS_FAILED
                                        && !prefs.getBoolean(key(id, "historyCleared"), false)) {
                                    legacyToRemove.add(id);
                                } else if (status == DownloadManager.STATUS_PENDING
                                        || status == DownloadManager.STATUS_RUNNING
                                        || status == DownloadManager.STATUS_PAUSED) {
                                    keptActive = true;
                                }
                            }
                        }
                    }
                    // Every requested id not picked above is skipped, including ids absent from
                    // the cursor. Example: history {5, 6} and removal {7}, where 5 is successful
                    // and 7 failed, skip 3 - 2 = 1.
                    skipped += legacyIds.size() + legacyRemovalIds.size()
                            - legacyToClear.size() - legacyToRemove.size();
                    if (!legacyToClear.isEmpty() || !legacyToRemove.isEmpty()) {
                        // Both groups get the same edit in one editor. A synchronous commit makes
                        // the counts match what was stored.
                        SharedPreferences.Editor metadata = prefs.edit();
                        for (long id : legacyToClear) {
                            metadata.putBoolean(key(id, "historyCleared"), true)
                                    .remove(key(id, "start"))
                                    .remove(key(id, "completedElapsed"));
                        }
                        for (long id : legacyToRemove) {
                            metadata.putBoolean(key(id, "historyCleared"), true)
                                    .remove(key(id, "start"))
                                    .remove(key(id, "completedElapsed"));
                        }
                        // A failed commit throws to the catch below, so neither count is increased
                        // for this batch.
                        if (!metadata.commit()) {
                            throw new IllegalStateException("History could not be saved");
                        }
                        cleared += legacyToClear.size();
                        removed += legacyToRemove.size();
                    }
                    if (keptActive) failure += (failure.isEmpty() ? "" : "\n")
                            + "Older Android downloads that are active or waiting "
                            + "were kept. Manage them in Android\u2019s Downloads app.";
                }
            } catch (RuntimeException e) {
                failure += (failure.isEmpty() ? "" : "\n")
                        + "Older Android download history could not be cleared. Try again.";
            }
        }
        // Cleared or removed ids may no longer be sampled, so speed state starts fresh.
        progress.reset();
        return new ClearResult(cleared, removed, removalRequested, skipped, failure);
    }

    /**
     * Only custom jobs can be paused; DownloadManager ids always return false.
     */
    synchronized boolean pause(long id) {
        return id < 0L && SegmentedDownloadService.pause(context, id);
    }

    /**
     * Custom ids go to the segmented service. DownloadManager rows are removed only while pending,
     * running or paused, so finished files are not deleted here. Any service error returns false.
     */
    synchronized boolean cancel(long id) {
        if (id < 0L) return SegmentedDownloadService.cancel(context, id);
        try (Cursor cursor = service.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(column);
                if (status == DownloadManager.STATUS_PENDING
                        || status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PAUSED) {
                    // remove returns how many downloads were removed, so a positive count means
                    // success.
                    return service.remove(id) > 0;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Returns null rather than throwing whenever the file cannot be opened. Custom files need a
     * complete file and are served through DownloadFileProvider. DownloadManager files must be
     * successful and have a content URI.
     */
    synchronized Intent openIntent(long id) {
        if (id < 0L) {
            try {
                if (segmented.completeFile(id) == null) return null;
                SegmentedDownloadStore.Job job = segmented.get(id);
                Uri uri = DownloadFileProvider.uri(context, id);
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, DownloadMime.resolve(job.filename, job.mime))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Putting the URI in ClipData as well lets the read grant reach the receiving app
                // through clip data as well as the data URI.
                open.setClipData(ClipData.newRawUri("Downloaded file", uri));
                return open;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        try (Cursor cursor = service.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int column = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            if (cursor.getInt(column) != DownloadManager.STATUS_SUCCESSFUL) return null;
            Uri uri = service.completedUri(id);
            if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                return null;
            }
            String type = service.mimeType(id);
            // The type must be one token, a slash and another token. "image/png" passes.
            // "text/plain; charset=utf-8" fails on the semicolon and space, so
            // application/octet-stream is used.
            if (type == null || !type.matches("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+")) {
                type = "application/octet-stream";
            }
            Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            open.setClipData(ClipData.newRawUri("Downloaded file", uri));
            return open;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * For custom ids a published public copy is preferred when DownloadLibrary has one. Otherwise,
     * and for every DownloadManager id, the private file from openIntent is used.
     */
    synchronized Intent openWithIntent(long id) {
        if (id < 0L) {
            DownloadLibrary.PublishedFile file = DownloadLibrary.publicFile(context, id);
            if (file != null) {
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(file.uri, file.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                open.setClipData(ClipData.newRawUri("Downloaded file", file.uri));
                return open;
            }
        }
        return openIntent(id);
    }

    /**
     * Example: key(42, "start") gives "download.42.start".
     */
    private static String key(long id, String name) {
        return "download." + id + "." + name;
    }

    /**
     * Immutable snapshot of one row as query produced it. The helper methods below derive UI
     * choices from status, custom and phase only.
     */
    static final class Entry {
        final long id;
        final String filename;
        final long downloadedBytes;
        final long totalBytes;
        final int status;
        final int reason;
        final long startedEpochMillis;
        final long elapsedMillis;
        final double recentBytesPerSecond;
        final long etaMillis;
        final boolean custom;
        final String phase;
        final String detail;
        final int connections;
        final BackupSnapshot backup;
        final boolean historyCleared;

        /**
         * The shorter constructors default to a DownloadManager-style entry: not custom, empty
         * phase and detail, 0 connections, empty backup, not cleared.
         */
        Entry(long id, String filename, long downloadedBytes, long totalBytes,
                int status, int reason, long startedEpochMillis, long elapsedMillis,
                double recentBytesPerSecond, long etaMillis) {
            this(id, filename, downloadedBytes, totalBytes, status, reason, startedEpochMillis,
                    elapsedMillis, recentBytesPerSecond, etaMillis, false, "", "", 0);
        }

        Entry(long id, String filename, long downloadedBytes, long totalBytes,
                int status, int reason, long startedEpochMillis, long elapsedMillis,
                double recentBytesPerSecond, long etaMillis, boolean custom, String phase,
                String detail, int connections) {
            this(id, filename, downloadedBytes, totalBytes, status, reason, startedEpochMillis,
                    elapsedMillis, recentBytesPerSecond, etaMillis, custom, phase, detail,
                    connections, BackupSnapshot.of(null));
        }

        Entry(long id, String filename, long downloadedBytes, long totalBytes,
                int status, int reason, long startedEpochMillis, long elapsedMillis,
                double recentBytesPerSecond, long etaMillis, boolean custom, String phase,
                String detail, int connections, BackupSnapshot backup) {
            this(id, filename, downloadedBytes, totalBytes, status, reason, startedEpochMillis,
                    elapsedMillis, recentBytesPerSecond, etaMillis, custom, phase, detail,
                    connections, backup, false);
        }

        Entry(long id, String filename, long downloadedBytes, long totalBytes,
                int status, int reason, long startedEpochMillis, long elapsedMillis,
                double recentBytesPerSecond, long etaMillis, boolean custom, String phase,
                String detail, int connections, BackupSnapshot backup, boolean historyCleared) {
            this.id = id;
            this.filename = filename;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.status = status;
            this.reason = reason;
            this.startedEpochMillis = startedEpochMillis;
            this.elapsedMillis = elapsedMillis;
            this.recentBytesPerSecond = recentBytesPerSecond;
            this.etaMillis = etaMillis;
            this.custom = custom;
            this.phase = phase;
            this.detail = detail;
            this.connections = connections;
            this.backup = backup;
            this.historyCleared = historyCleared;
        }

        /**
         * Only custom jobs can be paused, and only while pending or running.
         */
        boolean canPause() {
            return custom && (status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING);
        }

        /**
         * "Cancelling" is excluded so a job being cancelled cannot be resumed.
         */
        boolean canResume() {
            return custom && (status == DownloadManager.STATUS_PAUSED
                    || status == DownloadManager.STATUS_FAILED)
                    && !"Cancelling".equals(phase);
        }

        boolean active() {
            return status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        }

        boolean transferring() {
            return isTransferring(status, custom, phase);
        }

        boolean successful() {
            return status == DownloadManager.STATUS_SUCCESSFUL;
        }

        boolean terminal() {
            return successful() || status == DownloadManager.STATUS_FAILED;
        }

        boolean historyClearable() {
            return !historyCleared && successful();
        }

        /**
         * Active entries always qualify; failed ones only until cleared. A paused, cleared entry
         * qualifies; a failed, cleared one does not.
         */
        boolean unfinishedHistoryClearable() {
            return (active() || status == DownloadManager.STATUS_FAILED)
                    && (!historyCleared || active());
        }

        /**
         * Custom entries show their phase text as is. A blank phase shows "Completed" when
         * successful, otherwise "Status unavailable".
         */
        String statusLabel() {
            if (custom) return phase.isBlank()
                    ? successful() ? "Completed" : "Status unavailable" : phase;
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                    return "Queued";
                case DownloadManager.STATUS_RUNNING:
                    return "Downloading";
                case DownloadManager.STATUS_PAUSED:
                    return "Waiting";
                case DownloadManager.STATUS_SUCCESSFUL:
                    return "Completed";
                case DownloadManager.STATUS_FAILED:
                    return "Failed";
                default:
                    return "Status unavailable";
            }
        }

        /**
         * Custom entries show their detail text. For DownloadManager rows only paused and failed
         * statuses give text; others give "".
         */
        String reasonLabel() {
            if (custom) return detail;
            if (status == DownloadManager.STATUS_PAUSED) {
                switch (reason) {
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        return "Android will retry the download.";
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        return "Waiting for a network connection.";
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        return "Waiting for Wi-Fi.";
                    default:
                        return "Android has paused this transfer.";
                }
            }
            if (status != DownloadManager.STATUS_FAILED) return "";
            switch (reason) {
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    return "A file already exists at this destination.";
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    return "There is not enough storage space.";
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    return "The server redirected too many times.";
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    return "The server returned an unsupported response.";
                case DownloadManager.ERROR_CANNOT_RESUME:
                    return "Android could not resume this transfer.";
                case DownloadManager.ERROR_FILE_ERROR:
                    return "Android could not write the file.";
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    return "The connection or server response failed.";
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    return "The download storage is unavailable.";
                default:
                    // Other reasons from 400 to 599 are shown as HTTP codes, e.g. 404 gives "The
                    // server returned HTTP 404.".
                    if (reason >= 400 && reason <= 599) {
                        return "The server returned HTTP " + reason + ".";
                    }
                    return "Android could not complete this download.";
            }
        }
    }

    /**
     * The entries are copied into an unmodifiable list, so later changes to the caller's list do
     * not reach the result. error is "" when both sources were read.
     */
    static final class Result {
        final List<Entry> entries;
        final String error;

        Result(List<Entry> entries, String error) {
            this.entries = List.copyOf(entries);
            this.error = error;
        }
    }

    /**
     * cleared counts hidden history, removed counts unfinished items removed or hidden,
     * removalRequested comes from the segmented service, skipped counts ids not acted on, and
     * error is "" unless some part failed.
     */
    static final class ClearResult {
        final int cleared;
        final int removed;
        final int removalRequested;
        final int skipped;
        final String error;

        /**
         * Leaves the removal and skip counts at zero.
         */
        ClearResult(int cleared, String error) {
            this(cleared, 0, 0, 0, error);
        }

        ClearResult(int cleared, int removed, int removalRequested,
                int skipped, String error) {
            this.cleared = cleared;
            this.removed = removed;
            this.removalRequested = removalRequested;
            this.skipped = skipped;
            this.error = error;
        }
    }

    /**
     * Forwards each call directly to the platform DownloadManager with no extra handling.
     */
    private static final class AndroidService implements Service {
        private final DownloadManager manager;

        AndroidService(DownloadManager manager) {
            this.manager = manager;
        }

        @Override
        public long enqueue(DownloadManager.Request request) {
            return manager.enqueue(request);
        }

        @Override
        public Cursor query(DownloadManager.Query query) {
            return manager.query(query);
        }

        @Override
        public int remove(long id) {
            return manager.remove(id);
        }

        @Override
        public Uri completedUri(long id) {
            return manager.getUriForDownloadedFile(id);
        }

        @Override
        public String mimeType(long id) {
            return manager.getMimeTypeForDownloadedFile(id);
        }
    }
}
