package com.velrilio.sdk.models;

/** Stand-in for WindMill's shown-ad info. */
public class AdInfo {
    private final String placementId;

    public AdInfo(String placementId) {
        this.placementId = placementId;
    }

    public AdInfo(com.velrilio.sdk.strategy.AdStrategy strategy) {
        this(strategy == null ? null : strategy.getPlacementId());
    }

    public String getPlacementId() {
        return placementId;
    }
}
