package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ SDK's location source, given by the media. */
public interface LocationProvider {
    double getLatitude();

    double getLongitude();
}
