package com.tapsdk.tapad;

/** The hook set by TapAdSdk.preJump (null clears it), and whether the AdRecord client is registered. */
public final class NavigationHandlerHolder {
    public static volatile NavigationHandler handler;
    public static volatile boolean recordClientRegistered;

    public static NavigationHandler getInstance() {
        return handler;
    }
}
