package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.BidInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for WindMill's record of the last bid per placement. */
public class BidInfoManager {
    private static final BidInfoManager INSTANCE = new BidInfoManager();
    private final Map<String, BidInfo> lastBids = new ConcurrentHashMap<>();

    public static BidInfoManager getInstance() {
        return INSTANCE;
    }

    public BidInfo getLastBidInfo(String placementId) {
        return lastBids.get(placementId);
    }
}
