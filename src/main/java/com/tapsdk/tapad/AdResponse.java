package com.tapsdk.tapad;

/** The answer to a reward request: the reward granted. */
public final class AdResponse {
    public final String rewardName;
    public final int rewardAmount;

    public AdResponse(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }
}
