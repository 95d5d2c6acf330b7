/*
 * Produces integer values for a keyframe animation. A keyframe missing its start or end fails, a
 * registered value callback may supply the value, and otherwise the start and end are interpolated
 * by the progress f.
 */
package com.tapsdk.tapad;

import java.util.List;

public final class IntegerKeyframeEvaluator extends KeyframeAnimationBase {
    public IntegerKeyframeEvaluator(List list) {
        super(list);
    }

    @Override
    public final Object evaluate(AnimationKeyframe keyframe, float f) {
        Object startValue = keyframe.startValue;
        if (startValue == null || keyframe.endValue == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }
        // Both values must be Integer, or the casts throw ClassCastException.
        Integer start = (Integer) startValue;
        int i1 = start;
        Integer end = (Integer) keyframe.endValue;
        int i = end;
        KeyframeValueCallback<Integer> valueCallback = this.valueCallback;
        if (valueCallback != null) {
            currentKeyframeProgress();
            // A null from the callback falls through to interpolation.
            Integer value = (Integer) valueCallback.getValue(start, end);
            if (value != null) {
                return value;
            }
        }
        return Interpolation.lerp(f, i1, i);
    }
}
