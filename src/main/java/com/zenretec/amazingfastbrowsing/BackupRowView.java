/*
 * Builds one vertical row that shows a server backup's status, preparation progress, expiry,
 * message and a delete button, and refreshes them from a BackupSnapshot in update(). The row stays
 * hidden until it is given an enabled snapshot. The delete button runs the supplied callback only
 * while the latest snapshot allows deletion.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

final class BackupRowView {
    final LinearLayout view;
    final TextView state;
    final TextView amount;
    final TextView expiry;
    final TextView message;
    final Button delete;
    /**
     * Latest snapshot passed to update; null before the first update.
     */
    private BackupSnapshot current;

    BackupRowView(Activity activity, Runnable deleteRequest) {
        view = ConnectionUi.column(activity);
        view.setTag("backup.row");
        state = ConnectionUi.text(activity, "", 14, BrowserActivity.MINT);
        state.setTag("backup.status");
        ConnectionUi.add(view, state, 0);
        amount = ConnectionUi.text(activity, "", 13, BrowserActivity.MUTED);
        amount.setTag("backup.progress");
        ConnectionUi.add(view, amount, 5);
        expiry = ConnectionUi.text(activity, "", 12, BrowserActivity.MUTED);
        expiry.setTag("backup.expiry");
        ConnectionUi.add(view, expiry, 5);
        message = ConnectionUi.text(activity, "", 12, BrowserActivity.MUTED);
        message.setTag("backup.message");
        ConnectionUi.add(view, message, 5);
        delete = ConnectionUi.button(activity, "Delete server backup", false);
        delete.setTag("backup.delete");
        // Checks again against the latest snapshot on click, so a button left enabled from an
        // earlier state does nothing.
        delete.setOnClickListener(button -> {
            if (canDelete()) deleteRequest.run();
        });
        ConnectionUi.add(view, delete, 8);
        view.setVisibility(View.GONE);
    }

    boolean enabled() { return current != null && current.enabled; }

    /**
     * True only for these two exact status strings.
     */
    static boolean serverPreparation(String status) {
        return "Preparing backup".equals(status) || "Saving second copy".equals(status);
    }

    /**
     * Deletion needs an enabled snapshot that is not pending deletion, deleted or expired.
     */
    private boolean canDelete() {
        return enabled() && !current.deletionPending && !"deleted".equals(current.state)
                && !"expired".equals(current.state);
    }

    void update(BackupSnapshot snapshot) {
        current = snapshot;
        if (snapshot == null || !snapshot.enabled) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // Expired when the state says so, or when a positive expiry time has been reached. An
        // expiry of 0 or less means none, since && binds before ||.
        boolean expired = "expired".equals(snapshot.state)
                || snapshot.expiresAtMillis > 0
                && System.currentTimeMillis() >= snapshot.expiresAtMillis;
        // Priority: pending deletion, then deleted, then expired, then the state itself. Null or
        // unknown states read "Preparing", and a ready but unusable backup reads "Unavailable".
        String label = snapshot.deletionPending ? "Deletion pending"
                : "deleted".equals(snapshot.state) ? "Deleted"
                : expired ? "Expired"
                : switch (snapshot.state == null ? "" : snapshot.state) {
                    case "ready" -> snapshot.usable ? "Ready" : "Unavailable";
                    case "replicating" -> "Saving second copy";
                    case "receiving" -> "Saving your file";
                    case "deleting" -> "Deletion pending";
                    case "failed" -> "Unavailable";
                    default -> "Preparing";
                };
        state.setText("Server backup · " + label);
        // Progress shows only during preparing, receiving or replicating, and never once expired
        // or pending deletion.
        amount.setVisibility(!expired && !snapshot.deletionPending && ("preparing".equals(snapshot.state)
                || "receiving".equals(snapshot.state)
                || "replicating".equals(snapshot.state)) ? View.VISIBLE : View.GONE);
        // Negative byte counts show as 0, and a negative total shows "size unknown".
        amount.setText("Server preparation: "
                + DownloadProgress.bytes(Math.max(0, snapshot.bytes))
                + (snapshot.total >= 0 ? " / " + DownloadProgress.bytes(snapshot.total) : " · size unknown"));
        // Expiry is hidden for deleted backups; otherwise it reads "Expired" or "Expires" based on
        // the same expired test.
        expiry.setVisibility(snapshot.expiresAtMillis > 0 && !"deleted".equals(snapshot.state)
                ? View.VISIBLE : View.GONE);
        if (snapshot.expiresAtMillis > 0) {
            expiry.setText((expired ? "Expired " : "Expires ") + DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(snapshot.expiresAtMillis)));
        }
        // The message is passed through safeText with a limit of 200, and the row hides it when
        // the result is empty.
        String safeMessage = BrowserPolicy.safeText(snapshot.message == null ? "" : snapshot.message, 200);
        message.setText(safeMessage);
        message.setVisibility(safeMessage.isEmpty() ? View.GONE : View.VISIBLE);
        delete.setVisibility(expired || "deleted".equals(snapshot.state) ? View.GONE : View.VISIBLE);
        // The button is hidden for expired or deleted backups, and disabled while the server state
        // is deleting, even if no local deletion is queued.
        delete.setEnabled(canDelete() && !"deleting".equals(snapshot.state));
        delete.setText(snapshot.deletionPending || "deleting".equals(snapshot.state)
                ? "Deletion pending" : "Delete server backup");
    }
}
