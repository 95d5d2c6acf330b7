package com.tapsdk.tapad;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The media's settings for TapAdSdk.init. mMediaKey must have 64 or more characters (two 32-char
 * halves) or init leaves the SDK uninitialised.
 */
public final class TapAdConfig {
    public long mMediaId;
    public String mMediaName;
    public String mMediaKey;
    public String mMediaVersion;
    public boolean mIsDebug;
    public String mTapClientId;
    public TapAdCustomController mCustomController;
    public String gameChannel;
    public String aggregationChannel;
    /** The media's data JSON (e.g. its personalised-ads mode), merged with the global settings on init. */
    public String data;
    public boolean shakeEnabled;
    /** The media's own settings for the identity (ionia) module; null keeps the server's. */
    public Boolean ioniaIdentityEnabled, ioniaResolveEnabled, ioniaEnrichEnabled;
    public String ioniaBaseUrl, ioniaResolvePath, ioniaEnrichPath, ioniaAssetPath, ioniaModuleName;
    /** The global settings given to the Builder; TapAdImpl.init copies them into its store. */
    public final Map<String, String> initialMediaGlobalSettings = new HashMap<>();
    private volatile Map<String, String> mediaGlobalSettings = Collections.emptyMap();

    public void setMediaGlobalSettings(Map<String, String> settings) {
        this.mediaGlobalSettings = settings == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(settings));
    }

    public Map<String, String> getMediaGlobalSettingsMap() {
        return mediaGlobalSettings;
    }

    public static final class Builder {
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long mediaId) { config.mMediaId = mediaId; return this; }

        public Builder withMediaName(String mediaName) { config.mMediaName = mediaName; return this; }

        public Builder withMediaKey(String mediaKey) { config.mMediaKey = mediaKey; return this; }

        public Builder withMediaVersion(String mediaVersion) { config.mMediaVersion = mediaVersion; return this; }

        public Builder enableDebug(boolean debug) { config.mIsDebug = debug; return this; }

        public Builder withTapClientId(String tapClientId) { config.mTapClientId = tapClientId; return this; }

        public Builder withCustomController(TapAdCustomController controller) { config.mCustomController = controller; return this; }

        public Builder withGameChannel(String gameChannel) { config.gameChannel = gameChannel; return this; }

        public Builder withAggregationChannel(String channel) { config.aggregationChannel = channel; return this; }

        public Builder withData(String data) { config.data = data; return this; }

        public Builder withMediaGlobalSettings(Map<String, String> settings) {
            config.initialMediaGlobalSettings.clear();
            if (settings != null) config.initialMediaGlobalSettings.putAll(settings);
            return this;
        }

        public Builder shakeEnabled(boolean enabled) { config.shakeEnabled = enabled; return this; }

        public TapAdConfig build() {
            return config;
        }
    }
}
