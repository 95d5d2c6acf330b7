package com.tapsdk.tapad;

/** The URL whose browser user agent the reward module is told (RewardVideoAdController's device snapshot); none is set in the code, so it is empty until the media sets one. */
public final class SdkInfo {
    public static volatile String userAgentKey = "";
}
