package com.tapsdk.tapad.model.entities;

/** One download URL of an app ad and when it stops working (seconds since the epoch; 0 or less: never). */
public class ApkUrlInfo {
    public String url;
    public long expireTime;

    public ApkUrlInfo(String url, long expireTime) {
        this.url = url;
        this.expireTime = expireTime;
    }
}
