package com.tapsdk.tapad;

import android.content.Context;
import android.provider.Settings;

/**
 * The SDK's device-id cache: one object, reached through getInstance(), {@code instance},
 * Holder.INSTANCE and DeviceInfoCacheHolder.INSTANCE/instance. canUsePhoneState comes from the
 * media's TapAdCustomController; without it no system id is read.
 */
public final class DeviceInfoCache {
    public static volatile DeviceInfoCache instance = new DeviceInfoCache();

    public static final class Holder {
        public static final DeviceInfoCache INSTANCE = instance;
    }

    public static final class DeviceInfoCacheHolder {
        public static final DeviceInfoCache INSTANCE = DeviceInfoCache.instance;
        public static final DeviceInfoCache instance = DeviceInfoCache.instance;
    }

    public static DeviceInfoCache getInstance() {
        return instance;
    }

    public volatile boolean canUsePhoneState;
    public volatile String cachedId;
    /** Where the unique id came from: "android_id" or "adn_id". */
    public volatile String uniqueIdSource = "";
    public final IdProvider idProvider = new IdProvider();

    /** The install id of AdnIdProvider, "" before there is an app context. */
    public static final class IdProvider {
        public String getId() {
            Context context = AppContextHolder.appContext;
            return context == null ? "" : AdnIdProvider.get(context).getId();
        }
    }

    public void setCanUsePhoneState(boolean canUsePhoneState) {
        this.canUsePhoneState = canUsePhoneState;
    }

    /** ANDROID_ID when the media allows phone-state use, else "". */
    public String getDeviceId() {
        Context context = AppContextHolder.appContext;
        if (!canUsePhoneState || context == null) return "";
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The device id if there is one, else the install id; kept after the first call. */
    public synchronized String getCachedId() {
        if (cachedId == null || cachedId.isEmpty()) {
            String id = getDeviceId();
            uniqueIdSource = id.isEmpty() ? "adn_id" : "android_id";
            cachedId = id.isEmpty() ? idProvider.getId() : id;
        }
        return cachedId;
    }
}
