package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.Map;

/**
 * Stand-in for WindMill's base of custom banner adapters: a load runs the adapter's loadAd with the
 * request's options and the strategy's server extras; showing puts its banner view in the
 * container; the adapter's call* report to WindMill's connector.
 */
public abstract class WMCustomBannerAdapter extends WMAdBaseAdapter {
    public abstract void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    @Override
    void loadCustomAd(Context context, ViewGroup viewGroup, WindMillAdRequest adRequest, AdStrategy strategy) {
        loadAd(context, adRequest.getOptions(), strategy.getServerExtra());
    }

    @Override
    void showCustomAd(Activity activity, ViewGroup viewGroup, AdStrategy strategy) {
        View view = getBannerView();
        if (viewGroup != null && view != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(view);
        }
    }

    @Override
    public void destroyAd() {
    }

    public void notifyBiddingResult(WMBidResult bidResult) {
    }

    public final void callLoadSuccess() {
        loadSuccess = true;
        readyTime = System.currentTimeMillis();
        if (getConnector() != null) getConnector().adapterDidLoadAdSuccessAd(this, adStrategy);
    }

    public final void callLoadFail(WMAdapterError error) {
        loadFailed = true;
        if (getConnector() != null) getConnector().adapterDidFailToLoadAd(this, adStrategy, error);
    }

    public final void callLoadBiddingSuccess(BidPrice price) {
        bidding = true;
        if (getConnector() != null) getConnector().adapterDidLoadBiddingPriceSuccess(this, price);
    }

    public final void callBannerAdShow() {
        if (getConnector() != null) getConnector().adapterDidAdShow(this, adStrategy);
    }

    public final void callBannerAdClick() {
        if (getConnector() != null) getConnector().adapterDidAdClick(this, adStrategy);
    }

    public final void callBannerAdClosed() {
        if (getConnector() != null) getConnector().adapterDidAdClosed(this, adStrategy);
    }
}
