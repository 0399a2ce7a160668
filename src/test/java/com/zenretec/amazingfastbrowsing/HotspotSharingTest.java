/*
 * Drives hotspot sharing end to end. A Robolectric phone starts sharing on its LAN address. A
 * second device, reached by running curl inside a separate network namespace, pairs with the code
 * shown on screen and fetches a file through the phone as an HTTP proxy. The device and pair
 * helpers are the only route to that second device, and pair needs the pairing page to be served,
 * so it is called only after sharing has started. Sharing is then stopped from the notification,
 * and the same fetch must fail.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HotspotSharingTest {
    /**
     * Address and port the phone's sharing server is expected on; the proxy label check and every
     * curl call from the second device use it.
     */
    private static final String PHONE = "http://192.168.77.1:8788";
    /**
     * Directory shared with the test hosts: it holds the CA certificate curl trusts and the www
     * tree that files.example serves.
     */
    private static final String HOSTS = System.getProperty("hosts.dir");

    /** Runs curl on the second device of the test LAN; gives its output, or "" if it failed. */
    private static byte[] device(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", "afb-peer", "curl", "-sS",
                "--max-time", "20", "--cacert", HOSTS + "/ca.pem"));
        command.addAll(List.of(arguments));
        // Stderr is discarded and only stdout is kept, so error text can never be mistaken for a
        // body.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Output is read to its end before waiting, so a large body cannot block curl on a full
        // pipe; a nonzero exit then turns it into an empty array, which the last assertion of the
        // test relies on.
        byte[] output = process.getInputStream().readAllBytes();
        return process.waitFor() == 0 ? output : new byte[0];
    }

    private static String pair(String code) throws Exception {
        String page = new String(device(PHONE + "/"), StandardCharsets.UTF_8);
        // The pairing form carries a hidden csrf field whose value must be sent back with the
        // code; the page itself becomes the assertion message when it is missing.
        Matcher csrf = Pattern.compile("name=\"csrf\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, csrf.find());
        // The Origin header names the phone's own address, as a browser posting the form from that
        // page would.
        return new String(device("-H", "Origin: " + PHONE, "--data", "csrf=" + csrf.group(1) + "&code=" + code,
                PHONE + "/pair"), StandardCharsets.UTF_8);
    }

    /** H1 and H2: sharing starts on the LAN address; another device pairs and browses through it. */
    @Test
    public void anotherDevicePairsAndBrowsesUntilSharingStops() throws Exception {
        // 700,000 bytes from a fixed seed, written where files.example serves them, so the bytes
        // fetched through the proxy can be compared exactly.
        byte[] file = new byte[700_000];
        new Random(1).nextBytes(file);
        Files.write(new File(HOSTS, "www/files/shared.bin").toPath(), file);
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertTrue(Screen.tap(browser, "Menu"));
        Phone.step();
        assertTrue(Screen.tap(browser, "More tools"));
        assertTrue(Screen.tap(browser, "Hotspot setup"));
        HotspotActivity hotspot = Phone.follow();
        // The phone's only address is on its Wi-Fi: none is recommended, so none is chosen for the person.
        assertTrue(Phone.await(() -> Screen.find(hotspot.getWindow().getDecorView(), "hotspot.address.192.168.77.1") != null, 5_000));
        // Tapping before an address is chosen must be refused with a toast.
        assertTrue(Screen.tap(hotspot, "Start sharing"));
        assertEquals("Choose a local address first.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.tap(hotspot, "hotspot.address.192.168.77.1"));
        assertTrue(Screen.tap(hotspot, "Start sharing"));
        assertTrue(Phone.await(() -> Screen.find(hotspot.getWindow().getDecorView(), "hotspot.qr") != null, 10_000));
        String proxy = ((TextView) Screen.find(hotspot.getWindow().getDecorView(), "hotspot.proxy")).getText().toString();
        assertTrue(proxy, proxy.startsWith("Proxy 192.168.77.1:8788"));
        // 13 is the length of "Pairing code ", so the substring is everything after that label.
        String code = proxy.substring(proxy.indexOf("Pairing code ") + 13);

        // A wrong code must not pair, which shows that the later success comes from the right
        // code.
        assertFalse(pair("wrong" + code).contains("Device paired"));
        assertTrue(pair(code).contains("Device paired"));
        // Both schemes go through the proxy, https tunnelled and http forwarded, and each must
        // return the exact file.
        assertArrayEquals(file, device("-x", PHONE, "https://files.example/files/shared.bin"));
        assertArrayEquals(file, device("-x", PHONE, "http://files.example/files/shared.bin"));
        assertTrue(Phone.await(() -> ((TextView) Screen.find(hotspot.getWindow().getDecorView(), "hotspot.counters"))
                .getText().toString().startsWith("1 paired devices"), 5_000));

        Notification.Action stop = Phone.notificationAction("Stop sharing");
        assertNotNull(stop);
        stop.actionIntent.send();
        assertTrue(Phone.await(() -> Screen.find(hotspot.getWindow().getDecorView(), "Start sharing") != null, 10_000));
        // After the stop, curl fails and device gives an empty array.
        assertEquals(0, device("-x", PHONE, "https://files.example/files/shared.bin").length);
    }
}
