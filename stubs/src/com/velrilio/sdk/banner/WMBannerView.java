package com.velrilio.sdk.banner;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for WindMill's banner view. As the real SDK does from its server's waterfall, a load creates the
 * placement's custom adapter and the network's adapter proxy by class name, starts the network once through
 * the proxy with the init extras, loads through the adapter and, once loaded, shows the adapter's banner view
 * in this view. The waterfall comes from the setting windmill.custom.PLACEMENT =
 * "adapterClass,proxyClass,networkPlacementId,appId,apiKey"; a placement without it answers no fill.
 */
public class WMBannerView extends FrameLayout implements WMAdConnector {
    private static final Map<String, WMCustomAdapterProxy> PROXIES = new HashMap<>();
    private WMBannerAdListener listener;
    private String placementId;
    private WMCustomBannerAdapter adapter;

    public WMBannerView(Context context) {
        super(context);
    }

    public void setAdListener(WMBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(WindMillAdRequest request) {
        placementId = request.getPlacementId();
        String setting = System.getProperty("windmill.custom." + placementId);
        if (setting == null) {
            if (listener != null) listener.onAdLoadError(WindMillError.ERROR_AD_NO_FILL, placementId);
            return;
        }
        String[] parts = setting.split(",");
        try {
            WMCustomAdapterProxy proxy;
            synchronized (PROXIES) {
                proxy = PROXIES.get(parts[1]);
                if (proxy == null) {
                    proxy = (WMCustomAdapterProxy) Class.forName(parts[1]).getDeclaredConstructor().newInstance();
                    PROXIES.put(parts[1], proxy);
                }
            }
            adapter = (WMCustomBannerAdapter) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
            AdStrategy strategy = new AdStrategy();
            strategy.placementId = placementId;
            strategy.getServerExtra().put("placementId", parts[2]);
            strategy.getInitParams().put("appId", parts[3]);
            strategy.getInitParams().put("apiKey", parts[4]);
            adapter.initWithAdConnector(proxy, this);
            adapter.initializeSdk(getContext(), strategy, null);
            // Only this one configured source is tried, and its failure goes straight to the
            // listener, unlike the real SDK, which falls through to the next source in its
            // waterfall.
            adapter.loadInnerAd(getContext(), this, request, strategy, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (listener != null) listener.onAdLoadError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), String.valueOf(e)), placementId);
        }
    }

    @Override
    public void adapterDidLoadAdSuccessAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
        if (listener != null) listener.onAdLoadSuccess(placementId);
        adapter.showInnerAd(getContext() instanceof Activity ? (Activity) getContext() : null, this, strategy);
    }

    @Override
    public void adapterDidFailToLoadAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {
        if (listener != null) listener.onAdLoadError(new WindMillError(error.getErrorCode(), error.getMessage()), placementId);
    }

    @Override
    public void adapterDidAdShow(WMAdBaseAdapter adapter, AdStrategy strategy) {
        if (listener != null) listener.onAdShown(placementId);
    }

    @Override
    public void adapterDidAdClick(WMAdBaseAdapter adapter, AdStrategy strategy) {
        if (listener != null) listener.onAdClicked(placementId);
    }

    @Override
    public void adapterDidAdClosed(WMAdBaseAdapter adapter, AdStrategy strategy) {
        removeAllViews();
        if (listener != null) listener.onAdClosed(placementId);
    }

    public void destroy() {
        if (adapter != null) adapter.destroy();
    }
}
