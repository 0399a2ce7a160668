/*
 * Keeps a JSON journal of segmented download jobs plus a storage directory for each job under the
 * app's files directory. Each journal operation takes a class-wide lock, reads the whole journal,
 * changes jobs in memory, and writes the whole list back through a synced temporary file and an
 * atomic move. A random session id, made when the class loads, marks jobs claimed by this process.
 * Reading turns active jobs from another session back into queued ones. Finished jobs keep their
 * journal entry and are never removed here.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;

import com.zenretec.amazingfastbrowsing.backup.BackupRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SegmentedDownloadStore {
    /**
     * Static so that every store instance in the process serialises on the same journal file.
     */
    private static final Object LOCK = new Object();
    /**
     * A new value per class load, so jobs written by an earlier process never carry the current
     * session.
     */
    private static final String SESSION = UUID.randomUUID().toString();

    /**
     * Mutable journal entry. Status codes used here are 1 queued, 2 running, 4 paused and 8
     * finished successfully. A total of -1 means the size is unknown.
     */
    static final class Job {
        long id;
        String url;
        String userAgent;
        String filename;
        String mime;
        long started;
        long finished;
        long bytes;
        long total = -1;
        int status = 1; // queued
        int connections;
        String phase = "Queued";
        String error = "";
        String session = SESSION;
        BackupRecord backup;
        boolean historyCleared;

        boolean active() {
            // 1 = queued, 2 = running
            return status == 1 || status == 2;
        }

        boolean successful() {
            return status == 8;
        }

        BackupSnapshot backupSnapshot() {
            return BackupSnapshot.of(backup);
        }
    }

    private final File root;
    private final File journal;

    SegmentedDownloadStore(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "segmented-downloads");
        journal = new File(root, "jobs.json");
    }

    /**
     * Only negative ids are valid, and the folder name is the negated id, so -42 maps to jobs/42.
     * Long.MIN_VALUE is refused because negating it overflows back to itself. The canonical check
     * requires the folder to resolve directly inside jobs. Nothing is created on disk.
     */
    File directory(long id) throws IOException {
        if (id >= 0 || id == Long.MIN_VALUE) throw new IOException("Invalid download identifier.");
        File jobs = new File(root, "jobs");
        File directory = new File(jobs, Long.toString(-id));
        if (!directory.getCanonicalFile().getParentFile()
                .equals(jobs.getCanonicalFile())) {
            throw new IOException("Invalid download storage.");
        }
        return directory;
    }

    Job create(long id, String url, String userAgent, String filename, String mime)
            throws IOException {
        return create(id, url, userAgent, filename, mime, false);
    }

    /**
     * Fails if the id already exists or 20 jobs are already queued or running. directory(id) is
     * called only to validate the id before the job is added, so an invalid id leaves the journal
     * untouched.
     */
    Job create(long id, String url, String userAgent, String filename, String mime,
               boolean protectFromBackup) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            if (jobs.stream().anyMatch(job -> job.id == id)) {
                throw new IOException("Download already exists.");
            }
            if (jobs.stream().filter(Job::active).count() >= 20) {
                throw new IOException("The download queue is full. Pause or finish a download first.");
            }
            Job job = new Job();
            job.id = id;
            job.url = url;
            job.userAgent = userAgent == null ? "" : userAgent;
            job.filename = BrowserPolicy.safeFilename(filename);
            job.mime = validMime(mime);
            job.started = System.currentTimeMillis();
            if (protectFromBackup) job.backup = BackupRecord.create(false);
            directory(id);
            jobs.add(job);
            write(jobs);
            return job;
        }
    }

    List<Job> list() throws IOException {
        synchronized (LOCK) {
            return read();
        }
    }

    Job get(long id) throws IOException {
        synchronized (LOCK) {
            return find(read(), id);
        }
    }

    /**
     * An id not in the journal is ignored without error.
     */
    void update(Job updated) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            for (int index = 0; index < jobs.size(); index++) {
                if (jobs.get(index).id == updated.id) {
                    Job current = jobs.get(index);
                    BackupRecord backup = current.backup;
                    // When both copies share a backup record, a stored deleted or delete-pending
                    // state wins over an incoming copy that is neither. This way a worker's older
                    // snapshot cannot undo a cancellation.
                    if (backup != null && updated.backup != null
                            && backup.id().equals(updated.backup.id())) {
                        // Reject a stale worker snapshot that arrives after a cancellation tombstone.
                        if ("deleted".equals(backup.state())
                                || backup.deletePending()
                                && !updated.backup.deletePending()
                                && !"deleted".equals(updated.backup.state())) {
                            updated.backup = backup;
                        }
                    }
                    // The history is scrubbed again so that a cleared job stays cleared after the
                    // write.
                    if (current.successful()) {
                        // A finished job keeps its stored details; only the backup record is taken over.
                        if (backup != null && updated.backup != null
                                && backup.id().equals(updated.backup.id())) {
                            current.backup = updated.backup;
                        }
                        if (current.historyCleared) scrubHistory(current);
                        write(jobs);
                        return;
                    }
                    // A stored job that has not finished can never have cleared history, so the
                    // incoming copy always starts with the flag off.
                    updated.historyCleared = false;
                    jobs.set(index, updated);
                    write(jobs);
                    return;
                }
            }
        }
    }

    /**
     * The record is replaced only when the ids match and the stored record is not deleted. A
     * delete-pending stored record accepts only another pending or deleted state, so a record
     * never moves back from deletion.
     */
    void updateBackup(long id, BackupRecord backup) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            Job current = find(jobs, id);
            if (current != null && current.backup != null && backup != null
                    && current.backup.id().equals(backup.id())
                    && !("deleted".equals(current.backup.state()))
                    && (!current.backup.deletePending()
                            || backup.deletePending()
                            || "deleted".equals(backup.state()))) {
                current.backup = backup;
                write(jobs);
            }
        }
    }

    /**
     * Only finished, not yet cleared jobs among ids count. For ids {-1, -2} where -1 finished and
     * -2 is running, the result is 1. The journal is written only if something changed.
     */
    int clearHistory(Set<Long> ids) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            int cleared = 0;
            for (Job job : jobs) {
                if (ids.contains(job.id) && job.successful() && !job.historyCleared) {
                    job.historyCleared = true;
                    scrubHistory(job);
                    cleared++;
                }
            }
            if (cleared > 0) write(jobs);
            return cleared;
        }
    }

    /**
     * Keeps id, filename, mime, bytes, total, status and backup, so completeFile can still check
     * the finished file's length against total.
     */
    private static void scrubHistory(Job job) {
        job.url = "";
        job.userAgent = "";
        job.started = 0;
        job.finished = 0;
        job.phase = "";
        job.error = "";
        job.connections = 0;
    }

    void pauseAll(String message) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            boolean changed = false;
            for (Job job : jobs) {
                if (job.active()) {
                    job.status = 4; // paused
                    job.phase = "Paused";
                    job.error = message;
                    changed = true;
                }
            }
            if (changed) write(jobs);
        }
    }

    /**
     * Also claims each job for this session, so the next read does not rewrite it as waiting to
     * reconnect.
     */
    void requeueActive(String message) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            boolean changed = false;
            for (Job job : jobs) {
                if (job.active()) {
                    job.status = 1;
                    job.phase = "Waiting for Android";
                    job.error = message;
                    job.session = SESSION;
                    changed = true;
                }
            }
            if (changed) write(jobs);
        }
    }

    /**
     * Unknown ids and finished jobs are left alone. The folder is deleted before the entry is
     * dropped, so a failed deletion throws and keeps the entry in the journal.
     */
    void remove(long id) throws IOException {
        synchronized (LOCK) {
            List<Job> jobs = read();
            Job job = find(jobs, id);
            if (job == null || job.successful()) return;
            File directory = directory(id);
            deleteInside(directory, directory.getCanonicalFile());
            jobs.removeIf(item -> item.id == id);
            write(jobs);
        }
    }

    /**
     * Returns null unless the job finished and complete is a regular file directly in its folder
     * with a length equal to total. An unknown total of -1 therefore never matches.
     */
    File completeFile(long id) throws IOException {
        synchronized (LOCK) {
            Job job = find(read(), id);
            if (job == null || !job.successful()) return null;
            File directory = directory(id);
            File complete = new File(directory, "complete");
            return complete.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                    && complete.isFile() && complete.length() == job.total ? complete : null;
        }
    }

    /**
     * A missing journal gives an empty list. Callers hold LOCK, which also covers the write this
     * method may make.
     */
    private List<Job> read() throws IOException {
        if (!journal.exists()) return new ArrayList<>();
        try {
            byte[] data = java.nio.file.Files.readAllBytes(journal.toPath());
            if (data.length > 8000000) {
                throw new IOException("Download history is too large.");
            }
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8))
                    .getJSONArray("jobs");
            List<Job> jobs = new ArrayList<>();
            boolean changed = false;
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                Job job = new Job();
                job.id = item.getLong("id");
                // An invalid stored id throws here and fails the whole read, not just this entry.
                directory(job.id);
                job.url = item.getString("url");
                job.userAgent = item.optString("userAgent");
                job.filename = BrowserPolicy.safeFilename(item.getString("filename"));
                job.mime = validMime(item.optString("mime"));
                job.started = item.getLong("started");
                job.finished = item.optLong("finished");
                job.bytes = Math.max(0, item.optLong("bytes"));
                job.total = item.optLong("total", -1);
                job.status = item.getInt("status");
                job.connections = item.optInt("connections");
                job.phase = item.optString("phase");
                job.error = item.optString("error");
                job.session = item.optString("session");
                // The flag is honoured only for finished jobs, and their history is scrubbed again
                // on every load.
                job.historyCleared = job.successful() && item.optBoolean("historyCleared", false);
                if (job.historyCleared) scrubHistory(job);
                // A JSON null written for a job without a backup yields no backup record here.
                if (item.optJSONObject("backup") != null) {
                    job.backup = BackupRecord.fromJson(item.getJSONObject("backup"));
                }
                // Jobs left active by an earlier process go back to the queue.
                if (job.active() && !SESSION.equals(job.session)) {
                    job.status = 1;
                    job.phase = "Waiting to reconnect";
                    job.error = "Continuing automatically when Android allows.";
                    job.session = SESSION;
                    changed = true;
                }
                jobs.add(job);
            }
            // The recovered state is saved at once, so the next read finds these jobs already
            // claimed by this session.
            if (changed) write(jobs);
            return jobs;
        } catch (JSONException error) {
            throw new IOException("Download history could not be read.", error);
        }
    }

    /**
     * The synced temporary file is moved over the journal in one atomic step. A crash therefore
     * leaves either the old journal or the new one, never a partial file.
     */
    private void write(List<Job> jobs) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Download storage is unavailable.");
        }
        File temporary = new File(root, "jobs.json.new");
        try {
            JSONArray array = new JSONArray();
            for (Job job : jobs) {
                array.put(new JSONObject().put("id", job.id).put("url", job.url)
                        .put("userAgent", job.userAgent).put("filename", job.filename)
                        .put("mime", job.mime).put("started", job.started)
                        .put("finished", job.finished).put("bytes", job.bytes)
                        .put("total", job.total).put("status", job.status)
                        .put("connections", job.connections).put("phase", job.phase)
                        .put("error", job.error).put("session", job.session)
                        .put("historyCleared", job.historyCleared)
                        .put("backup", job.backup == null ? JSONObject.NULL : job.backup.toJson()));
            }
            byte[] bytes = new JSONObject().put("jobs", array).toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            java.nio.file.Files.move(temporary.toPath(), journal.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JSONException error) {
            throw new IOException("Download history could not be saved.", error);
        }
    }

    /**
     * Accepts only type/subtype made of token characters. Null, or a value such as text/plain;
     * charset=utf-8, becomes application/octet-stream.
     */
    static String validMime(String value) {
        return value != null && value.matches("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+")
                ? value : "application/octet-stream";
    }

    private static Job find(List<Job> jobs, long id) {
        for (Job job : jobs) if (job.id == id) return job;
        return null;
    }

    /**
     * Works depth-first, throwing if any canonical path leaves allowedRoot. Symbolic links it
     * reaches are deleted as links, never descended into, and a target that is already gone is not
     * an error.
     */
    private static void deleteInside(File target, File allowedRoot) throws IOException {
        if (!target.getCanonicalFile().toPath().startsWith(allowedRoot.toPath())) {
            throw new IOException("Invalid download storage path.");
        }
        if (java.nio.file.Files.isSymbolicLink(target.toPath())) {
            java.nio.file.Files.deleteIfExists(target.toPath());
            return;
        }
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) deleteInside(child, allowedRoot);
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Could not remove the partial download.");
        }
    }
}
