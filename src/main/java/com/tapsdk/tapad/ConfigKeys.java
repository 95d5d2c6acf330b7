package com.tapsdk.tapad;

/** Names of dynamic parameters (SdkSettings) the SDK reads. */
public final class ConfigKeys {
    public static final String PRIVACY_MODE = "privacy_mode";
    public static final String PRIVACY_FLAGS = "privacy_flags";
    public static final String tapdbClientId = "tapdb_client_id";
}
