package com.tapsdk.tapad;

/** How a shortcut pin request ended (ShortcutResult.status; HostAPIImpl reports its name and ordinal). */
public enum ResultStatus {
    SUCCESS,
    CANCELLED_OR_TIMEOUT
}
