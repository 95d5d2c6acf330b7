package com.tapsdk.tapad.lib_gdtadapter;

import android.view.View;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;

/** Wraps the loaded unified banner; its view is the banner. Events come through the loader's listener. */
public class TapGDTBannerInnerAd extends DirichletBannerInnerAd {
    UnifiedBannerView bannerView;

    TapGDTBannerInnerAd(UnifiedBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void destroy() {
        super.destroy();
        bannerView.destroy();
    }

    @Override
    public boolean isValid() {
        return bannerView.isValid();
    }
}
