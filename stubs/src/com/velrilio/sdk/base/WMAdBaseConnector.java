package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/** Stand-in for what WindMill hears from a custom adapter. */
public interface WMAdBaseConnector {
    void adapterDidFailToLoadAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error);
}
