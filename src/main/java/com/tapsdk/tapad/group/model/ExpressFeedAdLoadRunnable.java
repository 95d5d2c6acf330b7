package com.tapsdk.tapad.group.model;

import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;

/** A network's loader of ExpressFeed ads. */
public abstract class ExpressFeedAdLoadRunnable extends AdLoadRunnable<DirichletExpressFeedInnerAd> {
}
