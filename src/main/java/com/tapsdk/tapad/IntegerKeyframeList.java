/*
 * Keyframe list for integers whose createDataSource wraps the stored keyframes in an
 * IntegerKeyframeEvaluator.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;

public final class IntegerKeyframeList extends KeyframeList<Integer, Integer> {
    public IntegerKeyframeList(ArrayList keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation<Integer, Integer> createDataSource() {
        return new IntegerKeyframeEvaluator(keyframes);
    }
}
