package com.tapsdk.tapad;

/**
 * The screen orientations of an ad surface by code (1 portrait, 2 landscape, 3 portrait translucent,
 * 4 landscape translucent) and by name, as AdSurfaceHelper stores them in the surface's state.
 */
public enum OrientationParser {
    PORTRAIT(1), LANDSCAPE(2), PORTRAIT_TRANSLUCENT(3), LANDSCAPE_TRANSLUCENT(4);

    public final int code;

    OrientationParser(int code) {
        this.code = code;
    }

    public static String toName(int code) {
        for (OrientationParser o : values()) {
            if (o.code == code) return o.name();
        }
        return PORTRAIT.name();
    }

    /** The code of a name; an unknown name throws IllegalArgumentException. */
    public static int fromName(String name) {
        return valueOf(name.trim().toUpperCase(java.util.Locale.US)).code;
    }
}
