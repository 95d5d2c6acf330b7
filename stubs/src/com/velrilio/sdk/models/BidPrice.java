package com.velrilio.sdk.models;

/** Stand-in for a bid price reported to WindMill. */
public class BidPrice {
    public static final String CNY = "CNY";
    public final String price;

    public BidPrice(String price) {
        this.price = price;
    }
}
