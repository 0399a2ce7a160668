/*
 * Runs the upload screen. The user picks a content file or pastes a source link, enters a
 * destination link, and the request is handed to UploadService. Once a second the screen reads
 * UploadStore and draws one card per stored job. A single worker thread runs store reads, file
 * metadata lookups and record changes, and posts each result back to the main handler. There the
 * generation and sourceGeneration tokens, plus the resumed and destroyed flags, drop any result
 * that has gone stale. The screen shows either the composing form or the library (actions,
 * settings, history), never both, and back navigation closes the form, then settings, then the
 * activity.
 */
package com.zenretec.amazingfastbrowsing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.upload.UploadEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screen for starting and tracking user-initiated HTTPS uploads. */
public final class UploadsActivity extends FragmentActivity
        implements DownloadSettingsDialog.SampleHost {
    /**
     * Request code for the document picker; onActivityResult ignores any other code.
     */
    private static final int PICK_FILE = 81;
    /**
     * Colour tokens shared with BrowserActivity; every use passes them through BrowserUi.resolve
     * before applying them to a view.
     */
    private static final int NAVY = BrowserActivity.NAVY, CARD = BrowserActivity.CARD;
    private static final int MINT = BrowserActivity.MINT, WHITE = BrowserActivity.WHITE;
    private static final int MUTED = BrowserActivity.MUTED;

    /**
     * All view changes and poll scheduling happen on this handler; worker results are posted here
     * before they touch any view.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so store reads, metadata lookups and record changes run strictly in the order
     * they were submitted; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Per-job speed and remaining-time estimator. It is reset on pause and when updates are
     * unavailable, and trimmed to the listed job ids on every render.
     */
    private final DownloadProgress speeds = new DownloadProgress();
    /**
     * Rows keyed by job id, in the same order as the last job list rendered; render compares this
     * key order with the new list to decide whether to rebuild the list views.
     */
    private final Map<Long, UploadRow> rows = new LinkedHashMap<>();
    /**
     * Kept as one instance so that removeCallbacks can find and cancel the exact poll that was
     * posted; a fresh method reference would never match.
     */
    private final Runnable poll = this::refresh;
    private UploadStore store;
    private ScrollView scroll;
    private LinearLayout list, settings, advanced, form, library;
    private TextView budget, summary, empty, historyTitle, notice, sourceName, title;
    private EditText sourceLink, destination, filename, formField;
    private Button start, advancedButton, modeButton, settingsButton;
    private RadioButton automatic, put, multipart, tus;
    private DownloadBackupOption backupOption;
    private Uri sourceUri;
    /**
     * selectedSize of -1 means unknown; the MIME type falls back to a generic binary type until
     * the provider reports one.
     */
    private String selectedName = "", selectedMime = "application/octet-stream";
    /**
     * A scrollToUpload of 0 means no scroll to the history is pending.
     */
    private long selectedSize = -1L, scrollToUpload;
    /**
     * generation changes on every resume and pause, invalidating in-flight store reads;
     * sourceGeneration changes whenever the chosen source changes, invalidating metadata lookups.
     */
    private int generation, sourceGeneration;
    /**
     * querying blocks overlapping store reads; submitted blocks a second start until the source
     * link is edited or a new source is chosen.
     */
    private boolean querying, resumed, destroyed, submitted, linkSource, scrollPosted;

    @Override public void onCreate(Bundle saved) {
        // Applied before super.onCreate and before buildScreen creates any view.
        BrowserTheme.apply(this);
        super.onCreate(saved);
        // The store gets the application context rather than the activity.
        store = new UploadStore(getApplicationContext());
        buildScreen();
        // System back goes through goBack, so it closes the form or settings before leaving the
        // screen.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { goBack(); }
                });
        // Restores the values written by onSaveInstanceState, using the same keys and defaults.
        if (saved != null) {
            linkSource = saved.getBoolean("linkSource");
            String uri = saved.getString("sourceUri", "");
            sourceUri = uri.isEmpty() ? null : Uri.parse(uri);
            selectedName = saved.getString("selectedName", "");
            selectedMime = saved.getString("selectedMime",
                    "application/octet-stream");
            selectedSize = saved.getLong("selectedSize", -1L);
            // The backup option is told the restored size so it can judge the file without waiting
            // for a new lookup.
            backupOption.setKnownSize(selectedSize);
            backupOption.setSelected(saved.getBoolean("serverBackup", false));
            sourceLink.setText(saved.getString("sourceLink", ""));
            destination.setText(saved.getString("destination", ""));
            filename.setText(saved.getString("filename", ""));
            formField.setText(saved.getString("formField", "file"));
            // Prefers the uploadMethod key. Without it, a stored multipart flag maps true to
            // MULTIPART_POST and false to PUT. With neither key present, AUTO is used.
            restoreMethod(saved.getString("uploadMethod", saved.containsKey("multipart")
                    ? saved.getBoolean("multipart") ? "MULTIPART_POST" : "PUT" : "AUTO"));
            // If formOpen was not saved, the form reopens whenever any source or destination input
            // survived, so restored input is not hidden behind the library.
            setComposing(saved.getBoolean("formOpen",
                    linkSource || sourceUri != null || destination.length() > 0
                            || filename.length() > 0));
            setAdvanced(saved.getBoolean("advancedOpen", false));
            setSettings(saved.getBoolean("settingsOpen", false));
        }
        // Runs on both fresh and restored starts so the link field and file label match linkSource
        // and sourceUri.
        updateSource();
    }

    @Override protected void onStart() {
        super.onStart();
        // Paired with onActivityStopped in onStop, so ConnectionChanges sees this screen only
        // while it is started.
        ConnectionChanges.onActivityStarted(this);
    }

    @Override protected void onStop() {
        ConnectionChanges.onActivityStopped(this);
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        // Setting resumed to true and increasing generation makes any store read started before
        // the last pause finish without touching views.
        resumed = true;
        generation++;
        // Cleared here because a read dropped by the generation check returns before it resets
        // querying; without this, refresh would stay blocked forever.
        querying = false;
        UploadService.resumeDeferred(this);
        // Active rows show "waiting" text until the first fresh poll replaces it.
        markUnavailable();
        refreshConfiguration();
        // Removing before posting keeps exactly one poll loop alive, even after repeated resumes.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    @Override protected void onPause() {
        resumed = false;
        // Increasing generation here makes store reads still running during the pause discard
        // their results.
        generation++;
        cancelHistoryScroll();
        main.removeCallbacks(poll);
        // Speed readings restart from scratch after resume, so time spent paused never counts as a
        // transfer interval.
        speeds.reset();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first, so runnables that are already queued or running see it and bail out.
        destroyed = true;
        // A null token clears every pending callback and message on this handler, including the
        // poll and deferred scrolls.
        main.removeCallbacksAndMessages(null);
        // Interrupts any running worker task and discards queued ones; their posted results are
        // also refused by the destroyed check.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Saves which panels are open along with the typed values, so onCreate can rebuild the
        // same view state.
        state.putBoolean("formOpen", form.getVisibility() == View.VISIBLE);
        state.putBoolean("advancedOpen",
                advanced.getVisibility() == View.VISIBLE);
        state.putBoolean("settingsOpen",
                settings.getVisibility() == View.VISIBLE);
        state.putBoolean("linkSource", linkSource);
        state.putString("sourceUri", sourceUri == null ? ""
                : sourceUri.toString());
        state.putString("selectedName", selectedName);
        state.putString("selectedMime", selectedMime);
        state.putLong("selectedSize", selectedSize);
        state.putBoolean("serverBackup", backupOption.selected());
        state.putString("sourceLink", sourceLink.getText().toString());
        state.putString("destination", destination.getText().toString());
        state.putString("filename", filename.getText().toString());
        state.putString("formField", formField.getText().toString());
        // The method is stored as the same string passed to UploadService, so restoreMethod can
        // read it back directly.
        state.putString("uploadMethod", selectedMethod());
        super.onSaveInstanceState(state);
    }

    /**
     * Builds the whole view tree in code. Order matters: setSettings, setAdvanced and setComposing
     * at the end need settingsButton, advancedButton, title, form, library and scroll to be
     * assigned already.
     */
    private void buildScreen() {
        LinearLayout root = column();
        root.setTag("uploads.screen");
        root.setBackgroundColor(BrowserUi.resolve(this, NAVY));
        // On API 30 and later, padding follows system bars, cutouts and the keyboard, so fields
        // near the bottom stay above the IME; older versions rely on fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener(
                (view, inset) -> {
                    Insets bars = inset.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
                    view.setPadding(bars.left, bars.top, bars.right,
                            bars.bottom);
                    // Returns the insets unconsumed, so child views can still receive them.
                    return inset;
                });
        else root.setFitsSystemWindows(true);

        LinearLayout header = row();
        header.setPadding(dp(8), dp(4), dp(16), dp(4));
        ImageButton back = BrowserUi.icon(this, R.drawable.ic_back, "Back");
        back.setOnClickListener(view -> goBack());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        title = text("Uploads", 22, WHITE, true);
        ViewCompat.setAccessibilityHeading(title, true);
        // Zero width with weight 1 lets the title take all space between the back and settings
        // buttons.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        titleParams.leftMargin = dp(6);
        header.addView(title, titleParams);
        settingsButton = button("Settings", false);
        settingsButton.setContentDescription("Upload settings");
        // Toggles the settings card and scrolls to the top, where the card sits just below the
        // action buttons.
        settingsButton.setOnClickListener(view -> {
            setSettings(settings.getVisibility() != View.VISIBLE);
            scroll.smoothScrollTo(0, 0);
        });
        header.addView(settingsButton, new LinearLayout.LayoutParams(-2, -2));
        root.addView(header);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = column();
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        library = column();
        add(content, library, 0);
        LinearLayout actions = row();
        Button newUpload = button("New upload", true);
        // Any scroll to the history queued from a previous submission is dropped, because the
        // library is about to be hidden.
        newUpload.setOnClickListener(view -> {
            cancelHistoryScroll();
            setComposing(true);
        });
        modeButton = button("Upload mode", false);
        modeButton.setTag("uploads.mode");
        // Closing the mode dialog reruns refreshConfiguration, so the budget text and mode
        // description update at once.
        modeButton.setOnClickListener(view -> BrowsingModeDialog.show(this,
                PerformanceTuning.Workload.UPLOAD, this::refreshConfiguration));
        addActionPair(actions, newUpload, modeButton);
        add(library, actions, 0);

        // Added to the library after the action row, so it appears just under New upload and
        // Upload mode.
        settings = card(library, 12);
        LinearLayout settingsActions = row();
        Button connections = button("Connections", false);
        connections.setTag("uploads.connections");
        connections.setContentDescription("Manage upload connections");
        connections.setOnClickListener(view ->
                ConnectionsDialog.show(this, this::refreshConfiguration));
        Button test = button("Test speed", false);
        test.setOnClickListener(view -> DownloadSettingsDialog.show(this,
                this::refreshConfiguration));
        addActionPair(settingsActions, connections, test);
        add(settings, settingsActions, 0);
        // Starts with the current description; refreshConfiguration rewrites it on every resume
        // and poll.
        budget = text(DownloadSettingsDialog.description(this,
                PerformanceTuning.Workload.UPLOAD), 13, MUTED, false);
        add(settings, budget, 8);
        Button background = button("Background transfers", false);
        background.setOnClickListener(view ->
                BackgroundTransfersHelp.show(this));
        add(settings, background, 8);
        // Settings start collapsed; onCreate may reopen them from saved state.
        setSettings(false);

        historyTitle = text("Recent uploads", 17, WHITE, true);
        ViewCompat.setAccessibilityHeading(historyTitle, true);
        add(library, historyTitle, 16);
        // The history title and the active-job summary stay hidden until render has a job list to
        // show.
        historyTitle.setVisibility(View.GONE);
        summary = text("", 13, MUTED, false);
        summary.setVisibility(View.GONE);
        add(library, summary, 6);
        empty = text("No uploads yet", 16, MUTED, false);
        empty.setTag("uploads.empty");
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), dp(36), dp(24), dp(36));
        empty.setBackground(shape(CARD, 16));
        add(library, empty, 16);
        // Holds one UploadRow container per job; render rebuilds it when job ids or their order
        // change.
        list = column();
        add(library, list, 0);

        // Attached to content rather than library, so setComposing can swap the two without moving
        // views.
        form = card(content, 0);
        form.setTag("uploads.form");
        add(form, text("File to send", 15, WHITE, true), 0);
        LinearLayout choices = row();
        Button chooseFile = button("Choose a file", false);
        Button pasteLink = button("Paste file link", false);
        addActionPair(choices, chooseFile, pasteLink);
        add(form, choices, 8);
        chooseFile.setOnClickListener(view -> chooseFile());
        // Switches to link mode and clears every trace of a picked file. Increasing
        // sourceGeneration drops any metadata lookup still running for the old file, and clearing
        // submitted lets Start work again.
        pasteLink.setOnClickListener(view -> {
            cancelHistoryScroll();
            linkSource = true;
            sourceUri = null;
            selectedName = "";
            selectedSize = -1L;
            selectedMime = "application/octet-stream";
            backupOption.setKnownSize(-1L);
            sourceGeneration++;
            submitted = false;
            updateSource();
            // Pastes into the source link field and reports through the notice line.
            DirectDownloadDialog.paste(this, sourceLink, notice);
        });
        sourceName = text("No file selected", 14, MUTED, false);
        sourceName.setTag("uploads.source-name");
        sourceName.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, sourceName, 10);
        // Link fields accept at most 8192 characters.
        sourceLink = field("Source file link · https://", 8192);
        sourceLink.setTag("uploads.source-link");
        add(form, sourceLink, 8);
        // Any edit to the source link clears submitted, so the same screen can start another
        // upload, and cancels a pending history scroll.
        sourceLink.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start,
                    int count, int after) { }
            public void afterTextChanged(Editable value) { }
            public void onTextChanged(CharSequence value, int start, int before,
                    int count) {
                submitted = false;
                cancelHistoryScroll();
            }
        });

        add(form, text("Upload link from the receiving service", 15, WHITE,
                true), 16);
        destination = field("Upload link · https://", 8192);
        destination.setTag("uploads.destination");
        add(form, destination, 8);
        // Edits to the destination only cancel a pending history scroll.
        destination.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start,
                    int count, int after) { }
            public void afterTextChanged(Editable value) { }
            public void onTextChanged(CharSequence value, int start, int before,
                    int count) { cancelHistoryScroll(); }
        });
        Button paste = button("Paste upload link", false);
        paste.setOnClickListener(view -> DirectDownloadDialog.paste(this,
                destination, notice));
        add(form, paste, 6);
        advancedButton = button("Advanced", false);
        add(form, advancedButton, 8);
        advanced = column();
        add(form, advanced, 0);
        backupOption = new DownloadBackupOption(this, true);
        // Starts in file mode; updateSource switches it to match linkSource.
        backupOption.setLinkSource(false);
        add(advanced, backupOption.view, 8);
        add(advanced, text("Use the method required by the receiving service.",
                13, MUTED, false), 6);
        // Each option gets its own generated id, which RadioGroup uses to keep a single button
        // checked.
        RadioGroup method = new RadioGroup(this);
        automatic = new RadioButton(this);
        automatic.setText("Automatic");
        put = new RadioButton(this);
        put.setText("Send file directly (PUT)");
        multipart = new RadioButton(this);
        multipart.setText("Send as a form (POST)");
        tus = new RadioButton(this);
        tus.setText("Parallel upload (tus)");
        RadioButton[] options = {automatic, put, multipart, tus};
        for (RadioButton option : options) {
            option.setId(View.generateViewId());
            option.setTextColor(BrowserUi.resolve(this, WHITE));
            option.setTextSize(14);
            option.setMinHeight(dp(48));
            method.addView(option);
        }
        // The default choice; restoreMethod in onCreate may override it.
        automatic.setChecked(true);
        add(advanced, method, 4);
        // The 64-character cap matches the upper bound of the field-name pattern checked in
        // startUpload.
        formField = field("Form field name", 64);
        // Replaces the URI input type that field() sets by default.
        formField.setInputType(InputType.TYPE_CLASS_TEXT);
        formField.setText("file");
        formField.setTag("uploads.form-field");
        formField.setVisibility(View.GONE);
        add(advanced, formField, 4);
        // The field-name input is shown only while the form (POST) method is checked.
        method.setOnCheckedChangeListener((group, checkedId) ->
                formField.setVisibility(multipart.isChecked()
                        ? View.VISIBLE : View.GONE));
        // Capped at 110 characters, the same length row titles are trimmed to.
        filename = field("Filename (optional)", 110);
        filename.setInputType(InputType.TYPE_CLASS_TEXT);
        filename.setTag("uploads.filename");
        add(advanced, filename, 4);
        Button backupHelp = button("About server backup", false);
        backupHelp.setOnClickListener(view ->
                DownloadBackupOption.showHelp(this));
        add(advanced, backupHelp, 8);
        advancedButton.setOnClickListener(view ->
                setAdvanced(advanced.getVisibility() != View.VISIBLE));
        // Advanced options start collapsed; onCreate and startUpload may open them.
        setAdvanced(false);
        notice = text("", 14, MINT, false);
        notice.setTag("uploads.notice");
        notice.setVisibility(View.GONE);
        // A polite live region, so accessibility services read new notices without interrupting.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, notice, 8);
        add(form, text("The destination may replace an existing file.",
                13, MUTED, false), 8);
        start = button("Start upload", true);
        start.setOnClickListener(view -> startUpload());
        add(form, start, 8);
        // Starts in library mode; setContentView runs only after the whole tree exists.
        setComposing(false);
        setContentView(root);
    }

    /**
     * Shows either the form or the library. The settings button is hidden while composing, and the
     * scroll position resets so the newly shown panel starts at its top.
     */
    private void setComposing(boolean enabled) {
        title.setText(enabled ? "New upload" : "Uploads");
        form.setVisibility(enabled ? View.VISIBLE : View.GONE);
        library.setVisibility(enabled ? View.GONE : View.VISIBLE);
        settingsButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        scroll.scrollTo(0, 0);
    }

    /**
     * Back priority: an open form closes first (with the keyboard hidden), then open settings, and
     * only then does the activity finish.
     */
    private void goBack() {
        if (form.getVisibility() == View.VISIBLE) {
            getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(start.getWindowToken(), 0);
            setComposing(false);
        } else if (settings.getVisibility() == View.VISIBLE) setSettings(false);
        else finish();
    }

    /**
     * Keeps the settings button's selected state and spoken label in step with the card's
     * visibility.
     */
    private void setSettings(boolean enabled) {
        settings.setVisibility(enabled ? View.VISIBLE : View.GONE);
        settingsButton.setSelected(enabled);
        settingsButton.setContentDescription(enabled
                ? "Close upload settings" : "Upload settings");
    }

    /**
     * Keeps the Advanced button's text, selected state and spoken label in step with the panel.
     */
    private void setAdvanced(boolean enabled) {
        advanced.setVisibility(enabled ? View.VISIBLE : View.GONE);
        advancedButton.setSelected(enabled);
        advancedButton.setText(enabled ? "Hide advanced" : "Advanced");
        advancedButton.setContentDescription(enabled
                ? "Hide advanced upload options" : "Show advanced upload options");
    }

    /**
     * In link mode only the link field shows. In file mode the label shows only once a URI exists,
     * reading "File selected" until the metadata lookup supplies a name.
     */
    private void updateSource() {
        backupOption.setLinkSource(linkSource);
        sourceLink.setVisibility(linkSource ? View.VISIBLE : View.GONE);
        sourceName.setVisibility(linkSource || sourceUri == null
                ? View.GONE : View.VISIBLE);
        sourceName.setText(selectedName.isEmpty()
                ? "File selected" : selectedName);
    }

    /**
     * Checked in a fixed order and falling back to AUTO; the same string goes into saved state and
     * into UploadService.enqueue.
     */
    private String selectedMethod() {
        if (multipart.isChecked()) return "MULTIPART_POST";
        if (put.isChecked()) return "PUT";
        if (tus.isChecked()) return "TUS";
        return "AUTO";
    }

    /**
     * Any unrecognised value, including AUTO, selects Automatic.
     */
    private void restoreMethod(String method) {
        switch (method) {
            case "PUT": put.setChecked(true); break;
            case "MULTIPART_POST": multipart.setChecked(true); break;
            case "TUS": tus.setChecked(true); break;
            default: automatic.setChecked(true);
        }
    }

    /**
     * Opens the document picker for any openable type and asks for read and persistable grants. If
     * no app can handle the intent, the RuntimeException is turned into a notice instead of a
     * crash.
     */
    private void chooseFile() {
        cancelHistoryScroll();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try { startActivityForResult(intent, PICK_FILE); }
        catch (RuntimeException failure) {
            DirectDownloadDialog.feedback(notice,
                    "No file picker is available on this device.");
        }
    }

    /**
     * Ignores other requests, cancelled picks, missing data and results that arrive after destroy.
     */
    @Override protected void onActivityResult(int request, int result,
            Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_FILE || result != RESULT_OK
                || data == null || destroyed) return;
        Uri uri = data.getData();
        // Only content URIs are accepted, since the lookup below queries the content resolver.
        if (uri == null || !"content".equals(uri.getScheme())) {
            DirectDownloadDialog.feedback(notice,
                    "Choose a file using Android’s file picker.");
            return;
        }
        // Switches to file mode and resets name, size and MIME type, so nothing from an earlier
        // pick survives while the new lookup runs.
        sourceUri = uri;
        linkSource = false;
        submitted = false;
        selectedName = "";
        selectedSize = -1L;
        selectedMime = "application/octet-stream";
        backupOption.setKnownSize(-1L);
        // Captures the new source token. If the user picks file A and then file B before A's
        // lookup finishes, A's result carries an older token and is dropped.
        int token = ++sourceGeneration;
        updateSource();
        DirectDownloadDialog.feedback(notice, "");
        // The resolver's type and the name and size query run on the worker, keeping provider I/O
        // off the main thread.
        worker.execute(() -> {
            String name = "", mime = "application/octet-stream";
            long size = -1L;
            try {
                String declared = getContentResolver().getType(uri);
                // The declared MIME type is passed through BrowserPolicy.safeText with a
                // 128-character limit; a null type keeps the generic default.
                if (declared != null) mime = BrowserPolicy.safeText(declared, 128);
                try (Cursor cursor = getContentResolver().query(
                        uri, new String[] {android.provider.OpenableColumns.DISPLAY_NAME,
                                android.provider.OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameColumn = cursor.getColumnIndex(
                                android.provider.OpenableColumns.DISPLAY_NAME);
                        int sizeColumn = cursor.getColumnIndex(
                                android.provider.OpenableColumns.SIZE);
                        if (nameColumn >= 0) name = BrowserPolicy.safeFilename(
                                cursor.getString(nameColumn));
                        // A missing column or a null size leaves the size at -1, meaning unknown.
                        if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                            size = cursor.getLong(sizeColumn);
                        }
                    }
                }
            } catch (RuntimeException ignored) { }
            // Copied into final locals, because the lambda below cannot capture variables that
            // were reassigned.
            String safeName = name;
            String safeMime = mime;
            long safeSize = size;
            main.post(() -> {
                // Applied only if the screen is alive, no newer source was chosen, and the same
                // URI is still selected.
                if (!destroyed && token == sourceGeneration && uri.equals(sourceUri)) {
                    selectedName = safeName;
                    selectedMime = safeMime;
                    selectedSize = safeSize;
                    backupOption.setKnownSize(safeSize);
                    updateSource();
                }
            });
        });
    }

    /**
     * Refuses to start while paused, after destroy, when already submitted, or when the form is
     * hidden.
     */
    private void startUpload() {
        if (destroyed || !resumed || submitted
                || form.getVisibility() != View.VISIBLE) return;
        String target;
        // The destination is checked first; a failure marks that field and focuses it without
        // looking at the source.
        try { target = UploadEngine.validUrl(destination.getText()
                .toString().trim()); }
        catch (IOException | IllegalArgumentException invalid) {
            destination.setError("Enter the receiving service’s public HTTPS upload link.");
            destination.requestFocus();
            return;
        }
        String sourceUrl = "";
        // Link mode also needs a valid source link; file mode only needs a picked URI.
        if (linkSource) {
            try { sourceUrl = UploadEngine.validUrl(sourceLink.getText().toString().trim()); }
            catch (IOException | IllegalArgumentException invalid) {
                sourceLink.setError("Enter a public HTTPS link to the source file.");
                sourceLink.requestFocus(); return;
            }
        } else if (sourceUri == null) {
            DirectDownloadDialog.feedback(notice,
                    "Choose a file or paste its source link first.");
            return;
        }
        // Name precedence: the typed filename, then the provider's display name, then (in link
        // mode) a name URLUtil.guessFileName derives from the source link, and finally "upload".
        String name = filename.getText().toString().trim();
        if (name.isEmpty()) name = selectedName;
        if (name.isEmpty() && linkSource) name = URLUtil.guessFileName(
                sourceUrl, null, null);
        if (name.isEmpty()) name = "upload";
        // Non-form methods always send the field name "file". For form uploads the name must be
        // 1–64 characters of letters, digits, dot, underscore, dash or brackets, so "files[]"
        // passes but "my file" fails on the space.
        String field = multipart.isChecked() ? formField.getText().toString().trim() : "file";
        if (multipart.isChecked() && !field.matches("[A-Za-z0-9_.\\[\\]-]{1,64}")) {
            setAdvanced(true);
            formField.setError("Use 1–64 letters, numbers, dots, dashes, underscores or brackets.");
            formField.requestFocus(); return;
        }
        // Set before enqueue so a second tap cannot submit twice; the finally block re-enables the
        // button either way.
        submitted = true;
        start.setEnabled(false);
        try {
            // Link sources send no URI and always use the generic MIME type; file sources send the
            // looked-up type.
            long id = UploadService.enqueue(this, linkSource ? null : sourceUri,
                    sourceUrl, target, BrowserPolicy.safeFilename(name),
                    linkSource ? "application/octet-stream" : selectedMime,
                    selectedMethod(), field, backupOption.selected());
            // Clears the form after a successful enqueue. Clearing the source link fires its
            // watcher, which resets submitted and cancels any history scroll.
            sourceUri = null; linkSource = false; selectedName = "";
            selectedSize = -1L; backupOption.reset(); sourceLink.setText(""); filename.setText("");
            // submitted is set again here because the cleared fields have just reset it through
            // their watchers.
            destination.setText(""); submitted = true; sourceGeneration++;
            updateSource();
            DirectDownloadDialog.feedback(notice, "");
            // Assigned only after the fields are cleared, because those clears cancel any pending
            // scroll; render scrolls once this job's row exists.
            scrollToUpload = id;
            scrollPosted = false;
            getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(start.getWindowToken(), 0);
            sourceLink.clearFocus(); destination.clearFocus();
            setAdvanced(false); setSettings(false); setComposing(false);
            // Cancels the scheduled poll and refreshes at once, so the new job appears without a
            // one-second wait.
            requestNotifications(); main.removeCallbacks(poll); refresh();
        } catch (RuntimeException rejected) {
            // A rejected enqueue leaves the form filled and allows another attempt.
            submitted = false;
            DirectDownloadDialog.feedback(notice,
                    "The upload could not start. Check the file, upload link and connection.");
        } finally { start.setEnabled(true); }
    }

    /**
     * On API 33 and later, asks for notification permission at most once. The preference is
     * written before the request, so a dismissed prompt is never shown again.
     */
    private void requestNotifications() {
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("notificationsAsked", false)) {
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("notificationsAsked", true).apply();
            requestPermissions(new String[] {
                    Manifest.permission.POST_NOTIFICATIONS}, 82);
        }
    }

    /**
     * Each poll refreshes configuration text and retries pending backup deletes, then reads the
     * store on the worker. querying keeps a second read from starting while one is in flight.
     */
    private void refresh() {
        if (!resumed || destroyed || querying) return;
        refreshConfiguration();
        BackupDeletes.retry(this);
        querying = true;
        // Results are applied only if no pause or resume happened since this read began.
        int token = generation;
        worker.execute(() -> {
            List<UploadStore.Job> jobs = null;
            // Any store failure becomes a null list, shown below as "Waiting for upload updates".
            try { jobs = store.list(); } catch (Exception ignored) { }
            final List<UploadStore.Job> result = jobs;
            main.post(() -> {
                if (destroyed || !resumed || token != generation) return;
                querying = false;
                if (result == null) {
                    summary.setText("Waiting for upload updates");
                    summary.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                    markUnavailable();
                } else render(result);
                // Re-armed only from the result callback, so polls never overlap; a dropped result
                // stops the loop until onResume posts a new one.
                main.postDelayed(poll, 1_000L);
            });
        });
    }

    /**
     * Clears speed history and tells active rows their figures are stale until the next successful
     * read.
     */
    private void markUnavailable() {
        speeds.reset();
        for (UploadRow row : rows.values()) {
            if (row.current != null && row.current.active()) {
                set(row.speed, "Waiting for update…");
                set(row.time, "Waiting for a new progress update");
            }
        }
    }

    /**
     * Rereads the upload bandwidth mode and budget text, which the mode, connection and speed-test
     * dialogs can change.
     */
    private void refreshConfiguration() {
        String mode = BandwidthSettings.mode(this,
                PerformanceTuning.Workload.UPLOAD).label;
        set(budget, DownloadSettingsDialog.description(this,
                PerformanceTuning.Workload.UPLOAD));
        modeButton.setContentDescription("Upload mode · " + mode);
    }

    /**
     * Counts active jobs for the summary and toggles the empty and history views. When job ids or
     * their order differ from the rows, the list is rebuilt while existing rows are reused by id:
     * rows [3,2] with jobs [4,3,2] create a row for 4 and re-add 3 and 2 unchanged after it.
     */
    void render(List<UploadStore.Job> jobs) {
        ArrayList<Long> ids = new ArrayList<>(); int active = 0;
        for (UploadStore.Job job : jobs) {
            ids.add(job.id);
            if (job.active()) active++;
        }
        summary.setVisibility(active > 0 ? View.VISIBLE : View.GONE);
        set(summary, active > 0 ? (active + " active") : "");
        historyTitle.setVisibility(jobs.isEmpty() ? View.GONE : View.VISIBLE);
        empty.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
        if (!new ArrayList<>(rows.keySet()).equals(ids)) {
            Map<Long, UploadRow> old = new LinkedHashMap<>(rows);
            rows.clear(); list.removeAllViews();
            for (UploadStore.Job job : jobs) {
                UploadRow row = old.get(job.id);
                if (row == null) row = new UploadRow();
                rows.put(job.id, row);
                add(list, row.container, 12);
            }
        }
        // Drops speed state for jobs that no longer appear.
        speeds.retain(rows.keySet());
        for (UploadStore.Job job : jobs) rows.get(job.id).update(job);
        // Scrolls to the history once after a submission; list.post waits for layout so
        // historyTitle.getTop() is valid.
        if (scrollToUpload != 0L && rows.containsKey(scrollToUpload) && !scrollPosted) {
            final long id = scrollToUpload;
            final int token = generation;
            scrollPosted = true;
            list.post(() -> {
                // Skipped if the screen paused or resumed, was destroyed, or the pending scroll
                // was cancelled or replaced in the meantime.
                if (destroyed || !resumed || token != generation || scrollToUpload != id)
                    return;
                // Stops 10 dp above the history title, clamped at the top of the content.
                scroll.smoothScrollTo(0,
                        Math.max(0, historyTitle.getTop() - dp(10)));
                cancelHistoryScroll();
            });
        }
    }

    /**
     * Cancels a pending history scroll; a callback already posted checks scrollToUpload and does
     * nothing.
     */
    private void cancelHistoryScroll() {
        scrollToUpload = 0L;
        scrollPosted = false;
    }

    /**
     * Jobs whose outcome is unknown are never restarted here. A non-parallel job whose body was
     * already sent asks for confirmation first; otherwise the restart runs at once.
     */
    private void retry(UploadStore.Job job) {
        if (job.outcomeUnknown) return;
        Runnable reenqueue = () -> {
            // Checked again when it runs, because the confirmation dialog can be answered after
            // the screen has paused.
            if (!resumed || destroyed) return;
            try {
                UploadService.retry(this, job.id); main.removeCallbacks(poll); refresh();
            } catch (RuntimeException rejected) {
                Toast.makeText(this, "The upload could not restart. Check its source and upload link.", Toast.LENGTH_LONG).show();
            }
        };
        if (job.bodyStarted && !job.parallel) {
            new AlertDialog.Builder(this).setTitle("Send this file again?")
                    .setMessage("The server may already have received this file. Retrying sends it again.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Retry upload", (dialog, option) -> reenqueue.run()).show();
        } else reenqueue.run();
    }

    /**
     * The warning differs for website jobs and for jobs with server backups. Removal runs on the
     * worker through mutate.
     */
    private void remove(UploadStore.Job job) {
        new AlertDialog.Builder(this).setTitle("Remove this upload record?")
                .setMessage(job.website()
                        ? "This removes the local record. It does not cancel the website’s transfer or remove a file from the website."
                        : "This removes the local record and any prepared copy. The destination may keep completed files or unfinished parts; this does not delete them."
                        + (job.backupSnapshot().enabled ? " Our server backups will also be deleted; deletion may remain pending while a server is unavailable." : ""))
                .setNegativeButton("Keep", null)
                .setPositiveButton("Remove", (dialog, option) -> mutate(() -> UploadService.remove(this, job.id))).show();
    }

    /**
     * Checked both before showing the dialog and when Delete is tapped, since the screen may pause
     * while the dialog is open.
     */
    private void deleteBackup(long id) {
        if (!resumed || destroyed) return;
        new AlertDialog.Builder(this).setTitle("Delete this server backup?")
                .setMessage("Removes both server copies. Any file already saved on this phone stays. A transfer still using the backup will stop. This does not delete a file already received by the upload destination.")
                .setNegativeButton("Keep backup", null)
                .setPositiveButton("Delete backup", (dialog, option) -> {
                    if (resumed && !destroyed) mutate(() -> UploadService.deleteBackup(this, id));
                }).show();
    }

    /**
     * Runs a record change on the worker. A thrown exception counts as failure, the same as false.
     * Afterwards the poll is reset and the list reread, whether or not the change succeeded.
     */
    private void mutate(Callable<Boolean> action) {
        if (destroyed) return;
        worker.execute(() -> {
            boolean changed = false;
            try { changed = action.call(); } catch (Exception ignored) { }
            final boolean success = changed;
            main.post(() -> {
                if (destroyed || !resumed) return;
                if (!success) Toast.makeText(this, "Could not update this upload. Check its latest status.", Toast.LENGTH_LONG).show();
                main.removeCallbacks(poll); refresh();
            });
        });
    }

    /**
     * When a speed sample starts, every upload is stopped through UploadService; when it finishes,
     * the configuration text and the list refresh.
     */
    @Override public void onSampleStarted() { UploadService.stopAll(this); }
    @Override public void onSampleFinished() {
        if (!destroyed) { refreshConfiguration(); main.removeCallbacks(poll); refresh(); }
    }

    /**
     * Views for one job card. current holds the latest job and is what the click handlers act on,
     * so a tap always uses the state of the last render.
     */
    private final class UploadRow {
        final LinearLayout container = column();
        final TextView name = text("", 17, WHITE, true), state = text("", 13, MINT, true);
        final TextView host = text("", 13, MUTED, false), mode = text("", 13, MUTED, false);
        final TextView amount = text("", 15, WHITE, false), speed = text("", 20, MINT, true);
        final TextView time = text("", 13, MUTED, false);
        final TextView message = text("", 13, MUTED, false);
        final ProgressBar bar = new ProgressBar(UploadsActivity.this, null,
                android.R.attr.progressBarStyleHorizontal);
        final Button action = button("Stop upload", false), remove = button("Remove record", false);
        final BackupRowView backup = new BackupRowView(UploadsActivity.this, () -> {
            // Backup deletion is offered only for non-website jobs.
            if (this.current != null && !this.current.website()) deleteBackup(this.current.id);
        });
        /**
         * Starts at Long.MIN_VALUE so the first update always counts as a new progress epoch.
         */
        long lastProgressEpoch = Long.MIN_VALUE;
        UploadStore.Job current;

        UploadRow() {
            container.setPadding(dp(16), dp(16), dp(16), dp(16));
            container.setBackground(shape(CARD, 18)); name.setMaxLines(3);
            name.setEllipsize(TextUtils.TruncateAt.END); add(container, name, 0);
            // A maximum of 1000 lets progress show tenths of the bar; update sets percent times
            // 10.
            add(container, state, 6); bar.setMax(1000);
            bar.setProgressTintList(ColorStateList.valueOf(BrowserUi.resolve(UploadsActivity.this, MINT)));
            bar.setIndeterminateTintList(ColorStateList.valueOf(BrowserUi.resolve(UploadsActivity.this, MINT)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(6));
            params.topMargin = dp(14); container.addView(bar, params);
            add(container, amount, 8); add(container, message, 4);
            add(container, action, 8); LinearLayout details = column();
            add(details, host, 4); add(details, mode, 4); add(details, speed, 6);
            add(details, time, 4); add(details, backup.view, 6); add(details, remove, 6);
            // Host, mode, speed, time, backup and remove sit in a "Details" section built by
            // ConnectionUi.disclosure.
            ConnectionUi.disclosure(UploadsActivity.this, container, "Details", details);
            // Stops an active job, otherwise retries it, judged from current at the time of the
            // tap.
            action.setOnClickListener(view -> {
                if (current.active()) mutate(() -> UploadService.stop(UploadsActivity.this, current.id));
                else retry(current);
            });
            remove.setOnClickListener(view -> remove(current));
        }

        void update(UploadStore.Job job) {
            // When the job's progress epoch changes, the estimator first gets a zero-byte,
            // unknown-total, non-transferring reading, so the old byte count does not feed the new
            // speed figure.
            if (lastProgressEpoch != job.progressEpoch) {
                speeds.observe(job.id, 0L, -1L, false, SystemClock.elapsedRealtime());
                lastProgressEpoch = job.progressEpoch;
            }
            current = job; set(name, BrowserPolicy.safeText(job.filename, 110));
            set(host, (job.website() ? "Website: " : "To: ")
                    + BrowserPolicy.host(job.destination));
            // Website jobs show only the name, host, size and a pointer to the website; no
            // progress, speed, time or action applies, so update returns early.
            if (job.website()) {
                backup.view.setVisibility(View.GONE);
                mode.setVisibility(View.GONE);
                set(state, "Selected for website");
                set(amount, job.total >= 0
                        ? DownloadProgress.bytes(job.total) : "File size unavailable");
                set(message, "Check the website for progress and completion.");
                message.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE); speed.setVisibility(View.GONE);
                time.setVisibility(View.GONE); action.setVisibility(View.GONE);
                remove.setVisibility(View.VISIBLE); return;
            }
            backup.update(job.backupSnapshot());
            boolean preparing = "PREPARING".equals(job.state);
            boolean queued = "WAITING".equals(job.state);
            // Derived flags decide the labels below. Each compares exact state and phase strings,
            // so a renamed state or phase string changes which branch a job takes.
            boolean parallelCompletion = job.parallel
                    && "Finishing upload".equals(job.phase);
            boolean connectionQueued = queued
                    && "Waiting for connection".equals(job.phase);
            boolean serviceQueued = queued
                    && "Waiting for upload service".equals(job.phase);
            boolean transferring = "UPLOADING".equals(job.state)
                    && "Uploading".equals(job.phase) && !job.outcomeUnknown;
            // Only stopped or failed jobs with a known outcome get a Retry or Resume button.
            boolean retryable = ("STOPPED".equals(job.state)
                    || "FAILED".equals(job.state)) && !job.outcomeUnknown;
            set(state, job.outcomeUnknown ? "Check destination"
                    : "SUCCESS".equals(job.state)
                    ? (job.parallel ? "Upload complete on server" : "Successful server response")
                    : "ACCEPTED".equals(job.state) ? "Accepted · processing unconfirmed"
                    : job.phase != null && !job.phase.isEmpty() ? job.phase : job.state);
            mode.setVisibility(View.VISIBLE);
            set(mode, BandwidthSettings.mode(UploadsActivity.this,
                    PerformanceTuning.Workload.UPLOAD).label);
            // During preparation the card shows source bytes with "prepared"; otherwise sent bytes
            // with "confirmed" for parallel jobs or "sent" for the rest.
            long amountBytes = preparing ? job.sourceBytes : job.bytes;
            long total = preparing ? job.sourceTotal : job.total;
            String verb = preparing ? " prepared" : job.parallel ? " confirmed" : " sent";
            // A negative percent means the total is unknown.
            int percent = DownloadProgress.percent(amountBytes, total);
            set(amount, total >= 0
                    ? DownloadProgress.bytes(amountBytes) + " / "
                    + DownloadProgress.bytes(total) + verb
                    : DownloadProgress.bytes(amountBytes) + verb + " · size unknown");
            bar.setVisibility(job.active() ? View.VISIBLE : View.GONE);
            // The bar spins instead of filling while the percent is unknown, the job is waiting,
            // or a parallel upload is being joined on the server.
            bar.setIndeterminate(job.active() && (percent < 0 || queued
                    || parallelCompletion));
            // Percent is scaled to the 0–1000 bar: 42 percent sets progress 420.
            if (percent >= 0 && !queued && !parallelCompletion) bar.setProgress(percent * 10);
            bar.setContentDescription(preparing ? "Preparing the source file"
                    : connectionQueued ? "Waiting for connection"
                    : parallelCompletion ? "Waiting for the server to finish the upload"
                    : percent >= 0 ? percent + " percent" + verb : "Upload progress unavailable");
            // Fed on every poll; the estimator is told whether bytes are actually moving, so idle
            // time is not counted as a transfer.
            DownloadProgress.Reading reading = speeds.observe(job.id, job.bytes,
                    job.total, transferring, SystemClock.elapsedRealtime());
            speed.setVisibility(transferring ? View.VISIBLE : View.GONE);
            if (transferring) set(speed, job.parallel
                    ? (reading.bytesPerSecond >= 0
                            ? "Confirmed rate · "
                            + DownloadProgress.speed(reading.bytesPerSecond)
                            : "Confirmed rate · waiting for updates")
                    : (reading.bytesPerSecond >= 0
                            ? DownloadProgress.speed(reading.bytesPerSecond)
                            + " · recent estimate" : "Measuring upload speed…"));
            // Elapsed time runs to now for active jobs and to the finish time for ended ones; a
            // negative result hides the time line.
            long elapsed = DownloadProgress.elapsedMillis(job.started,
                    System.currentTimeMillis(), !job.active(), job.finished);
            time.setVisibility(elapsed >= 0 ? View.VISIBLE : View.GONE);
            set(time, (job.active() ? "Elapsed: " : "Total time: ")
                    + DownloadProgress.duration(elapsed)
                    + (transferring && reading.etaMillis >= 0
                    ? " · about " + DownloadProgress.duration(reading.etaMillis) + " left" : ""));
            set(message, job.outcomeUnknown
                    ? "The server may have received the file. Check before sending again."
                    : connectionQueued ? "Upload resumes when the connection returns."
                    : serviceQueued ? "The server asked to wait. Upload resumes automatically."
                    : parallelCompletion ? "Waiting for the server to confirm the joined file."
                    : queued ? job.parallel
                            ? "Waiting for the server to confirm progress."
                            : "Waiting for the server’s response."
                    : "ACCEPTED".equals(job.state)
                    ? "Check the destination for the final result."
                    : BrowserPolicy.safeText(job.error, 300));
            // An empty message, such as a null or blank error, hides the line.
            message.setVisibility(message.getText().length() == 0
                    ? View.GONE : View.VISIBLE);
            // Active jobs offer Stop; stopped or failed ones offer Resume for parallel jobs and
            // Retry for the rest. Remove appears only when the job is not active.
            action.setVisibility(job.active() || retryable
                    ? View.VISIBLE : View.GONE);
            set(action, job.active() ? "Stop upload"
                    : job.parallel ? "Resume upload" : "Retry upload");
            remove.setVisibility(job.active() ? View.GONE : View.VISIBLE);
            // Checked last so it overrides the bar, speed and amount set above while the phase is
            // waiting on the server backup.
            if (BackupRowView.serverPreparation(job.phase)) {
                bar.setVisibility(View.GONE); speed.setVisibility(View.GONE);
                set(amount, "Phone transfer waits for the backup.");
            }
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    /**
     * Rows centre their children vertically.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }

    /**
     * Builds a label with size in sp, a resolved colour token, extra line spacing of 3 dp, and the
     * medium or regular sans-serif face.
     */
    private TextView text(String value, int sp, int color, boolean medium) {
        TextView label = new TextView(this); label.setText(value); label.setTextSize(sp);
        label.setTextColor(BrowserUi.resolve(this, color)); label.setLineSpacing(dp(3), 1f);
        label.setIncludeFontPadding(false); label.setTypeface(Typeface.create(
                medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); return label;
    }

    /**
     * Builds a single-line field with a character cap. The input type defaults to URI text, which
     * callers override for plain-text fields.
     */
    private EditText field(String hint, int limit) {
        EditText field = new EditText(this); field.setHint(hint); field.setContentDescription(hint);
        field.setTextColor(BrowserUi.resolve(this, WHITE));
        field.setHintTextColor(BrowserUi.resolve(this, MUTED)); field.setTextSize(16);
        field.setSingleLine(true); field.setMinHeight(dp(52));
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable focused = shape(NAVY, 12);
        focused.setStroke(dp(2), BrowserUi.resolve(this, MINT));
        StateListDrawable border = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first matching
        // state; the wildcard entry serves every other state.
        border.addState(new int[] {android.R.attr.state_focused}, focused);
        border.addState(StateSet.WILD_CARD, shape(NAVY, 12)); field.setBackground(border);
        return field;
    }

    private Button button(String value, boolean primary) {
        return BrowserUi.button(this, value, primary);
    }

    /**
     * Creates a padded, rounded card, appends it to the parent with the given top margin and
     * returns it.
     */
    private LinearLayout card(LinearLayout parent, int topDp) {
        LinearLayout card = column(); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(shape(CARD, 18)); add(parent, card, topDp); return card;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        return BrowserUi.shape(this, color, radiusDp);
    }

    /**
     * Buttons stack vertically when the screen is under 360 dp wide or the font scale exceeds
     * 1.15; at 320 dp each button takes the full width with an 8 dp gap above the second,
     * otherwise they share the row equally.
     */
    private void addActionPair(LinearLayout row, Button leading, Button trailing) {
        boolean stacked = getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().fontScale > 1.15f;
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.addView(leading, new LinearLayout.LayoutParams(stacked ? -1 : 0, -2,
                stacked ? 0 : 1));
        LinearLayout.LayoutParams trailingParams = new LinearLayout.LayoutParams(stacked ? -1 : 0, -2,
                stacked ? 0 : 1);
        if (stacked) trailingParams.topMargin = dp(8);
        else trailingParams.leftMargin = dp(8);
        row.addView(trailing, trailingParams);
    }

    /**
     * Children take the parent's full width and their own height, with the top margin converted
     * from dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Skips setText when the text is unchanged, so the one-second poll does not reset every label.
     */
    private static void set(TextView view, String value) { if (!value.contentEquals(view.getText())) view.setText(value); }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
