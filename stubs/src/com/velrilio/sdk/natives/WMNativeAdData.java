package com.velrilio.sdk.natives;

/** Stand-in for WindMill's native ad data. */
public interface WMNativeAdData {
}
