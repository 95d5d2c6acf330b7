package com.tapsdk.tapad;

/**
 * 广告类型枚举。
 */
public enum AdType {
    /**
     * Declaration order sets ordinal(). Inserting or reordering constants shifts the existing
     * ordinals.
     */
    Banner,          // 横幅广告
    RewardedAd,      // 激励视频广告
    SplashAd,             // 开屏广告
    NativeFeedAd,          // 原生信息流广告
    InterstitialAd,        // 插屏广告
    ExpressFeedAd;

    public String getName() {
        return name();
    }
}
