package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.ChannelConfig;

/** Stand-in for WindMill's per-network settings: none are configured. */
public class ChannelConfigManager {
    private static final ChannelConfigManager INSTANCE = new ChannelConfigManager();

    public static ChannelConfigManager getInstance() {
        return INSTANCE;
    }

    public ChannelConfig getChannelConfig(int channelId) {
        return null;
    }

    public boolean isSupportRepeatInit(int channelId) {
        return false;
    }
}
