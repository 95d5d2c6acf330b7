/*
 * Holds a list of path keyframes and creates a ShapeKeyframeAnimation over them, which yields Path
 * values from ShapePathData keyframes.
 */
package com.tapsdk.tapad;

import android.graphics.Path;

import java.util.ArrayList;

public final class PathKeyframeProvider extends KeyframeList<ShapePathData, Path> {

    public PathKeyframeProvider(ArrayList keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation<ShapePathData, Path> createKeyframe() {
        return new ShapeKeyframeAnimation(this.keyframes);
    }
}
