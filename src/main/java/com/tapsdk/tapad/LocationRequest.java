/*
 * Starts location updates for a callback. It lazily fetches the system LocationManager into
 * LocationTracker's shared static state and stores the callback there weakly. It then registers
 * LocationTracker's shared listener on the main looper with the GPS provider, the network
 * provider, or both. The callback gets onFail when there is no manager, no usable provider, or any
 * exception; otherwise results arrive through the shared listener.
 */
package com.tapsdk.tapad;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.ref.WeakReference;

public final class LocationRequest implements Runnable {
    public final Context context;
    public final LocationCallback2 callback;

    public LocationRequest(Context context, LocationFetcher.Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The manager is cached statically, so after it is once obtained later runs skip the
            // system service lookup.
            if (LocationTracker.locationManager == null) {
                LocationTracker.locationManager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (LocationTracker.locationManager == null) {
                    // 定位不可用
                    callback.onFail(new RuntimeException("request location service fail"));
                    return;
                }
            }
            // A weak reference, so a pending request does not keep the callback alive; each run
            // replaces the previous callback.
            LocationTracker.callbackRef = new WeakReference<>(callback);
            boolean anyAvailable = false;
            boolean valid = PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (valid && LocationTracker.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum time and distance of zero ask for every update the provider produces.
                LocationTracker.locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        0,
                        0,
                        LocationTracker.locationListener,
                        Looper.getMainLooper());
                anyAvailable = true;
            }
            // The network provider needs connectivity, coarse permission and the provider enabled;
            // it can be registered alongside GPS.
            if (LocationTracker.isNetworkAvailable(context)
                    && PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && LocationTracker.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationTracker.locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0,
                        0,
                        LocationTracker.locationListener,
                        Looper.getMainLooper());
                anyAvailable = true;
            }
            if (!anyAvailable) {
                callback.onFail(new RuntimeException("no valid provider"));
                return;
            }
        } catch (Exception e) {
            e.getMessage();
            callback.onFail(e);
        }
    }
}
