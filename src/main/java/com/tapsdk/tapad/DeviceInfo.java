/*
 * Each getter reads one value from the platform and never returns null. Thrown errors in the name,
 * version and IMEI reads are caught and read as "", and a null brand, model, version name or IMEI
 * also becomes "".
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/** The app and device facts the bid request carries. */
public final class DeviceInfo {
    public static String getAppName(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** The IMEI when the phone-state permission is granted, else "". */
    public static String getImei(Context context) {
        try {
            // The permission is checked before asking. Any throw from getImei, such as a
            // SecurityException or a missing method on an older platform, falls to the Throwable
            // catch and gives "".
            if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return "";
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Throwable t) {
            return "";
        }
    }
}
