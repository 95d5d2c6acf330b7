package com.velrilio.sdk.models;

/** Stand-in for a bidding result WindMill hands a custom adapter. */
public class WMBidResult {
    public boolean isWin;
    public String winEcpm;
    public String lossEcpm;
}
