package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device location the bid request reports: the last fix the system has (when the media lets the SDK
 * use location and the permission is granted), else the media's own location from its controller.
 */
public final class LocationCache {
    public static final class Holder {
        public static final LocationCache INSTANCE = new LocationCache();
    }

    public volatile TapAdLocation sdkLocation;
    public volatile TapAdLocation customLocation;
    public volatile long locationTime;

    /** Takes the freshest last-known fix of the system's providers. */
    public void requestUpdate() {
        Context context = AppContextHolder.appContext;
        if (context == null || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) {
                sdkLocation = new TapAdLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy());
                locationTime = best.getTime();
            }
        } catch (Throwable ignored) {
        }
    }
}
