/*
 * Binds CanvasView as the component with type 6 and name "Canvas". Also provides static parsers
 * that turn colour strings into ARGB ints and number or "var:" strings into CanvasView.ValueRef.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.graphics.Color;

import com.tapsdk.tapad.PropertyApplier;

/**
 * Canvas 组件，使用 Android Canvas 2D API 绘制。
 */
public final class CanvasComponent extends PropertyApplier<CanvasView, Object> {

    @Override
    public final int getType() {
        return 6;
    }

    @Override
    public final String getName() {
        return "Canvas";
    }

    public static int parseColor(String s) {
        // A null, empty or unparseable colour falls back to opaque white (0xFFFFFFFF). The string
        // is trimmed first, so " #FF0000 " parses as red.
        if (s == null || s.isEmpty()) return 0xFFFFFFFF;
        try {
            return Color.parseColor(s.trim());
        } catch (Exception e) {
            return 0xFFFFFFFF;
        }
    }

    /**
     * Accepts "var:name*scale" or "var:name", which produce a variable reference, or a plain
     * number. For example, "var:progress*3.6" gives varName "progress" and scale 3.6,
     * "var:progress" keeps scale 1, and "12.5" gives value 12.5.
     */
    public static CanvasView.ValueRef parseValueRef(String s) {
        s = s.trim();
        if (s.startsWith("var:")) {
            String rest = s.substring(4);
            int starIdx = rest.indexOf('*');
            // A '*' at index 0, as in "var:*2", fails this test, so the whole "*2" becomes the
            // variable name. In that branch the name is not trimmed.
            if (starIdx > 0) {
                String varName = rest.substring(0, starIdx).trim();
                float scale = Float.parseFloat(rest.substring(starIdx + 1).trim());
                CanvasView.ValueRef r = new CanvasView.ValueRef();
                r.varName = varName;
                r.scale = scale;
                return r;
            } else {
                CanvasView.ValueRef r = new CanvasView.ValueRef();
                r.varName = rest;
                return r;
            }
        }
        // A null input, or a non-numeric string without "var:", throws here to the caller: a
        // NullPointerException at the earlier trim, or a NumberFormatException from parseFloat.
        float val = Float.parseFloat(s);
        CanvasView.ValueRef r = new CanvasView.ValueRef();
        r.value = val;
        return r;
    }
}
