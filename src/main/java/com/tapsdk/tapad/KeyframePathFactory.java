/*
 * A keyframe list of path shapes whose animation is a PathDataKeyframeAnimation over the same
 * keyframes.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;

public final class KeyframePathFactory extends KeyframeList<PathData, PathData> {
    public KeyframePathFactory(ArrayList arrayList) {
        super(arrayList);
    }

    @Override
    public final KeyframeAnimation<PathData, PathData> createAnimation() {
        return new PathDataKeyframeAnimation(this.keyframes);
    }
}
