/*
 * Maps the active connection to the code string above. Ethernet and Wi-Fi are coded by type,
 * mobile by radio subtype into generation codes, and anything else, a disconnected network or a
 * failure gives "0".
 */
package com.tapsdk.tapad.group.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.DeviceInfoUtils;

/** The network as the mediation layer codes it (NetworkInfo.getType): 0 unknown, 1 ethernet, 2 Wi-Fi, 3 mobile, 4 2G, 5 3G, 6 4G, 7 5G. */
public final class NetworkUtils {
    /**
     * Forwards to DeviceInfoUtils; getNetworkType does its own check and does not call this.
     */
    public static boolean isNetworkAvailable(Context context) {
        return DeviceInfoUtils.isNetworkAvailable(context);
    }

    public static String getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that exists but is not connected counts as unknown, the same code as no
            // network.
            if (info == null || !info.isConnected()) return "0";
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) return "1";
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return "2";
            // Types other than ethernet, Wi-Fi and mobile, such as Bluetooth or VPN, also give
            // "0".
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) return "0";
            // Subtypes are grouped by generation: GPRS, EDGE, CDMA and 1xRTT are 2G; the UMTS,
            // HSPA and EVDO family are 3G; LTE is 4G; NR is 5G. For example, HSPAP returns "5".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "4";
                case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA: case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP: case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD: case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "5";
                case TelephonyManager.NETWORK_TYPE_LTE: return "6";
                case TelephonyManager.NETWORK_TYPE_NR: return "7";
                // A mobile subtype not listed, including an unknown one, falls back to the generic
                // mobile code "3".
                default: return "3";
            }
        } catch (Exception e) {
            return "0";
        }
    }
}
