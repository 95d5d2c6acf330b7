package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

/** The image splash (render style 1): the ad's image over the whole splash, with the skip countdown. */
public class ImageSplashLayout extends DefaultSplashLayout {
    public ImageSplashLayout(Context context, AdInfo adInfo, TapSplashAd.AdInteractionListener listener) {
        super(context, adInfo, listener, false);
    }
}
