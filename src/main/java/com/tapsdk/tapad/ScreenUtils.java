/*
 * Wraps two queries on the default display through the window service, swallowing any exception.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenUtils {

    public static void loadDisplayMetrics(Context context) {
        try {
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(new DisplayMetrics());
        } catch (Exception unused) {
        }
    }

    /**
     * Fills rect with the display size and returns true; on any exception it returns false, and
     * rect may be left unchanged.
     */
    public static boolean getScreenRectSize(Context context, Rect rect) {
        try {
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRectSize(rect);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }
}
