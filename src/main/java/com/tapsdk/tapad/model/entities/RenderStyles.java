package com.tapsdk.tapad.model.entities;

/** How an ad is laid out: orientation 1 is landscape; styleType 1 the image splash; feedStyle the feed template. */
public class RenderStyles {
    public int orientation;
    public int styleType;
    public String feedStyle;
}
