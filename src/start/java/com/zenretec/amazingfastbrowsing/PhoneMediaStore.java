/*
 * Emulates the MediaStore Downloads collection in memory, with real files under a storage folder
 * of this machine. insert records an Entry under a new id, creates its empty file at
 * storage/relativePath/name and returns the Downloads content URI with that id appended. update,
 * delete, getType and openFile look the entry up by that id, and query returns either that one
 * entry or a filtered list. The entries map and the id counter belong to the instance. Every
 * method that touches them synchronizes on the provider, and openFile does so only for its lookup.
 * storage is set by install right after the provider is created.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part, for the start and the tests: the MediaStore Downloads collection, backed by a
 * folder of this machine (the phone's shared storage), with the columns the app reads and writes.
 */
public final class PhoneMediaStore extends ContentProvider {
    /**
     * One row of the collection. An empty relativePath means the storage folder itself, and file
     * stays null until place first runs.
     */
    private static final class Entry {
        String name = "", mime = "application/octet-stream", relativePath = "";
        boolean pending;
        File file;
    }

    /**
     * Insertion order is kept, so a collection query lists entries oldest first.
     */
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    private File storage;
    /**
     * Ids start at 1 and are never reused, even after a delete.
     */
    private long next = 1;

    /** Registers the collection; the files land under storage. */
    public static void install(File storage) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // storage is assigned only after create returns, so onCreate cannot rely on it.
        PhoneMediaStore provider = Robolectric.buildContentProvider(PhoneMediaStore.class).create(info).get();
        provider.storage = storage;
    }

    @Override public boolean onCreate() {
        return true;
    }

    private Entry entry(Uri uri) throws FileNotFoundException {
        Entry entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) throw new FileNotFoundException(uri.toString());
        return entry;
    }

    private void place(Entry entry) {
        // A relative path such as "Download/sub/" becomes a folder under storage, with missing
        // folders created.
        File folder = new File(storage, entry.relativePath);
        folder.mkdirs();
        File target = new File(folder, entry.name);
        // When the name or path has changed since the last placement, the existing file is moved
        // to the new target so its content follows the entry; the first placement only records the
        // target.
        if (entry.file != null && !entry.file.equals(target)) entry.file.renameTo(target);
        entry.file = target;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        Entry entry = new Entry();
        entry.name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        // MIME type and relative path keep the Entry defaults when the values leave them out.
        if (values.containsKey(MediaStore.Downloads.MIME_TYPE)) entry.mime = values.getAsString(MediaStore.Downloads.MIME_TYPE);
        if (values.containsKey(MediaStore.Downloads.RELATIVE_PATH)) entry.relativePath = values.getAsString(MediaStore.Downloads.RELATIVE_PATH);
        // Only an IS_PENDING of exactly 1 marks the entry pending; a missing key or 0 leaves it
        // visible.
        entry.pending = Integer.valueOf(1).equals(values.getAsInteger(MediaStore.Downloads.IS_PENDING));
        place(entry);
        try {
            // createNewFile leaves an existing file of the same name as it is, so the new entry
            // then shares that file.
            entry.file.createNewFile();
        } catch (IOException full) {
            // If the file cannot be created, nothing is recorded, no id is used up and the caller
            // gets null.
            return null;
        }
        long id = next++;
        entries.put(id, entry);
        // Example: the third successful insert returns the Downloads collection URI for the
        // primary external volume with /3 appended.
        return ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
    }

    /** One entry by its uri, or the collection filtered by "relative_path = ? AND _display_name LIKE ?". */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                               String[] arguments, String order) {
        List<Long> ids = new ArrayList<>();
        String last = uri.getLastPathSegment();
        // A numeric last segment asks for one entry; an unknown id gives an empty cursor, not
        // null.
        if (last != null && last.matches("[0-9]+")) {
            if (entries.containsKey(Long.parseLong(last))) ids.add(Long.parseLong(last));
        } else {
            for (Map.Entry<Long, Entry> each : entries.entrySet()) {
                Entry entry = each.getValue();
                // The selection text is ignored and the arguments are read by position: [0] must
                // equal the relative path, and [1] has its % signs removed and must be a prefix of
                // the name. Example: {"Download/", "clip%"} matches "clip.mp4" and "clip (1).mp4"
                // in Download/. With fewer than two arguments every entry matches.
                boolean match = arguments == null || arguments.length < 2
                        || (entry.relativePath.equals(arguments[0])
                        && entry.name.startsWith(arguments[1].replace("%", "")));
                if (match) ids.add(each.getKey());
            }
        }
        // The rows follow the caller's projection; a column the switch does not know is returned
        // as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : ids) {
            Entry entry = entries.get(id);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // The id goes back as text, not as a long.
                    case MediaStore.Downloads._ID -> row[i] = Long.toString(id);
                    case MediaStore.Downloads.DISPLAY_NAME -> row[i] = entry.name;
                    case MediaStore.Downloads.MIME_TYPE -> row[i] = entry.mime;
                    case MediaStore.Downloads.RELATIVE_PATH -> row[i] = entry.relativePath;
                    case MediaStore.Downloads.IS_PENDING -> row[i] = entry.pending ? 1 : 0;
                    // Size is read from the file on disk at query time, so it grows while the app
                    // writes.
                    case MediaStore.Downloads.SIZE -> row[i] = entry.file.length();
                    default -> row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        try {
            Entry entry = entry(uri);
            // update applies only name, MIME type and pending; a RELATIVE_PATH in the values is
            // not applied. place then moves the file if the name changed.
            if (values.containsKey(MediaStore.Downloads.DISPLAY_NAME)) entry.name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
            if (values.containsKey(MediaStore.Downloads.MIME_TYPE)) entry.mime = values.getAsString(MediaStore.Downloads.MIME_TYPE);
            // Pending becomes true only for the value 1; any other value clears it.
            if (values.containsKey(MediaStore.Downloads.IS_PENDING)) entry.pending = values.getAsInteger(MediaStore.Downloads.IS_PENDING) == 1;
            place(entry);
            // One row is reported whenever the entry exists, even if no value changed.
            return 1;
        } catch (FileNotFoundException missing) {
            return 0;
        }
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] arguments) {
        // The entry is removed from the map before its file is deleted; an unknown id counts zero
        // rows.
        Entry entry = entries.remove(ContentUris.parseId(uri));
        if (entry == null) return 0;
        entry.file.delete();
        return 1;
    }

    @Override public synchronized String getType(Uri uri) {
        Entry entry = entries.get(ContentUris.parseId(uri));
        return entry == null ? null : entry.mime;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (this) {
            // Only the lookup holds the lock. The file is opened outside it, with the mode string
            // turned into open flags, so writing can start at "w" or "rw".
            file = entry(uri).file;
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
