package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.view.CanvasView;

/**
 * A view factory whose attributes start with the ones every view shares ({@link #applyCommon}).
 * Type 0 makes a FrameLayout and type 6 a CanvasView; the other factories make their own views.
 */
public abstract class PropertyApplier<V extends View, X> extends ViewFactory<V, X> {

    @SuppressWarnings("unchecked")
    @Override
    public V createView(Context context) {
        return (V) (getType() == 6 ? new CanvasView(context) : new FrameLayout(context));
    }

    @Override
    public void applyAttribute(V view, String key, String value) {
        applyCommon(view, key, value, view.getResources().getDisplayMetrics().density);
    }

    /** The attributes every view takes; false for any other key. */
    public static boolean applyCommon(View view, String key, String value, float density) {
        if (key == null || value == null) return false;
        try {
            switch (key) {
                case "backgroundColor":
                    view.setBackgroundColor(Color.parseColor(value.trim()));
                    return true;
                case "alpha":
                    view.setAlpha(Float.parseFloat(value));
                    return true;
                case "visibility":
                    view.setVisibility("gone".equals(value) ? View.GONE
                            : "hidden".equals(value) || "invisible".equals(value) ? View.INVISIBLE : View.VISIBLE);
                    return true;
                case "padding":
                    int p = dpToPx(Float.parseFloat(value), density);
                    view.setPadding(p, p, p, p);
                    return true;
                default:
                    return false;
            }
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public static int dpToPx(float dp, float density) {
        return Math.round(dp * density);
    }
}
