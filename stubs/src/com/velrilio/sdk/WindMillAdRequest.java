package com.velrilio.sdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for WindMill's ad request as its custom adapters read it. */
public class WindMillAdRequest {
    public boolean isLoadToOut;
    private final String placementId;
    private final String userId;
    private final int adType;
    private final String loadId;
    private final Map<String, Object> options;

    public WindMillAdRequest(String placementId, String userId, int adType, String loadId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.adType = adType;
        this.loadId = loadId;
        this.options = options == null ? new HashMap<>() : options;
    }

    public String getPlacementId() { return placementId; }
    public String getUserId() { return userId; }
    public int getAdType() { return adType; }
    public String getLoadId() { return loadId; }
    public Map<String, Object> getOptions() { return options; }
}
