package com.mivorio.dev794332.app931159;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network check without a Context: it looks for an interface that is up, by the names Android gives
 * mobile data interfaces.
 */
public class NetworkUtils {
    public static boolean isMobileConnected() {
        // True when any interface that is up, is not loopback, and has a name starting with one of
        // these is found, for example "rmnet0".
        return hasInterface("rmnet", "ccmni", "pdp");
    }

    private static boolean hasInterface(String... prefixes) {
        try {
            // getNetworkInterfaces gives null when the device has no interface at all.
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    for (String prefix : prefixes) {
                        if (ni.getName().startsWith(prefix)) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
