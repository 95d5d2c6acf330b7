package com.tapsdk.tapad.group.model;

import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;

/** A network's loader of Banner ads. */
public abstract class BannerAdLoadRunnable extends AdLoadRunnable<DirichletBannerInnerAd> {
}
