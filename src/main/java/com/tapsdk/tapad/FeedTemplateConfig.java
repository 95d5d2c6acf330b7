/*
 * Immutable holder of a feed template's layout type, text-line settings and styling values,
 * exposed both as public final fields and through matching getters. As a ContentCreator it also
 * supplies its own renderer: createRenderer builds a GradientFillLayer from the two arguments and
 * this config, so that layer reads its settings from here.
 */
package com.tapsdk.tapad;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class FeedTemplateConfig implements ContentCreator {
    public final String templateId;
    public final int layoutType;
    public final KeyframePathFactory titleStyle;
    public final OpacityAnimatable bodyStyle;
    public final AnimatableSize imageStyle;
    public final AnimatableSize logoStyle;
    public final ScaleAnimatable closeButton;
    public final int lineCount;
    public final int maxLineCount;
    public final float lineSpacing;
    public final List<ScaleAnimatable> images;
    /**
     * May be null, as the annotation marks; getBackgroundImage passes it through unchanged, so
     * callers must handle null.
     */
    public final @Nullable ScaleAnimatable backgroundImage;

    public FeedTemplateConfig(
            String templateId,
            int layoutType,
            KeyframePathFactory titleStyle,
            OpacityAnimatable bodyStyle,
            AnimatableSize imageStyle,
            AnimatableSize logoStyle,
            ScaleAnimatable closeButton,
            int lineCount,
            int maxLineCount,
            float lineSpacing,
            ArrayList images,
            @Nullable ScaleAnimatable backgroundImage
    ) {
        this.templateId = templateId;
        this.layoutType = layoutType;
        this.titleStyle = titleStyle;
        this.bodyStyle = bodyStyle;
        this.imageStyle = imageStyle;
        this.logoStyle = logoStyle;
        this.closeButton = closeButton;
        this.lineCount = lineCount;
        this.maxLineCount = maxLineCount;
        this.lineSpacing = lineSpacing;
        // The list is stored as passed, a raw ArrayList typed as List<ScaleAnimatable>, so its
        // elements are not checked here and later changes by the caller show through getImages.
        this.images = images;
        this.backgroundImage = backgroundImage;
    }

    // Getters
    public String getTemplateId() { return templateId; }
    public int getLayoutType() { return layoutType; }
    public KeyframePathFactory getTitleStyle() { return titleStyle; }
    public OpacityAnimatable getBodyStyle() { return bodyStyle; }
    public AnimatableSize getImageStyle() { return imageStyle; }
    public AnimatableSize getLogoStyle() { return logoStyle; }
    public ScaleAnimatable getCloseButton() { return closeButton; }
    public int getLineCount() { return lineCount; }
    public int getMaxLineCount() { return maxLineCount; }
    public float getLineSpacing() { return lineSpacing; }
    public List<ScaleAnimatable> getImages() { return images; }
    public @Nullable ScaleAnimatable getBackgroundImage() { return backgroundImage; }

    @Override
    public Content createRenderer(DrawableHost oppositeDrawable, AnimationContainer baseLayer) {
        // A new layer is built on every call, and this config is handed to it by reference rather
        // than copied.
        return new GradientFillLayer(oppositeDrawable, baseLayer, this);
    }
}
