/*
 * Copies completed segmented downloads from the app's private store into a shared download folder.
 * It uses MediaStore Downloads on API 29 and later, and a user-chosen document tree below that.
 * publishCompleted takes a process-wide lock, loads the job and its file from
 * SegmentedDownloadStore and runs publish, which records each stage per id in a private
 * SharedPreferences journal so a later call resumes instead of starting over. The file is written
 * under a temporary name, then renamed or un-pended to the job's filename and checked again by
 * size and, when needed, byte for byte. reconcileCompleted sweeps all successful jobs, while
 * publicFile, the folder helpers and the intents read the same preferences for the UI.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zenretec.amazingfastbrowsing.download.SegmentedDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class DownloadLibrary {
    /**
     * One preferences file holds both the per-id journal keys built by key() and the global
     * "tree", "folder" and "error" entries.
     */
    static final String PREFERENCES = "download_library";
    static final String FOLDER = "The Amazing Browser";
    /**
     * Ends with a slash because it is compared verbatim with the MediaStore RELATIVE_PATH column
     * in acknowledgeMedia and verifyPublishedMedia and used as the findMedia selection argument.
     */
    static final String RELATIVE_PATH = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/";
    /**
     * Static, so only one publication runs at a time in the process; reconcileCompleted also goes
     * through it, one job per acquisition.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private DownloadLibrary() {
    }

    /**
     * Same as the three-argument form with no cancellation control, so only thread interruption
     * can stop it.
     */
    static boolean publishCompleted(Context context, long id) {
        return publishCompleted(context, id, null);
    }

    /**
     * Reads only the journal: stage must be "ready" and the unavailable flag unset; shared storage
     * is not queried here.
     */
    static boolean isPublished(Context context, long id) {
        SharedPreferences preferences = prefs(context);
        return "ready".equals(preferences.getString(key(id, "stage"), ""))
                && !preferences.getBoolean(key(id, "unavailable"), false);
    }

    /** @return true only when the completed file has been published to the download folder. */
    static boolean publishCompleted(Context context, long id,
                                    SegmentedDownloader.Control control) {
        // The application context is used for the rest of the call, whatever context the caller
        // passed.
        context = context.getApplicationContext();
        SharedPreferences preferences = prefs(context);
        boolean locked = false;
        try {
            // Polls in 100 ms slices instead of calling lock() so check(control) can abort while
            // another publication holds the lock; tryLock itself throws InterruptedException if
            // the thread is interrupted. The flag records ownership so the finally block unlocks
            // only when acquired.
            while (!(locked = LOCK.tryLock(100, TimeUnit.MILLISECONDS))) {
                check(control);
            }
            // Checked again after acquiring, since cancellation may have arrived during the last
            // wait.
            check(control);
            SegmentedDownloadStore store = new SegmentedDownloadStore(context);
            SegmentedDownloadStore.Job job = store.get(id);
            File file = store.completeFile(id);
            // A missing job or file sets the unavailable flag, which makes isPublished false even
            // when the journal still says "ready".
            if (job == null || file == null) {
                preferences.edit().putBoolean(key(id, "unavailable"), true).apply();
                return false;
            }
            // Before API 29 there is nowhere to write until selectFolder has stored a tree, so the
            // job is only flagged and left for a later retry.
            if (Build.VERSION.SDK_INT < 29 && selectedTree(context) == null) {
                preferences.edit().putBoolean(key(id, "unavailable"), true).apply();
                return false;
            }
            publish(context, preferences, job, file, control);
            // The "error" entry is global, so one success clears the shared message set by earlier
            // failures of other ids.
            preferences.edit().remove(key(id, "unavailable")).remove("error").apply();
            return true;
        } catch (InterruptedException ignored) {
            // Restores the interrupt status that tryLock cleared when it threw.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | RuntimeException exception) {
            // Before API 29 a SecurityException is taken as loss of the tree permission:
            // forgetting "tree" and "folder" makes needsFolderSelection true so the user is asked
            // to choose again.
            if (Build.VERSION.SDK_INT < 29 && exception instanceof SecurityException) {
                preferences.edit().remove("tree").remove("folder").commit();
            }
            // Every other failure flags this id and sets the retry message that locationLabel
            // shows.
            preferences.edit().putBoolean(key(id, "unavailable"), true)
                    .putString("error", waitingMessage()).apply();
            return false;
        } finally {
            if (locked) {
                LOCK.unlock();
            }
        }
    }

    /**
     * Only the number of jobs that finished publishing is returned; waiting and listing-failure
     * details are dropped.
     */
    static int publishAllCompleted(Context context) {
        return reconcileCompleted(context).ready;
    }

    /**
     * publishCompleted catches its own I/O failures and reports them as false, so the catch here
     * is reached only when creating or listing the store fails, before any job is counted.
     */
    static PublicationResult reconcileCompleted(Context context) {
        int copied = 0;
        int pending = 0;
        boolean failed = false;
        try {
            List<SegmentedDownloadStore.Job> jobs =
                    new SegmentedDownloadStore(context).list();
            for (SegmentedDownloadStore.Job job : jobs) {
                // Only successful jobs are counted; a job that failed or is still running adds to
                // neither count.
                if (job.successful()) {
                    if (publishCompleted(context, job.id)) {
                        copied++;
                    } else {
                        pending++;
                    }
                }
            }
        } catch (IOException ignored) {
            failed = true;
        }
        // The message depends on the sweep. Example: three successful jobs where two publish and
        // one does not gives copied 2 and pending 1, which stores the waiting message. A listing
        // failure stores the check-failed message instead, and pending 0 clears it.
        SharedPreferences.Editor editor = prefs(context).edit();
        if (failed) {
            editor.putString("error",
                    "Saved files could not be checked. Tap Open folder to try again.");
        } else if (pending == 0) {
            editor.remove("error");
        } else {
            editor.putString("error", waitingMessage());
        }
        editor.apply();
        return new PublicationResult(copied, pending, failed);
    }

    /**
     * Returns the shared URI and MIME type only when the journal, the private source and the
     * shared entry all agree; otherwise returns null.
     */
    static PublishedFile publicFile(Context context, long id) {
        Uri uri = parse(prefs(context).getString(key(id, "uri"), null));
        if (uri == null || !"content".equals(uri.getScheme())
                || !isPublished(context, id)) {
            return null;
        }
        try {
            SegmentedDownloadStore store = new SegmentedDownloadStore(context);
            SegmentedDownloadStore.Job job = store.get(id);
            File source = store.completeFile(id);
            // The private copy must still exist and the job must be successful, even though the
            // shared file is what is returned.
            if (job == null || !job.successful() || source == null) return null;
            String mime = DownloadMime.resolve(job.filename, job.mime);
            // On API 29 and later the entry must be non-pending and exactly job.total bytes. A
            // concrete MIME type reported by MediaStore replaces the one resolved from the
            // filename.
            if (Build.VERSION.SDK_INT >= 29) {
                MediaEntry entry = mediaEntry(context.getContentResolver(), uri);
                if (entry == null || entry.pending() || entry.size() != job.total) {
                    return null;
                }
                if (DownloadMime.concrete(entry.mime())) {
                    mime = DownloadMime.normalize(entry.mime());
                }
            } else if (documentName(context.getContentResolver(), uri) == null) {
                return null;
            }
            // By operator precedence this rejects a null descriptor, or a known stat size that
            // differs from job.total; a negative stat size means unknown and is accepted.
            try (ParcelFileDescriptor descriptor = context.getContentResolver()
                    .openFileDescriptor(uri, "r")) {
                if (descriptor == null || descriptor.getStatSize() >= 0
                        && descriptor.getStatSize() != job.total) {
                    return null;
                }
            }
            return new PublishedFile(uri, mime);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Shared by publishCompleted and reconcileCompleted so both report a waiting job with the same
     * text.
     */
    private static String waitingMessage() {
        return "Some completed files are waiting to be saved to the folder. "
                + "Tap Open folder to retry. Your files remain in Saved files.";
    }

    // Each step is journaled in the preferences so an interrupted publication can resume.
    private static void publish(Context context, SharedPreferences preferences,
                                SegmentedDownloadStore.Job job, File source,
                                SegmentedDownloader.Control control) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        boolean sdk29 = Build.VERSION.SDK_INT >= 29;
        // Empty for a job that has never been journaled; the value is overwritten locally only on
        // the tree-change path.
        String stage = preferences.getString(key(job.id, "stage"), "");
        String mime = DownloadMime.resolve(job.filename, job.mime);
        Uri target = parse(preferences.getString(key(job.id, "uri"), null));

        // When an API 29 entry was recorded earlier: if it vanished, the URI is dropped and the
        // stage reset to creating. If it is no longer pending it was already made visible, so it
        // is only verified and acknowledged. A still-pending entry falls through and is copied
        // again.
        if (target != null && sdk29) {
            MediaEntry entry = mediaEntry(resolver, target);
            if (entry == null || !entry.pending()) {
                if (entry == null) {
                    target = null;
                    commit(preferences.edit().remove(key(job.id, "uri"))
                            .putString(key(job.id, "stage"), "creating"));
                } else {
                    acknowledgeMedia(resolver, preferences, job, source, target,
                            entry, mime, control);
                    return;
                }
            }
        }

        // The temporary name is generated once and kept in the journal, so a retry finds the
        // partial entry from an earlier attempt by name. Example: id 7 and "a.pdf" on API 29 give
        // "amazing--7-" plus a random UUID plus ".partial.pdf", because Long.toString(-7) is "-7".
        // Before API 29 the name starts with a dot and has no extension.
        String temporary = preferences.getString(key(job.id, "temporary"), null);
        if (temporary == null) {
            String extension = DownloadMime.extension(job.filename);
            temporary = (sdk29 ? "amazing-" : ".amazing-")
                    + Long.toString(-job.id) + "-" + UUID.randomUUID()
                    + ".partial" + (sdk29 && !extension.isEmpty()
                    ? "." + extension : "");
            // Committed before anything is created, so a crash after creation still leaves the
            // name needed to find the entry.
            commit(preferences.edit()
                    .putString(key(job.id, "temporary"), temporary)
                    .putString(key(job.id, "stage"), "creating"));
        }

        // Below API 29 this is the app's folder document inside the selected tree;
        // ensureSelectedFolder creates it if needed and throws when no tree is stored.
        Uri tree = sdk29 ? null : ensureSelectedFolder(context);
        // A URI recorded under a different tree than the one now selected is discarded, and
        // publication restarts from creating.
        if (!sdk29 && target != null && !sameTree(target, tree)) {
            target = null;
            stage = "creating";
            commit(preferences.edit().remove(key(job.id, "uri"))
                    .remove(key(job.id, "target"))
                    .putString(key(job.id, "stage"), "creating"));
        }

        // A recorded document whose name no longer starts with the temporary name has already been
        // renamed. Its size is checked, and its bytes too unless the journal is already "ready" at
        // version 2; then it is only acknowledged.
        if (!sdk29 && target != null) {
            String targetName = documentName(resolver, target);
            if (targetName != null && !targetName.startsWith(temporary)) {
                verifyReadable(resolver, target, job.total);
                // Parsed as (not ready or version below 2) and bytes differ, so a ready version-2
                // entry skips the byte comparison.
                if ((!"ready".equals(stage) || preferences.getInt(
                        key(job.id, "publicationVersion"), 0) < 2)
                        && !sameBytes(resolver, target, source, control)) {
                    throw new IOException("The saved file has changed.");
                }
                acknowledgeDocument(resolver, preferences, job.id, target, control);
                return;
            }
        }
        // Recovers a crash between journaling "publishing" and finishing the rename. It looks up
        // the final name stored under "target" in the folder, or uses the recorded URI if its name
        // has changed. A match must hold the same bytes before being acknowledged; with no match
        // the code falls through and copies again.
        if (!sdk29 && "publishing".equals(stage)) {
            String targetName = preferences.getString(key(job.id, "target"), null);
            Uri recoveredTarget = targetName == null ? null
                    : findChild(resolver, tree, targetName, false);
            String temporaryName = target == null ? null : documentName(resolver, target);
            if (temporaryName != null && !temporaryName.startsWith(temporary)) {
                recoveredTarget = target;
            }
            if (recoveredTarget != null) {
                if (!sameBytes(resolver, recoveredTarget, source, control)) {
                    throw new IOException("The saved file has changed.");
                }
                acknowledgeDocument(resolver, preferences, job.id,
                        recoveredTarget, control);
                return;
            }
        }
        // The recorded document no longer answers a query, so its URI is forgotten and a new one
        // is found or created below.
        if (!sdk29 && target != null && documentName(resolver, target) == null) {
            target = null;
            commit(preferences.edit().remove(key(job.id, "uri")));
        }

        // Looks first for a leftover partial whose name starts with the temporary name, and
        // creates one only if none exists. On API 29 the row is inserted with IS_PENDING 1 so it
        // stays hidden until finished.
        if (target == null) {
            target = sdk29 ? findMedia(resolver, temporary)
                    : findChild(resolver, tree, temporary, false, true);
            if (target == null) {
                if (sdk29) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, temporary);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_PATH);
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    target = resolver.insert(MediaStore.Downloads.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                } else {
                    target = DocumentsContract.createDocument(resolver, tree, mime,
                            temporary);
                }
                if (target == null) throw new IOException("Could not create the saved file.");
            }
            // Removing publicationVersion makes later acknowledgement do the full checks for this
            // new target.
            commit(preferences.edit()
                    .putString(key(job.id, "uri"), target.toString())
                    .putString(key(job.id, "stage"), "copying")
                    .remove(key(job.id, "publicationVersion")));
        }

        // An API 29 target that is already non-pending must not be overwritten; it is verified and
        // acknowledged instead.
        if (sdk29) {
            MediaEntry entry = mediaEntry(resolver, target);
            if (entry == null) throw new IOException("The saved file is unavailable.");
            if (!entry.pending()) {
                acknowledgeMedia(resolver, preferences, job, source, target,
                        entry, mime, control);
                return;
            }
        }

        // Mode "rwt" truncates, so bytes left by an interrupted copy are overwritten from offset
        // zero. Copying goes in 128 KiB chunks with a cancellation check before each write, and
        // sync() pushes the data to storage before the file is renamed or made visible.
        try (InputStream input = new FileInputStream(source)) {
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(
                    target, "rwt")) {
                if (descriptor == null) {
                    throw new IOException("The saved file is unavailable.");
                }
                long copied = 0;
                try (OutputStream output =
                             new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                    byte[] buffer = new byte[128 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        check(control);
                        output.write(buffer, 0, read);
                        copied += read;
                    }
                    output.flush();
                    descriptor.getFileDescriptor().sync();
                }
                // Both the bytes copied and the current source length must equal job.total, which
                // catches a source that changed during the copy.
                if (copied != job.total || source.length() != job.total) {
                    throw new IOException("Completed file size changed.");
                }
            }
        }

        check(control);
        String name = job.filename;
        // Below API 29 a free name is picked in the folder; on API 29 the job filename is passed
        // as is. The final name is journaled with the "publishing" stage before the rename so the
        // recovery branch above can find the renamed file.
        if (!sdk29) name = uniqueName(resolver, tree, name);
        commit(preferences.edit()
                .putString(key(job.id, "stage"), "publishing")
                .putString(key(job.id, "target"), name));
        // One update both renames the entry and clears IS_PENDING; any row count other than one is
        // treated as failure.
        if (sdk29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            if (resolver.update(target, values, null, null) != 1) {
                throw new IOException("Could not finish saving the file.");
            }
            // The entry is checked again after publishing, and the MIME type that MediaStore
            // reports is stored with the ready stage.
            String publishedMime = verifyPublishedMedia(resolver, target, job.total);
            commit(preferences.edit()
                    .putString(key(job.id, "uri"), target.toString())
                    .putString(key(job.id, "stage"), "ready")
                    .putString(key(job.id, "publishedMime"), publishedMime)
                    .putInt(key(job.id, "publicationVersion"), 2));
        } else {
            // renameDocument can return a different URI; that returned URI is the one checked and
            // recorded.
            Uri visible = DocumentsContract.renameDocument(resolver, target, name);
            if (visible == null) throw new IOException("Could not finish saving the file.");
            if (documentName(resolver, visible) == null) {
                throw new IOException("The saved file is unavailable.");
            }
            verifyReadable(resolver, visible, job.total);
            acknowledgeDocument(resolver, preferences, job.id, visible, control);
        }
    }

    /**
     * Accepts only content URIs of the form media authority / external_primary / downloads /
     * numeric id, the shape produced by insert and findMedia; any other URI in the journal throws
     * instead of being queried. setIncludePending makes pending rows visible. A null cursor
     * throws, while no row returns null to mean the entry was deleted. A null SIZE becomes -1,
     * which never equals a non-negative total.
     */
    private static MediaEntry mediaEntry(ContentResolver resolver, Uri uri)
            throws IOException {
        List<String> segments = uri.getPathSegments();
        if (!"content".equals(uri.getScheme())
                || !MediaStore.AUTHORITY.equals(uri.getAuthority())
                || segments.size() != 3
                || !MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(segments.get(0))
                || !"downloads".equals(segments.get(1))
                || !segments.get(2).matches("[0-9]+")) {
            throw new IOException("Invalid saved file.");
        }
        try (Cursor cursor = resolver.query(MediaStore.setIncludePending(uri),
                new String[]{MediaStore.Downloads.SIZE, MediaStore.Downloads.IS_PENDING,
                        MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE,
                        MediaStore.Downloads.RELATIVE_PATH}, null, null, null)) {
            if (cursor == null) throw new IOException("Shared storage is unavailable.");
            if (!cursor.moveToFirst()) return null;
            return new MediaEntry(cursor.isNull(0) ? -1 : cursor.getLong(0),
                    cursor.getInt(1) != 0, cursor.getString(2),
                    cursor.getString(3), cursor.getString(4));
        }
    }

    /**
     * Finishes an entry that is already non-pending. Size and folder must match, otherwise it
     * throws. If the name still starts with the temporary name, it is renamed to the job filename.
     * Verification runs when a rename is needed or the journal predates version 2, and bytes are
     * also compared whenever the stage is not yet ready.
     */
    private static void acknowledgeMedia(ContentResolver resolver,
                                         SharedPreferences preferences,
                                         SegmentedDownloadStore.Job job, File source,
                                         Uri target, MediaEntry entry, String mime,
                                         SegmentedDownloader.Control control) throws IOException {
        if (entry.size() != job.total) {
            throw new IOException("The saved file has changed.");
        }
        if (!RELATIVE_PATH.equals(entry.relativePath())) {
            throw new IOException("The saved file was moved out of the download folder.");
        }
        check(control);
        ContentValues values = new ContentValues();
        String temporary = preferences.getString(key(job.id, "temporary"), null);
        if (temporary != null && entry.name() != null
                && entry.name().startsWith(temporary)) {
            values.put(MediaStore.Downloads.DISPLAY_NAME, job.filename);
        }
        // An empty values set means no rename; then only an old or missing publicationVersion
        // forces the MIME and pending update.
        boolean verify = values.size() != 0
                || preferences.getInt(key(job.id, "publicationVersion"), 0) < 2;
        if (verify || !"ready".equals(preferences.getString(key(job.id, "stage"), ""))) {
            if (!sameBytes(resolver, target, source, control)) {
                throw new IOException("The saved file has changed.");
            }
        }
        check(control);
        if (verify) {
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            if (resolver.update(target, values, null, null) != 1) {
                throw new IOException("Could not update the saved file.");
            }
        }
        // Runs on every path, so a ready journal entry always records the MIME type MediaStore
        // actually reports.
        String publishedMime = verifyPublishedMedia(resolver, target, job.total);
        commit(preferences.edit()
                .putString(key(job.id, "uri"), target.toString())
                .putString(key(job.id, "stage"), "ready")
                .putString(key(job.id, "publishedMime"), publishedMime)
                .putInt(key(job.id, "publicationVersion"), 2));
    }

    /**
     * Requires a non-pending row of the expected size still under RELATIVE_PATH, plus a readable
     * descriptor, and returns the normalized stored MIME type.
     */
    private static String verifyPublishedMedia(ContentResolver resolver, Uri target,
                                               long size) throws IOException {
        MediaEntry entry = mediaEntry(resolver, target);
        if (entry == null || entry.pending() || entry.size() != size
                || !RELATIVE_PATH.equals(entry.relativePath())) {
            throw new IOException("The saved file is not ready in shared storage.");
        }
        verifyReadable(resolver, target, size);
        return DownloadMime.normalize(entry.mime());
    }

    /**
     * Same size rule as publicFile: an unknown (negative) stat size passes and a known mismatch
     * throws.
     */
    private static void verifyReadable(ContentResolver resolver, Uri target, long size)
            throws IOException {
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "r")) {
            if (descriptor == null || descriptor.getStatSize() >= 0
                    && descriptor.getStatSize() != size) {
                throw new IOException("The saved file is not readable.");
            }
        }
    }

    /**
     * Only journals written before version 2 get the write-access probe. The entry is then
     * recorded as ready at version 2, so a later pass skips the probe.
     */
    private static void acknowledgeDocument(ContentResolver resolver,
                                            SharedPreferences preferences,
                                            long id, Uri target,
                                            SegmentedDownloader.Control control) throws IOException {
        check(control);
        if (preferences.getInt(key(id, "publicationVersion"), 0) < 2) {
            try {
                ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "rw");
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (IOException | RuntimeException ignored) {
                // Probing write access is best effort; the document is acknowledged anyway.
            }
        }
        commit(preferences.edit()
                .putString(key(id, "uri"), target.toString())
                .putString(key(id, "stage"), "ready")
                .putInt(key(id, "publicationVersion"), 2));
    }

    /**
     * Prefix search for the temporary name within RELATIVE_PATH, including pending rows. Two or
     * more matches throw instead of picking one, so a later step never writes into the wrong
     * entry.
     */
    private static Uri findMedia(ContentResolver resolver, String temporary)
            throws IOException {
        try (Cursor cursor = resolver.query(MediaStore.setIncludePending(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)),
                new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.RELATIVE_PATH + " = ? AND "
                        + MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                new String[]{RELATIVE_PATH, temporary + "%"}, null)) {
            if (cursor == null) throw new IOException("Shared storage is unavailable.");
            if (!cursor.moveToFirst()) return null;
            Uri found = Uri.withAppendedPath(MediaStore.Downloads.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), cursor.getString(0));
            if (cursor.moveToNext()) {
                throw new IOException("The pending saved file is ambiguous.");
            }
            return found;
        }
    }

    /**
     * Reads the private file in 64 KiB blocks and fills the same number of bytes from the shared
     * file, looping over short reads. The shared file ending early gives false, and a zero-byte
     * read throws. Once the private file ends, the shared file must be at end too. Example: 100
     * expected bytes against 101 shared bytes returns false at the final read().
     */
    private static boolean sameBytes(ContentResolver resolver, Uri target, File expected,
                                     SegmentedDownloader.Control control) throws IOException {
        try (InputStream first = new FileInputStream(expected);
             InputStream second = resolver.openInputStream(target)) {
            if (second == null) return false;
            byte[] left = new byte[64 * 1024];
            byte[] right = new byte[64 * 1024];
            while (true) {
                int leftRead = first.read(left);
                if (leftRead == -1) return second.read() == -1;
                check(control);
                for (int position = 0; position < leftRead; ) {
                    check(control);
                    int rightRead = second.read(right, position, leftRead - position);
                    if (rightRead < 0) return false;
                    if (rightRead == 0) throw new IOException("The saved file could not be read.");
                    position += rightRead;
                }
                for (int index = 0; index < leftRead; index++) {
                    if (left[index] != right[index]) return false;
                }
            }
        }
    }

    /**
     * Only releases before API 29 need a user-chosen tree; later ones write through MediaStore.
     */
    static boolean needsFolderSelection(Context context) {
        return Build.VERSION.SDK_INT < 29 && selectedTree(context) == null;
    }

    private static Uri selectedTree(Context context) {
        return parse(prefs(context).getString("tree", null));
    }

    /**
     * Opens the tree picker at primary-storage Downloads and asks for persistable, prefix-wide
     * read and write grants.
     */
    static Intent selectFolderIntent() {
        return new Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                .putExtra("android.provider.extra.INITIAL_URI", downloadsDocument())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    }

    /**
     * Rejects anything that is not a content tree URI, and results that did not grant both read
     * and write. The tree is stored before ensureSelectedFolder because that method reads it from
     * preferences. On failure both keys are removed and the error is rethrown.
     */
    static void selectFolder(Context context, Uri tree, int flags) throws IOException {
        if (tree == null || !"content".equals(tree.getScheme())
                || !DocumentsContract.isTreeUri(tree)) {
            throw new IOException("Choose a folder in Files.");
        }
        int permissions = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (permissions != (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            throw new IOException("Allow access to the selected folder.");
        }
        context.getContentResolver().takePersistableUriPermission(tree, permissions);
        commit(prefs(context).edit().putString("tree", tree.toString()));
        try {
            ensureSelectedFolder(context);
        } catch (IOException | RuntimeException failure) {
            prefs(context).edit().remove("tree").remove("folder").commit();
            throw failure;
        }
    }

    /**
     * If the chosen tree's root is itself named FOLDER it is used directly; otherwise a child
     * directory of that name is found or created. A root that is missing or not a directory clears
     * the stored tree so the user must choose again.
     */
    private static Uri ensureSelectedFolder(Context context) throws IOException {
        Uri tree = selectedTree(context);
        if (tree == null) throw new IOException("Choose Downloads first.");
        ContentResolver resolver = context.getContentResolver();
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = resolver.query(root,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null)) {
            if (cursor == null || !cursor.moveToFirst()
                    || !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))) {
                prefs(context).edit().remove("tree").remove("folder").commit();
                throw new IOException("The selected folder is unavailable. Choose Downloads again.");
            }
            if (FOLDER.equals(cursor.getString(0))) {
                commit(prefs(context).edit().putString("folder", root.toString()));
                return root;
            }
        }
        // Only a directory with the exact name counts, so a plain file called FOLDER is ignored
        // and a directory is created beside it.
        Uri folder = findChild(resolver, root, FOLDER, true);
        if (folder == null) {
            folder = DocumentsContract.createDocument(resolver, root,
                    DocumentsContract.Document.MIME_TYPE_DIR, FOLDER);
        }
        if (folder == null) throw new IOException("The download folder could not be created.");
        commit(prefs(context).edit().putString("folder", folder.toString()));
        return folder;
    }

    /**
     * Exact-name lookup; the prefix form is used only to find a leftover temporary document.
     */
    private static Uri findChild(ContentResolver resolver, Uri tree, String name,
                                 boolean directory) {
        return findChild(resolver, tree, name, directory, false);
    }

    /**
     * Lists the children of the given document and returns the first row whose name equals, or
     * with prefix set starts with, the given name; directory restricts matches to folders. A null
     * cursor is reported as not found.
     */
    private static Uri findChild(ContentResolver resolver, Uri tree, String name,
                                 boolean directory, boolean prefix) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getDocumentId(tree));
        try (Cursor cursor = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null)) {
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                boolean nameMatches = prefix ? cursor.getString(1).startsWith(name)
                        : name.equals(cursor.getString(1));
                if (nameMatches
                        && (!directory || DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(cursor.getString(2)))) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the query gives no cursor or no row, which callers treat as the document
     * being gone.
     */
    private static String documentName(ContentResolver resolver, Uri document) {
        try (Cursor cursor = resolver.query(document,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /**
     * Adds a counter before the last dot. Example: with "report.pdf" taken it tries "report
     * (1).pdf", "report (2).pdf" and so on up to 9999. A leading-dot name such as ".cfg" has no
     * extension split and becomes ".cfg (1)".
     */
    private static String uniqueName(ContentResolver resolver, Uri tree, String desired)
            throws IOException {
        if (findChild(resolver, tree, desired, false) == null) return desired;
        int dot = desired.lastIndexOf('.');
        String base = dot > 0 ? desired.substring(0, dot) : desired;
        String extension = dot > 0 ? desired.substring(dot) : "";
        for (int i = 1; i < 10_000; i++) {
            String candidate = base + " (" + i + ")" + extension;
            if (findChild(resolver, tree, candidate, false) == null) return candidate;
        }
        throw new IOException("Too many files with the same name.");
    }

    /**
     * On API 29 and later the folder URI is built from the fixed location. Before that it is the
     * stored folder document, and null until selectFolder has succeeded.
     */
    static Uri folderUri(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                    "primary:" + Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
        }
        return parse(prefs(context).getString("folder", null));
    }

    /**
     * Returns null when no folder is known. Below API 29 a read grant is added because the folder
     * lives under the user-granted tree.
     */
    static Intent viewFolderIntent(Context context) {
        Uri folder = folderUri(context);
        if (folder == null) return null;
        Intent intent = new Intent("android.intent.action.VIEW")
                .setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR)
                .putExtra("android.provider.extra.INITIAL_URI", folder);
        if (Build.VERSION.SDK_INT < 29) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Starts the picker in the app folder when known, otherwise in Downloads.
     */
    static Intent browseFolderIntent(Context context) {
        Uri folder = folderUri(context);
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra("android.provider.extra.INITIAL_URI",
                        folder == null ? downloadsDocument() : folder)
                .putExtra(Intent.EXTRA_TITLE, FOLDER);
    }

    /**
     * Appends any stored error message on a second line below the folder location.
     */
    static String locationLabel(Context context) {
        if (needsFolderSelection(context)) {
            return "Choose Downloads once. The Amazing Browser folder will be created there.";
        }
        String location = Build.VERSION.SDK_INT >= 29
                ? "Download folder: Downloads / " + FOLDER
                : "Download folder: " + FOLDER + " inside your selected folder";
        String detail = prefs(context).getString("error", "");
        return location + (detail.isEmpty() ? "" : "\n" + detail);
    }

    static final class PublishedFile {
        final Uri uri;
        final String mime;

        PublishedFile(Uri uri, String mime) {
            this.uri = uri;
            this.mime = mime;
        }
    }

    /**
     * Snapshot of one Downloads row as read by mediaEntry; size is -1 when the provider reported
     * no size.
     */
    private static final class MediaEntry {
        private final long size;
        private final boolean pending;
        private final String name;
        private final String mime;
        private final String relativePath;

        private MediaEntry(long size, boolean pending, String name, String mime,
                           String relativePath) {
            this.size = size;
            this.pending = pending;
            this.name = name;
            this.mime = mime;
            this.relativePath = relativePath;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof MediaEntry) {
                MediaEntry entry = (MediaEntry) o;
                return pending == entry.pending && size == entry.size
                        && Objects.equals(name, entry.name)
                        && Objects.equals(mime, entry.mime)
                        && Objects.equals(relativePath, entry.relativePath);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(size, pending, name, mime, relativePath);
        }

        public String mime() {
            return mime;
        }

        public String name() {
            return name;
        }

        public boolean pending() {
            return pending;
        }

        public String relativePath() {
            return relativePath;
        }

        public long size() {
            return size;
        }

        @Override
        public final String toString() {
            return "MediaEntry[size=" + size + ", pending=" + pending + ", name=" + name
                    + ", mime=" + mime + ", relativePath=" + relativePath + "]";
        }
    }

    /**
     * ready counts published jobs, waiting counts successful jobs that could not be published, and
     * unknown means the store could not be listed.
     */
    static final class PublicationResult {
        final int ready;
        final int waiting;
        final boolean unknown;

        PublicationResult(int ready, int waiting) {
            this(ready, waiting, false);
        }

        PublicationResult(int ready, int waiting, boolean unknown) {
            this.ready = ready;
            this.waiting = waiting;
            this.unknown = unknown;
        }
    }

    private static Uri downloadsDocument() {
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + Environment.DIRECTORY_DOWNLOADS);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * Example: key(42, "stage") gives "file.42.stage".
     */
    private static String key(long id, String name) {
        return "file." + id + "." + name;
    }

    /**
     * Null or blank stored values map to null, which callers treat as nothing recorded.
     */
    private static Uri parse(String value) {
        return value == null || value.isBlank() ? null : Uri.parse(value);
    }

    /**
     * Uses synchronous commit and turns a false result into an IOException, so publication stops
     * instead of going on with a journal step that did not persist.
     */
    private static void commit(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) {
            throw new IOException("The saved-file journal could not be committed.");
        }
    }

    /**
     * Thread interruption becomes an IOException; after that the caller's control, when given,
     * gets its own chance to abort.
     */
    private static void check(SegmentedDownloader.Control control) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Saving interrupted.");
        }
        if (control != null) control.check();
    }

    /**
     * Both URIs must be tree URIs with the same authority and tree document id; document URIs
     * built under a tree also qualify.
     */
    private static boolean sameTree(Uri left, Uri right) {
        return DocumentsContract.isTreeUri(left) && DocumentsContract.isTreeUri(right)
                && left.getAuthority().equals(right.getAuthority())
                && DocumentsContract.getTreeDocumentId(left)
                .equals(DocumentsContract.getTreeDocumentId(right));
    }

}
