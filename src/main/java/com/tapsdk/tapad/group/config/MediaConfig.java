/*
 * Wraps one NetworkConfig from the media config answer and reads its fields on demand, so every
 * getter reflects the proto it was built from. DirichletSdkImpl builds one per network in the
 * answer. It picks the manager class by getNetworkType and hands the instance to that manager's
 * init.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.entities.DirichletSdk;

import java.util.HashMap;
import java.util.Map;

/** One network's settings for this media, as the config server answers them; its manager starts from them. */
public class MediaConfig {
    private final DirichletSdk.NetworkConfig n;

    public MediaConfig(DirichletSdk.NetworkConfig network) {
        this.n = network;
    }

    public AdNetworkType getNetworkType() {
        // The proto's network string must match an AdNetworkType constant name exactly; otherwise
        // valueOf throws IllegalArgumentException.
        return AdNetworkType.valueOf(n.getNetwork());
    }

    public String getMediaId() { return n.getMediaId(); }
    public String getMediaName() { return n.getMediaName(); }
    public String getMediaKey() { return n.getMediaKey(); }
    public String getTapClientId() { return n.getTapClientId(); }
    public String getData() { return n.getData(); }
    public long getChannel() { return n.getChannel(); }
    public int getTheme() { return n.getTheme(); }
    public int getDirectDownloadNetworkType() { return n.getDirectDownloadNetworkType(); }
    public boolean isDebug() { return n.getDebug(); }
    public boolean isEnableShake() { return n.getEnableShake(); }
    public boolean isSdkVersionNoLimited() { return n.getSdkVersionNoLimited(); }
    public boolean isSupportMultiProcess() { return n.getSupportMultiProcess(); }
    /**
     * Defaults to true when the server leaves the field out: unset gives true, and set to false
     * gives false. Personalized ads on the next line follow the same rule.
     */
    public boolean isAllowShowNotify() { return !n.hasAllowShowNotify() || n.getAllowShowNotify(); }
    public boolean isPersonalizedAdEnabled() { return !n.hasPersonalizedAd() || n.getPersonalizedAd(); }
    public boolean isSoate() { return n.getSoate(); }
    public boolean isCanGetInstallList() { return n.getCanGetInstallList(); }
    public boolean isCanUseAndroidId() { return n.getCanUseAndroidId(); }
    public boolean isCanUseLocation() { return n.getCanUseLocation(); }
    public boolean isCanUsePhoneState() { return n.getCanUsePhoneState(); }
    public boolean isCanUseRecordAudio() { return n.getCanUseRecordAudio(); }
    public boolean isCanUseWifiState() { return n.getCanUseWifiState(); }
    public boolean isCanUseWriteExternal() { return n.getCanUseWriteExternal(); }

    public Map<String, String> getMediaGlobalSettings() {
        // Returns a fresh HashMap, so callers may change it without touching the proto's map.
        return new HashMap<>(n.getMediaGlobalSettingsMap());
    }
}
