package com.velrilio.sdk.reward;

/** Stand-in for WindMill's reward result. */
public class WMRewardInfo {
    private final boolean reward;

    public WMRewardInfo(boolean reward) {
        this.reward = reward;
    }

    public boolean isReward() {
        return reward;
    }
}
