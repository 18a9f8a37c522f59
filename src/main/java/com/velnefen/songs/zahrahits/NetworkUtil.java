/*
 * Checks for connectivity by scanning the device's network interfaces, without opening any
 * connection.
 */
package com.velnefen.songs.zahrahits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration and a SocketException both give false. The first interface that
            // is up and not loopback ends the scan.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: not connected
        }
        return false;
    }
}
