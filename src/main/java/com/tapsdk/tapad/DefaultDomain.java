package com.tapsdk.tapad;

/**
 * The telemetry report host used when neither the global config nor a stored domain config names
 * one. A setting: system property "tapad.reportDomain", or assign host before TapAdSdk.init.
 */
public final class DefaultDomain {
    public static volatile String host = System.getProperty("tapad.reportDomain", "");
}
