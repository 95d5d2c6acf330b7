/*
 * Reads the device name from Settings.Global once per process and caches it in a lazily built
 * singleton. toProto puts that name into the SettingInfo message.
 */
package com.tapsdk.tapad.group.http.infos;

import android.provider.Settings;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.entities.DirichletSdk;

/** What the system settings say about the device: the name its owner gave it ("" when unset or unreadable). */
public class SettingsInfo {
    private static volatile SettingsInfo settingsInfo;

    String deviceNickName = "";

    private SettingsInfo() {
        try {
            // Needs AppContextHolder.appContext, which DirichletSdkImpl.init sets. If it is still
            // null, the exception is swallowed and the name stays empty.
            String name = Settings.Global.getString(AppContextHolder.appContext.getContentResolver(), Settings.Global.DEVICE_NAME);
            deviceNickName = name != null ? name : "";
        } catch (Exception ignore) {
        }
    }

    public static SettingsInfo newInstance() {
        // Double-checked locking on a volatile field: the first caller builds the instance, and
        // later callers skip the lock.
        if (settingsInfo == null) {
            synchronized (SettingsInfo.class) {
                if (settingsInfo == null) settingsInfo = new SettingsInfo();
            }
        }
        return settingsInfo;
    }

    public DirichletSdk.SettingInfo toProto() {
        return DirichletSdk.SettingInfo.newBuilder().setDeviceNickName(deviceNickName).build();
    }
}
