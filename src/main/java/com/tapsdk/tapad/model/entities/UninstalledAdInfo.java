package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.AdTrackParams;

import org.json.JSONException;
import org.json.JSONObject;

/** An ad whose APK was downloaded but is not installed yet, with where the APK lies. */
public class UninstalledAdInfo {
    public final AdInfo adInfo;
    public final String apkPath;

    public UninstalledAdInfo(AdInfo adInfo, String apkPath) {
        this.adInfo = adInfo;
        this.apkPath = apkPath;
    }

    public JSONObject toJson() throws JSONException {
        return AdTrackParams.fromAdInfo(adInfo, null).toJson().put("apk_path", apkPath);
    }
}
