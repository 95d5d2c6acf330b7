/*
 * Wraps the horizontal and vertical default images from an ad response, using an empty ImageInfo
 * when either is absent so neither field is null.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

/**
 * 默认图片
 */
public final class DefaultImages {
    /**
     * 横屏默认图
     */
    public final ImageInfo horizontalDefaultImage;
    /**
     * 竖屏默认图
     */
    public final ImageInfo verticalDefaultImage;

    /**
     * Each has check decides between copying the image from the response and creating an empty
     * ImageInfo.
     */
    public DefaultImages(TapAdResp.DefaultImageObject defaultImageObject) {
        horizontalDefaultImage = defaultImageObject.hasHorizontalDefaultImage() ? new ImageInfo(defaultImageObject.getHorizontalDefaultImage()) : new ImageInfo();
        verticalDefaultImage = defaultImageObject.hasVerticalDefaultImage() ? new ImageInfo(defaultImageObject.getVerticalDefaultImage()) : new ImageInfo();
    }

    @Override
    public String toString() {
        return "DefaultImages{" +
                "horizontalDefaultImageInfo=" + horizontalDefaultImage +
                ", verticalDefaultImageInfo=" + verticalDefaultImage +
                '}';
    }
}
