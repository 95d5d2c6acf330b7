/*
 * Wraps one GDT express native ad view, together with the loader that produced it, as an
 * aggregator feed ad. Rendering copies the aggregator's video autoplay policy onto the shared
 * loader and then renders the view. The render result reaches the caller through the loader's
 * listener in TapGDTExpressFeedAdLoadRunnable. Price, extra info, bidding win/loss notices,
 * validity and destroy are passed straight to the view.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.ads.feed.VideoOption;
import com.tapsdk.tapad.group.utils.UIUtils;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Map;

public class TapGDTExpressFeedAd extends DirichletExpressFeedInnerAd {

    /**
     * The same loader instance is shared by every view returned from one load, so a video option
     * set here is set on the loader those views share.
     */
    NativeExpressAD nativeExpressAD;
    NativeExpressADView nativeExpressADView;

    @Override
    public void render(FeedOption option) {
        // ALWAYS maps to 1, NEVER maps to the network's never value, and every other policy becomes 0.
        // The option is set on the loader before this view renders.
        int autoPlay = option.videoOption.autoPlayPolicy == VideoOption.AutoPlayPolicy.ALWAYS ? 1
                : option.videoOption.autoPlayPolicy == VideoOption.AutoPlayPolicy.NEVER
                ? com.qq.e.ads.cfg.VideoOption.AutoPlayPolicy.NEVER : 0;
        // The option must be on the loader before render() is called, or this render does not use
        // it.
        nativeExpressAD.setVideoOption(new com.qq.e.ads.cfg.VideoOption.Builder()
                .setAutoPlayPolicy(autoPlay)
                .build());
        nativeExpressADView.render();
    }

    @Override
    public void render(Activity activity, FeedOption option) {
        render(option);
    }

    TapGDTExpressFeedAd(NativeExpressAD nativeExpressAD, NativeExpressADView nativeExpressADView) {
        this.nativeExpressAD = nativeExpressAD;
        this.nativeExpressADView = nativeExpressADView;
    }

    @Override
    public void destroy() {
        // Aggregator-side cleanup runs first, then the network view is destroyed.
        super.destroy();
        nativeExpressADView.destroy();
    }

    @Override
    protected long getAAA() {
        // The eCPM reported by the view is the price this ad uses in bidding.
        return nativeExpressADView.getECPM();
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        return UIUtils.transferExtraInfo(nativeExpressADView.getExtraInfo());
    }

    @Override
    public void innerLoss(long lossEcpm, String winAdnId, String adnIdList) {
        // The loss map is built by Utils from the losing price, the winning network id and the
        // network id list.
        nativeExpressADView.sendLossNotification(Utils.getLossMap(lossEcpm, winAdnId, adnIdList));
    }

    @Override
    public void innerWin(long lossEcpm, long secondPrice, String winAdnId) {
        // Only the price and the second price go into the win map; winAdnId is not included.
        nativeExpressADView.sendWinNotification(Utils.getWinMap(lossEcpm, secondPrice));
    }

    @Override
    public boolean isValid() {
        return nativeExpressADView.isValid();
    }
}
