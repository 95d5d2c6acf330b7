package com.tapsdk.tapad.internal;

/** What every load listener of the SDK has: the failure callback with the SDK's error code. */
public interface CommonListener {
    void onError(int code, String message);
}
