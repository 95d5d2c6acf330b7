/*
 * Holds a named list of child ContentCreator shapes and, when asked for a renderer, wraps itself
 * in a ContentGroup2 bound to the given host and container.
 */
package com.tapsdk.tapad;

import java.util.Arrays;
import java.util.List;

public final class ShapeGroup implements ContentCreator {
    public final List<ContentCreator> shapes;
    public final String name;

    public ShapeGroup(List<ContentCreator> shapes, String name) {
        this.name = name;
        // The caller's list is stored as is, so later changes to it show up through getShapes and
        // the renderer.
        this.shapes = shapes;
    }

    public String getName() {
        return this.name;
    }

    public List<ContentCreator> getShapes() {
        return this.shapes;
    }

    @Override
    public Content createRenderer(DrawableHost drawableHost, AnimationContainer animationContainer) {
        return new ContentGroup2(drawableHost, animationContainer, this);
    }

    @Override
    public String toString() {
        return "ShapeGroup{name='" + this.name + "' Shapes: " + Arrays.toString(this.shapes.toArray()) + "}";
    }
}
