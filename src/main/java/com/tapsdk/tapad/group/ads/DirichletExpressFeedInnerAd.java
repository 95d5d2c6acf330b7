package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.feed.FeedOption;

/** A network's loaded express feed ad, rendered by its network. */
public abstract class DirichletExpressFeedInnerAd extends DirichletInnerAd {
    public abstract void render(FeedOption option);

    public abstract void render(Activity activity, FeedOption option);
}
