package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.Collections;
import java.util.List;

/** Stand-in for the CSJ mediation's privacy settings with their defaults. */
public class MediationPrivacyConfig implements IMediationPrivacyConfig {
    @Override public List<String> getCustomDevImeis() { return Collections.emptyList(); }
    @Override public boolean isProgrammaticRecommend() { return true; }
    @Override public boolean isLimitPersonalAds() { return false; }
}
