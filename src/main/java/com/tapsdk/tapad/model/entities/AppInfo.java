package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The app an ad promotes. apkSize and fileSize are bytes; appSize is the size as the server
 * words it. sourceType 2 means the store downloads the app (no APK of ours is checked).
 */
public class AppInfo {
    public String packageName;
    public String appName;
    public String versionName;
    public String appId;
    public long apkSize;
    public long fileSize;
    public String appSize;
    public String apkFileKey;
    public int downloadType;
    public int sourceType;
    public String downloadUrl;
    public Object downloadInfo;
    public List<ApkUrlInfo> apkUrls = new ArrayList<>();
    public ImageInfo iconInfo;
    public float score;
    public String developerName;
    public String privacyUrl;
    public String permissionUrl;
    public String functionDescUrl;
}
