/*
 * Finds the phone's Wi-Fi network that shares a private IPv4 subnet with a Cast receiver, and
 * later rechecks that pairing. find walks the networks that ConnectivityManager reports, skips any
 * that are not Wi-Fi or that carry a VPN, and keeps the first link address whose prefix puts it in
 * the receiver's subnet. available repeats the same test for the captured network and local
 * address. Both tests use sameSubnet, which compares the two addresses as 32-bit integers under
 * the link's mask.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

final class CastLan {
  final Network network;
  final Inet4Address local;
  final Inet4Address receiver;
  private final ConnectivityManager manager;

  private CastLan(
      ConnectivityManager manager,
      Network network,
      Inet4Address local,
      Inet4Address receiver) {
    this.manager = manager;
    this.network = network;
    this.local = local;
    this.receiver = receiver;
  }

  static CastLan find(Context context, InetAddress address) throws IOException {
    // Receivers that are not IPv4, or not in a site-local range, are rejected before any network
    // is inspected.
    if (!(address instanceof Inet4Address addressV4) || !privateAddress(addressV4)) {
      throw new IOException("Phone streaming needs a Cast device on the same private IPv4 Wi-Fi network.");
    }
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    for (Network network : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      LinkProperties properties = manager.getLinkProperties(network);
      if (!wifi(capabilities) || properties == null) continue;
      for (LinkAddress link : properties.getLinkAddresses()) {
        InetAddress local = link.getAddress();
        // The first matching link address on the first matching network wins, so the order
        // returned by getAllNetworks decides between several candidates.
        if (local instanceof Inet4Address localV4 && sameSubnet(localV4, addressV4, link.getPrefixLength())) {
          return new CastLan(manager, network, localV4, addressV4);
        }
      }
    }
    throw new IOException("Connect the phone and Cast device to the same Wi-Fi. Guest-network isolation may prevent streaming.");
  }

  /**
   * Returns false once the network is gone (null capabilities or link properties), is no longer
   * Wi-Fi, has gained a VPN, or no longer holds the same local address in the receiver's subnet.
   */
  boolean available() {
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
    if (!wifi(capabilities)) return false;
    LinkProperties properties = manager.getLinkProperties(network);
    if (properties == null) return false;
    for (LinkAddress link : properties.getLinkAddresses()) {
      if (local.equals(link.getAddress())
          && sameSubnet(local, receiver, link.getPrefixLength())) return true;
    }
    return false;
  }

  /**
   * A network that reports both Wi-Fi and VPN transports is rejected, and null capabilities count
   * as not Wi-Fi.
   */
  private static boolean wifi(NetworkCapabilities capabilities) {
    return capabilities != null
        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
  }

  /**
   * For IPv4, isSiteLocalAddress accepts only 10/8, 172.16/12 and 192.168/16.
   */
  static boolean privateAddress(InetAddress address) {
    return address instanceof Inet4Address
        && address.isSiteLocalAddress()
        && !address.isAnyLocalAddress()
        && !address.isLoopbackAddress()
        && !address.isMulticastAddress();
  }

  static boolean sameSubnet(
      Inet4Address first,
      Inet4Address second,
      int prefix) {
    // Equal addresses fail, and prefixes outside 1..30 fail because /31 and /32 leave no separate
    // network and broadcast host values to exclude.
    if (!privateAddress(first) || !privateAddress(second) || first.equals(second)
        || prefix < 1 || prefix > 30) {
      return false;
    }
    // For prefix 24 the mask is -1 << 8, which is 0xFFFFFF00; the range check keeps the shift
    // between 2 and 31.
    int mask = -1 << (32 - prefix);
    int firstValue = bits(first);
    int secondValue = bits(second);
    int secondHost = secondValue & ~mask;
    return (firstValue & mask) == (secondValue & mask)
        && secondHost != 0
        && secondHost != ~mask;
  }

  /**
   * Packs the four bytes big-endian; the & 255 stops the sign extension of Java's signed bytes,
   * and the four indexes assume an IPv4 address.
   */
  private static int bits(InetAddress address) {
    byte[] value = address.getAddress();
    return ((value[0] & 255) << 24)
        | ((value[1] & 255) << 16)
        | ((value[2] & 255) << 8)
        | (value[3] & 255);
  }
}
