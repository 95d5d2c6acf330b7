package com.tapsdk.tapad.model.entities;

/** The ad mark shown on an ad: its image, or its text. */
public class LogoInfo {
    public int type;
    public String text;
    public ImageInfo imageInfo;
}
