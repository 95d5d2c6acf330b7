/*
 * Tracks a progress value across a list of keyframes, finds the keyframe containing it and asks
 * subclasses, through interpolateValue, for the value at that point. setProgress clamps progress
 * to the keyframes' range and notifies listeners only when it changes. getCurrentValue looks up
 * the current keyframe, caching it, and feeds that keyframe's interpolator with the linear
 * progress inside it.
 */
package com.tapsdk.tapad;

import android.animation.TimeInterpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class KeyframeAnimation<K, A> {

    public float progress = 0f;
    public final ArrayList listeners;
    public final List<? extends Keyframe<K>> keyframes;
    public boolean isDiscrete;
    @Nullable
    public Keyframe<K> cachedKeyframe;
    @Nullable
    public ValueCallback2<A> valueCallback;

    public KeyframeAnimation(List<? extends Keyframe<K>> list) {
        isDiscrete = false;
        listeners = new ArrayList();
        keyframes = list;
    }

    public abstract A interpolateValue(Keyframe<K> keyframe, float f);

    @FloatRange(
        from = 0.0D,
        to = 1.0D
    )
    public float getEndProgress() {
        return keyframes.isEmpty() ? 1.0F : keyframes.get(keyframes.size() - 1).getEndProgress();
    }

    /**
     * Progress 0.75 in a keyframe spanning 0.5 to 1.0 gives 0.5; discrete animations and keyframes
     * without an interpolator report 0.
     */
    public final float getLinearCurrentKeyframeProgress() {
        if (isDiscrete) {
            return 0.0F;
        }
        Keyframe<K> currentKeyframe = getCurrentKeyframe();
        if (currentKeyframe.interpolator == null) {
            return 0.0F;
        }
        return (progress - currentKeyframe.getStartProgress()) / (currentKeyframe.getEndProgress() - currentKeyframe.getStartProgress());
    }

    public A getCurrentValue() {
        Keyframe<K> currentKeyframe = getCurrentKeyframe();
        TimeInterpolator timeInterpolator = getCurrentKeyframe().interpolator;
        return interpolateValue(currentKeyframe, timeInterpolator == null ? 0.0F : timeInterpolator.getInterpolation(getLinearCurrentKeyframeProgress()));
    }

    /**
     * Needs at least one keyframe. A cached keyframe is reused while progress stays in its
     * half-open span. Otherwise the last keyframe is taken whenever progress is at or after its
     * start, which also covers progress equal to its end. Earlier progress is searched backwards:
     * with spans 0 to 0.5 and 0.5 to 1.0, progress 0.3 stops at the first, and if no span matches,
     * the loop ends on the first keyframe.
     */
    public final Keyframe<K> getCurrentKeyframe() {
        if (cachedKeyframe != null && progress >= cachedKeyframe.getStartProgress() && progress < cachedKeyframe.getEndProgress()) {
            return cachedKeyframe;
        }
        Keyframe<K> keyframe = keyframes.get(keyframes.size() - 1);
        if (progress < keyframe.getStartProgress()) {
            for (int i = keyframes.size() - 1; i >= 0; i--) {
                keyframe = keyframes.get(i);
                if (progress >= keyframe.getStartProgress() && progress < keyframe.getEndProgress()) {
                    break;
                }
            }
        }
        cachedKeyframe = keyframe;
        return keyframe;
    }

    public final void addListener(AnimationUpdateListener animationUpdateListener) {
        listeners.add(animationUpdateListener);
    }

    public final float getProgress() {
        return progress;
    }

    public void setProgress(@FloatRange(
        from = 0.0D,
        to = 1.0D
    ) float f) {
        // With keyframes covering 0.2 to 0.8, a request for 0.9 stores 0.8 and one for 0.1 stores
        // 0.2.
        if (f < (keyframes.isEmpty() ? 0.0F : keyframes.get(0).getStartProgress())) {
            f = keyframes.isEmpty() ? 0.0F : keyframes.get(0).getStartProgress();
        } else if (f > getEndProgress()) {
            f = getEndProgress();
        }
        if (f == progress) {
            return;
        }
        progress = f;
        notifyListeners();
    }

    public final void setValueCallback(@Nullable ValueCallback2<A> valueCallback2) {
        valueCallback = valueCallback2;
    }

    public void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            ((AnimationUpdateListener) listeners.get(i)).onValueChanged();
        }
    }

    public interface AnimationUpdateListener {
        void onValueChanged();
    }
}
