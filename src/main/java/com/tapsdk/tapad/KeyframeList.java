/*
 * Base holder for an animated value's keyframes: either one static keyframe wrapping a single
 * value, or a supplied list.
 */
package com.tapsdk.tapad;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class KeyframeList<V, O> implements AnimatedValue<V, O> {
  public final List<ValueKeyframe<V>> keyframes;

  public KeyframeList(V value) {
    this(Collections.singletonList(new ValueKeyframe<>(value)));
  }

  public KeyframeList(List<ValueKeyframe<V>> keyframes) {
    this.keyframes = keyframes;
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    // An empty list yields an empty string rather than "values=[]".
    if (!keyframes.isEmpty()) {
      sb.append("values=").append(Arrays.toString(keyframes.toArray()));
    }
    return sb.toString();
  }
}
