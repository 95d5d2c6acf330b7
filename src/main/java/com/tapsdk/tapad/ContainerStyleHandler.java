/*
 * Applies string attributes from a template to a FrameLayout container. Shared attributes go
 * through PropertyApplier.applyCommon first, and only names it does not handle reach the
 * container-specific cases. The display density, read once at construction, converts dp amounts to
 * pixels for the height animation. That animation changes the view's height and top margin
 * together over a 300 ms ValueAnimator.
 */
package com.tapsdk.tapad;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

public final class ContainerStyleHandler extends PropertyApplier<FrameLayout, Object> {

    /**
     * Display density captured at construction and used to turn dp amounts from attributes into
     * pixels.
     */
    public final float density;

    public ContainerStyleHandler(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public final String getName() {
        return "container";
    }

    public final void applyAttribute(FrameLayout view, String localName, String value) {
        // A true result from applyCommon means it consumed the attribute, so the switch runs only
        // for names it did not recognise. Names that match no case in the switch are ignored.
        if (!PropertyApplier.applyCommon(view, localName, value, density)) {
            switch (localName) {
                case "clipChildren":
                    // Only the exact strings "true" or "1" enable clipping. Anything else,
                    // including null, turns off both child clipping and padding clipping.
                    boolean clip = "true".equals(value) || "1".equals(value);
                    view.setClipChildren(clip);
                    view.setClipToPadding(clip);
                    break;
                case "animateLayoutChanges":
                    if (!"true".equals(value) && !"1".equals(value)) {
                        // Clearing the transition stops automatic layout animations. Each enabling
                        // call installs a fresh LayoutTransition.
                        view.setLayoutTransition(null);
                    } else {
                        view.setLayoutTransition(new LayoutTransition());
                    }
                    break;
                case "height_animate":
                    this.animateHeight(view, value);
            }
        }
    }

    /**
     * Parses value as a signed dp amount: positive grows the view and negative shrinks it. With a
     * delta of 40 px, a view 100 px tall with top margin 60 grows to 140 px while its margin drops
     * to 20. Null, empty or non-numeric values do nothing.
     */
    public final void animateHeight(final FrameLayout view, String value) {
        if (value != null && !value.isEmpty()) {
            try {
                float amount = Float.parseFloat(value);
                int delta = PropertyApplier.dpToPx(Math.abs(amount), this.density);
                boolean grow = amount > 0.0F;
                final int startHeight = view.getHeight();
                // A view that has not been laid out yet reports height 0, so nothing animates
                // until it has a real size.
                if (startHeight > 0) {
                    int targetHeight;
                    if (grow) {
                        targetHeight = startHeight + delta;
                    } else {
                        targetHeight = startHeight - delta;
                    }

                    // Shrinking by more than the current height stops at 0 instead of going
                    // negative.
                    if (targetHeight < 0) {
                        targetHeight = 0;
                    }

                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    int topMargin;
                    // Only FrameLayout.LayoutParams carry a top margin here. Other params start
                    // from margin 0 and never get a margin written back.
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        topMargin = ((FrameLayout.LayoutParams) layoutParams).topMargin;
                    } else {
                        topMargin = 0;
                    }

                    // Growing moves the view up, shrinking moves it down
                    int targetMargin;
                    if (grow) {
                        targetMargin = topMargin - delta;
                    } else {
                        targetMargin = topMargin + delta;
                    }

                    // Growing by more than the current margin clamps the margin at 0. The height
                    // still grows by the full delta, but the view moves up by less.
                    if (targetMargin < 0) {
                        targetMargin = 0;
                    }

                    final int endHeight = targetHeight;
                    final int startMargin = topMargin;
                    final int endMargin = targetMargin;
                    ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                    animator.setDuration(300L);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float fraction = (Float) animation.getAnimatedValue();
                            // Both values interpolate linearly between the captured start and end
                            // using the eased 0..1 fraction. At fraction 0.5, a change from 100 to
                            // 140 px gives 120 px.
                            int margin = (int) ((endMargin - startMargin) * fraction + (float) startMargin);
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.height = (int) ((endHeight - startHeight) * fraction + startHeight);
                            if (params instanceof FrameLayout.LayoutParams) {
                                ((FrameLayout.LayoutParams) params).topMargin = margin;
                            }

                            // Setting the params again is what requests a new layout on every
                            // frame.
                            view.setLayoutParams(params);
                        }
                    });
                    animator.start();
                }
            } catch (NumberFormatException e) {

            }

        }
    }

    @Override
    public final int getType() {
        return 0;
    }
}
