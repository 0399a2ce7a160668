/*
 * Serves files from one folder of this machine as a read-only content provider under the external
 * storage documents authority, so the app can open a picked file the way it opens one from the
 * system picker. pick points the shared static folder at the picked file's parent, registers a new
 * provider instance through Robolectric and builds a content URI ending in the file name. query,
 * getType and openFile then resolve a URI by its last path segment against that folder. Since the
 * folder is static, each pick also moves where URIs from earlier picks resolve.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * The phone's part, for the start and the tests: the documents provider behind the file picker,
 * backed by one folder of this machine. pick(file) gives the content URI that the picker returns.
 */
public final class PhoneDocuments extends ContentProvider {
    /**
     * The same authority as the platform's external storage documents provider, so the URI handed
     * to the app carries that provider's authority.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Shared by every instance and replaced by each pick; until the first pick, names resolve in
     * the JVM's temporary directory.
     */
    private static File folder = new File(System.getProperty("java.io.tmpdir"));

    /** Registers the provider and serves files from the picked file's folder. */
    public static Uri pick(File file) {
        folder = file.getAbsoluteFile().getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.grantUriPermissions = true;
        info.exported = true;
        // Each pick builds and registers a fresh provider under the authority; all instances read
        // the same static folder.
        Robolectric.buildContentProvider(PhoneDocuments.class).create(info);
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("document").appendPath(file.getName()).build();
    }

    private static File file(Uri uri) throws FileNotFoundException {
        // Only the last segment counts, so the segments before it are ignored; a missing name or a
        // directory gives FileNotFoundException.
        File file = new File(folder, uri.getLastPathSegment());
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File file = file(uri);
            // With no projection the two OpenableColumns come back; any other requested column
            // stays null in the row.
            String[] columns = projection == null
                    ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException missing) {
            // A missing file yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        // If the name-based guess has nothing for a .mp4 name, video/mp4 is used; any other
        // unknown name becomes application/octet-stream.
        if (type == null && uri.getLastPathSegment().endsWith(".mp4")) type = "video/mp4";
        return type == null ? "application/octet-stream" : type;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: every file opens read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update all refuse with UnsupportedOperationException.
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read only");
    }
}
