package com.tapsdk.tapad.group.ads.feed;

/** How a feed ad is rendered. */
public class FeedOption {
    public VideoOption videoOption = new VideoOption();
    public int expressWidth;
    public int expressHeight;
}
