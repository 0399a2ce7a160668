/*
 * Chooses a MIME type for a download from its filename and a MIME string reported by a provider.
 * normalize reduces any input to a lowercase type/subtype or application/octet-stream, and
 * extension pulls out a short alphanumeric extension. resolve prefers an audio, video or image
 * type inferred from the extension, and otherwise keeps the declared type unless it is one of the
 * generic binary labels. fromProvider skips inference whenever the detected type is already
 * specific.
 */
package com.zenretec.amazingfastbrowsing;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** Normalizes provider MIME metadata and infers types from file extensions. */
final class DownloadMime {
    private DownloadMime() {}

    static String resolve(String filename, String providerMime) {
        String declared = normalize(providerMime);
        String extension = extension(filename);
        String inferred;
        // extension() returns "" rather than null, so the switch cannot throw on a missing
        // extension.
        switch (extension) {
            case "mkv": inferred = "video/x-matroska"; break;
            case "webm": inferred = "video/webm"; break;
            case "mp4": case "m4v": inferred = "video/mp4"; break;
            case "mov": inferred = "video/quicktime"; break;
            case "avi": inferred = "video/x-msvideo"; break;
            case "3gp": case "3gpp": inferred = "video/3gpp"; break;
            case "mp3": inferred = "audio/mpeg"; break;
            case "m4a": inferred = "audio/mp4"; break;
            case "ogg": case "oga": case "opus": inferred = "audio/ogg"; break;
            case "wav": inferred = "audio/wav"; break;
            case "flac": inferred = "audio/flac"; break;
            default:
                // Fall back to the platform's extension table.
                inferred = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                break;
        }
        // A media type inferred from the extension overrides even a specific declared type:
        // "clip.mkv" declared as "text/plain" resolves to "video/x-matroska".
        if (inferred != null && (inferred.startsWith("video/") || inferred.startsWith("audio/") || inferred.startsWith("image/"))) return inferred;
        // For "report.pdf" declared as "application/download", the platform table's type is used
        // if it has one; otherwise the generic label is kept.
        if (generic(declared)) return inferred != null ? inferred : declared;
        return declared;
    }

    static String normalize(String mime) {
        // "Text/HTML; charset=utf-8" becomes "text/html"; null becomes "" and fails the pattern,
        // giving application/octet-stream.
        String base = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return base.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                ? base : "application/octet-stream";
    }

    static boolean concrete(String mime) {
        String base = normalize(mime);
        return !generic(base);
    }

    static String fromProvider(String filename, String detected) {
        // A specific detected type such as "image/png" is returned normalized, without looking at
        // the filename.
        return concrete(detected) ? normalize(detected) : resolve(filename, detected);
    }

    static String extension(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        // Only the text after the last dot counts: "archive.tar.gz" gives "gz", and "file." gives
        // "", which fails the 1–12 character pattern.
        String extension = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        return extension.matches("[a-z0-9]{1,12}") ? extension : "";
    }

    /**
     * Compares exact lowercase strings, so it expects an already-normalized, non-null argument.
     */
    private static boolean generic(String mime) {
        return mime.equals("application/octet-stream")
                || mime.equals("binary/octet-stream")
                || mime.equals("application/binary")
                || mime.equals("application/download")
                || mime.equals("application/x-download");
    }
}
