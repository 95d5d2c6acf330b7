/*
 * Each setter overwrites its own key in SETTINGS, so only the latest value of each setting is
 * kept.
 */
package com.qq.e.comm.managers.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the GDT SDK's global privacy and channel settings: it keeps each under its setter's name. */
public class GlobalSetting {
    public static final Map<String, Object> SETTINGS = new ConcurrentHashMap<>();

    public static void setAgreeReadDeviceId(boolean agree) { SETTINGS.put("agreeReadDeviceId", agree); }
    public static void setAgreeReadAndroidId(boolean agree) { SETTINGS.put("agreeReadAndroidId", agree); }
    public static void setEnableCollectAppInstallStatus(boolean on) { SETTINGS.put("enableCollectAppInstallStatus", on); }
    public static void setAgreeReadPrivacyInfo(Map<String, Boolean> info) { SETTINGS.put("agreeReadPrivacyInfo", info); }
    public static void setPersonalizedState(int state) { SETTINGS.put("personalizedState", state); }
    public static void setConvOptimizeInfo(Map<String, Boolean> info) { SETTINGS.put("convOptimizeInfo", info); }
    public static void setChannel(int channel) { SETTINGS.put("channel", channel); }
    public static void setExtraUserData(Map<String, String> data) { SETTINGS.put("extraUserData", data); }
}
