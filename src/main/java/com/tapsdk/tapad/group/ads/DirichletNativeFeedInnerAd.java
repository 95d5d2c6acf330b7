package com.tapsdk.tapad.group.ads;

/** A network's loaded native feed ad. */
public abstract class DirichletNativeFeedInnerAd extends DirichletInnerAd {
}
