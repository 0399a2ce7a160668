/*
 * Builds the hotspot sharing screen in code and keeps it in step with HotspotSharingService
 * through a poll that runs once a second from onResume until onPause. Local addresses are looked
 * up on a single worker thread and posted back to the main thread. There they replace the radio
 * buttons and the candidates list in the same order, so a checked button's child index is also its
 * candidate index. Start and stop go straight to HotspotSharingService, and render() reads a fresh
 * snapshot each time, so the only sharing state kept here is which pairing code's QR is on screen.
 */
package com.zenretec.amazingfastbrowsing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hotspot setup: choose the phone's local address, start or stop sharing, and show the pairing
 * code, its QR and the proxy to set on the other device, with the sharing counters.
 */
public final class HotspotActivity extends FragmentActivity {
    private static final int WHITE = BrowserActivity.WHITE, MUTED = BrowserActivity.MUTED;
    private static final int MINT = BrowserActivity.MINT;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reschedules itself every 1000 ms; onResume and onPause remove it first so at most one copy
     * is queued.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            render();
            main.postDelayed(this, 1_000);
        }
    };
    private RadioGroup addresses;
    private TextView status, noAddress, proxy, counters;
    private LinearLayout pairing, qr;
    private Button start, stop;
    /**
     * Starts empty so a Start press before the first lookup finishes fails startSharing's bounds
     * check; it is replaced as a whole on the main thread, never edited in place.
     */
    private List<HotspotAddresses.Candidate> candidates = List.of();
    /**
     * The pairing code whose QR is on screen; empty means none, so the next paired render draws a
     * new QR.
     */
    private String shownCode = "";
    /**
     * Set in onDestroy so lookup results posted afterwards are dropped instead of touching
     * torn-down views.
     */
    private boolean destroyed;

    @Override public void onCreate(Bundle saved) {
        BrowserTheme.apply(this);
        super.onCreate(saved);
        buildScreen();
    }

    @Override protected void onStart() {
        super.onStart();
        ConnectionChanges.onActivityStarted(this);
    }

    @Override protected void onStop() {
        ConnectionChanges.onActivityStopped(this);
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        // Addresses are looked up again on each resume, since the hotspot or Wi-Fi may have
        // changed while the screen was away; the poll is removed before posting so a repeated
        // resume never leaves two loops.
        loadAddresses();
        main.removeCallbacks(poll);
        main.post(poll);
    }

    @Override protected void onPause() {
        // Polling stops while the screen is not in front; onResume starts it again.
        main.removeCallbacks(poll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The flag is set before the worker is stopped, so a lookup already running finds it when
        // its result reaches the main thread; shutdownNow interrupts that lookup and drops any
        // queued one.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDestroy();
    }

    private void buildScreen() {
        LinearLayout root = ConnectionUi.screen(this, "hotspot.screen", "Hotspot sharing", this::finish);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = ConnectionUi.column(this);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take all the height the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ConnectionUi.add(content, ConnectionUi.text(this, "Share this phone's selected connections "
                + "with another device on its hotspot or Wi-Fi. The other device pairs with a code, "
                + "then uses this phone as its proxy.", 14, MUTED), 0);
        status = ConnectionUi.text(this, "", 15, MINT);
        status.setTag("hotspot.status");
        ConnectionUi.add(content, status, 12);

        LinearLayout choose = ConnectionUi.card(this, content);
        ConnectionUi.add(choose, ConnectionUi.title(this, "Local address"), 4);
        addresses = new RadioGroup(this);
        addresses.setTag("hotspot.addresses");
        ConnectionUi.add(choose, addresses, 4);
        noAddress = ConnectionUi.text(this, "No local connection found. Turn on your hotspot, "
                + "or join the Wi-Fi the other device uses, then check again.", 13, MUTED);
        ConnectionUi.add(choose, noAddress, 4);
        Button again = ConnectionUi.button(this, "Check again", false);
        again.setOnClickListener(view -> loadAddresses());
        ConnectionUi.add(choose, again, 8);

        start = ConnectionUi.button(this, "Start sharing", true);
        start.setOnClickListener(view -> startSharing());
        ConnectionUi.add(content, start, 12);
        stop = ConnectionUi.button(this, "Stop sharing", false);
        // Render runs at once so the Start and Stop buttons swap without waiting up to a second
        // for the poll.
        stop.setOnClickListener(view -> {
            HotspotSharingService.stop(this);
            render();
        });
        ConnectionUi.add(content, stop, 8);

        // Hidden until render sees a fully running service with both a code and a host.
        pairing = ConnectionUi.card(this, content);
        ConnectionUi.add(pairing, ConnectionUi.title(this, "Pair the other device"), 4);
        ConnectionUi.add(pairing, ConnectionUi.text(this, "On the other device, scan the code or "
                + "open the address below, pair, then set its Wi-Fi proxy to:", 13, MUTED), 4);
        proxy = ConnectionUi.text(this, "", 17, WHITE);
        proxy.setTag("hotspot.proxy");
        ConnectionUi.add(pairing, proxy, 8);
        qr = ConnectionUi.column(this);
        ConnectionUi.add(pairing, qr, 8);
        counters = ConnectionUi.text(this, "", 13, MUTED);
        counters.setTag("hotspot.counters");
        ConnectionUi.add(pairing, counters, 8);

        LinearLayout hints = ConnectionUi.card(this, content);
        // The device's support summary is read once, when the screen is built, not on each resume.
        HotspotSupport.Summary support = HotspotSupport.inspect(this);
        ConnectionUi.add(hints, ConnectionUi.title(this, support.title), 4);
        ConnectionUi.add(hints, ConnectionUi.text(this, support.detail, 13, MUTED), 4);
        for (HotspotSupport.Feature feature : support.features) {
            ConnectionUi.add(hints, ConnectionUi.text(this, feature.label + " · " + feature.value, 13, WHITE), 4);
        }
        Button settings = ConnectionUi.button(this, "Hotspot settings", false);
        settings.setOnClickListener(view -> {
            // When openSettings returns false, the toast tells the user where to go instead; the
            // tethering button below works the same way.
            if (!HotspotSupport.openSettings(this)) toast("Open Android Settings to turn on the hotspot.");
        });
        Button tether = ConnectionUi.button(this, "Tethering settings", false);
        tether.setOnClickListener(view -> {
            if (!HotspotSupport.openTetherSettings(this)) toast("Open Android Settings to manage tethering.");
        });
        ConnectionUi.add(hints, settings, 8);
        ConnectionUi.add(hints, tether, 8);
        setContentView(root);
    }

    /** Reads the phone's local addresses on the worker; the recommended one, if any, is chosen first. */
    private void loadAddresses() {
        worker.execute(() -> {
            // Runs on the single worker, so lookups from resume and from Check again run one after
            // another, never at once.
            List<HotspotAddresses.Candidate> found = HotspotAddresses.candidates(this);
            HotspotAddresses.Candidate best = HotspotAddresses.recommended(found);
            // Views are only touched on the main thread; the destroyed check drops a result that
            // arrives after the screen is gone.
            main.post(() -> {
                if (destroyed) return;
                // candidates and the radio buttons are rebuilt together in the same order, which
                // startSharing relies on to map a button's index to its host.
                candidates = found;
                addresses.removeAllViews();
                for (int i = 0; i < found.size(); i++) {
                    RadioButton choice = new RadioButton(this);
                    choice.setId(View.generateViewId());
                    choice.setText(found.get(i).label);
                    choice.setTag("hotspot.address." + found.get(i).host);
                    choice.setTextColor(BrowserUi.resolve(this, WHITE));
                    addresses.addView(choice);
                    // Compared by identity with the recommended object; when it matches none,
                    // nothing is checked and Start asks for a choice.
                    if (found.get(i) == best) choice.setChecked(true);
                }
                noAddress.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
                // New buttons start enabled, so render runs to disable them again if sharing is
                // already on.
                render();
            });
        });
    }

    private void startSharing() {
        // With nothing checked the id is -1, findViewById gives null and indexOfChild gives -1,
        // which the check below rejects.
        int checked = addresses.indexOfChild(addresses.findViewById(addresses.getCheckedRadioButtonId()));
        if (checked < 0 || checked >= candidates.size()) {
            toast("Choose a local address first.");
            return;
        }
        // start returns a message saying why it refused, or null when it went ahead.
        String refused = HotspotSharingService.start(this, candidates.get(checked).host);
        if (refused != null) toast(refused);
        render();
    }

    private void render() {
        // Called by the poll each second and straight after each user action, so the screen lags
        // the service by at most a second.
        HotspotSharingService.Snapshot snapshot = HotspotSharingService.snapshot();
        set(status, snapshot.message == null ? "" : snapshot.message);
        // Starting counts as sharing, so Start is hidden and cannot be pressed twice while the
        // service comes up.
        boolean sharing = snapshot.running || snapshot.starting;
        start.setVisibility(sharing ? View.GONE : View.VISIBLE);
        stop.setVisibility(sharing ? View.VISIBLE : View.GONE);
        addresses.setEnabled(!sharing);
        // Disabling the group does not disable its buttons, so each child is disabled too and the
        // address cannot change under a running share.
        for (int i = 0; i < addresses.getChildCount(); i++) addresses.getChildAt(i).setEnabled(!sharing);
        // Pairing details appear only when running, not starting, with both a code and a host, so
        // an empty proxy line or QR is never shown.
        boolean paired = snapshot.running && !snapshot.starting && !snapshot.code.isEmpty() && !snapshot.host.isEmpty();
        pairing.setVisibility(paired ? View.VISIBLE : View.GONE);
        if (!paired) {
            // Clearing shownCode makes the QR redraw the next time pairing shows, even when the
            // code is the same.
            shownCode = "";
            qr.removeAllViews();
            return;
        }
        set(proxy, "Proxy " + snapshot.host + ":" + snapshot.port + "\nPairing code " + snapshot.code);
        // The QR view is rebuilt only when the code changes, not on every poll; the same code over
        // ten polls draws it once.
        if (!snapshot.code.equals(shownCode)) {
            shownCode = snapshot.code;
            qr.removeAllViews();
            HotspotQrView code = new HotspotQrView(this,
                    HotspotQrView.pairingUrl(snapshot.host, snapshot.port, snapshot.code));
            code.setTag("hotspot.qr");
            qr.addView(code, new LinearLayout.LayoutParams(dp(220), dp(220)));
        }
        set(counters, snapshot.clients + " paired devices · " + snapshot.activeConnections
                + " connections · ↓ " + DownloadProgress.bytes(snapshot.downloadedBytes)
                + " · ↑ " + DownloadProgress.bytes(snapshot.uploadedBytes));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Compares first so the once-a-second poll does not reset text that has not changed.
     */
    private static void set(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private int dp(int value) {
        return ConnectionUi.dp(this, value);
    }
}
