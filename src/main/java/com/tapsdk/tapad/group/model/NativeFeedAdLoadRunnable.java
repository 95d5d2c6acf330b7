package com.tapsdk.tapad.group.model;

import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;

/** A network's loader of NativeFeed ads. */
public abstract class NativeFeedAdLoadRunnable extends AdLoadRunnable<DirichletNativeFeedInnerAd> {
}
