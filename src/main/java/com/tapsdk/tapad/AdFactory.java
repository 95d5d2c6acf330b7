/*
 * Maps an ad-type code to an ad object: code 1 builds a FullScreenVideoAd from the activity, ad
 * info and i, while code 2, code 3 and any other code throw IllegalArgumentException.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class AdFactory {
    public static FullScreenVideoAd createAd(Activity activity, AdInfo adInfo, int i, int i2) {
        if (i2 == 1) {
            return new FullScreenVideoAd(activity, adInfo, i);
        }
        if (i2 == 2) {
            throw new IllegalArgumentException("Rewarded video not yet supported");
        }
        if (i2 != 3) {
            throw new IllegalArgumentException(TextUtil.appendInt("Unknown ad type: ", i2));
        }
        throw new IllegalArgumentException("Playable ads not yet supported");
    }
}
