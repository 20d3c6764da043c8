package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

public class NetworkUtils {
    public static final String TAG = LogUtils.makeLogTag(NetworkUtils.class);

    /**
     * "a.b.c." for the IPv4 address of the Wi-Fi interface (a name starting with "wlan"), or null
     * when there is none. No other interface is ever used.
     */
    public static String getMySubnet() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.getName().startsWith("wlan") || !ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        String ip = address.getHostAddress();
                        return ip.substring(0, ip.lastIndexOf('.') + 1);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getMySubnet: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * A TCP connect with a short timeout.
     */
    public static boolean isReachableByTcp(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
