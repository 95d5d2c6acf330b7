package com.taptap.sdk.update;

import android.content.Context;

/** Stand-in for the TapTap update SDK: it has no update to offer, so the prompt ends as cancelled. */
public class TapTapUpdate {
    public static void updateGame(Context context, TapTapUpdateCallback callback) {
        callback.onCancel();
    }
}
