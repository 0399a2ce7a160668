/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast;

import java.net.InetAddress;

/** A Cast device on the Wi-Fi: its name, address and the port its control channel listens on. */
public final class CastDevice {
    private final String name;
    private final InetAddress address;
    private final int port;

    public CastDevice(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public String getFriendlyName() {
        return name;
    }

    public InetAddress getInetAddress() {
        return address;
    }

    public int getServicePort() {
        return port;
    }
}
