/*
 * Holds a rectangle's name, animatable position and size, and hidden flag, and turns them into
 * drawable content by handing itself to a new ShapeContent along with the host and layer.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

public final class RectangleShape implements ContentCreator {

    public final String name;
    public final AnimatablePointValue<PointF, PointF> position;
    public final AnimatableSize size;
    public final boolean hidden;

    public RectangleShape(String name, AnimatablePointValue<PointF, PointF> position, AnimatableSize size, boolean hidden) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.hidden = hidden;
    }

    /**
     * Each call builds a fresh ShapeContent; nothing is cached here.
     */
    @Override
    public final Content createContent(DrawableHost drawableHost, BaseLayer baseLayer) {
        return new ShapeContent(drawableHost, baseLayer, this);
    }

    public final String getName() {
        return name;
    }

    public final AnimatablePointValue<PointF, PointF> getPosition() {
        return position;
    }

    public final AnimatableSize getSize() {
        return size;
    }
}
