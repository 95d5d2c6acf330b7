/*
 * Loads image URLs into ImageViews through Glide and stores the requested URL in a view tag, so a
 * repeat request for a URL already displayed is skipped.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import imageoptions.ImageOptions;

public final class ImageLoadUtils {
    public static final int IMAGE_URL_TAG_KEY = R.id.tapad_tag_image_url;

    static {
        // 预先初始化图片请求配置
        ImageOptions.defaultOptions();
        ImageOptions.baseOptions();
    }

    public static void loadImage(@NonNull ImageView imageView, String imgUrl) {
        // A null or empty URL clears both the tag and any image Glide has shown or is loading for
        // the view.
        if (TextUtils.isEmpty(imgUrl)) {
            imageView.setTag(IMAGE_URL_TAG_KEY, null);
            Glide.with(imageView).clear(imageView);
            return;
        }

        // 检查是否已经设置过相同的图片URL
        Object currentUrl = imageView.getTag(IMAGE_URL_TAG_KEY);
        // Skipped only when the tag matches and a drawable is present; if an earlier load left no
        // drawable, the same URL is requested again.
        if (currentUrl instanceof String && imgUrl.equals(currentUrl) && imageView.getDrawable() != null) {
            // URL相同且图片已显示，无需重新加载（加载失败时重新请求）
            return;
        }

        // 设置新的URL标签
        imageView.setTag(IMAGE_URL_TAG_KEY, imgUrl);

        Glide.with(imageView)
                .load(imgUrl)
                .h()
                .into(imageView);
    }

    public static void loadImageWithTransform(@NonNull ImageView imageView, String imgUrl, @NonNull BlurTransformation transform) {
        if (TextUtils.isEmpty(imgUrl)) {
            imageView.setTag(IMAGE_URL_TAG_KEY, null);
            Glide.with(imageView).clear(imageView);
            return;
        }

        // 检查是否已经设置过相同的图片URL（带变换）
        String transformTag = imgUrl + "#transform";
        Object currentUrl = imageView.getTag(IMAGE_URL_TAG_KEY);
        if (currentUrl instanceof String && transformTag.equals(currentUrl) && imageView.getDrawable() != null) {
            // URL相同且图片已显示，无需重新加载（加载失败时重新请求）
            return;
        }

        // 设置新的URL标签
        imageView.setTag(IMAGE_URL_TAG_KEY, transformTag);

        Glide.with(imageView)
                .load(imgUrl)
                .a(ImageOptions.ofTransform(transform))
                .h()
                .into(imageView);
    }
}
