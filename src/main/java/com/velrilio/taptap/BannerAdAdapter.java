/*
 * Loads a TapAd banner and relays its events to the host mediation SDK. loadAd checks that the
 * context is an Activity, reuses or creates a TapAdNative, and requests a banner for the numeric
 * placementId. TapAd then calls onBannerAdLoad or onError on this object, and these forward to
 * callLoadSuccess or callLoadFail. On load the adapter keeps the ad and its view, registers itself
 * for interaction events, and in bidding mode reports the ad's bid_price before success. isReady,
 * getBannerView and notifyBiddingResult use that stored ad, and destroyAd disposes it together
 * with the TapAdNative.
 */
package com.velrilio.taptap;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class BannerAdAdapter extends WMCustomBannerAdapter implements TapAdNative.BannerAdListener, TapBannerAd.BannerInteractionListener {
    private static final String TAG = "taptap.BannerAdAdapter";
    private View bannerView;
    /**
     * Set only by onBannerAdLoad; it is null until a load succeeds and again after destroyAd.
     */
    private TapBannerAd tapBannerAd;
    /**
     * Created on the first load and reused by later loads until destroyAd disposes it.
     */
    private TapAdNative tapAdNative;
    private String placementId;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // 加载广告
        try {
            // The banner request needs an Activity; any other Context fails at once, before a
            // TapAd call is made.
            if (!(context instanceof Activity)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(140);
                error.setMessage(error.getMessage() + ": 传入的 context 必须为 activity");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }

            // Kept in a field so the log line and later loads use the id of the most recent
            // request.
            placementId = (String) serverExtra.get("placementId");

            LogFactory.getLogger().i(TAG, () -> "loadAd: " + BannerAdAdapter.this.placementId);

            if (tapAdNative == null) {
                tapAdNative = TapAdManager.get().createAdNative(context);
            }

            AdRequest adRequest = new AdRequest.Builder()
                    .withSpaceId(NumberUtils.parseInt(placementId)) // 广告位 Id
                    .build();

            // The result arrives later through onBannerAdLoad or onError on this adapter; on
            // success this method itself reports nothing.
            tapAdNative.loadBannerAd(adRequest, this);
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) e.printStackTrace();

            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    /**
     * Ready requires all three: a loaded ad, TapAd still reporting it valid, and a non-null view
     * from getBannerView.
     */
    @Override
    public boolean isReady() {
        // 返回广告是否准备好
        return tapBannerAd != null && tapBannerAd.isValid() && bannerView != null;
    }

    @Override
    public void destroyAd() {
        // Host cleanup runs first. Then the view reference is dropped and both TapAd objects are
        // disposed and nulled, so a later loadAd creates a new TapAdNative.
        super.destroyAd();
        // 销毁广告资源
        if (bannerView != null) {
            bannerView = null;
        }
        if (tapBannerAd != null) {
            tapBannerAd.dispose();
            tapBannerAd = null;
        }
        if (tapAdNative != null) {
            tapAdNative.dispose();
            tapAdNative = null;
        }
    }

    @Override
    public Object getChannelObject() {
        // 获取三方SDK的广告对象
        return tapBannerAd;
    }

    @Override
    public View getBannerView() {
        // 获取bannerView
        return bannerView;
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        // 竞价结果上报: 竞胜时发送竞胜通知，竞败时发送竞败通知
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
            // Nothing is sent when no ad has loaded. Exceptions from the notifications are
            // swallowed, so bidding feedback cannot break the host.
            if (tapBannerAd != null) {
                Map<String, Object> adExtra = new HashMap<>();
                // Win example: winEcpm 120 and lossEcpm 80 send expect_cost_price 120 and
                // highest_loss_price 80. A loss sends the winner's price together with fixed
                // reason and platform codes.
                if (bidResult.isWin) {
                    // 竞胜通知
                    adExtra.put("expect_cost_price", bidResult.winEcpm); // 竞胜方出价
                    adExtra.put("highest_loss_price", bidResult.lossEcpm);// 竞败参与者中出价最高的价格
                    tapBannerAd.sendWinNotification(adExtra);
                } else {
                    // 竞败通知
                    adExtra.put("win_price", bidResult.winEcpm); // 竞胜方出价
                    adExtra.put("lose_reason", 1); // 竞败原因
                    adExtra.put("adn_id", 2);// 竞胜的广告平台
                    tapBannerAd.sendLossNotification(adExtra);
                }
            }
        } catch (Throwable e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return super.getMediaExtraOption();
    }

    @Override
    public void onError(int i, String message) {
        //加载失败，i是ADN错误码，message是错误描述信息
        LogFactory.getLogger().i(TAG, () -> "onError: " + i + "; " + message);
        // TapAd's own code and message are passed through unchanged, unlike the TBError-based
        // failures elsewhere in this adapter.
        callLoadFail(new WMAdapterError(i, message));
    }

    @Override
    public void onBannerAdLoad(TapBannerAd ad) {
        //广告请求成功回调
        LogFactory.getLogger().i(TAG, () -> "onBannerAdLoad: " + (ad == null ? "null" : ad));
        // A null ad is reported as a load failure, so the host is never told of success with
        // nothing to show.
        if (ad == null) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": 加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }

        // 广告加载成功，广告相关的信息在这个回调中返回。
        tapBannerAd = ad;
        // 广告交互事件监听
        ad.setBannerInteractionListener(this);
        // 广告视图
        bannerView = ad.getBannerView();

        // Bidding type 1 reports a price before success. bid_price from the ad's extra info is
        // sent as text, so {bid_price=35} sends "35", and "0" is used when the map or the key is
        // missing.
        if (getBiddingType() == 1) {
            //bidding广告价格
            String bidPrice = "0";
            Map<String, Object> mediaExtraInfo = ad.getMediaExtraInfo();
            if (mediaExtraInfo != null) {
                Object temp = mediaExtraInfo.get("bid_price");
                if (temp != null) bidPrice = String.valueOf(temp);
            }
            callLoadBiddingSuccess(new BidPrice(bidPrice));
        }

        // Reached for every non-null ad, after any bidding price has been reported.
        callLoadSuccess();
    }

    /**
     * Only logged; the host's show event is tied to onAdValidShow below.
     */
    @Override
    public void onAdShow() {
        LogFactory.getLogger().i(TAG, () -> "onAdShow");
    }

    @Override
    public void onAdValidShow() {
        //Banner广告展现
        LogFactory.getLogger().i(TAG, () -> "onAdValidShow");
        callBannerAdShow();
    }

    @Override
    public void onAdClick() {
        //Banner广告点击
        LogFactory.getLogger().i(TAG, () -> "onAdClick");
        callBannerAdClick();
    }

    @Override
    public void onAdClose() {
        LogFactory.getLogger().i(TAG, () -> "onAdClose");
        // Relays the close to the host; the ad and view references are kept until destroyAd
        // releases them.
        callBannerAdClosed();
    }
}
