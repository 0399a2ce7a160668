package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.BrowserProxy;
import com.zenretec.amazingfastbrowsing.net.BrowserRoutes;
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
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private static String text(String tag, BrowserActivity browser) {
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
        assertTrue(Phone.await(() -> text("status.WIFI", browser).equals("Ready")
                && text("status.CELLULAR", browser).equals("Ready"), 5_000));
        ((CheckBox) Screen.find(Screen.window(browser), "connection.CELLULAR")).setChecked(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertEquals("Connections saved", ShadowToast.getTextOfLatestToast());
        assertEquals(EnumSet.of(ConnectionSelection.Path.WIFI), ConnectionSelection.selected(browser));
        assertTrue(Screen.tap(browser, "connection.status"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Use phone default"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.step();
        assertTrue(ConnectionSelection.selected(browser).isEmpty());
    }

    /** N2: Redundant priority caps the workers and forces reliable browsing. */
    @Test
    public void connectionPriority() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Advanced"));
        assertTrue(Screen.tap(browser, "Connection priority · " + ConnectionPriorityDialog.label(TrafficPriority.SPEED)));
        Phone.step();
        assertTrue(Screen.tap(browser, "connection.priority.REDUNDANT"));
        Phone.step();
        assertEquals(TrafficPriority.REDUNDANT, TrafficPriority.current());
        assertTrue(BrowserRuntime.get().stableConnection(browser));
        assertTrue(PerformanceTuning.current(PerformanceTuning.Workload.DOWNLOAD).downloadWorkers <= 8);
    }

    /** N3: the browsing proxy tunnels to a page's host over the chosen route and refuses a
     * private destination; Robolectric's WebView has no proxy override, so none is installed. */
    @Test
    public void browsingProxy() throws Exception {
        BrowserActivity browser = BrowserPage.open();
        assertTrue(BrowserRuntime.get().ready);
        assertNull(BrowserRuntime.get().proxy);
        BrowserProxy proxy = new BrowserProxy(BandwidthSettings.budget(browser, PerformanceTuning.Workload.BROWSING)
                .withPriority(AdaptiveBandwidthController.Priority.INTERACTIVE),
                new BrowserRoutes(ConnectionNetworks.get(browser)));
        int port = proxy.start();
        try (Socket tunnel = new Socket("127.0.0.1", port)) {
            assertEquals("HTTP/1.1 200 Connection Established", connect(tunnel, "files.example:443"));
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(tunnel, "files.example", 443, true);
            tls.getOutputStream().write("GET /files/ HTTP/1.1\r\nHost: files.example\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            String reply = new String(tls.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply, reply.startsWith("HTTP/1.1 "));
        }
        try (Socket refused = new Socket("127.0.0.1", port)) {
            assertTrue(connect(refused, "192.168.77.20:443").startsWith("HTTP/1.1 403"));
        }
        proxy.close();
    }

    private static String connect(Socket socket, String target) throws Exception {
        OutputStream output = socket.getOutputStream();
        output.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        InputStream input = socket.getInputStream();
        StringBuilder line = new StringBuilder();
        for (int c; (c = input.read()) != -1 && c != '\r'; ) line.append((char) c);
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
        assertTrue(Screen.tap(browser, "Test speed"));
        Phone.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.await(() -> Screen.views(Screen.window(browser)).stream().anyMatch(view ->
                view instanceof TextView text && text.getText().toString().endsWith("Tested now · tap Apply")), 60_000));
        assertTrue(Screen.tap(browser, "Apply"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Test speed"));
        Phone.step();
        assertTrue(Screen.views(Screen.window(browser)).stream().anyMatch(view ->
                view instanceof TextView text && text.getText().toString().startsWith("Saved · ↓")));
    }
}
