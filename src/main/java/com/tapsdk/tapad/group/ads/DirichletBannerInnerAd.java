package com.tapsdk.tapad.group.ads;

import android.view.View;

/** A network's loaded banner: its view goes into the media's container. */
public abstract class DirichletBannerInnerAd extends DirichletInnerAd {
    public abstract View getBannerView();
}
