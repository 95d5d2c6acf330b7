/*
 * Static entry points that pass GAID, OAID, manufacturer and prefetch requests to the shared
 * DeviceInfoCache.Holder.INSTANCE, so callers never hold that cache themselves.
 */
package com.tapsdk.tapad.group.model;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.tapsdk.tapad.DeviceInfoCache;

public class OaidModel {

    private OaidModel() {
    }

    public static String getGaid() {
        return DeviceInfoCache.Holder.INSTANCE.gaidProvider.getValue();
    }

    @Keep
    @NonNull
    public static String getOaid() {
        return DeviceInfoCache.Holder.INSTANCE.getOaidImpl();
    }

    public static String getOaidManufacturer() {
        return DeviceInfoCache.Holder.INSTANCE.manufacturerProvider.getValue();
    }

    /**
     * Hands the context to the cache so it can start collecting every identifier before the
     * getters are called.
     */
    public static void prefetchAllOaids(@NonNull Context application) {
        DeviceInfoCache.Holder.INSTANCE.prefetchAllOaidsImpl(application);
    }

}
