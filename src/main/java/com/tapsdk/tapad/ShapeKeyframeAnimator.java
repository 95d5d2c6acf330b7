/*
 * Keyframe list of ShapeData whose createAnimatable wraps the same keyframes in a
 * ShapeDataKeyframe.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;

public final class ShapeKeyframeAnimator extends KeyframeList<ShapeData, ShapeData> {
  public ShapeKeyframeAnimator(ArrayList keyframes) {
    super(keyframes);
  }

  @Override public ShapeDataKeyframe createAnimatable() {
    return new ShapeDataKeyframe(keyframes);
  }
}
