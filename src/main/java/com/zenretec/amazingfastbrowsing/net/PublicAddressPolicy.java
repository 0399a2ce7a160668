/*
 * Decides whether an address may be used as a destination by first applying the JDK's any-local,
 * loopback, link-local, site-local and multicast checks, then explicit IPv4 and IPv6 range tests
 * on the raw bytes. An IPv6 address carrying an embedded IPv4 address under the known prefix is
 * judged by that IPv4 address instead.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Allows only publicly routable destination addresses.
 */
public final class PublicAddressPolicy {
    private PublicAddressPolicy() {}

    public static boolean allows(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) return false;
        byte[] b = address.getAddress();
        if (address instanceof Inet4Address) {
            // Bytes are masked to 0..255 so the comparisons are unsigned; a, c and d are the first
            // three octets.
            int a = b[0] & 0xff, c = b[1] & 0xff, d = b[2] & 0xff;
            boolean publicRoutable = a != 0 && a != 10 && a != 127 && a < 224
                    && !(a == 100 && c >= 64 && c <= 127)
                    && !(a == 169 && c == 254)
                    && !(a == 172 && c >= 16 && c <= 31)
                    && !(a == 192 && c == 168)
                    && !(a == 192 && c == 0 && (d == 0 || d == 2))
                    && !(a == 192 && c == 88 && d == 99)
                    && !(a == 198 && (c == 18 || c == 19))
                    && !(a == 198 && c == 51 && d == 100)
                    && !(a == 203 && c == 0 && d == 113);
            return publicRoutable;
        }
        if (address instanceof Inet6Address) {
            // RFC 6052 well-known NAT64 embedding: validate the encapsulated,
            // public-routable IPv4 rather than rejecting the whole prefix.
            byte[] wellKnownPrefix = {0, 100, -1, -101, 0, 0, 0, 0, 0, 0, 0, 0};
            if (Arrays.equals(Arrays.copyOf(b, 12), wellKnownPrefix)) {
                try {
                    // Four bytes are a legal length for getByAddress, so the recursion runs the
                    // IPv4 branch once on the last four bytes.
                    return allows(InetAddress.getByAddress(Arrays.copyOfRange(b, 12, 16)));
                } catch (UnknownHostException ignored) {
                    return false;
                }
            }
            // Global unicast only: 2000::/3.
            if ((b[0] & 0xe0) != 0x20) return false;
            if ((b[0] & 0xff) == 0x20 && (b[1] & 0xff) == 0x01
                    && (b[2] & 0xfe) == 0x00) return false; // 2001::/23, includes Teredo
            // Non-public ranges inside 2000::/3: 2001:db8::/32 documentation,
            // 2002::/16 6to4 and 3fff::/20 documentation space.
            if ((b[0] & 0xff) == 0x20 && (b[1] & 0xff) == 0x01
                    && (b[2] & 0xff) == 0x0d && (b[3] & 0xff) == 0xb8) return false;
            if ((b[0] & 0xff) == 0x20 && (b[1] & 0xff) == 0x02) return false;
            // Rejects addresses whose first 20 bits are 3fff followed by a zero nibble; everything
            // else that reaches here is accepted.
            return (b[0] & 0xff) != 0x3f || (b[1] & 0xff) != 0xff || (b[2] & 0xf0) != 0x00;
        }
        // Any other InetAddress subtype is rejected.
        return false;
    }
}
