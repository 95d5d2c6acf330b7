package com.velrilio.sdk.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for one WindMill waterfall entry (a network's placement) as its custom adapter reads it. */
public class AdStrategy {
    public boolean skipLoad;
    public String noAdUrl = "";
    public String placementId;
    public int channelId;
    public int adType;
    public int subType;
    public int renderType;
    public int bidMode;
    public int bidFloor;
    public int biddingType;
    public int fillType;
    public int rewardType = 1;
    public String adStyle = "";
    public String eCpm = "0";
    public String strategyId = "";
    public long experimentId;
    public String currency = "";
    public String bidFloorCurrency = "";
    private String groEcpm = "";
    private final Map<String, Object> serverExtra = new HashMap<>();
    private final Map<String, String> adapterExtra = new HashMap<>();
    private final Map<String, String> saasOptions = new HashMap<>();
    private final Map<String, Object> initParams = new HashMap<>();
    private final List<String> banPkgNames = new ArrayList<>();

    /** A header-bidding answer. */
    public static class HbResponse {
        public String responseStr = "";
        public byte[] responseBytes;

        public String getResponseStr() { return responseStr; }
        public byte[] getResponseBytes() { return responseBytes; }
    }

    public HbResponse hbResponse;

    public String getPlacementId() { return placementId; }
    public int getChannelId() { return channelId; }
    public int getAdType() { return adType; }
    public int getSubType() { return subType; }
    public int getRenderType() { return renderType; }
    public int getBidMode() { return bidMode; }
    public int getBidFloor() { return bidFloor; }
    public int getBiddingType() { return biddingType; }
    public int getFillType() { return fillType; }
    public int getRewardType() { return rewardType; }
    public String getAdStyle() { return adStyle; }
    public String getECpm() { return eCpm; }
    public String getStrategyId() { return strategyId; }
    public long getExperimentId() { return experimentId; }
    public String getCurrency() { return currency; }
    public String getBidFloorCurrency() { return bidFloorCurrency; }
    public String getGroEcpm() { return groEcpm; }
    public void setGroEcpm(String groEcpm) { this.groEcpm = groEcpm; }
    public boolean isBidding() { return bidMode == 1; }
    public boolean isUseChannelIsReady() { return true; }
    public HbResponse getHbResponse() { return hbResponse; }
    public Map<String, Object> getServerExtra() { return serverExtra; }
    public Map<String, String> getAdapterExtra() { return adapterExtra; }
    public Map<String, String> getSaasOptions() { return saasOptions; }
    public Map<String, Object> getInitParams() { return initParams; }
    public List<String> getBanPkgNames() { return banPkgNames; }
    public Map<String, Object> getAdapterInfo() { return initParams; }
}
