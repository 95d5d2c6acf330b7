package com.velrilio.sdk.models;

/** Stand-in for WindMill's last bid of a placement. */
public class BidInfo {
}
