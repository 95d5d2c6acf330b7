/*
 * Maps the active connection reported by ConnectivityManager onto the SDK's string codes in one
 * static call. It first rules out no connection and Wi-Fi, then sorts mobile subtypes by radio
 * generation. Any failure while reading the system service yields "0", so callers always get one
 * of the five codes.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** The current network as the SDK reports it: "0" none/unknown, "2" Wi-Fi, "3" 2G, "4" 3G, "5" 4G or newer. */
public final class NetworkTypeUtils {
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network, or one that exists but is not connected, counts as none.
            if (info == null || !info.isConnected()) return "0";
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return "2";
            // Any transport other than Wi-Fi and mobile reports "0", because only mobile subtypes
            // are sorted below.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) return "0";
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "3";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "4";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "0";
                // Every subtype not listed above lands here, including LTE and any subtype added
                // later, so all of them count as "5".
                default:
                    return "5";
            }
        } catch (Exception e) {
            // A failure such as a SecurityException from the network-state query reports "0"
            // instead of propagating.
            return "0";
        }
    }
}
