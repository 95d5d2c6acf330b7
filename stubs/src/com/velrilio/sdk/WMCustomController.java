package com.velrilio.sdk;

/** Stand-in for WindMill's privacy controller: the media overrides what it restricts. */
public abstract class WMCustomController {
    public boolean isCanUseSensor() { return true; }
    public boolean isCanUseAndroidId() { return true; }
    public boolean isCanUseAppList() { return true; }
    public boolean isCanUseWriteExternal() { return true; }
    public boolean isCanUseLocation() { return true; }
    public android.location.Location getLocation() { return null; }
    public String getDevOaid() { return ""; }
}
