/*
 * Gathers device facts for the mediation layer's requests, most by forwarding to DeviceInfoUtils
 * or Android services. Reads that can fail on a permission or a missing service catch the
 * exception and give "" or a failure callback instead of throwing. The media's custom controller
 * gates the Android id and the location; it comes from a config passed in for the id and from the
 * SDK's global config, through controller(), for the location. getLocation answers through its
 * callback during the call rather than by return value.
 */
package com.tapsdk.tapad.group.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.tapsdk.tapad.DeviceInfoUtils;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdLocation;
import com.tapsdk.tapad.group.LocationCallback;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;

/** Device facts for the mediation layer's request infos; the media's custom controller decides what may be read. */
public final class DeviceInfoUtil {
    /**
     * Null both when the SDK has no config yet and when the config has no controller; getLocation
     * then treats the read as allowed.
     */
    private static DirichletAdCustomController controller() {
        DirichletAdConfig config = DirichletSdkImpl.getInstance().getDirichletAdConfig();
        return config == null ? null : config.mCustomController;
    }

    /** ANDROID_ID unless the media's controller forbids it (then ""). */
    public static String getAndroidID(Context context, DirichletAdConfig config) {
        // Only an explicit refusal blanks the id; a null config or controller lets it be read.
        if (config != null && config.mCustomController != null && !config.mCustomController.isCanUseAndroidId()) return "";
        return DeviceInfoUtils.resolveAndroidId(context, null);
    }

    public static boolean isPad(Context context) {
        return DeviceInfoUtils.isTablet(context);
    }

    public static int getCpuCoreCount() {
        // The JVM's count of processors available at this moment, which may differ from the
        // physical core count.
        return Runtime.getRuntime().availableProcessors();
    }

    /** (total, available) memory in bytes. */
    public static Pair<Long, Long> getMemorySize() {
        long[] info = DeviceInfoUtils.getMemoryInfo();
        // The pair puts element 1 of the array first and element 0 second to give the order above.
        return new Pair<>(info[1], info[0]);
    }

    /** (total, available) bytes of the data partition. */
    public static Pair<Long, Long> getSystemSize() {
        long[] sizes = DeviceInfoUtils.getStorageSizes();
        return new Pair<>(sizes[1], sizes[0]);
    }

    /** The phone's IMEI, "" when it can't be read (no permission or no phone). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            // getImei needs API 26 and the phone-state permission; a missing method, a
            // SecurityException or an absent telephony service all end in the catch.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            // versionName may be null when the manifest sets none, hence the "" fallback.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The last known location when the media's controller allows reading it, else the location the controller
     * hands in; onFail when there is none.
     */
    @SuppressLint("MissingPermission")
    public static void getLocation(Context context, LocationCallback callback) {
        DirichletAdCustomController controller = controller();
        try {
            // When the controller forbids reading, the device is never asked. A location from the
            // controller becomes a Location with the provider name "media". If the controller
            // gives none, the thrown exception is turned into onFail by the catch.
            if (controller != null && !controller.isCanUseLocation()) {
                DirichletAdLocation given = controller.getDirichletAdLocation();
                if (given == null) throw new IllegalStateException("location not allowed");
                Location location = new Location("media");
                location.setLatitude(given.latitude);
                location.setLongitude(given.longitude);
                location.setAccuracy(given.accuracy);
                callback.onSuccess(location);
                return;
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are tried, in the order the manager lists them; the first
            // with a cached fix wins, and no fresh fix is requested.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    callback.onSuccess(location);
                    return;
                }
            }
            callback.onFail(new IllegalStateException("no known location"));
        } catch (Exception e) {
            callback.onFail(e);
        }
    }
}
