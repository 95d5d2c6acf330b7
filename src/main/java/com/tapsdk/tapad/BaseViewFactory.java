package com.tapsdk.tapad;

import android.content.Context;
import android.view.View;

/** The shared attributes of the view factories, with the density taken from a context. */
public final class BaseViewFactory {

    public static boolean applyAttribute(View view, String key, String value, Context context) {
        return PropertyApplier.applyCommon(view, key, value, context.getResources().getDisplayMetrics().density);
    }
}
