package com.tapsdk.tapad.model.entities;

/** How an ad is laid out: orientation 1 is landscape; styleType 1 the image splash; feedStyle the feed template. */
public class RenderStyles {
    public int orientation;
    public int styleType;
    /** After an APK download: 1 install at once, 2 keep it as an uninstalled ad, 3 both (AdInstallHelper). */
    public int renderType;
    public String feedStyle;
}
