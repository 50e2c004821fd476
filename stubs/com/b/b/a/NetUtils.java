// Stand-in for the embedded HTTP server library's network helper (package com.b.b.a):
// getLocalIPAddress() gives the device's IPv4 address on the local network, a Wi-Fi interface first; null if none.
package com.b.b.a;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {
    public static String getLocalIPAddress() {
        String found = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
                    if (nif.getName().startsWith("wlan")) return address.getHostAddress();
                    if (found == null) found = address.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }
}
