/*
 * Scans the device's network interfaces and reports whether one that is up and not loopback
 * exists.
 */
package com.dordevan.ahmad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Tells whether the device can reach a network, without a Context
public class NetworkChecker {
    // True when a network interface other than loopback is up
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found, which counts as
            // offline.
            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch(SocketException e) {
            ;
        }
        // Also reached after a SocketException, which counts as offline; an interface being up
        // does not show that any remote host is reachable.
        return false;
    }
}
