/*
 * A Robolectric test whose run method is an interactive session. It launches the app's launcher
 * activity, optionally delivers a VIEW intent taken from the start.view system property, then
 * reads one command per line from standard input until the input ends. After each command, settle
 * runs the phone's side for 300 ms and any new toast is printed. The stack deque of activity
 * controllers stands in for the back stack: launch pushes, finishTop pops and resumes what lies
 * below, and deliver reuses an existing BrowserActivity by finishing everything above it. Web
 * commands find the WebView in the top window and call the client callbacks registered on its
 * shadow.
 */
package com.zenretec.amazingfastbrowsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The start's session inside Robolectric's sandbox: it launches BrowserActivity from the
 * launcher intent and does the phone's part between commands (activities started and finished,
 * services and jobs through Phone), while the person drives it with the commands of the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
    /** What the page's video inspection script reads: `script` answers the newest one still waiting. */
    static final String VIDEO_INSPECTION = "getElementsByTagName('video')";
    /**
     * The head of the deque is the visible activity; peek is used as "top" throughout.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application application;
    /**
     * The latest toast text already reported, so the same toast is not printed again after every
     * later command.
     */
    private String lastToast;

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Phone is connected before the launcher activity is built, and settle steps it on every
        // pass.
        Phone.connect();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        launch(launcher);
        String view = System.getProperty("start.view");
        if (view != null) deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(view)));
        // The first settle lasts one second, so startup work and a delivered link run before the
        // first command is read.
        settle(1_000);
        System.out.println("started " + top().getClass().getSimpleName() + "; type commands (see README)");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // End of input ends the loop; blank lines and lines starting with # are skipped.
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception failure) {
                // A failing command is printed with "!" and the session goes on.
                System.out.println("! " + failure);
            }
            settle(300);
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
            lastToast = toast;
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private void command(String line) throws Exception {
        // The line splits once at the first space: "type url example.com" gives command "type" and
        // argument "url example.com", which type splits again into field "url" and text
        // "example.com".
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        Activity top = top();
        switch (parts[0]) {
            case "show" -> show();
            case "tap" -> say(Screen.tap(top, argument) ? "tapped " + argument : "! nothing to tap: " + argument);
            case "type" -> {
                String[] field = argument.split(" ", 2);
                say(Screen.type(top, field[0], field.length > 1 ? field[1] : "")
                        ? "typed" : "! no field: " + field[0]);
            }
            case "back" -> back();
            case "rotate" -> {
                // Rotation flips the current orientation by qualifier, and configurationChange on
                // the top controller applies the new configuration to the activity.
                boolean landscape = top.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
                stack.peek().configurationChange();
                say(landscape ? "portrait" : "landscape");
            }
            // The argument is in seconds and may be fractional: "wait 2.5" settles for 2500 ms.
            case "wait" -> settle((long) (Double.parseDouble(argument) * 1000));
            case "shot" -> shot(new File(argument));
            case "view" -> deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(argument)));
            case "pick" -> pick(new File(argument));
            case "notifications" -> notifications(null);
            case "notification" -> notifications(argument);
            // Calls the download listener the app set on the WebView, with empty content
            // disposition and MIME type and -1 as the length.
            case "download" -> web().getDownloadListener()
                    .onDownloadStart(argument, "Mozilla/5.0", "", "", -1);
            case "loaded" -> loaded(webView());
            // Codes of 100 and above are sent as HTTP errors; smaller ones as network errors.
            case "error" -> error(Integer.parseInt(argument));
            case "chooser" -> chooser();
            case "request" -> {
                WebView web = webView();
                // The request is passed as a non-main-frame GET; a null answer means the app let
                // the WebView load it.
                WebResourceResponse answer = shadowOf(web).getWebViewClient()
                        .shouldInterceptRequest(web, request(argument, false));
                say(answer == null ? "left to the WebView"
                        : "blocked: the app answered it itself (status " + answer.getStatusCode()
                                + ", " + answer.getMimeType() + ")");
            }
            case "script" -> {
                // answer returns false when no video inspection is waiting, and that case is
                // printed.
                if (!((ShadowPhoneWebView) web()).answer(VIDEO_INSPECTION, argument)) say("! no video inspection is waiting");
            }
            default -> say("! unknown command " + parts[0]);
        }
    }

    // ---- activities ----

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The old top is paused before the new activity is built; setup then takes the new one
        // through its start-up lifecycle before it is pushed.
        if (!stack.isEmpty()) stack.peek().pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(controller);
    }

    /** A VIEW link from another app goes to the activity that the manifest names for it. */
    private void deliver(Intent intent) throws ClassNotFoundException {
        // Whatever component the intent names, it is redirected to BrowserActivity.
        intent.setComponent(new ComponentName(application, BrowserActivity.class));
        // The deque iterates from the top down, so the first BrowserActivity found is the topmost
        // one. Every activity above it is finished, and it receives the intent through newIntent
        // and is resumed.
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() instanceof BrowserActivity) {
                while (stack.peek() != controller) finishTop();
                controller.newIntent(intent);
                controller.resume();
                return;
            }
        }
        // With no BrowserActivity on the stack, a new one is launched with the intent.
        launch(intent);
    }

    private void back() {
        // A shown dialog takes the back press before the activity.
        Dialog dialog = Screen.dialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        top().onBackPressed();
    }

    private void finishTop() {
        // The popped activity is taken down to destroyed, then the one it covered is resumed.
        ActivityController<? extends Activity> controller = stack.pop();
        controller.pause().stop().destroy();
        if (!stack.isEmpty()) stack.peek().resume();
    }

    /** Runs Android's part in real time: activities started and finished, jobs, services, looper. */
    private void settle(long millis) throws Exception {
        // Each pass steps Phone, turns activity starts into launches or deliveries, finishes
        // finishing activities above the bottom one, runs the main looper and sleeps 50 ms. The
        // do-while makes at least one pass, even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            Phone.step();
            Intent started;
            // Drains every start the shadow application recorded since the last pass.
            while ((started = shadowOf(application).getNextStartedActivity()) != null) {
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(application.getPackageName())) {
                    // A start of BrowserActivity while one is on the stack reuses it through
                    // deliver; every other start inside the app pushes a new activity.
                    if (started.getComponent().getClassName().equals(BrowserActivity.class.getName())
                            && stack.stream().anyMatch(c -> c.get() instanceof BrowserActivity)) {
                        deliver(started);
                    } else {
                        launch(started);
                    }
                } else {
                    // Implicit intents and intents for other packages are only reported, not
                    // started.
                    say("another app was asked to open: " + describe(started));
                }
            }
            while (stack.size() > 1 && top().isFinishing()) finishTop();
            // Runs the tasks posted to the main thread, then sleeps 50 ms so background work can
            // progress in real time before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    // ---- what a person sees ----

    private void show() {
        Activity top = top();
        System.out.println("screen: " + top.getClass().getSimpleName());
        Dialog dialog = Screen.dialog();
        // The dialog title is printed first, then the views of the window Screen returns for the
        // top activity.
        View root = Screen.window(top);
        if (dialog != null) {
            CharSequence title = shadowOf(dialog).getTitle();
            System.out.println("dialog" + (title == null ? "" : ": " + title));
        }
        for (View view : Screen.views(root)) {
            String label = "";
            // Fields print as "[field hint] text", clickable text in brackets, and images by
            // content description in parentheses. On/off state, error text and a non-empty String
            // tag are appended after the label.
            if (view instanceof EditText field) {
                label = "[field " + (field.getHint() == null ? "" : field.getHint()) + "] " + field.getText();
            } else if (view instanceof TextView text && text.getText().length() > 0) {
                label = (view.isClickable() ? "[" + text.getText() + "]" : text.getText().toString());
            } else if (view instanceof ImageView && view.getContentDescription() != null) {
                label = "(" + view.getContentDescription() + ")";
            }
            if (view instanceof CompoundButton check) label += check.isChecked() ? " (on)" : " (off)";
            if (view instanceof TextView text && text.getError() != null) label += "  ! " + text.getError();
            Object tag = view.getTag();
            if (tag instanceof String value && !value.isEmpty()) label += "  #" + value;
            // Views that produce no label are skipped, and newlines are flattened so each view
            // stays on one line.
            if (!label.isBlank()) System.out.println("  " + label.replace('\n', ' '));
        }
    }

    private void shot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // Width and height are at least 1, since a bitmap cannot be created with a zero size
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = Screen.dialog();
        if (dialog != null) {
            // With a dialog showing, the screen is dimmed with translucent black and the dialog's
            // window is drawn centred on top. Example: a 1080-wide screen and a 900-wide dialog
            // give a left offset of 90.
            canvas.drawColor(0x99000000);
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        say("screenshot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private void notifications(String tap) throws Exception {
        // When Phone finds an action for the text, that action's intent is sent. Otherwise the
        // content intent of the first notification whose title or text contains the text is sent.
        // With no argument, every active notification is listed with its action titles.
        Notification.Action action = tap == null ? null : Phone.notificationAction(tap);
        if (action != null) {
            send(action.actionIntent);
            return;
        }
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // String.valueOf turns a missing title or text into the string "null".
            String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (tap == null) {
                StringBuilder actions = new StringBuilder();
                if (notification.actions != null) {
                    for (Notification.Action each : notification.actions) actions.append(" [").append(each.title).append(']');
                }
                say("notification: " + title + " · " + text + actions);
                continue;
            }
            if (title.contains(tap) || text.contains(tap)) {
                send(notification.contentIntent);
                return;
            }
        }
        if (tap != null) say("! no notification matches " + tap);
    }

    private void send(PendingIntent intent) throws Exception {
        if (intent == null) {
            say("! nothing to open");
            return;
        }
        // Sends the pending intent and prints the intent saved inside it.
        intent.send();
        say("sent " + describe(shadowOf(intent).getSavedIntent()));
    }

    // ---- the picker ----

    private void pick(File file) {
        // Takes the next recorded start-for-result of the top activity, so each pick answers one
        // request.
        ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
        if (request == null) {
            say("! nothing asked for a file");
            return;
        }
        Uri uri = PhoneDocuments.pick(file);
        // The result carries the PhoneDocuments URI with a read grant, as a picker's result does.
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        say("picked " + uri);
    }

    // ---- the WebView's own calls ----

    private WebView webView() {
        // Searches the top window's decor view; with no WebView there, web commands fail with "no
        // page is showing".
        WebView web = webView(top().getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("no page is showing");
        return web;
    }

    /** The WebView that the page area holds, shown or hidden: a hidden one still calls back. */
    static WebView webView(View view) {
        // Depth-first: the first WebView met in child order is returned.
        if (view instanceof WebView web) return web;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page reports that it finished loading; a committed page is an entry of the WebView's own history. */
    static void loaded(WebView web) {
        // The URL enters the shadow's history before the start and finish callbacks run, so code
        // in them sees the page as committed.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    private org.robolectric.shadows.ShadowWebView web() {
        return shadowOf(webView());
    }

    private void error(int code) {
        WebView web = webView();
        WebResourceRequest request = request(web.getUrl(), true);
        if (code >= 100) {
            shadowOf(web).getWebViewClient().onReceivedHttpError(web, request,
                    new WebResourceResponse("text/html", "utf-8", code, "Error", new HashMap<>(), null));
        } else {
            // A network-level failure whose description is built from the code.
            shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
                @Override public int getErrorCode() { return code; }
                @Override public CharSequence getDescription() { return "net error " + code; }
            });
        }
    }

    private void chooser() {
        WebView web = webView();
        // The callback prints whatever URIs the app hands back to the page; the returned flag says
        // whether the app took the request.
        boolean shown = shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
            StringBuilder given = new StringBuilder();
            if (uris != null) for (Uri uri : uris) given.append(' ').append(uri);
            say("the page received:" + (given.length() == 0 ? " nothing" : given));
        }, chooserParams());
        say(shown ? "the page asked for a file" : "! the chooser was refused");
    }

    /** A GET the page makes, as the WebView hands it to the app. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // A main-frame or sub-request GET with no headers, no gesture and no redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** What a page's file input asks for: any files. */
    static WebChromeClient.FileChooserParams chooserParams() {
        // Allows several files of any type, with no capture.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    private static String describe(Intent intent) {
        // Intents print in their URI form; a null one prints "nothing".
        return intent == null ? "nothing" : intent.toUri(0);
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
