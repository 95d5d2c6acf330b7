package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.List;

/** Stand-in for the CSJ mediation's privacy settings. */
public interface IMediationPrivacyConfig {
    List<String> getCustomDevImeis();

    boolean isProgrammaticRecommend();

    boolean isLimitPersonalAds();
}
