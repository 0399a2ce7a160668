/*
 * Finds the phone's private IPv4 addresses that another device could reach and marks those on
 * interfaces that carry an existing network as upstream. It also decides whether a peer shares a
 * candidate's subnet. candidates() scans interfaces into validated Candidates, and recommended()
 * picks the single local one. find() and available() recheck a saved choice against a fresh scan.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HotspotAddresses {
    /**
     * An immutable interface address. The constructor throws IllegalArgumentException unless it
     * gets a private dotted-quad IPv4 with a prefix of 1–30, a named interface, and a host part
     * that is neither the network nor the broadcast address.
     */
    static final class Candidate {
        final Inet4Address address;
        final String host, interfaceName, label;
        final int prefix;
        final boolean upstream;

        Candidate(String host, String interfaceName, int prefix, boolean upstream) {
            address = parse(host);
            if (address == null
                    || prefix < 1
                    || prefix > 30
                    || interfaceName == null
                    || interfaceName.isBlank()) {
                throw new IllegalArgumentException(
                        "Choose an available private IPv4 address.");
            }
            this.host = address.getHostAddress();
            this.interfaceName = interfaceName;
            this.prefix = prefix;
            this.upstream = upstream;
            label =
                    interfaceName
                            + " · "
                            + this.host
                            + (upstream ? " · existing network" : " · local connection");
            if (!usableHost(address, prefix)) {
                throw new IllegalArgumentException("Invalid local subnet address.");
            }
        }

        boolean allowsPeer(InetAddress peer) {
            if (!(peer instanceof Inet4Address) || !privateIpv4(peer) || peer.equals(address)) {
                return false;
            }
            long netmask = mask(prefix);
            return (number(peer) & netmask) == (number(address) & netmask) && usableHost(peer, prefix);
        }

        /**
         * Ignores upstream and label, so a candidate whose interface gained or lost a network
         * still counts as the same.
         */
        boolean same(Candidate other) {
            return other != null
                    && host.equals(other.host)
                    && interfaceName.equals(other.interfaceName)
                    && prefix == other.prefix;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    static List<Candidate> candidates(Context context) {
        // Any interface named by a ConnectivityManager network counts as upstream. If this lookup
        // fails, the set stays partial and the remaining interfaces count as local.
        Set<String> upstreamInterfaces = new HashSet<>();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            try {
                for (Network network : connectivity.getAllNetworks()) {
                    LinkProperties properties = connectivity.getLinkProperties(network);
                    if (properties != null && properties.getInterfaceName() != null) {
                        upstreamInterfaces.add(properties.getInterfaceName());
                    }
                }
            } catch (RuntimeException ignored) {
                
            }
        }
        List<Candidate> result = new ArrayList<>();
        // Any exception while enumerating ends the scan and keeps the candidates gathered so far.
        try {
            for (Enumeration<NetworkInterface> interfaces =
                            NetworkInterface.getNetworkInterfaces();
                    interfaces != null && interfaces.hasMoreElements(); ) {
                NetworkInterface network = interfaces.nextElement();
                if (!network.isUp() || network.isLoopback() || network.isPointToPoint()) {
                    continue;
                }
                for (InterfaceAddress assigned : network.getInterfaceAddresses()) {
                    InetAddress address = assigned.getAddress();
                    if (!(address instanceof Inet4Address) || !privateIpv4(address)) {
                        continue;
                    }
                    try {
                        // Addresses the constructor rejects, such as /31 or /32 ones, are dropped
                        // one at a time.
                        result.add(
                                new Candidate(
                                        address.getHostAddress(),
                                        network.getName(),
                                        assigned.getNetworkPrefixLength(),
                                        upstreamInterfaces.contains(network.getName())));
                    } catch (IllegalArgumentException ignored) {
                        
                    }
                }
            }
        } catch (Exception ignored) {
            
        }
        // False sorts first, so local connections come before upstream ones, then the list goes by
        // label.
        result.sort(Comparator.comparing((Candidate c) -> c.upstream).thenComparing(c -> c.label));
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns null when there is no local candidate, and also when there are two or more, rather
     * than pick one.
     */
    static Candidate recommended(List<Candidate> candidates) {
        Candidate local = null;
        for (Candidate candidate : candidates) {
            if (candidate.upstream) {
                continue;
            }
            if (local != null) {
                return null;
            }
            local = candidate;
        }
        return local;
    }

    static Candidate find(Context context, String host) {
        for (Candidate candidate : candidates(context)) {
            if (candidate.host.equals(host)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * True only if a fresh scan finds the same host on the same interface with the same prefix.
     */
    static boolean available(Context context, Candidate expected) {
        return expected != null && expected.same(find(context, expected.host));
    }

    /**
     * True when some local interface owns the address. A failed lookup also yields true.
     */
    static boolean isPhoneAddress(InetAddress address) {
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception failed) {
            return true;
        }
    }

    static boolean privateIpv4(InetAddress address) {
        if (!(address instanceof Inet4Address)) {
            return false;
        }
        byte[] b = address.getAddress();
        int a = b[0] & 0xff, c = b[1] & 0xff;
        return a == 10 || (a == 172 && c >= 16 && c <= 31) || (a == 192 && c == 168);
    }

    private static Inet4Address parse(String host) {
        // The regex allows three digits per octet, so the loop rejects values over 255 and leading
        // zeros such as 010. getByAddress with four bytes performs no lookup.
        if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return null;
        }
        String[] parts = host.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value > 255 || parts[i].length() > 1 && parts[i].charAt(0) == '0') {
                return null;
            }
            bytes[i] = (byte) value;
        }
        try {
            Inet4Address address = (Inet4Address) InetAddress.getByAddress(bytes);
            return privateIpv4(address) ? address : null;
        } catch (UnknownHostException impossible) {
            return null;
        }
    }

    private static boolean usableHost(InetAddress address, int prefix) {
        // The trailing & 0xffff_ffffL clears the upper 32 bits that ~ sets in a long. For /24 the
        // host mask is 0xff, so host part 0 (network) and 0xff (broadcast) are excluded.
        long hostPart = number(address) & ~mask(prefix) & 0xffff_ffffL;
        return hostPart != 0 && hostPart != (~mask(prefix) & 0xffff_ffffL);
    }

    private static long number(InetAddress address) {
        long result = 0;
        for (byte b : address.getAddress()) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    private static long mask(int prefix) {
        // Example: prefix 24 gives 0xFFFFFF00. The final mask keeps the result within 32 bits.
        return (0xffff_ffffL << (32 - prefix)) & 0xffff_ffffL;
    }
}
