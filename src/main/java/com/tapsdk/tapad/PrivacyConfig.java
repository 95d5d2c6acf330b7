package com.tapsdk.tapad;

/** Which device ids the SDK may collect; the Google advertising id is collected. */
public final class PrivacyConfig {
    public static final class Holder {
        public static final PrivacyConfig INSTANCE = new PrivacyConfig();
    }

    public volatile boolean gaidEnabled = true;
}
