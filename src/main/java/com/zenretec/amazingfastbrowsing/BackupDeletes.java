/*
 * Keeps a persistent queue of server-backup deletions in a JSON file in app storage and works
 * through it on a single daemon thread. enqueue() adds a copy of the record marked as deleting,
 * once per backup id, and clears the retry delay. retry() runs one pass at a time over at most 8
 * entries within 60 seconds, with each delete limited to 25 seconds. A successful delete removes
 * the entry and marks the backup deleted in the upload store or the segmented download store,
 * depending on the saved upload flag. A failed delete saves the record back and keeps the entry.
 * Every pass is followed by a 60-second wait, and LOCK guards the file and the pass state.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;

import com.zenretec.amazingfastbrowsing.backup.BackupClient;
import com.zenretec.amazingfastbrowsing.backup.BackupRecord;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackupDeletes {
    /**
     * Returns true when the server copy is gone; false keeps the queue entry. The deadline is in
     * System.nanoTime units.
     */
    interface DeleteOperation {
        boolean delete(Context context, BackupRecord record, long deadlineNanos) throws IOException;
    }

    private static final Object LOCK = new Object();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "backup-deletions");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean running;
    private static long nextAttemptNanos;
    /**
     * A replaceable operation; retry reads it once per pass, so a change affects only later
     * passes.
     */
    static volatile DeleteOperation deleteOperation = BackupDeletes::deleteWithClient;

    private BackupDeletes() {}

    static void enqueue(Context context, BackupRecord record, boolean uploadBackup,
                        long jobId) throws IOException {
        // Null records and records already in the deleted state are ignored.
        if (record == null || "deleted".equals(record.state())) return;
        synchronized (LOCK) {
            JSONArray pending = read(context);
            // Matches by backup id. A duplicate is not added again and its saved upload and job
            // values stay as they were, but the file is still rewritten and the caller's record is
            // still marked.
            boolean duplicate = false;
            for (int index = 0; index < pending.length(); index++) {
                try {
                    if (record.id().equals(pending.getJSONObject(index)
                            .getJSONObject("backup").getString("id"))) duplicate = true;
                } catch (JSONException exception) {
                    throw new IOException("Saved deletion could not be read.", exception);
                }
            }
            final BackupRecord backup;
            try {
                // The queued entry is a JSON round-trip copy. The caller's record is marked only
                // after write succeeds, so a failed save leaves it unchanged.
                backup = BackupRecord.fromJson(record.toJson());
            } catch (JSONException exception) {
                throw new IOException("Deletion could not be saved.", exception);
            }
            backup.markDeleting();
            if (!duplicate) {
                // The queue is capped at 512 entries; further new deletions fail until passes
                // drain it.
                if (pending.length() >= 512) {
                    throw new IOException("Too many backup deletions are pending. Connect to finish them first.");
                }
                try {
                    pending.put(new JSONObject()
                            .put("backup", backup.toJson())
                            .put("upload", uploadBackup)
                            .put("job", jobId));
                } catch (JSONException exception) {
                    throw new IOException("Deletion could not be saved.", exception);
                }
            }
            write(context, pending);
            record.markDeleting();
            // Clearing the wait lets the next retry call start a pass at once, unless one is
            // already running.
            nextAttemptNanos = 0;
        }
    }

    static void retry(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            // Only one pass runs at a time; calls during a pass or during the 60-second wait
            // return immediately.
            if (running || System.nanoTime() < nextAttemptNanos) return;
            running = true;
        }
        DeleteOperation operation = deleteOperation;
        WORKER.execute(() -> {
            ConnectionNetworks.Lease lease = null;
            try {
                // The connection lease is held for the whole pass and released in finally.
                lease = ConnectionNetworks.get(app).retain();
                JSONArray snapshot;
                // The file is read under the lock, but deletes run without it, so enqueue is not
                // blocked during network calls.
                synchronized (LOCK) { snapshot = read(app); }
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
                // Only the first 8 entries are tried; later entries wait for another pass. The
                // loop also stops once 60 seconds have passed.
                for (int index = 0; index < Math.min(8, snapshot.length())
                        && System.nanoTime() < deadline; index++) {
                    JSONObject item = snapshot.getJSONObject(index);
                    BackupRecord backup = BackupRecord.fromJson(item.getJSONObject("backup"));
                    boolean removed = operation.delete(app, backup,
                            System.nanoTime() + TimeUnit.SECONDS.toNanos(25));
                    // On failure, the record as it stands after the attempt is written back into
                    // every entry with the same id, and the entry stays queued.
                    if (!removed) {
                        synchronized (LOCK) {
                            JSONArray current = read(app);
                            for (int found = 0; found < current.length(); found++) {
                                if (backup.id().equals(current.getJSONObject(found)
                                        .getJSONObject("backup").getString("id"))) {
                                    current.getJSONObject(found).put("backup", backup.toJson());
                                }
                            }
                            write(app, current);
                        }
                        continue;
                    }
                    synchronized (LOCK) {
                        JSONArray current = read(app);
                        // The queue is rebuilt without any entry carrying this id, which also
                        // drops duplicates.
                        JSONArray updated = new JSONArray();
                        for (int found = 0; found < current.length(); found++) {
                            if (!backup.id().equals(current.getJSONObject(found)
                                    .getJSONObject("backup").getString("id"))) {
                                updated.put(current.get(found));
                            }
                        }
                        long jobId = item.getLong("job");
                        if (item.getBoolean("upload")) {
                            UploadStore store = new UploadStore(app);
                            UploadStore.Job job = store.get(jobId);
                            // The upload job is changed only if it still refers to this same
                            // backup id.
                            if (job != null && job.backup != null
                                    && backup.id().equals(job.backup.id())) {
                                job.backup.markDeleted();
                                store.update(job);
                            }
                        } else {
                            SegmentedDownloadStore store = new SegmentedDownloadStore(app);
                            backup.markDeleted();
                            store.updateBackup(jobId, backup);
                        }
                        write(app, updated);
                    }
                }
            } catch (IOException | JSONException | RuntimeException ignored) {
                // The record is retained for another attempt.
            } finally {
                if (lease != null) lease.close();
                synchronized (LOCK) {
                    running = false;
                    // The 60-second wait is set after every pass, whether it succeeded or failed.
                    nextAttemptNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
                }
            }
        });
    }

    private static boolean deleteWithClient(Context context, BackupRecord backup,
                                            long deadlineNanos) throws IOException {
        // The last callback throws InterruptedIOException once the deadline passes. That exception
        // leaves delete and ends the pass through retry's catch.
        try (BackupClient client = new BackupClient(
                ConnectionNetworks.get(context)::choose,
                ConnectionNetworks.get(context)::choose,
                BandwidthSettings.budget(context, PerformanceTuning.Workload.BROWSING),
                PerformanceTuning.Workload.BROWSING,
                () -> {
                    if (System.nanoTime() > deadlineNanos) {
                        throw new InterruptedIOException("Deletion will be retried later.");
                    }
                })) {
            return client.delete(backup);
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "backup-deletions.json");
    }

    private static JSONArray read(Context context) throws IOException {
        File file = file(context);
        if (!file.exists()) return new JSONArray();
        // Files over 2,000,000 bytes are refused rather than parsed.
        if (file.length() > 2_000_000) throw new IOException("Saved deletion history is too large.");
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException("Saved deletion could not be read.", exception);
        }
    }

    /**
     * Writes to a temporary file, syncs it to disk, then atomically renames it over the queue, so
     * a crash leaves either the old queue or the new one.
     */
    private static void write(Context context, JSONArray array) throws IOException {
        File file = file(context);
        File temporary = new File(context.getFilesDir(), "backup-deletions.json.new");
        byte[] data = array.toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }
}
