package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and app fields that telemetry events and crash reports carry (AdTracker.config), and
 * the device-info JSON the config request and the wasm host ask for.
 */
public final class DeviceIdHelper {
    public final Context context;

    public DeviceIdHelper(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /** Fields that identify nothing beyond the device model and the app. */
    public HashMap<String, Object> getRestrictedParams() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_model", Build.MODEL);
        map.put("device_brand", Build.BRAND);
        map.put("os_version", Build.VERSION.RELEASE);
        if (context != null) {
            map.put("app_package", context.getPackageName());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                map.put("app_version", info.versionName == null ? "" : info.versionName);
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    /** The restricted fields plus the SDK's own device ids. */
    public HashMap<String, Object> getCommonParams() {
        HashMap<String, Object> map = getRestrictedParams();
        String deviceId = DeviceInfoCache.getInstance().getDeviceId();
        if (deviceId != null && !deviceId.isEmpty()) {
            map.put("device_id", deviceId);
        }
        return map;
    }

    public Map<String, Object> toMap() {
        return getCommonParams();
    }

    /** The common fields as JSON, with the given id maps added under "ids" and "alt_ids". */
    public String buildDeviceInfoJson(Map<String, String> ids, Map<String, String> altIds) {
        JSONObject json = new JSONObject(getCommonParams());
        try {
            if (ids != null && !ids.isEmpty()) json.put("ids", new JSONObject(ids));
            if (altIds != null && !altIds.isEmpty()) json.put("alt_ids", new JSONObject(altIds));
        } catch (Exception ignored) {
        }
        return json.toString();
    }
}
