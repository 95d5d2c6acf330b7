package com.tapsdk.tapad;

/**
 * What the media lets the SDK read. Each answer is overridden by the media; by default the SDK may
 * use each source and has no location, IMEI or OAID of the media's own.
 */
public abstract class TapAdCustomController {
    public boolean alist() { return true; }

    public boolean isCanUseLocation() { return true; }

    public TapAdLocation getTapAdLocation() { return null; }

    public boolean isCanUsePhoneState() { return true; }

    public String getDevImei() { return ""; }

    public boolean isCanUseWriteExternal() { return true; }

    public boolean isCanUseAndroidId() { return true; }

    public boolean isCanUseWifiState() { return true; }

    public String getDevOaid() { return ""; }
}
