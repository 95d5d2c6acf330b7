/*
 * Models an animation with no keyframes whose value always comes from its value callback. Progress
 * ends at 1, and interpolation returns the callback's current value. Listeners are notified only
 * while a callback is set.
 */
package com.tapsdk.tapad;

import java.util.Collections;

public final class CallbackKeyframeAnimation<K, A> extends KeyframeAnimation<K, A> {

    public CallbackKeyframeAnimation(ValueCallback2<A> valueCallback) {
        super(Collections.<Keyframe<K>>emptyList());
        setValueCallback(valueCallback);
    }

    @Override
    public final A interpolateValue(Keyframe<K> keyframe, float keyframeProgress) {
        return getCurrentValue();
    }

    @Override
    public final float getEndProgress() {
        return 1f;
    }

    @Override
    public final A getCurrentValue() {
        return valueCallback.a(null, null);
    }

    @Override
    public final void notifyListeners() {
        if (valueCallback != null) {
            super.notifyListeners();
        }
    }
}
