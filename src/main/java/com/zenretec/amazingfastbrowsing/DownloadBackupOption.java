package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Optional 72-hour Singapore/US server backup choice and its disclosure. */
final class DownloadBackupOption {
  /**
   * Decimal 10 GB, so a file of exactly 10,000,000,000 bytes still qualifies.
   */
  static final long MAX_FILE_BYTES = 10_000_000_000L;

  final LinearLayout view;
  final CheckBox checkbox;
  final TextView limit;
  final TextView consent;
  private final boolean upload;
  /**
   * True by default, so the consent text mentions the source link until a caller says otherwise.
   */
  private boolean linkSource = true;

  DownloadBackupOption(Activity activity, boolean upload) {
    this.upload = upload;
    view = ConnectionUi.column(activity);

    checkbox = new CheckBox(activity);
    checkbox.setText("Server backup · 72 hours");
    checkbox.setTextSize(16);
    checkbox.setTextColor(BrowserUi.resolve(activity, BrowserActivity.WHITE));
    checkbox.setMinHeight(ConnectionUi.dp(activity, 48));
    checkbox.setTag("backup.option");
    checkbox.setChecked(false);
    ConnectionUi.add(view, checkbox, 0);

    limit = ConnectionUi.text(activity, "Optional · files up to 10 GB", 12, BrowserActivity.MUTED);
    ConnectionUi.add(view, limit, 2);

    consent = ConnectionUi.text(activity, "", 13, BrowserActivity.MUTED);
    consent.setTag("backup.consent");
    ConnectionUi.add(view, consent, 6);
    consent.setVisibility(View.GONE);
    // The text is rebuilt before the consent is shown, so it is never stale when it appears.
    checkbox.setOnCheckedChangeListener(
        (button, checked) -> {
          updateCopy();
          consent.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
    updateCopy();
  }

  void setLinkSource(boolean value) {
    linkSource = value;
    updateCopy();
  }

  private void updateCopy() {
    consent.setText("Copies this file"
        + (linkSource ? " and its source link" : "")
        + " to our servers in Singapore and the US. "
        + "Deleted 72 hours after the servers accept it, including preparation time."
        + "\n\n"
        + (upload
            ? "Sending to your destination starts after both backups are ready. "
                + "Retry sends the upload again from the beginning."
            : "Your phone download starts after both backups are ready.")
        + (upload && !linkSource
            ? " Backing up this phone file uses extra data."
            : ""));
  }

  /**
   * A checked but disabled box, as after an oversized file, does not count as selected.
   */
  boolean selected() {
    return checkbox.isEnabled() && checkbox.isChecked();
  }

  void setSelected(boolean value) {
    // Setting selected does nothing to a disabled box, so an oversized file stays without backup.
    checkbox.setChecked(value && checkbox.isEnabled());
  }

  void reset() {
    checkbox.setChecked(false);
    // Passing -1 means the size is unknown. It is below the limit, so the option is enabled again.
    setKnownSize(-1);
  }

  void setKnownSize(long bytes) {
    // Unknown or negative sizes are allowed, and only sizes above the limit disable the option.
    // Disabling also unchecks it.
    boolean allowed = bytes <= MAX_FILE_BYTES;
    checkbox.setEnabled(allowed);
    if (!allowed) checkbox.setChecked(false);
    limit.setText(
        allowed
            ? "Optional · files up to 10 GB"
            : "Too large for server backup · 10 GB maximum");
  }

  static void showHelp(Activity activity) {
    new AlertDialog.Builder(activity)
        .setTitle("Server backup")
        .setMessage(
            "Optional backups keep a private copy on both our Singapore and US servers. "
                + "Files can be up to 10 GB; shared storage is limited. "
                + "A source link is sent only when you use one. Browser cookies and sign-in "
                + "credentials are not copied.\n\n"
                + "The 72-hour limit begins when the servers accept the request and includes "
                + "preparation. Access ends at expiry. Files are deleted automatically; "
                + "a server that is switched off deletes them when it restarts. "
                + "You can request deletion sooner. Deletion may remain pending while a server "
                + "is unavailable.\n\n"
                + "Phone backup and restore traffic uses your selected connections and mode. "
                + "Server capture and replication do not use phone data. Picked files must "
                + "first be sent from this phone, so data charges may apply.\n\n"
                + "Backup preparation must finish before the transfer continues. If backup is "
                + "unavailable, the app does not silently switch to a direct transfer. "
                + "A backup preserves the source file; it cannot make every destination support "
                + "resumable uploads. Retrying an upload sends it again.")
        .setPositiveButton("Done", null)
        .show();
  }
}
