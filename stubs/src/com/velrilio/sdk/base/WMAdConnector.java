package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.strategy.AdStrategy;

/** Stand-in for what WindMill hears from a custom adapter of a non-native ad. */
public interface WMAdConnector extends WMAdBaseConnector {
    void adapterDidLoadAdSuccessAd(WMAdBaseAdapter adapter, AdStrategy strategy);

    default void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, BidPrice price) {}

    default void adapterDidAdShow(WMAdBaseAdapter adapter, AdStrategy strategy) {}

    default void adapterDidAdClick(WMAdBaseAdapter adapter, AdStrategy strategy) {}

    default void adapterDidAdClosed(WMAdBaseAdapter adapter, AdStrategy strategy) {}
}
