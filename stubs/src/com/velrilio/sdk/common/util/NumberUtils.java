package com.velrilio.sdk.common.util;

/** Stand-in for WindMill's number parsing: 0 for text that is not a number. */
public final class NumberUtils {
    public static long parseLong(String text) {
        try { return Long.parseLong(text.trim()); } catch (Exception e) { return 0L; }
    }

    public static int parseInt(String text) {
        try { return Integer.parseInt(text.trim()); } catch (Exception e) { return 0; }
    }
}
