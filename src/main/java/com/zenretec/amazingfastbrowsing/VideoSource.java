/*
 * Opens a video from a finished entry in the segmented download store or from a picked content
 * URI, and wraps it only if its first bytes match a known container header. Both entry points end
 * in verified, which owns the descriptor from then on: it closes the descriptor on any failure,
 * and on success the returned object owns it until close. isVideo screens store entries by type or
 * name, while container checks the actual bytes. The cancellation signal is checked between steps.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/** A validated local video file. */
final class VideoSource implements AutoCloseable {
  final AssetFileDescriptor descriptor;
  final String title;

  private VideoSource(AssetFileDescriptor descriptor, String title) {
    this.descriptor = descriptor;
    this.title = title;
  }

  static boolean isVideo(String mime, String filename) {
    // Parameters after ';' and surrounding spaces are dropped, so "Video/MP4; codecs=x" becomes
    // "video/mp4" and passes. Empty, octet-stream and binary types fall through to the extension
    // check; for example, null with "Clip.MKV" passes, while "text/plain" is refused whatever the
    // name.
    String type = mime == null ? "" : mime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
    if (type.startsWith("video/")) return true;
    if (!type.isEmpty() && !type.equals("application/octet-stream") && !type.equals("application/binary"))
      return false;
    String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
    return name.matches(".*\\.(mp4|m4v|webm|mkv|3gp|3gpp|mov|avi|ogv)$");
  }

  static VideoSource download(Context context, long downloadId, CancellationSignal signal)
      throws IOException {
    // Only negative ids other than Long.MIN_VALUE get past this point, and the store is not opened
    // for any other value.
    if (downloadId >= 0 || downloadId == Long.MIN_VALUE)
      throw new IOException("Choose a completed video from Saved files.");
    signal.throwIfCanceled();
    SegmentedDownloadStore store = new SegmentedDownloadStore(context);
    File file = store.completeFile(downloadId);
    SegmentedDownloadStore.Job job = store.get(downloadId);
    // The entry needs a complete file and a successful job, and its recorded type or name must
    // pass isVideo.
    if (file == null || job == null || !job.successful() || !isVideo(job.mime, job.filename))
      throw new IOException("This completed video is unavailable.");
    return verified(
        new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
            0,
            file.length()),
        job.filename,
        signal);
  }

  static VideoSource picked(Context context, Uri uri, CancellationSignal signal) throws IOException {
    // Only content URIs that have an authority are accepted, so plain paths and other schemes are
    // refused.
    if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null)
      throw new IOException("Choose a video using the file picker.");
    signal.throwIfCanceled();
    // This title is kept when the query returns no cursor, no rows, no name column or a null name.
    String title = "Selected video";
    try (Cursor cursor =
        context.getContentResolver()
            .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null, signal)) {
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (column >= 0 && !cursor.isNull(column)) title = BrowserPolicy.safeFilename(cursor.getString(column));
      }
    }
    AssetFileDescriptor descriptor =
        context.getContentResolver().openAssetFileDescriptor(uri, "r", signal);
    if (descriptor == null) throw new IOException("This video could not be opened.");
    return verified(descriptor, title, signal);
  }

  private static VideoSource verified(
      AssetFileDescriptor descriptor, String title, CancellationSignal signal) throws IOException {
    try {
      signal.throwIfCanceled();
      byte[] signature = new byte[32];
      int read;
      try (var stream =
          new ParcelFileDescriptor.AutoCloseInputStream(
              ParcelFileDescriptor.dup(descriptor.getFileDescriptor()))) {
        // Reading through a duplicate descriptor lets the stream close without closing the
        // original. The positional read at the start offset leaves the shared file position
        // unmoved. One read may return fewer than 32 bytes, or -1, and container rejects both
        // cases.
        read = stream.getChannel().read(ByteBuffer.wrap(signature), descriptor.getStartOffset());
      }
      if (!container(signature, read))
        throw new IOException("Choose an MP4, WebM or another supported local video file.");
      signal.throwIfCanceled();
      return new VideoSource(descriptor, title);
    } catch (IOException | RuntimeException failure) {
      descriptor.close();
      throw failure;
    }
  }

  /**
   * At least 12 bytes are needed because the longest check reaches index 11. The header passes
   * with four letters at offsets 4–7 or with one of three fixed four-byte prefixes; the last
   * prefix also needs four letters at offsets 8–11.
   */
  static boolean container(byte[] bytes, int read) {
    if (read < 12) return false;
    return (bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p')
        || ((bytes[0] & 0xff) == 0x1a && (bytes[1] & 0xff) == 0x45
            && (bytes[2] & 0xff) == 0xdf && (bytes[3] & 0xff) == 0xa3)
        || (bytes[0] == 'O' && bytes[1] == 'g' && bytes[2] == 'g' && bytes[3] == 'S')
        || (bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
            && bytes[8] == 'A' && bytes[9] == 'V' && bytes[10] == 'I' && bytes[11] == ' ');
  }

  @Override
  public void close() throws IOException {
    descriptor.close();
  }
}
