/*
 * Network facts for reports: active connection type, SIM operator and a local IPv4 address. Each
 * call catches any failure, logs it and returns null.
 */
package com.miui.zeus.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.miui.zeus.logger.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /**
     * The active network's type name, such as WIFI or MOBILE; null when none is connected.
     */
    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is null when no network is active, which gives null here too.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info == null ? null : info.getTypeName();
        } catch (Exception e) {
            Logger.error(TAG, "getConnectionType", e);
            return null;
        }
    }

    /**
     * The SIM operator (MCC and MNC); "" without a SIM.
     */
    public static String getServiceProvider(Context context) {
        try {
            // A thrown failure returns null, which differs from the empty string reported when
            // there is no SIM.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        } catch (Exception e) {
            Logger.error(TAG, "getServiceProvider", e);
            return null;
        }
    }

    /**
     * The first non-loopback IPv4 address of the device's interfaces, or null.
     */
    public static String getIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, so with
            // several interfaces up the result depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback and every IPv6 address are skipped, so only an IPv4 address on a
                    // non-loopback interface is returned.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through the scan also ends in null.
            Logger.error(TAG, "getIpAddress", e);
        }
        return null;
    }
}
