/*
 * Holds a layer's animatable transform properties: anchor, position, rotation, scale, opacity and
 * two optional skew tracks. createNode turns them into an AnimatableTransform node. The factory
 * produces no drawable content of its own.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

import androidx.annotation.Nullable;

public final class ShapeContentFactory implements ContentCreator {

    public final PointAnimatableValue anchor;
    public final AnimatablePointValue<PointF, PointF> position;
    public final FloatPairTrack rotation;
    public final ScaleAnimatable scale;
    public final OpacityAnimatable opacity;
    @Nullable
    public final ScaleAnimatable skew;
    @Nullable
    public final ScaleAnimatable skewAngle;

    /**
     * Fills every track with a fresh default value, including the nullable skew ones. Anchor and
     * position get separate PointAnimatableValue instances.
     */
    public ShapeContentFactory(){
        this(new PointAnimatableValue(), new PointAnimatableValue(),
                new FloatPairTrack(), new ScaleAnimatable(), new OpacityAnimatable(),
                new ScaleAnimatable(), new ScaleAnimatable());
    }

    public ShapeContentFactory(
            PointAnimatableValue anchor,
            AnimatablePointValue<PointF, PointF> position,
            FloatPairTrack rotation,
            ScaleAnimatable scale,
            OpacityAnimatable opacity,
            @Nullable ScaleAnimatable skew,
            @Nullable ScaleAnimatable skewAngle) {
        this.anchor = anchor;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.opacity = opacity;
        this.skew = skew;
        this.skewAngle = skewAngle;
    }

    /**
     * Always returns null, so this object adds nothing when content is requested; its data is
     * reached only through createNode and the getters.
     */
    @Nullable
    @Override
    public final Content createContent(DrawableHost drawableHost, AnimationContainer layer) {
        return null;
    }

    /**
     * Each call builds a new AnimatableTransform from this object.
     */
    public final AnimatableTransform createNode() {
        return new AnimatableTransform(this);
    }

    public final PointAnimatableValue getAnchor() {
        return anchor;
    }

    @Nullable
    public final ScaleAnimatable getSkewAngle() {
        return skewAngle;
    }

    public final OpacityAnimatable getOpacity() {
        return opacity;
    }

    public final AnimatablePointValue<PointF, PointF> getPosition() {
        return position;
    }

    public final ScaleAnimatable getScale() {
        return scale;
    }

    public final FloatPairTrack getRotation() {
        return rotation;
    }

    @Nullable
    public final ScaleAnimatable getSkew() {
        return skew;
    }
}
