/*
 * Keyframe track of FloatPair values that builds a FloatPairAnimation over its keyframes; with no
 * keyframes given, it holds the pair (1, 1).
 */
package com.tapsdk.tapad;

import java.util.ArrayList;

public final class FloatPairTrack extends KeyframeList<FloatPair, FloatPair> {

  public FloatPairTrack() {
    this(new FloatPair(1.0f, 1.0f));
  }

  public FloatPairTrack(FloatPair uninterpolatedValue) {
    super(uninterpolatedValue);
  }

  public FloatPairTrack(ArrayList keyframes) {
    super(keyframes);
  }

  @Override
  public KeyframeAnimation<FloatPair, FloatPair> createAnimation() {
    return new FloatPairAnimation(keyframes);
  }
}
