/*
 * Every permission check here returns true and every supplied value returns null. A subclass
 * overrides only the answers it wants to change.
 */
package com.tapsdk.tapad.group;

/** What the media lets the ad networks read; the media overrides what it needs. */
public abstract class DirichletAdCustomController {
    public boolean alist() {
        return true;
    }

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    /**
     * The device ids and the location are supplied only when a subclass returns them.
     */
    public String getDevOaid() {
        return null;
    }

    public String getDevImei() {
        return null;
    }

    public DirichletAdLocation getDirichletAdLocation() {
        return null;
    }
}
