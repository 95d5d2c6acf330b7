package com.tapsdk.tapad;

/** What told a shortcut pin request's end: the launcher's callback, a look at the pinned shortcuts, or the timeout. */
public enum ResultSource {
    LAUNCHER_CALLBACK,
    PINNED_SHORTCUTS_QUERY,
    TIMEOUT
}
