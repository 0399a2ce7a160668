/*
 * Robolectric tests of network choice cover four things: picking and saving connections, the
 * priority setting and its worker cap, the local browsing proxy, and the default connection's
 * speed test. Views are found by tag or text through Screen, and text() reads a tagged TextView.
 * connect() speaks the HTTP CONNECT handshake by hand over a plain socket. That lets the proxy
 * test layer TLS on the tunnel and check a refusal.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.TrafficPriority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * Returns "" when no view has the tag, so await conditions can poll before the view exists. A
     * tag on a view that is not a TextView throws ClassCastException.
     */
    static String text(String tag, BrowserActivity browser) {
        TextView view = (TextView) Screen.find(Screen.window(browser), tag);
        return view == null ? "" : view.getText().toString();
    }

    /** N1: the Connections dialog shows both networks ready; Save keeps the choice; Use phone default. */
    @Test
    public void chooseAndSaveConnections() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertEquals("2", ((TextView) Screen.find(browser.getWindow().getDecorView(), "connection.count")).getText().toString());
        assertTrue(Screen.tap(browser, "connection.status"));
        // Both rows must read Ready, polled for up to 5 seconds because status probes finish
        // asynchronously.
        assertTrue(Phone.await(() -> text("status.WIFI", browser).equals("Ready")
                && text("status.CELLULAR", browser).equals("Ready"), 5_000));
        ((CheckBox) Screen.find(Screen.window(browser), "connection.CELLULAR")).setChecked(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertEquals("Connections saved", ShadowToast.getTextOfLatestToast());
        assertEquals(EnumSet.of(ConnectionSelection.Path.WIFI), ConnectionSelection.selected(browser));
        assertTrue(Screen.tap(browser, "connection.status"));
        Phone.step();
        // Use phone default followed by Save empties the selection entirely.
        assertTrue(Screen.tap(browser, "Use phone default"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertTrue(ConnectionSelection.selected(browser).isEmpty());
    }

    /** N2: Redundant priority caps the workers and forces reliable browsing. */
    @Test
    public void connectionPriority() {
        BrowserActivity browser = BrowserPage.open();
        // Beast Mode for downloads selects more workers than Redundant allows.
        BandwidthSettings.setMode(browser, PerformanceTuning.Workload.DOWNLOAD, BrowsingMode.ULTRA_FAST_MAX_PLUS);
        // Must be above 8 first, or the cap checked at the end would prove nothing.
        assertTrue(PerformanceTuning.downloadWorkers() > 8);
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Advanced"));
        // The row label carries the current priority's label, which is SPEED at this point.
        assertTrue(Screen.tap(browser, "Connection priority · " + ConnectionPriorityDialog.label(TrafficPriority.SPEED)));
        Phone.step();
        assertTrue(Screen.tap(browser, "connection.priority.REDUNDANT"));
        Phone.step();
        assertEquals(TrafficPriority.REDUNDANT, TrafficPriority.current());
        assertTrue(BrowserRuntime.get().stableConnection(browser));
        // Redundant caps download workers at exactly 8, down from the higher count set above.
        assertEquals(8, PerformanceTuning.downloadWorkers());
    }

    /** N3: with the default selection the app starts its browsing proxy and points the WebView
     * at it; it tunnels to a page's host over the chosen connections and refuses a private
     * destination. */
    @Test
    public void browsingProxy() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        // The proxy starts in the background, so the test waits until the runtime holds it.
        assertTrue(Phone.await(() -> BrowserRuntime.get().proxy != null, 5_000));
        BrowserPage.go(browser, "https://files.example/files/");
        assertEquals("https://files.example/files/", BrowserPage.loaded(browser));
        // The test connects to whatever port start() returns on the already running proxy.
        int port = BrowserRuntime.get().proxy.start();
        try (Socket tunnel = new Socket("127.0.0.1", port)) {
            // The 200 status line means the proxy opened a tunnel to files.example on port 443.
            assertEquals("HTTP/1.1 200 Connection Established", connect(tunnel, "files.example:443"));
            // TLS is layered on the tunnel socket with autoClose set, so closing the TLS socket
            // also closes the tunnel.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(tunnel, "files.example", 443, true);
            // Connection: close makes the server end the stream, which is what lets readAllBytes
            // return.
            tls.getOutputStream().write("GET /files/ HTTP/1.1\r\nHost: files.example\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            // ISO-8859-1 maps each byte to one char, so any reply bytes decode without error.
            String reply = new String(tls.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply, reply.startsWith("HTTP/1.1 "));
        }
        try (Socket refused = new Socket("127.0.0.1", port)) {
            // A private destination must be refused with a 403 status line instead of a tunnel.
            assertTrue(connect(refused, "192.168.77.20:443").startsWith("HTTP/1.1 403"));
        }
    }

    /**
     * Sends CONNECT with the target in both the request line and the Host header, and returns the
     * status line. It then skips the rest of the headers, so the socket is left at the first
     * tunnelled byte.
     */
    private static String connect(Socket socket, String target) throws Exception {
        OutputStream output = socket.getOutputStream();
        output.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        InputStream input = socket.getInputStream();
        StringBuilder line = new StringBuilder();
        // Reads up to the first CR or end of stream, and the CR itself is consumed.
        for (int c; (c = input.read()) != -1 && c != '\r'; ) line.append((char) c);
        // Counts line feeds in a row, ignoring CR, and any other byte resets the count. For
        // example, the remaining "\nX: y\r\n\r\n" goes 1, reset to 0, 1, then 2, and stops at the
        // blank line.
        for (int newlines = 0, c; newlines < 2 && (c = input.read()) != -1; ) {
            if (c == '\n') newlines++;
            else if (c != '\r') newlines = 0;
        }
        return line.toString();
    }

    /** N4: the default connection's speed is tested against the speed-test host and applied. */
    @Test
    public void defaultConnectionSpeedTest() throws Exception {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Advanced"));
        assertTrue(Screen.tap(browser, "Test speed"));
        Phone.step();
        // The same label is tapped twice, once to open the screen and once on the control inside
        // it.
        assertTrue(Screen.tap(browser, "Test speed"));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 60 seconds for any TextView ending in the tested-now prompt.
        assertTrue(Phone.await(() -> Screen.views(Screen.window(browser)).stream().anyMatch(view ->
                view instanceof TextView text && text.getText().toString().endsWith("Tested now · tap Apply")), 60_000));
        assertTrue(Screen.tap(browser, "Apply"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Test speed"));
        Phone.step();
        // After Apply, reopening must show a saved figure on some row.
        assertTrue(Screen.views(Screen.window(browser)).stream().anyMatch(view ->
                view instanceof TextView text && text.getText().toString().startsWith("Saved · ↓")));
    }
}
