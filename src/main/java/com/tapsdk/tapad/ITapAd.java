/*
 * Entry points for initialising the SDK, setting the pre-conversion hook and storing media global
 * settings.
 */
package com.tapsdk.tapad;

import android.content.Context;

/** What TapAdSdk forwards to (TapAdImpl). */
public interface ITapAd {
    void init(Context context, TapAdConfig tapAdConfig);

    void preJump(MediaPreConversionHook hook);

    void putMediaGlobalSettings(String key, String value);
}
