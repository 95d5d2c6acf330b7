package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** One network's settings for this media, as the config server answers them; its manager starts from them. */
public class MediaConfig {
    private final JSONObject json;

    public MediaConfig(JSONObject json) {
        this.json = json;
    }

    public AdNetworkType getNetworkType() {
        return AdNetworkType.valueOf(json.optString("network"));
    }

    public String getMediaId() { return json.optString("media_id"); }
    public String getMediaName() { return json.optString("media_name"); }
    public String getMediaKey() { return json.optString("media_key"); }
    public String getTapClientId() { return json.optString("tap_client_id"); }
    public String getData() { return json.optString("data"); }
    public long getChannel() { return json.optLong("channel"); }
    public int getTheme() { return json.optInt("theme"); }
    public int getDirectDownloadNetworkType() { return json.optInt("direct_download_network_type"); }
    public boolean isDebug() { return json.optBoolean("debug"); }
    public boolean isEnableShake() { return json.optBoolean("enable_shake"); }
    public boolean isSdkVersionNoLimited() { return json.optBoolean("sdk_version_no_limited"); }
    public boolean isSupportMultiProcess() { return json.optBoolean("support_multi_process"); }
    public boolean isAllowShowNotify() { return json.optBoolean("allow_show_notify", true); }
    public boolean isPersonalizedAdEnabled() { return json.optBoolean("personalized_ad", true); }
    public boolean isSoate() { return json.optBoolean("soate"); }
    public boolean isCanGetInstallList() { return json.optBoolean("can_get_install_list"); }
    public boolean isCanUseAndroidId() { return json.optBoolean("can_use_android_id"); }
    public boolean isCanUseLocation() { return json.optBoolean("can_use_location"); }
    public boolean isCanUsePhoneState() { return json.optBoolean("can_use_phone_state"); }
    public boolean isCanUseRecordAudio() { return json.optBoolean("can_use_record_audio"); }
    public boolean isCanUseWifiState() { return json.optBoolean("can_use_wifi_state"); }
    public boolean isCanUseWriteExternal() { return json.optBoolean("can_use_write_external"); }

    public Map<String, String> getMediaGlobalSettings() {
        Map<String, String> map = new HashMap<>();
        JSONObject settings = json.optJSONObject("media_global_settings");
        if (settings != null) {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, settings.optString(key));
            }
        }
        return map;
    }
}
