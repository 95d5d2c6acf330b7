package com.tapsdk.tapad.internal.ui.views.banner;

import android.content.Context;
import android.util.AttributeSet;

/** The floating dialog's download banner in landscape: the portrait banner, laid out by the dialog's landscape frame. */
public class FloatBottomLandscapeBannerView extends FloatBottomPortraitBannerView {
    public FloatBottomLandscapeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
