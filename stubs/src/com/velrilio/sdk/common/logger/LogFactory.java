package com.velrilio.sdk.common.logger;

import android.util.Log;

import java.util.function.Supplier;

/** Stand-in for WindMill's logger: messages built lazily, written to the Android log; debug follows the SDK's debug switch. */
public final class LogFactory {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() { return LOGGER; }
    public static Logger getDebugger() { return LOGGER; }

    public static final class Logger {
        public boolean isDebug() {
            return com.velrilio.sdk.WindMillAd.sharedAds().isDebugEnable();
        }

        public void i(String tag, Supplier<String> message) { Log.i(tag, message.get()); }
        public void d(String tag, Supplier<String> message) { Log.d(tag, message.get()); }
    }
}
