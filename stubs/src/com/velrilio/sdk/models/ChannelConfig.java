package com.velrilio.sdk.models;

/** Stand-in for WindMill's per-network settings. */
public class ChannelConfig {
}
