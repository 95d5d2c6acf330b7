package com.velrilio.sdk;

/** Stand-in for WindMill's per-network start listener. */
public interface WMNetworkInitListener {
    void onNetworkInitBefore(int adnType, Object adapter);

    void onNetworkInitFailed(int adnType, int errorCode, String msg);

    void onNetworkInitSuccess(int adnType);
}
