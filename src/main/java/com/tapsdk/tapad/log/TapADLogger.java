package com.tapsdk.tapad.log;

import android.util.Log;

/** The SDK's log: debug lines only when the media's config asks for debug. */
public final class TapADLogger {
    public enum Level { DEBUG, INFO }

    private static volatile Level level = Level.INFO;

    public static void setLevel(Level newLevel) {
        level = newLevel == null ? Level.INFO : newLevel;
    }

    public static void d(String message) {
        if (level == Level.DEBUG) Log.d("TapADN", String.valueOf(message));
    }

    public static void i(String message) {
        Log.i("TapADN", String.valueOf(message));
    }
}
