/*
 * Holds the device's last known coordinates and the place names resolved from them, shared through
 * a single lazily created instance. Construction restores the previous values from the preferences
 * cache and then asks for a fresh location. When that request succeeds, the callback updates the
 * coordinates, reverse-geocodes them into country, province, city and district, and saves
 * everything back. Until the callback runs, recordTrackingInitMap and toProto report the cached
 * values, or zeros and empty strings if nothing was cached.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.tapsdk.tapad.group.LocationCallback;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.utils.DeviceInfoUtil;
import com.tapsdk.tapad.AppContextHolder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @Description 地理位置信息（经纬度、国家、省、市、区）
 */
public class GeoInfo {
    private static volatile GeoInfo geoInfo;

    /**
     * Same preferences file that ExtraInfo uses; the geoInfo_ key prefix keeps the entries apart.
     */
    private static final String SP_NAME = "dirichlet_device_http_infos_cache";

    double latitude = 0;
    double longitude = 0;

    String country = "";
    String province = "";
    String city = "";
    String district = "";

    private GeoInfo() {
        loadFromCache();
        updateLocation();
    }

    private void loadFromCache() {
        try {
            SharedPreferences sp = AppContextHolder.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // SharedPreferences has no double type, so coordinates are stored as their raw 64-bit
            // pattern. The default pattern of 0 decodes back to 0.0.
            latitude = Double.longBitsToDouble(sp.getLong("geoInfo_latitude", Double.doubleToLongBits(0)));
            longitude = Double.longBitsToDouble(sp.getLong("geoInfo_longitude", Double.doubleToLongBits(0)));
            country = sp.getString("geoInfo_country", "");
            province = sp.getString("geoInfo_province", "");
            city = sp.getString("geoInfo_city", "");
            district = sp.getString("geoInfo_district", "");
        } catch (Exception ignored) {}
    }

    /**
     * Double-checked locking on the volatile field makes concurrent first callers build only one
     * instance.
     */
    public static GeoInfo newInstance() {
        if (geoInfo == null) {
            synchronized (GeoInfo.class) {
                if (geoInfo == null) {
                    geoInfo = new GeoInfo();
                }
            }
        }
        return geoInfo;
    }

    private void saveToCache() {
        try {
            SharedPreferences.Editor editor = AppContextHolder.appContext
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
            // Coordinates are encoded with doubleToLongBits to match loadFromCache, so a round
            // trip restores the exact value.
            editor.putLong("geoInfo_latitude", Double.doubleToLongBits(latitude));
            editor.putLong("geoInfo_longitude", Double.doubleToLongBits(longitude));
            editor.putString("geoInfo_country", country);
            editor.putString("geoInfo_province", province);
            editor.putString("geoInfo_city", city);
            editor.putString("geoInfo_district", district);
            editor.apply();
        } catch (Exception ignored) {}
    }

    public void recordTrackingInitMap(final Map<String, Object> properties) {
        properties.put("latitude", latitude);
        properties.put("longitude", longitude);
        properties.put("country", country);
        properties.put("province", province);
        properties.put("city", city);
        properties.put("district", district);
    }

    /**
     * Null names are replaced with empty strings, because the generated proto builder setters
     * reject null.
     */
    public DirichletSdk.GeoObject toProto() {
        return DirichletSdk.GeoObject.newBuilder()
                .setLat(latitude)
                .setLng(longitude)
                .setCountry(country != null ? country : "")
                .setProvince(province != null ? province : "")
                .setCity(city != null ? city : "")
                .setDistrict(district != null ? district : "")
                .build();
    }

    /**
     * Public so callers can request a refresh. Each success overwrites the coordinates, and a
     * failure leaves every field unchanged.
     */
    public void updateLocation() {
        DeviceInfoUtil.getLocation(AppContextHolder.appContext, new LocationCallback() {
            @Override
            public void onSuccess(Object result) {
                Location location = (Location) result;
                // Coordinates are updated before geocoding. If geocoding throws or finds nothing,
                // the new position is still saved alongside the old place names.
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                try {
                    Geocoder geocoder = new Geocoder(AppContextHolder.appContext, Locale.getDefault());
                    // Only the first match is requested and used; any missing part of the address
                    // becomes an empty string.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        String c = address.getCountryName();
                        String p = address.getAdminArea();
                        String ci = address.getLocality();
                        String d = address.getSubLocality();
                        country = c != null ? c : "";
                        province = p != null ? p : "";
                        city = ci != null ? ci : "";
                        district = d != null ? d : "";
                    }
                } catch (Exception ignored) {}

                saveToCache();
            }

            @Override
            public void onFail(Exception e) {}
        });
    }
}
