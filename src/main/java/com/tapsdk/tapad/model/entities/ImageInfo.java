package com.tapsdk.tapad.model.entities;

/** One image of an ad's material (size in pixels). */
public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;

    public ImageInfo() {
    }

    ImageInfo(TapAdResp.ImageInfo image) {
        this.imageUrl = image.getUrl();
        this.width = image.getWidth();
        this.height = image.getHeight();
    }
}
