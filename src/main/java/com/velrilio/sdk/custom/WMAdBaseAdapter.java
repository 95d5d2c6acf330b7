/*
 * Base class for ad network adapters: it moves a load, a bid token request or a show through the
 * network's init state and reports load failures to a connector. initWithAdConnector must first
 * supply the proxy and connector. initializeSdk starts network init only when the proxy's status
 * is -1 or 1. loadInnerAd and loadBidding then act on status 0 at once, or queue an init listener
 * on the proxy while the status is 2. The current strategy, request, server extras and the
 * bidding/loadSuccess/loadFailed flags are shared by these paths, and resetLoadState clears the
 * flags before each new load, after a show and on destroy.
 */
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.czhj.sdk.logger.SigmobLog;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.ChannelConfig;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.BidInfoManager;
import com.velrilio.sdk.strategy.ChannelConfigManager;
import com.velrilio.sdk.utils.ActivityLifecycleManager;
import com.velrilio.sdk.utils.PointTrackHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WMAdBaseAdapter implements ActivityLifecycleManager.LifecycleCallback {

    private static final String TAG = "WMAdBaseAdapter";

    /**
     * Only initializeSdk sets this; the load and bidding paths use it only when the caller passes
     * a null context.
     */
    private Context context;

    /**
     * Replaced by loadInnerAd, initializeSdk, showInnerAd and updateAdStrategy; getters such as
     * getChannelId, getFillType and getRewardType return fixed defaults while it is null.
     */
    AdStrategy adStrategy;

    WindMillAdRequest adRequest;

    /**
     * Holds the map that the strategy's getServerExtra returned at load time;
     * notifyAdapterBiddingResult reads noAdUrl from it.
     */
    Map<String, Object> serverExtra;
    /**
     * Cache for getExtraOption; loadInnerAd and loadBidding set it back to null so the next read
     * rebuilds it from getMediaExtraOption.
     */
    private Map<String, Object> extraOption;

    /**
     * Read by loadAdIfReady when a bidding strategy is loaded outside a bid; resetLoadState clears
     * all three flags and readyTime together.
     */
    boolean bidding = false;
    boolean loadSuccess = false;
    boolean loadFailed = false;
    long readyTime = 0;

    /**
     * While this is null, loadInnerAd does nothing and loadBidding returns null.
     */
    private WMCustomAdapterProxy adapterProxy;

    /**
     * Every failure path checks this for null, so nothing is reported once destroy has cleared it.
     */
    private WMAdBaseConnector connector;

    public WMAdBaseAdapter() {
    }

    public List<String> getBanPkgNames() {
        return adStrategy.getBanPkgNames();
    }

    public Context getContext() {
        return context;
    }

    public final String getLoadId() {
        return adRequest != null ? adRequest.getLoadId() : "";
    }

    public abstract boolean isReady();

    public final long getAdapterReadyTime() {
        return this.readyTime;
    }

    public final boolean isReady(AdStrategy strategyLoadBean) {
        return this.isReady();
    }

    /**
     * The flag alone is not enough: the subclass's own isReady must also say true.
     */
    public final boolean isLoadSuccess() {
        return loadSuccess && isReady();
    }

    /**
     * showInnerAd sets this flag back to false before each show.
     */
    public boolean isSucWithoutLoad() {
        return this.isGdtLoadSuc;
    }

    /**
     * 获取渠道SDK版本号
     */
    public final String getChannelSdkVersion() {
        return adapterProxy != null ? adapterProxy.getNetworkSdkVersion() : "";
    }

    /**
     * The presence of the key alone decides this, whatever its value; a null map gives false.
     */
    protected boolean isNativeRender(Map extraOption) {
        return extraOption != null && extraOption.containsKey("nativeRenderType");
    }

    /*Activity生命周期回调，子类按需重写*/
    @Override
    public void onResume(Activity context) {
    }

    @Override
    public void onPause(Activity context) {
    }

    @Override
    public void onCreate(Activity context) {
    }

    @Override
    public void onDestroy(Activity context) {
    }

    @Override
    public void onStop(Activity context) {
    }

    @Override
    public void onStart(Activity context) {
    }

    /**
     * Stores the strategy and request and merges the extra server data. It then branches on the
     * proxy's init status: 0 loads now, 2 queues a listener that loads after init, and any other
     * status reports a load failure. When isLoadToOut is set, both the 0 and 2 paths skip the load
     * without reporting anything.
     */
    public final void loadInnerAd(Context context, ViewGroup viewGroup, WindMillAdRequest adRequest, AdStrategy strategyLoadBean, boolean toBid) {
        this.adStrategy = strategyLoadBean;
        this.adRequest = adRequest;

        this.extraOption = null;// 初始化extra
        WMLogUtil.i("------loadInnerAd:  context: " + context + " channel id:" + strategyLoadBean.getChannelId());
        if (strategyLoadBean.getBidMode() == 1) {
            // Only bid mode 1 passes the floor to the adapter.
            strategyLoadBean.getServerExtra().put("bidFloor", strategyLoadBean.getBidFloor());
        }
        /*adapter服务器扩展数据*/
        Map<String, String> mapTmp = strategyLoadBean.getAdapterExtra();
        if (mapTmp != null && !mapTmp.isEmpty()) {
            // This runs after the bidFloor put, so an adapter extra with the same key replaces
            // that value.
            strategyLoadBean.getServerExtra().putAll(mapTmp);
        }

        try {
            if (adapterProxy != null) {
                setAdapterServerExtra(strategyLoadBean.getServerExtra());
                int status = adapterProxy.getInitStatus();
                // The deferred listener captures this value, so it decides later with what the
                // request held now.
                boolean isLoadToOut = adRequest.isLoadToOut;
                SigmobLog.i("---loadInnerAd:initStatus " + status + ":isLoadToOut " + isLoadToOut + " " + Thread.currentThread() + "----hashcode: " + strategyLoadBean.hashCode());
                if (status == 0) {
                    if (!isLoadToOut) {
                        loadAdIfReady(context != null ? context : getContext(), viewGroup, adRequest, toBid);
                    }

                } else if (status == 2) {

                    // The proxy keys listeners by adapter, so a second load during init replaces
                    // this adapter's earlier pending listener instead of adding another.
                    adapterProxy.addInitListener(this, new WMCustomAdapterProxy.InitListener() {

                        @Override
                        public void onInitSuccess() {
                            if (!isLoadToOut) {
                                loadAdIfReady(context != null ? context : getContext(), viewGroup, adRequest, toBid);
                            }
                        }

                        @Override
                        public void onInitFail(int errCode, String errMsg) {
                            // The network's own error code is passed on, with the message prefixed
                            // by "init fail:".
                            if (connector != null) {
                                connector.adapterDidFailToLoadAd(WMAdBaseAdapter.this,
                                        strategyLoadBean,
                                        new WMAdapterError(errCode, "init fail:" + errMsg));
                            }
                        }


                    });

                } else {
                    // Status -1 (not started) and 1 (failed) both end here; this path never starts
                    // init, which only initializeSdk does.
                    if (connector != null) {
                        connector.adapterDidFailToLoadAd(this,
                                strategyLoadBean,
                                new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "init fail:initStatus " + status));
                    }
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown on this call's own thread are turned into a failure report;
            // code that runs later inside the init listener is outside this try.
            if (connector != null) {
                connector.adapterDidFailToLoadAd(this,
                        strategyLoadBean,
                        new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "load fail:" + e.getMessage()));
            }
        }

    }

    public void setAdapterServerExtra(Map<String, Object> extraMap) {
        this.serverExtra = extraMap;
    }

    public Map<String, String> getSaasOptions() {
        return adStrategy.getSaasOptions();
    }

    /**
     * Returns the token map for a bid, or null when the proxy or strategy is missing, when an
     * exception is thrown, or when the token is fetched later after init. It first clears the load
     * flags and destroys any earlier ad, so a new bid starts without the last ad's state.
     */
    public final Map<String, String> loadBidding(Context context, WindMillAdRequest adRequest, AdStrategy strategyLoadBean) {

        this.adRequest = adRequest;
        this.extraOption = null;// 初始化extra
        //需要重置下状态参数
        resetLoadState();
        destroyAd();

        if (adapterProxy != null && strategyLoadBean != null) {
            WMLogUtil.i("------loadBidding:  context: " + context + " channel id:" + strategyLoadBean.getChannelId());
            Map<String, Object> options = adRequest.getOptions();
            // If options is null on channel 13, the options.put below throws, and the catch leaves
            // the method to return null.
            if (options != null && strategyLoadBean != null) {
                if (strategyLoadBean.getChannelId() == 19 || strategyLoadBean.getChannelId() == 13) {
                    options.put("TB_UserId", getUserId());
                }
            }
            try {
                putTrackingExtras();
                WMLogUtil.i("------getAdType:  adtype: " + strategyLoadBean.getAdType() + " subType:" + strategyLoadBean.getSubType());
                // Every channel except 13 returns here without checking init status: channel 42
                // goes to this adapter's overridable getBiddingToken, and the others go straight
                // to the proxy.
                if (strategyLoadBean.getChannelId() != 13) {
                    if (strategyLoadBean.getChannelId() == 42) {
                        return getBiddingToken(context != null ? context : getContext(), options, strategyLoadBean.getServerExtra());
                    }
                    return adapterProxy.getBiddingToken(context != null ? context : getContext(), options, strategyLoadBean.getServerExtra());
                }
                // adType starts at 5 and stays 5 when the render type is 1. Otherwise the checks
                // run in order: request type 2, or strategy type 1 with subtype 2, gives 3;
                // request type 4, or strategy type 1 with subtype 4, gives 8; request 7 gives 1;
                // request 5 with style "2" gives 9; request 5 with style "1" keeps 5; anything
                // else gives 7.
                int type = strategyLoadBean.getRenderType();
                int adType = 5;
                if (type != 1) {
                    if (adRequest.getAdType() == 2 || (strategyLoadBean.getAdType() == 1 && strategyLoadBean.getSubType() == 2)) {
                        adType = 3;
                    } else if (adRequest.getAdType() == 4 || (strategyLoadBean.getAdType() == 1 && strategyLoadBean.getSubType() == 4)) {
                        adType = 8;
                    } else if (adRequest.getAdType() == 7) {
                        adType = 1;
                    } else if (adRequest.getAdType() == 5 && "2".equals(strategyLoadBean.getAdStyle())) {
                        adType = 9;
                    } else if (!(adRequest.getAdType() == 5 && "1".equals(strategyLoadBean.getAdStyle()))) {
                        adType = 7;
                    }
                }
                options.put("adtype", adType);
                if (adapterProxy != null) {
                    int status = adapterProxy.getInitStatus();
                    if (status == 0) {

                        return adapterProxy.getBiddingToken(context != null ? context : getContext(), options, strategyLoadBean.getServerExtra());

                    } else if (status == 2) {

                        // While init is running, this call returns null; the token is fetched once
                        // init succeeds, and that result is not handed back here.
                        adapterProxy.addInitListener(this, new WMCustomAdapterProxy.InitListener() {

                            @Override
                            public void onInitSuccess() {
                                adapterProxy.getBiddingToken(context != null ? context : getContext(), options, strategyLoadBean.getServerExtra());
                            }

                            @Override
                            public void onInitFail(int errCode, String errMsg) {
                                if (connector != null) {
                                    connector.adapterDidFailToLoadAd(WMAdBaseAdapter.this,
                                            strategyLoadBean,
                                            new WMAdapterError(errCode, "init fail:" + errMsg));
                                }
                            }

                        });

                    } else {
                        // Reached for status -1 or 1.
                        if (connector != null) {
                            connector.adapterDidFailToLoadAd(this,
                                    strategyLoadBean,
                                    new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "loadBidding init fail"));
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        return null;
    }

    /**
     * Default for subclasses; in loadBidding, only channel 42 reaches it.
     */
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> options, Map<String, Object> ext) {
        return null;
    }

    @Deprecated
    public void notifyBiddingResult(boolean isWin, String winnerPrice) {
    }

    public void notifyBiddingResult(boolean isWin, String winnerPrice, Map<String, Object> ext) {
    }

    /**
     * ext must be non-null and mutable, because noAdUrl (when the server extras have it) and an
     * AdInfo built from the current strategy are put into it before the three-argument hook runs.
     */
    public final void notifyAdapterBiddingResult(boolean isWin, String winnerPrice, Map<String, Object> ext) {
        if (getServerExtra() != null && getServerExtra().containsKey("noAdUrl")) {
            ext.put("noAdUrl", getServerExtra().get("noAdUrl"));
        }
        ext.put("AdInfo", new AdInfo(adStrategy));
        notifyBiddingResult(isWin, winnerPrice, ext);
    }

    /**
     * Must run before initializeSdk, loadInnerAd or loadBidding can do anything, since all of them
     * need the proxy.
     */
    public final void initWithAdConnector(WMCustomAdapterProxy adapterProxy, WMAdBaseConnector connector) {
        this.adapterProxy = adapterProxy;
        this.connector = connector;
    }


    /**
     * The status is checked again inside initializeInnerADN, which is synchronized on the proxy,
     * so two adapters using the same proxy cannot both start init.
     */
    public final synchronized void initializeSdk(Context context, AdStrategy strategyLoadBean, WMCustomAdapterProxy.InitListener initListener) {
        this.context = context;
        this.adStrategy = strategyLoadBean;
        if (adapterProxy != null && strategyLoadBean != null) {

            int status = adapterProxy.getInitStatus();
            SigmobLog.i(TAG + " initializeSdk: " + status);
            // 未初始化或初始化失败时才发起初始化
            if (status == -1 || status == 1) {

                adapterProxy.initializeInnerADN(context, strategyLoadBean.getInitParams(), strategyLoadBean.getChannelId(), initListener);
                // The privacy state is pushed only when init was actually started by this call.
                adapterProxy.notifyPrivacyStatusChange();

            }

        }
    }

    /**
     * Status 2 means init is in progress.
     */
    public final boolean isInitializing() {
        synchronized (this) {
            if (adapterProxy == null) {
                return false;
            }
            return adapterProxy.getInitStatus() == 2;
        }

    }

    /**
     * Status 0 means init succeeded.
     */
    public final boolean isInitSuccess() {
        synchronized (this) {
            if (adapterProxy == null) {
                return false;
            }
            return adapterProxy.getInitStatus() == 0;
        }


    }

    /**
     * A load outside a bid of a bidding strategy whose bidding flag is set replays the earlier bid
     * load's outcome. loadSuccess triggers a success callback, and loadFailed triggers a failure.
     * If neither is set, the bidding flag is cleared and nothing is reported. In every case no new
     * load starts. skipLoad also stops the load. Otherwise the flags are reset just before
     * loadCustomAd, so they describe only this load.
     */
    private void loadAdIfReady(Context context, ViewGroup viewGroup, WindMillAdRequest adRequest, boolean toBid) {
        if (!toBid && adStrategy.isBidding()) {
            if (bidding) {
                if (loadSuccess) {
                    if (getConnector() != null) {
                        getConnector().adapterDidLoadAdSuccessAd(this, adStrategy);
                    }
                } else {
                    bidding = false;
                    if (loadFailed) {
                        if (getConnector() != null) {
                            getConnector().adapterDidFailToLoadAd(this,
                                    adStrategy,
                                    new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "bid after load fail immediately"));
                        }
                    }
                }
                return;
            }
            if (adStrategy.skipLoad) {
                return;
            }
        }

        putTrackingExtras();
        this.resetLoadState();
        loadCustomAd(context, viewGroup, adRequest, adStrategy);
    }

    /**
     * Merges the eCpm (bid mode 1 only) and the adapter extras into the server extras, then hands
     * off to showCustomAd. Afterwards the flags are reset, which clears bidding, so a later
     * loadAdIfReady will not replay this shown ad's load result.
     */
    public final void showInnerAd(Activity activity, ViewGroup viewGroup, AdStrategy strategyLoadBean) {

        this.adStrategy = strategyLoadBean;
        isGdtLoadSuc = false;
        if (strategyLoadBean != null) {
            if (strategyLoadBean.getBidMode() == 1) {
                strategyLoadBean.getServerExtra().put("eCpm", strategyLoadBean.getECpm());
            }
            /*adapter服务器扩展数据*/
            Map<String, String> mapTmp = strategyLoadBean.getAdapterExtra();
            if (mapTmp != null && !mapTmp.isEmpty()) {
                strategyLoadBean.getServerExtra().putAll(mapTmp);
            }
        }

        if (strategyLoadBean != null) {
            SigmobLog.i("WMAdBaseAdapter---showInnerAd:" + strategyLoadBean.getAdapterInfo().toString() + ":" + strategyLoadBean.getServerExtra().toString());
        }

        showCustomAd(activity, viewGroup, strategyLoadBean);

        WMAdBaseAdapter.this.resetLoadState();
    }

    abstract void showCustomAd(Activity activity, ViewGroup viewGroup, AdStrategy strategyLoadBean);

    abstract void loadCustomAd(Context context, ViewGroup viewGroup, WindMillAdRequest adRequest, AdStrategy strategyLoadBean);

    /**
     * Only channel 16 gets these tracking keys; strategyId is added only when non-empty, and
     * experimentId is stored as a string. Any exception, for example from a null request, is
     * ignored, so the load goes on without them.
     */
    private void putTrackingExtras() {
        try {
            if (16 == adStrategy.getChannelId()) {
                if (!TextUtils.isEmpty(adStrategy.getStrategyId())) {
                    adStrategy.getServerExtra().put("strategyId", adStrategy.getStrategyId());
                }
                adStrategy.getServerExtra().put("experimentId", adStrategy.getExperimentId() + "");
                adStrategy.getServerExtra().put("tobidId", adRequest.getPlacementId());
                adStrategy.getServerExtra().put("loadId", adRequest.getLoadId());
                adStrategy.getServerExtra().put("noAdUrl", adStrategy.noAdUrl);
            }
        } catch (Exception e) {
        }
    }

    private void resetLoadState() {
        readyTime = 0L;

        bidding = false;
        loadSuccess = false;
        loadFailed = false;
    }

    /**
     * The init listener is removed first, so an init result that arrives later cannot start a load
     * on this adapter; then the connector is dropped and the ad is released.
     */
    public final void destroy() {

        if (adapterProxy != null) {
            adapterProxy.removeInitListener(this);
        }
        this.connector = null;
        resetLoadState();
        destroyAd();
    }

    public abstract void destroyAd();

    public int getChannelId() {
        return (adStrategy != null) ? adStrategy.getChannelId() : -1;
    }

    /**
     * 获取渠道配置信息
     *
     * @param channelId 渠道号
     */
    public ChannelConfig getChannelConfigByChannel(int channelId) {
        return ChannelConfigManager.getInstance().getChannelConfig(channelId);
    }

    public final boolean isSupportRepeatInit(int channelId) {
        return ChannelConfigManager.getInstance().isSupportRepeatInit(channelId);
    }

    /**
     * 获取adapter版本号
     */
    public final int getAdapterVersion() {
        if (adapterProxy != null) {
            return adapterProxy.getAdapterSdkVersion();
        }
        return 0;
    }

    /*可选，子类复写*/
    public int getBaseOnToBidCustomVersion() {
        if (adapterProxy != null) {
            return adapterProxy.baseOnToBidCustomAdapterVersion();
        }
        return 0;
    }

    /**
     * When getMediaExtraOption throws or returns null, the cache stays null and the next call
     * tries again.
     */
    public final Map<String, Object> getExtraOption() {
        try {
            if (this.extraOption == null) {
                this.extraOption = getMediaExtraOption();
            }
        } catch (Exception e) {
        }

        return this.extraOption;
    }

    /*可选，子类复写*/
    public Map<String, Object> getRewardExtraOption() {
        return null;
    }

    /**
     * 可选，子类复写
     */
    public Map<String, Object> getNetworkOption() {
        return null;
    }

    public Map<String, Object> getMediaExtraOption() {
        return null;
    }

    final WMAdNativeConnector getNativeConnector() {
        if (this.connector != null && (this.connector instanceof WMAdNativeConnector)) {
            return (WMAdNativeConnector) this.connector;
        }
        return null;
    }

    /**
     * Gives null when the connector is missing or of the other type; getNativeConnector above
     * works the same way for the native type.
     */
    final WMAdConnector getConnector() {
        if (this.connector != null && (this.connector instanceof WMAdConnector)) {
            return (WMAdConnector) this.connector;
        }
        return null;
    }

    /**
     * adapter获取加载成功后展示view
     */
    public View getBannerView() {
        return null;
    }

    /* 网盟加载成功标识 */
    public boolean isGdtLoadSuc = false;

    /**
     * 获取填充类型
     */
    public final int getFillType() {
        return adStrategy != null ? adStrategy.getFillType() : 0;
    }

    public List<WMNativeAdData> getNativeAdDataList() {
        return null;
    }

    // adapter服务端扩展数据
    public Map<String, Object> getServerExtra() {
        return serverExtra;
    }

    public IWMSplashEyeAd getSplashEyeAd() {
        return null;
    }


    public Object getChannelObject() {
        return null;
    }

    /**
     * An empty or null strategy currency falls back to CNY; getBidFloorCurrency below does the
     * same for the floor currency.
     */
    public String getCurrency() {
        String currency = adStrategy.getCurrency();
        if (TextUtils.isEmpty(currency)) {
            currency = BidPrice.CNY;
        }
        return currency;
    }

    public String getBidFloorCurrency() {
        String bidFloorCurrency = adStrategy.getBidFloorCurrency();
        if (TextUtils.isEmpty(bidFloorCurrency)) {
            bidFloorCurrency = BidPrice.CNY;
        }
        return bidFloorCurrency;
    }

    public void updateAdStrategy(AdStrategy strategy){
        this.adStrategy = strategy;
    }

    public String getS2sResultUrl(boolean canBid, String price, HashMap<String, String> options) {
        return "";
    }

    public void setGroEcpm(String groEcpm) {
        if (adStrategy != null) {
            WMLogUtil.i("-----GroEcpm: set " + groEcpm);
            adStrategy.setGroEcpm(groEcpm);
        }
    }

    public String getGroEcpm() {
        return adStrategy != null ? adStrategy.getGroEcpm() : "";
    }

    public final int getRewardType() {
        return adStrategy != null ? adStrategy.getRewardType() : 1;
    }

    public final String getUserId() {
        return adRequest != null ? adRequest.getUserId() : "";
    }

    public String getTobidId() {
        return adRequest != null ? adRequest.getPlacementId() : "";
    }

    public void gdtNoadNotify(String errorMsg, HashMap<String, Object> map) {

    }

    public final int getBiddingType() {
        // -1 unless the strategy uses bid mode 1.
        return adStrategy != null && adStrategy.getBidMode() == 1 ? adStrategy.getBiddingType() : -1;
    }

    public final String getHbResponseStr() {
        return adStrategy != null && adStrategy.getHbResponse() != null ? adStrategy.getHbResponse().getResponseStr() : "";
    }

    public final byte[] getHbResponseBytes() {
        return adStrategy != null && adStrategy.getHbResponse() != null ? adStrategy.getHbResponse().getResponseBytes() : null;
    }

    /**
     * Fills in only PointEntityWind entities. ac_type is set only when non-empty, the load id is
     * always written, and the given options are added to the entity's own.
     */
    private void fillPointEntity(String ac_type, Map options, Object object) {
        if (object instanceof PointEntityWind) {
            PointEntityWind pointEntity = (PointEntityWind) object;
            if (!TextUtils.isEmpty(ac_type)) {
                pointEntity.setAc_type(ac_type);
            }
            pointEntity.setLoad_id(adRequest.getLoadId());
            if (options != null) {
                pointEntity.getOptions().putAll(options);
            }

        }
    }

    /**
     * Sends nothing, and only logs an error, when the request or strategy is missing or the
     * category is empty.
     */
    public void track(String ac_type, String category, Map<String, String> options) {
        if (adRequest != null && adStrategy != null) {
            if (TextUtils.isEmpty(category)) {
                SigmobLog.e(TAG + " track: category is empty, cannot track point entity");
                return;
            }
            PointTrackHelper.trackPoint(category, adRequest, adStrategy, null, (entity) -> fillPointEntity(ac_type, options, entity));
        } else {
            SigmobLog.e(TAG + " track: adRequest or adStrategy is null, cannot track point entity");
        }
    }

    public int getBidFloor() {
        return adStrategy.getBidFloor();
    }

    public BidInfo getLastBidInfo() {
        // Last bid info is looked up by placement id; null without a request or with an empty
        // placement id.
        return adRequest != null && !TextUtils.isEmpty(adRequest.getPlacementId()) ? BidInfoManager.getInstance().getLastBidInfo(adRequest.getPlacementId()) : null;
    }

    public int getBidTimeout() {
        return 3000;
    }

    public final boolean isUseChannelIsReady() {
        // Defaults to true when there is no strategy.
        return adStrategy != null ? adStrategy.isUseChannelIsReady() : true;
    }

}
