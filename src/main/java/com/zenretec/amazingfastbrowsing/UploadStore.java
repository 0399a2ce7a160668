/*
 * Keeps a JSON journal of upload jobs under the app's files directory, with a per-job folder for a
 * staged copy of the source and a saved tus session. create checks its inputs and enforces the
 * limits, update replaces a job by id, and stopAll, requeueActive and remove change jobs in bulk.
 * Each of these loads the journal through read and saves it through write while holding the static
 * LOCK. read also repairs jobs left active by an earlier process, either requeueing or stopping
 * them, and can therefore write to disk itself. refreshParallel, safeParallel and safeDeferred
 * inspect the saved tus session to decide whether resuming could duplicate data.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zenretec.amazingfastbrowsing.backup.BackupRecord;
import com.zenretec.amazingfastbrowsing.upload.TusUploadEngine;
import com.zenretec.amazingfastbrowsing.upload.UploadEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UploadStore {
  /**
   * read rejects the whole journal if any entry has a state outside this set. Of these states,
   * only the first four count as active in Job.active.
   */
  private static final Set<String> STATES = Set.of(
      "QUEUED", "PREPARING", "UPLOADING", "WAITING", "SUCCESS", "ACCEPTED",
      "STOPPED", "FAILED", "WEBSITE");
  /**
   * The lock is static, so every instance, including the temporary one that recordHandoff creates,
   * serializes on the same monitor.
   */
  private static final Object LOCK = new Object();
  /**
   * A new random value is generated each time the class loads, so once per process. In read, an
   * active job whose session differs from this value is treated as left over from an earlier
   * process.
   */
  private static final String SESSION = UUID.randomUUID().toString();
  private final File root;
  private final File journal;

  /**
   * Only computes the paths. The storage directory is created on the first write.
   */
  UploadStore(Context context) {
    root = new File(context.getApplicationContext().getFilesDir(), "managed-uploads");
    journal = new File(root, "jobs.json");
  }

  /**
   * Resolves id 42 to managed-uploads/jobs/42 without creating it. The canonical-parent check
   * rejects any path that does not sit directly under jobs. create and read also call this just to
   * validate an id and ignore the result.
   */
  File directory(long id) throws IOException {
    if (id <= 0) throw new IOException("Invalid upload identifier.");
    File parent = new File(root, "jobs");
    File file = new File(parent, Long.toString(id));
    if (!file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())) {
      throw new IOException("Invalid upload storage.");
    }
    return file;
  }

  /**
   * The staged copy of the source is stored at jobs/<id>/source/complete. safeParallel and
   * safeDeferred require this file to exist before they allow a resume.
   */
  File stagedFile(long id) throws IOException {
    return new File(new File(directory(id), "source"), "complete");
  }

  File parallelSession(long id) throws IOException {
    return new File(directory(id), "tus-session.json");
  }

  /**
   * Makes the saved tus session the source of truth over the journal fields. A missing session
   * file changes nothing for non-parallel or successful jobs. A probe-only session clears the
   * parallel flag. Any failure to inspect the session marks the outcome as unknown, which later
   * blocks an automatic requeue.
   */
  void refreshParallel(Job job) throws IOException {
    File file = parallelSession(job.id);
    if (!file.exists()) {
      if (!job.parallel || job.successful()) return;
      // A parallel job whose saved session is gone cannot be resumed safely.
      job.outcomeUnknown = true;
      job.activeParts = 0;
      job.error = "Saved upload state is missing. Check the destination before starting again.";
      return;
    }
    job.parallel = true;
    try {
      TusUploadEngine.SessionInfo state = TusUploadEngine.inspect(file);
      job.parallel = !state.probedOnly;
      job.outcomeUnknown = state.outcomeUnknown;
      job.parts = state.parts;
      job.bytes = state.confirmed;
      job.activeParts = 0;
    } catch (IOException | RuntimeException ignored) {
      job.outcomeUnknown = true;
      job.activeParts = 0;
      job.error = "Saved upload state could not be verified. Check the destination before starting again.";
    }
  }

  /**
   * Same as the full create with automaticBackup off.
   */
  Job create(long id, String sourceUri, String sourceUrl, String destination, String filename,
             String mime, String method, String field) throws IOException {
    return create(id, sourceUri, sourceUrl, destination, filename, mime, method, field, false);
  }

  /**
   * Checks run in this order: history size, active count, duplicate id, sources, destination,
   * method, field, then name and type. The job is persisted only after every check has passed.
   */
  Job create(long id, String sourceUri, String sourceUrl, String destination, String filename,
             String mime, String method, String field,
             boolean automaticBackup) throws IOException {
    synchronized (LOCK) {
      List<Job> jobs = read();
      // These counts are taken before the new job is added, so 199 stored entries still accept one
      // more, and 9 active jobs allow a tenth.
      if (jobs.size() >= 200) throw new IOException("Upload history is full. Remove finished entries first.");
      if (jobs.stream().filter(Job::active).count() >= 10)
        throw new IOException("The upload queue is full. Finish or stop an upload first.");
      if (find(jobs, id) != null) throw new IOException("This upload already exists.");
      Job job = new Job();
      job.id = id;
      directory(id);
      job.sourceUri = sourceUri == null ? "" : sourceUri;
      job.sourceUrl = sourceUrl == null ? "" : sourceUrl;
      // Rejects the request when both sources are empty or both are set, so exactly one source is
      // required.
      if (job.sourceUri.isEmpty() == job.sourceUrl.isEmpty())
        throw new IOException("Choose one file or one file link.");
      if (!job.sourceUri.isEmpty()) {
        Uri source = Uri.parse(job.sourceUri);
        // Only content URIs from the picker are accepted, and only up to 8192 characters.
        if (!"content".equals(source.getScheme()) || job.sourceUri.length() > 8192)
          throw new IOException("Choose a file using the file picker.");
      } else {
        job.sourceUrl = UploadEngine.validUrl(job.sourceUrl);
      }
      job.destination = UploadEngine.validUrl(destination);
      if (!Set.of("PUT", "MULTIPART_POST", "AUTO", "TUS").contains(method))
        throw new IOException("Choose a supported upload method.");
      job.method = method;
      // A null or blank field falls back to "file". The pattern then allows 1 to 64 letters,
      // digits or the characters _ . [ ] -.
      job.formField = field == null || field.isBlank() ? "file" : field;
      if (!job.formField.matches("[A-Za-z0-9_.\\[\\]-]{1,64}"))
        throw new IOException("Use a simple upload field name.");
      job.filename = BrowserPolicy.safeFilename(filename);
      job.mime = SegmentedDownloadStore.validMime(mime);
      if (automaticBackup) job.backup = BackupRecord.create(!job.sourceUri.isEmpty());
      job.started = System.currentTimeMillis();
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
   * Replaces the stored entry that has the same id. If no entry matches, nothing is written and no
   * error is raised.
   */
  void update(Job job) throws IOException {
    synchronized (LOCK) {
      List<Job> jobs = read();
      for (int index = 0; index < jobs.size(); index++) {
        if (jobs.get(index).id != job.id) continue;
        BackupRecord durable = jobs.get(index).backup;
        // Keep the stored backup record when it is already deleted, or pending deletion while
        // the incoming record is not, so an update cannot restore it.
        if (durable != null && job.backup != null && durable.id().equals(job.backup.id()) &&
            ("deleted".equals(durable.state()) ||
                (durable.deletePending() && !job.backup.deletePending() &&
                    !"deleted".equals(job.backup.state()))))
          job.backup = durable;
        jobs.set(index, job);
        write(jobs);
        return;
      }
    }
  }

  void stopAll(String reason) throws IOException {
    stopAll(reason, false);
  }

  /**
   * Marks every active job STOPPED with the given reason. When preserveVerifiedRetry is set, jobs
   * that pass safeDeferred keep their scheduled retry. The journal is rewritten only if something
   * changed.
   */
  void stopAll(String reason, boolean preserveVerifiedRetry) throws IOException {
    synchronized (LOCK) {
      List<Job> jobs = read();
      boolean changed = false;
      for (Job job : jobs) {
        if (!job.active()) continue;
        if (preserveVerifiedRetry && safeDeferred(job)) continue;
        job.state = "STOPPED";
        job.phase = "Stopped";
        job.error = reason;
        job.finished = System.currentTimeMillis();
        job.retryAtMillis = 0;
        changed = true;
      }
      if (changed) write(jobs);
    }
  }

  /**
   * Applies requeue to active jobs without a verified deferred retry. Each one becomes QUEUED or
   * STOPPED, depending on whether replaying it is safe.
   */
  void requeueActive() throws IOException {
    synchronized (LOCK) {
      List<Job> jobs = read();
      boolean changed = false;
      for (Job job : jobs) {
        if (job.active() && !safeDeferred(job)) {
          requeue(job);
          changed = true;
        }
      }
      if (changed) write(jobs);
    }
  }

  /**
   * Changes the job only in memory, so the caller must persist it. refreshParallel runs first so
   * that outcomeUnknown and parallel reflect the session file. For example, a MULTIPART_POST job
   * with bodyStarted set and no verified session ends STOPPED with the "Check destination" phase.
   */
  void requeue(Job job) throws IOException {
    refreshParallel(job);
    // Requeue only when replaying cannot duplicate data: no body bytes were sent yet,
    // the method is PUT, or a verified parallel session can resume.
    boolean safe = !job.outcomeUnknown && (!job.bodyStarted || "PUT".equals(job.method) ||
        safeParallel(job));
    job.activeParts = 0;
    if (safe) {
      job.state = "QUEUED";
      job.phase = "Waiting to continue";
      job.error = "";
      job.finished = 0;
      job.retryAtMillis = 0;
    } else {
      job.state = "STOPPED";
      job.phase = "Check destination";
      job.finished = System.currentTimeMillis();
      job.retryAtMillis = 0;
      job.error = "The last upload request could not be confirmed. Check the destination before starting again.";
    }
  }

  /**
   * Returns true only if the session has a known outcome, is resumable or finished, and the staged
   * copy exists. Any exception counts as unsafe.
   */
  private boolean safeParallel(Job job) {
    try {
      TusUploadEngine.SessionInfo info = TusUploadEngine.inspect(parallelSession(job.id));
      return !info.outcomeUnknown && (info.resumable || info.finished) &&
          stagedFile(job.id).isFile();
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Deletes the job's whole directory, including the folder itself, using its canonical path as
   * the containment root.
   */
  void cleanupSource(long id) throws IOException {
    synchronized (LOCK) {
      File directory = directory(id);
      deleteInside(directory, directory.getCanonicalFile());
    }
  }

  /**
   * Does nothing for an unknown id.
   */
  void remove(long id) throws IOException {
    synchronized (LOCK) {
      List<Job> jobs = read();
      if (find(jobs, id) == null) return;
      // Delete the stored copy before the history entry, so an interruption cannot
      // leave a copy without an entry.
      cleanupSource(id);
      jobs.removeIf(job -> job.id == id);
      write(jobs);
    }
  }

  /**
   * Records files handed to a web page as WEBSITE entries and never throws. At most the first five
   * URIs are considered, and non-content URIs are skipped. The origin keeps only the scheme and
   * host, so any port or path is dropped.
   */
  static void recordHandoff(Context context, String websiteUrl, List<Uri> uris) {
    if (uris == null || uris.isEmpty()) return;
    String origin;
    try {
      Uri page = Uri.parse(websiteUrl);
      if (page.getHost() == null) return;
      origin = page.getScheme() + "://" + page.getHost();
    } catch (RuntimeException ignored) {
      return;
    }
    List<Job> entries = new ArrayList<>();
    for (Uri uri : uris.subList(0, Math.min(5, uris.size()))) {
      if (uri == null || !"content".equals(uri.getScheme())) continue;
      Job job = new Job();
      job.id = newId();
      job.state = "WEBSITE";
      job.phase = "Selected for website";
      job.destination = origin;
      job.started = job.finished = System.currentTimeMillis();
      job.error = "File handed to the website. Check that page for upload progress.";
      // If the query fails, the name becomes "Selected file". If no row comes back, the defaults
      // stay: the name "upload" and a total of -1.
      try (Cursor cursor = context.getContentResolver().query(uri,
          new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (nameIndex >= 0) job.filename = BrowserPolicy.safeFilename(cursor.getString(nameIndex));
          if (sizeIndex >= 0 && !cursor.isNull(sizeIndex))
            job.total = Math.max(-1, cursor.getLong(sizeIndex));
        }
      } catch (RuntimeException ignored) {
        job.filename = "Selected file";
      }
      entries.add(job);
    }
    // Entries beyond the 200-entry cap, or ones whose id collides with an existing entry, are
    // dropped. IOExceptions from loading or saving are swallowed.
    try {
      UploadStore store = new UploadStore(context);
      synchronized (LOCK) {
        List<Job> jobs = store.read();
        for (Job job : entries) {
          if (jobs.size() < 200 && find(jobs, job.id) == null) jobs.add(job);
        }
        // The journal is rewritten whenever there were entries, even if the cap caused all of them
        // to be dropped.
        if (!entries.isEmpty()) store.write(jobs);
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Clearing the sign bit keeps the id non-negative. Zero is then mapped to 1 because directory
   * rejects ids of zero or below.
   */
  static long newId() {
    long value = UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE;
    return value == 0 ? 1 : value;
  }

  /**
   * A missing journal yields an empty list. A file over 4,000,000 bytes, more than 200 entries, a
   * bad or duplicate id, or an unknown state fails the whole read rather than skipping the entry.
   */
  private List<Job> read() throws IOException {
    if (!journal.exists()) return new ArrayList<>();
    if (journal.length() > 4_000_000) throw new IOException("Upload history is too large.");
    try {
      JSONArray array = new JSONObject(new String(
          Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8))
          .getJSONArray("jobs");
      if (array.length() > 200) throw new IOException("Upload history is too large.");
      List<Job> jobs = new ArrayList<>();
      Set<Long> seen = new HashSet<>();
      boolean migrate = false;
      for (int index = 0; index < array.length(); index++) {
        JSONObject item = array.getJSONObject(index);
        Job job = new Job();
        job.id = item.getLong("id");
        directory(job.id);
        if (!seen.add(job.id)) throw new IOException("Duplicate upload history entry.");
        job.sourceUri = item.optString("sourceUri");
        job.sourceUrl = item.optString("sourceUrl");
        job.destination = item.optString("destination");
        job.filename = BrowserPolicy.safeFilename(item.optString("filename"));
        job.mime = SegmentedDownloadStore.validMime(item.optString("mime"));
        job.method = item.optString("method", "PUT");
        job.formField = item.optString("formField", "file");
        job.state = item.getString("state");
        if (!STATES.contains(job.state)) throw new IOException("Unknown upload state.");
        job.phase = item.optString("phase");
        job.error = item.optString("error");
        job.session = item.optString("session");
        job.started = item.optLong("started");
        job.finished = item.optLong("finished");
        job.bytes = Math.max(0, item.optLong("bytes"));
        job.total = Math.max(-1, item.optLong("total", -1));
        job.sourceBytes = Math.max(0, item.optLong("sourceBytes"));
        if (item.optJSONObject("backup") != null)
          job.backup = BackupRecord.fromJson(item.getJSONObject("backup"));
        job.sourceTotal = Math.max(-1, item.optLong("sourceTotal", -1));
        job.httpStatus = item.optInt("httpStatus");
        job.bodyStarted = item.optBoolean("bodyStarted");
        job.parallel = item.optBoolean("parallel");
        job.outcomeUnknown = item.optBoolean("outcomeUnknown");
        // Clamps parts to the range 0 to 32 and activeParts to 0 through parts. For example,
        // stored values of 40 and 50 become 32 and 32.
        job.parts = Math.max(0, Math.min(32, item.optInt("parts")));
        job.activeParts = Math.max(0, Math.min(job.parts, item.optInt("activeParts")));
        job.progressEpoch = Math.max(0, item.optLong("progressEpoch"));
        job.retryAtMillis = Math.max(0, item.optLong("retryAtMillis"));
        // An active job that carries another process's session cannot still be running. It is
        // requeued or stopped, then stamped with the current session so that this happens only
        // once.
        boolean stale = job.active() && !SESSION.equals(job.session);
        if (stale) {
          // Jobs still active from an earlier process are requeued or stopped,
          // unless a verified retry is already scheduled.
          if (!safeDeferred(job)) requeue(job);
          job.session = SESSION;
          migrate = true;
        }
        // Finished jobs that neither succeeded nor went to a website have their parallel fields
        // refreshed from the session file. This lets a resume see the confirmed bytes and parts.
        if (!job.active() && !job.successful() && !job.website()) refreshParallel(job);
        if (stale && "STOPPED".equals(job.state) && !job.outcomeUnknown && job.parallel)
          job.error = "Android interrupted the upload. Resume checks the server's saved offsets before sending more data.";
        jobs.add(job);
      }
      // Because read persists migrated jobs itself, even list and get can rewrite the journal.
      if (migrate) write(jobs);
      return jobs;
    } catch (JSONException | IllegalArgumentException error) {
      throw new IOException("Upload history could not be read.", error);
    }
  }

  /**
   * Writes a temporary file, syncs it to disk, then atomically renames it over the journal. A
   * crash therefore leaves either the old journal or the new one intact, never a partial file.
   */
  private void write(List<Job> jobs) throws IOException {
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Upload storage is unavailable.");
    File temporary = new File(root, "jobs.json.new");
    try {
      JSONArray array = new JSONArray();
      for (Job job : jobs) {
        array.put(new JSONObject()
            .put("id", job.id).put("sourceUri", job.sourceUri).put("sourceUrl", job.sourceUrl)
            .put("destination", job.destination)
            .put("filename", job.filename).put("mime", job.mime).put("method", job.method)
            .put("formField", job.formField).put("state", job.state).put("phase", job.phase)
            .put("error", job.error).put("session", job.session).put("started", job.started)
            .put("finished", job.finished).put("bytes", job.bytes).put("total", job.total)
            .put("sourceBytes", job.sourceBytes).put("sourceTotal", job.sourceTotal)
            .put("httpStatus", job.httpStatus).put("bodyStarted", job.bodyStarted)
            .put("parallel", job.parallel).put("outcomeUnknown", job.outcomeUnknown)
            .put("parts", job.parts).put("activeParts", job.activeParts)
            .put("progressEpoch", job.progressEpoch).put("retryAtMillis", job.retryAtMillis)
            .put("backup", job.backup == null ? JSONObject.NULL : job.backup.toJson()));
      }
      byte[] encoded = new JSONObject().put("jobs", array).toString().getBytes(StandardCharsets.UTF_8);
      // Uses the same 4,000,000-byte limit that read enforces, so a saved journal never exceeds
      // the size read accepts.
      if (encoded.length > 4_000_000) throw new IOException("Upload history is full.");
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(encoded);
        output.getFD().sync();
      }
      Files.move(temporary.toPath(), journal.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (JSONException error) {
      throw new IOException("Upload history could not be saved.", error);
    }
  }

  private static Job find(List<Job> jobs, long id) {
    for (Job job : jobs) if (job.id == id) return job;
    return null;
  }

  /**
   * Recognizes a verified scheduled retry. The job must be WAITING with the exact phase "Waiting
   * for upload service", have a positive retry time and a known outcome, and also have a resumable
   * session and a staged copy.
   */
  boolean safeDeferred(Job job) {
    if (!"WAITING".equals(job.state) || !"Waiting for upload service".equals(job.phase) ||
        job.retryAtMillis <= 0 || job.outcomeUnknown) return false;
    try {
      TusUploadEngine.SessionInfo state = TusUploadEngine.inspect(parallelSession(job.id));
      return state.resumable && stagedFile(job.id).isFile();
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Symbolic links are removed as links without being followed. Any other entry must resolve
   * inside root before its children are deleted and then the entry itself. The exists check
   * tolerates entries that are already gone.
   */
  private static void deleteInside(File file, File root) throws IOException {
    if (Files.isSymbolicLink(file.toPath())) {
      Files.deleteIfExists(file.toPath());
      return;
    }
    if (!file.getCanonicalFile().toPath().startsWith(root.toPath()))
      throw new IOException("Invalid upload storage path.");
    File[] children = file.listFiles();
    if (children != null) for (File child : children) deleteInside(child, root);
    if (file.exists() && !file.delete()) throw new IOException("Could not remove the upload copy.");
  }

  /**
   * Mutable in-memory form of one journal entry. The defaults here also apply to fields missing
   * from older entries, except where read supplies its own fallback.
   */
  static final class Job {
    long id;
    String sourceUri = "";
    String sourceUrl = "";
    String destination = "";
    String filename = "upload";
    String mime = "application/octet-stream";
    String method = "PUT";
    String formField = "file";
    String state = "QUEUED";
    String phase = "Queued";
    String error = "";
    /**
     * New jobs take the current process session, so read does not treat them as stale.
     */
    String session = SESSION;
    long started;
    long finished;
    long bytes;
    /**
     * A total of -1 means the size is unknown, and read clamps stored values to at least -1.
     */
    long total = -1;
    long sourceBytes;
    BackupSnapshot backupSnapshot() {
      return BackupSnapshot.of(backup);
    }
    BackupRecord backup;
    long sourceTotal = -1;
    int httpStatus;
    boolean bodyStarted;
    boolean parallel;
    boolean outcomeUnknown;
    int parts;
    int activeParts;
    long progressEpoch;
    long retryAtMillis;
    /**
     * Jobs in these states count toward the ten-job limit in create and are the ones that stopAll
     * and requeueActive act on.
     */
    boolean active() {
      return Set.of("QUEUED", "PREPARING", "UPLOADING", "WAITING").contains(state);
    }
    boolean successful() {
      return "SUCCESS".equals(state) || "ACCEPTED".equals(state);
    }
    boolean website() {
      return "WEBSITE".equals(state);
    }
  }
}
