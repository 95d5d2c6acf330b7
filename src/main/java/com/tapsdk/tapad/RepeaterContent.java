/*
 * Draws the contents that precede it in a layer's list several times, placing each copy with a
 * transform evaluated at its index plus an offset. absorbContent must run before getPath,
 * getBounds, draw or prependContents, because it moves those earlier contents into the
 * contentGroup they all delegate to. Copy count, offset and transform are animations registered on
 * the layer, and any change to them invalidates the drawable. Value callbacks go first to the
 * transform and otherwise to the copies or offset animation.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public final class RepeaterContent implements DrawingContent, PathContent,
    GreedyContent, KeyframeAnimation.AnimationUpdateListener, ContentGroup {
  public final Matrix matrix = new Matrix();
  public final Path path = new Path();
  public final DrawableHost lottieDrawable;
  public final AnimationContainer layer;
  public final String name;
  public final AnimatableFloatValue copies;
  public final AnimatableFloatValue offset;
  public final AnimatableTransform transform;
  public ContentGroup2 contentGroup;

  public RepeaterContent(
      DrawableHost lottieDrawable, AnimationContainer layer, RepeaterShape repeater) {
    this.lottieDrawable = lottieDrawable;
    this.layer = layer;
    name = repeater.getName();

    copies = (AnimatableFloatValue) repeater.getCopies().createAnimation();
    layer.addAnimation(copies);
    copies.addListener(this);

    offset = (AnimatableFloatValue) repeater.getOffset().createAnimation();
    layer.addAnimation(offset);
    offset.addListener(this);

    transform = repeater.getTransform().createAnimation();
    transform.addAnimationsToLayer(layer);
    transform.addListener(this);
  }

  @Override
  public void onValueChanged() {
    lottieDrawable.invalidateSelf();
  }

  @Override
  public void prependContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    contentGroup.prependContents(contentsBefore, contentsAfter);
  }

  @Override
  public void absorbContent(ListIterator<Content> iterator) {
    // Absorbs only once; later calls keep the group built the first time.
    if (contentGroup != null) {
      return;
    }

    // Skip everything before the repeater.
    while (iterator.hasPrevious() && iterator.previous() != this) {}

    // The loop above rewinds the iterator to this repeater, so the loop below collects only
    // contents that come earlier in the list.
    List<Content> contentsBefore = new ArrayList<>();
    while (iterator.hasPrevious()) {
      contentsBefore.add(iterator.previous());
      // Removing them from the list means the owner stops drawing them itself; they are drawn
      // through this repeater's group instead.
      iterator.remove();
    }

    // Walking backwards collected them in reverse, so reversing restores their original order.
    Collections.reverse(contentsBefore);
    contentGroup = new ContentGroup2(lottieDrawable, layer, "Repeater", contentsBefore, null);
  }

  @Override
  public Path getPath() {
    Path path = this.contentGroup.getPath();
    // The shared path is reset on every call, so the returned Path is reused and overwritten by
    // the next call.
    this.path.reset();

    float copies = this.copies.getCurrentValue();
    float offset = this.offset.getCurrentValue();
    // The copy count is truncated: 3.7 gives copies 2, 1 and 0 at progress 2+offset, 1+offset and
    // offset, and a count below 1 adds no paths.
    for (int i = (int) copies - 1; i >= 0; i--) {
      matrix.set(transform.getMatrixForProgress(i + offset));
      this.path.addPath(path, matrix);
    }

    return this.path;
  }

  @Override
  public void getBounds(RectF outBounds, Matrix parentMatrix) {
    contentGroup.getBounds(outBounds, parentMatrix);
  }

  @Override
  public <T> void addValueCallback(
      final T property, @Nullable final ValueCallback<T> callback) {
    // If the transform accepts the property, it is handled there and the copies and offset checks
    // are skipped.
    if (transform.setValueCallback(property, callback)) {
      return;
    }

    if (property == PropertyKeys.REPEAT_COPIES) {
      copies.setValueCallback((ValueCallback<Float>) callback);
    } else if (property == PropertyKeys.REPEAT_OFFSET) {
      offset.setValueCallback((ValueCallback<Float>) callback);
    }
  }

  @Override
  public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
    float copies = this.copies.getCurrentValue();
    float offset = this.offset.getCurrentValue();
    float startOpacity = transform.startOpacity.getCurrentValue() / 100f;
    float endOpacity = transform.endOpacity.getCurrentValue() / 100f;
    for (int i = (int) copies - 1; i >= 0; i--) {
      // The parent matrix is applied first and the copy's transform pre-concatenated, so each copy
      // is placed in the parent's coordinate space.
      matrix.set(parentMatrix);
      matrix.preConcat(transform.getMatrixForProgress(i + offset));
      // The fraction is index over the float count; with 4 copies, copy 2 uses 0.5 between start
      // and end opacity, then scales parentAlpha.
      float alpha = AnimationUtils.lerp(startOpacity, endOpacity, i / copies);
      int contentGroupAlpha = (int) (alpha * parentAlpha);
      contentGroup.draw(canvas, matrix, contentGroupAlpha);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void resolveKeyPath(
      KeyPath keyPath, int depth, ArrayList accumulator, KeyPath currentPartialKeyPath) {
    AnimationUtils.resolveKeyPath(keyPath, depth, accumulator, currentPartialKeyPath, this);
  }
}
