/*
 * Keeps a rolling, app-private text log of download events in SharedPreferences and shows it in a
 * dialog that can copy it to the clipboard. record appends one line per event after keeping only
 * the most recent earlier lines, and is synchronized so two concurrent callers cannot overwrite
 * each other's read-modify-write. read returns the stored text or a placeholder, and show prefixes
 * the app label and Android SDK level before displaying it.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;

/** Local-only download diagnostics. Nothing is uploaded. */
final class DownloadDiagnostics {
    private static final String PREFS = "download-diagnostics";
    /**
     * Keeping 99 earlier lines plus the new one caps the log at 100 lines.
     */
    private static final int MAX_EVENTS = 99;

    static synchronized void record(Context context, long id, String filename, Throwable error) {
        String failure = error == null ? "" : error.getClass().getSimpleName();
        // The regex keeps only letters, digits, underscore and hyphen, so "my file.mp4" is logged
        // as "myfilemp4"; this also strips newlines, so each event stays on one line.
        String line = Instant.now() + " · " + id + " · " + filename.replaceAll("[^a-zA-Z0-9_-]", "")
                + (failure.isEmpty() ? "" : " · " + failure);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        StringBuilder events = new StringBuilder();
        String[] existing = prefs.getString("events", "").split("\n");
        for (int i = Math.max(0, existing.length - MAX_EVENTS); i < existing.length; i++) {
            // Blank entries are skipped because splitting an empty stored string yields one empty
            // element.
            if (!existing[i].isBlank()) events.append(existing[i]).append('\n');
        }
        prefs.edit().putString("events", events.append(line).toString()).apply();
    }

    static String read(Context context) {
        // The placeholder is returned only when no event has been stored under the key.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("events", "No download events recorded yet.");
    }

    static void show(Activity activity) {
        String text = "The Amazing Browser 7.27 · Android "
                + Build.VERSION.SDK_INT + "\n\n" + read(activity);
        // The Copy button places exactly the text shown in the dialog, header included, on the
        // clipboard.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Download diagnostics")
                .setMessage(text)
                .setNegativeButton("Close", null)
                .setPositiveButton("Copy", (dialog, which) -> activity.<ClipboardManager>getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("Download diagnostics", text)))
                .show();
    }
}
