/*
 * Creates float keyframe animations for the three values of a TransformData, registers them with
 * the container so they advance with it, and relays a change in any of the three to its own
 * listeners.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;

public final class TransformAnimationGroup implements ContentElement, KeyframeAnimator.UpdateListener {
  public final FloatKeyframeAnimator firstValue;
  public final FloatKeyframeAnimator secondValue;
  public final FloatKeyframeAnimator thirdValue;

  /**
   * Notified in insertion order by an index loop whenever any of the three animations changes.
   */
  public final ArrayList<KeyframeAnimator.UpdateListener> listeners = new ArrayList<>();
  public final int mode;

  public TransformAnimationGroup(AnimationContainer provider, TransformData transform) {
    mode = transform.getMode();
    firstValue = (FloatKeyframeAnimator) transform.getFirstValue().createAnimation();
    secondValue = (FloatKeyframeAnimator) transform.getSecondValue().createAnimation();
    thirdValue = (FloatKeyframeAnimator) transform.getThirdValue().createAnimation();

    // Registering with the provider lets the container drive these animations, and listening on
    // each one routes its updates to onValueChanged.
    provider.addAnimation(firstValue);
    provider.addAnimation(secondValue);
    provider.addAnimation(thirdValue);
    firstValue.addListener(this);
    secondValue.addListener(this);
    thirdValue.addListener(this);
  }

  /**
   * Left empty: this element does not use the neighbouring contents of its group.
   */
  @Override
  public final void setContents(List<ContentElement> beforeContents, List<ContentElement> afterContents) {

  }

  @Override
  public final void onValueChanged() {
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onValueChanged();
    }
  }
}
