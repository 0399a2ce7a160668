/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The control channel to a Cast device: one JSON command a line over TCP, one JSON line back.
 * The device stand-in (stubs/cast/device) speaks the other side.
 */
public final class DeviceChannel {
    private DeviceChannel() {
    }

    public static JSONObject send(CastDevice device, JSONObject command) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(device.getInetAddress(), device.getServicePort()), 3_000);
            // A LOAD is answered once the device has opened the content.
            socket.setSoTimeout(15_000);
            OutputStream output = socket.getOutputStream();
            output.write((command.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            String line = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IOException("The Cast device closed the channel.");
            return new JSONObject(line);
        } catch (org.json.JSONException error) {
            throw new IOException("The Cast device sent an unreadable answer.", error);
        }
    }
}
