package com.tapsdk.tapad;

/** The SDK's wall clock in milliseconds (ad expiry checks). */
public final class Clock {
    public static long now() {
        return System.currentTimeMillis();
    }
}
