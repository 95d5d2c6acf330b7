/*
 * Network interstitials extend this and implement innerShow, which DirichletInterstitialAd.show
 * calls.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

/** A network's loaded interstitial. */
public abstract class DirichletInterstitialInnerAd extends DirichletInnerAd {
    protected abstract void innerShow(Activity activity);
}
