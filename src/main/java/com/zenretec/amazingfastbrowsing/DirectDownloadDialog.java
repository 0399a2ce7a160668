package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Dialog that queues a direct HTTPS file download. */
final class DirectDownloadDialog {
  private DirectDownloadDialog() {}

  /**
   * The positive button's listener is replaced in onShow. A click then no longer dismisses the
   * dialog, so validation errors can stay on screen.
   */
  static AlertDialog show(Activity activity, Runnable onStarted) {
    int margin = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(margin, margin / 2, margin, margin);

    EditText link = field(activity, "File link · https://", 8192);
    link.setTag("direct-download.url");
    content.addView(link);
    TextView feedback = new TextView(activity);
    feedback.setTextSize(14);
    feedback.setPadding(0, margin / 2, 0, margin / 2);
    feedback.setVisibility(View.GONE);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    Button paste = button(activity, "Paste link");
    paste.setOnClickListener(ignored -> paste(activity, link, feedback));
    content.addView(paste);
    content.addView(feedback);

    LinearLayout advanced = ConnectionUi.column(activity);
    EditText filename = field(activity, "Filename (optional)", 110);
    filename.setInputType(InputType.TYPE_CLASS_TEXT);
    filename.setTag("direct-download.filename");
    advanced.addView(filename);
    DownloadBackupOption backup = new DownloadBackupOption(activity, false);
    ConnectionUi.add(advanced, backup.view, 8);
    Button backupHelp = button(activity, "About server backup");
    backupHelp.setOnClickListener(help -> DownloadBackupOption.showHelp(activity));
    advanced.addView(backupHelp);
    ConnectionUi.disclosure(activity, content, "Advanced", advanced);

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle("New download")
            .setView(scroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Download", null)
            .create();
    // Single-element arrays let the lambdas change these flags.
    boolean[] closed = {false};
    boolean[] started = {false};
    // Dismisses the dialog when the activity pauses or is destroyed, so its window does not
    // outlive the activity. The dismiss listener unregisters this callback, which keeps it
    // registered only while the dialog is open.
    Application.ActivityLifecycleCallbacks lifecycle =
        new SimpleLifecycle() {
          @Override
          public void onActivityPaused(Activity paused) {
            if (paused == activity) dialog.dismiss();
          }

          @Override
          public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) dialog.dismiss();
          }
        };
    activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    dialog.setOnDismissListener(
        canceled -> {
          closed[0] = true;
          activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        });
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    button -> {
                      // Ignores repeat taps once a download has started, and taps after the dialog
                      // or activity has gone away.
                      if (closed[0]
                          || started[0]
                          || activity.isFinishing()
                          || activity.isDestroyed()) {
                        return;
                      }
                      String url;
                      try {
                        url = validatedLink(link.getText().toString());
                      } catch (IllegalArgumentException error) {
                        link.setError(error.getMessage());
                        link.requestFocus();
                        return;
                      }
                      // A blank filename falls back to one guessed from the URL. Either name still
                      // passes through safeFilename.
                      String safeName = filename.getText().toString().trim();
                      if (safeName.isEmpty()) {
                        safeName = URLUtil.guessFileName(url, null, null);
                      }
                      // Set before enqueueing so a double tap cannot queue the file twice. Cleared
                      // again if enqueueing throws, so the user can retry.
                      started[0] = true;
                      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                      try {
                        String userAgent = "AmazingBrowser/0.2.2";
                        SegmentedDownloadService.enqueue(
                            activity,
                            url,
                            userAgent,
                            BrowserPolicy.safeFilename(safeName),
                            "application/octet-stream",
                            backup.selected());
                        dialog.dismiss();
                        if (onStarted != null) onStarted.run();
                      } catch (RuntimeException error) {
                        started[0] = false;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        feedback(
                            feedback,
                            "The download could not start. Check your connection and try again.");
                      }
                    }));
    dialog.show();
    return dialog;
  }

  static String validatedLink(String value) {
    String url = BrowserPolicy.httpUrl(value == null ? "" : value.trim());
    if (!url.startsWith("https://")) {
      throw new IllegalArgumentException("Use a secure file link starting with https://.");
    }
    return url;
  }

  static void paste(Activity activity, EditText link, TextView feedback) {
    try {
      ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
      ClipData clip =
          clipboard == null ? null : clipboard.getPrimaryClip();
      CharSequence text =
          clip == null || clip.getItemCount() == 0
              ? null
              : clip.getItemAt(0).getText();
      if (text == null || text.toString().isBlank()) {
        feedback(feedback, "Copy a link first, then tap Paste link.");
        return;
      }
      // This is the same limit as the link field's length filter. An over-long link gets a message
      // instead of a shortened URL.
      if (text.length() > 8192) {
        feedback(feedback, "That copied link is too long.");
        return;
      }
      link.setText(text.toString().trim());
      link.setSelection(link.length());
      link.setError(null);
      // An empty message hides the feedback line.
      feedback(feedback, "");
    } catch (RuntimeException clipboardUnavailable) {
      feedback(feedback, "Clipboard unavailable. You can enter the link instead.");
    }
  }

  static void feedback(TextView view, String text) {
    view.setText(text);
    view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private static EditText field(Activity activity, String hint, int maxLength) {
    EditText input = new EditText(activity);
    input.setHint(hint);
    input.setContentDescription(hint);
    input.setSingleLine(true);
    input.setTextSize(16);
    input.setMinHeight(Math.round(52 * activity.getResources().getDisplayMetrics().density));
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    return input;
  }

  private static Button button(Activity activity, String label) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(Math.round(48 * activity.getResources().getDisplayMetrics().density));
    return button;
  }

  private static class SimpleLifecycle implements Application.ActivityLifecycleCallbacks {
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) {}
  }
}
