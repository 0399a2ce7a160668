package com.zenretec.amazingfastbrowsing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only access to completed segmented-download files. */
public final class DownloadFileProvider extends ContentProvider {
    /**
     * The id is written as a decimal path segment; id() later accepts only negative values, so the
     * caller must pass a segmented-download id.
     */
    static Uri uri(Context context, long id) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".downloads")
                .appendPath("complete").appendPath(Long.toString(id)).build();
    }

    private long id(Uri uri) throws FileNotFoundException {
        // Anything other than exactly two path segments under "complete" on this app's authority,
        // with no query or fragment, is rejected, so only one URI form maps to a download.
        if (!"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".downloads").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 2 || !"complete".equals(uri.getPathSegments().get(0))
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException("Unknown download.");
        }
        try {
            // Long.parseLong accepts a leading minus sign, so a segment such as "-42" parses to
            // -42.
            long id = Long.parseLong(uri.getPathSegments().get(1));
            // Only negative ids (other than Long.MIN_VALUE) name segmented downloads.
            if (id >= 0 || id == Long.MIN_VALUE) throw new NumberFormatException();
            return id;
        } catch (NumberFormatException ignored) {
            // Both a malformed number and an id rejected by the range check end up here, so
            // callers see the same "Unknown download." error either way.
            throw new FileNotFoundException("Unknown download.");
        }
    }

    /**
     * Nothing is set up at creation; each request builds its own store.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode string "r" is allowed, so "rw", "w" and "rt" all fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Downloaded files are read-only.");
        try {
            File file = new SegmentedDownloadStore(getContext()).completeFile(id(uri));
            // A null result means the store has no completed file for this id.
            if (file == null) throw new FileNotFoundException("The completed file is unavailable.");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            // ContentProvider exposes storage failures uniformly as a missing file.
            throw new FileNotFoundException("The completed file is unavailable.");
        }
    }

    @Override public String getType(Uri uri) {
        try {
            SegmentedDownloadStore store = new SegmentedDownloadStore(getContext());
            long id = id(uri);
            // Unknown or unfinished downloads get no type. Otherwise the type comes from the
            // stored filename and MIME through DownloadMime.resolve.
            if (store.completeFile(id) == null) return null;
            SegmentedDownloadStore.Job job = store.get(id);
            return DownloadMime.resolve(job.filename, job.mime);
        } catch (IOException error) {
            return null;
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            SegmentedDownloadStore store = new SegmentedDownloadStore(getContext());
            long id = id(uri);
            File file = store.completeFile(id);
            if (file == null) return null;
            // With no projection the cursor reports display name and size; requested columns it
            // does not know get null, so the row width always matches the column list.
            String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                // The job is looked up again for each DISPLAY_NAME column requested.
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(store.get(id).filename);
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
            return cursor;
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * The provider is read-only, so insert, update and delete always throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only downloads."); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("Read-only downloads."); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read-only downloads."); }
}
