package com.taptap.sdk.update;

/** Stand-in for the TapTap update SDK's callback. */
public interface TapTapUpdateCallback {
    void onCancel();
}
