/*
 * Draws a list of DrawCommand shapes on each onDraw pass. Each coordinate is either a fraction of
 * the view size or a pixel value. Angles come from ValueRef objects resolved against the values
 * map. animateTo fills that map through ValueAnimators, and each frame stores the new value and
 * invalidates the view. All commands are drawn into one offscreen layer, so the CLEAR-mode paints
 * erase earlier shapes to transparency within that layer only. The layer is then composited back.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CanvasView extends View {

    /**
     * type selects the shape in onDraw. x and y are always the first point. For rectangles, x2 and
     * y2 are width and height, but for triangles they are the second vertex. startAngle and
     * sweepAngle are read only by arc types, and x3, y3 only by the triangle.
     */
    public static final class DrawCommand {
        public final int type;
        public final float x, y;
        public final float radius;
        public final float x2, y2;
        public final int color;
        public final float strokeWidth;
        public ValueRef startAngle;
        public ValueRef sweepAngle;
        public float x3, y3;

        public DrawCommand(int type, float x, float y, float radius,
                           float x2, float y2, int color, float strokeWidth) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.x2 = x2;
            this.y2 = y2;
            this.color = color;
            this.strokeWidth = strokeWidth;
        }
    }

    /**
     * Resolves to value when varName is null, otherwise to the variable's current value * scale +
     * offset.
     */
    public static final class ValueRef {
        public String varName;
        public float value;
        public float scale = 1.0f;
        public float offset = 0.0f;
    }

    /**
     * Raw collections: elements must hold only DrawCommand objects, because onDraw casts each one.
     * values maps variable names to Float, and animators maps each variable to its single running
     * ValueAnimator.
     */
    public final ArrayList elements = new ArrayList();
    public final HashMap values = new HashMap();
    public final HashMap animators = new HashMap();

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The two clear paints use PorterDuff CLEAR, so anything they cover becomes transparent pixels
     * in the layer instead of being painted.
     */
    public final Paint fillClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokeClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * bounds and path are reused on every draw to avoid allocating objects inside onDraw.
     */
    public final RectF bounds = new RectF();
    public final Path path = new Path();

    public CanvasView(Context context) {
        super(context);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillClearPaint.setStyle(Paint.Style.FILL);
        fillClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokeClearPaint.setStyle(Paint.Style.STROKE);
        // A BUTT cap keeps the erased stroke ending exactly at the arc's start and sweep angles,
        // without caps extending past them.
        strokeClearPaint.setStrokeCap(Paint.Cap.BUTT);
        strokeClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void updateValue(String varName, ValueAnimator anim) {
        // Called for each animation frame. It stores the frame's value and schedules a redraw so
        // arcs pick up the new angle.
        values.put(varName, (Float) anim.getAnimatedValue());
        invalidate();
    }

    public static float resolveDimension(float raw, int measuredSize) {
        // A value from 0 to 1 inclusive is a fraction of measuredSize; anything else is pixels.
        // With a width of 400, 0.5 gives 200 and 1.0 gives 400, but 1.5 stays 1.5 px and -0.5
        // stays -0.5 px.
        return (raw >= 0 && raw <= 1.0f) ? raw * measuredSize : raw;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // From attachment on, the view renders through a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops updates from reaching a detached view. values is kept, so a
        // later animateTo starts from the last stored value.
        for (ValueAnimator animator : (Collection<ValueAnimator>) animators.values()) animator.cancel();
        animators.clear();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth(), h = getHeight();
        // Nothing is drawn before layout gives a non-zero size, or when there are no commands.
        if (w == 0 || h == 0) return;

        if (elements.isEmpty()) return;

        // The offscreen layer confines the clear commands to this view's own drawing. Commands
        // draw in list order, so a clear erases only shapes listed before it.
        int saveCount = canvas.saveLayer(0, 0, w, h, null);

        for (Object obj : elements) {
            DrawCommand cmd = (DrawCommand) obj;
            float cx = resolveDimension(cmd.x, w);
            float cy = resolveDimension(cmd.y, h);

            switch (cmd.type) {
                case 3:  // fillCircle
                    fillPaint.setColor(cmd.color);
                    // Circle radii scale against the shorter side. For a 400x200 view, a radius of
                    // 0.25 gives 50 px.
                    canvas.drawCircle(cx, cy, resolveDimension(cmd.radius, Math.min(w, h)), fillPaint);
                    break;
                case 7:  // strokeCircle
                    strokePaint.setColor(cmd.color);
                    strokePaint.setStrokeWidth(cmd.strokeWidth);
                    canvas.drawCircle(cx, cy, resolveDimension(cmd.radius, Math.min(w, h)), strokePaint);
                    break;
                case 1:  // fillRect
                    fillPaint.setColor(cmd.color);
                    // x2 and y2 are offsets from the resolved corner. With x = 0.1, x2 = 0.5 and
                    // width 400, the rectangle spans from 40 to 240.
                    canvas.drawRect(cx, cy,
                            cx + resolveDimension(cmd.x2, w),
                            cy + resolveDimension(cmd.y2, h),
                            fillPaint);
                    break;
                case 6:  // strokeRect
                    strokePaint.setColor(cmd.color);
                    strokePaint.setStrokeWidth(cmd.strokeWidth);
                    canvas.drawRect(cx, cy,
                            cx + resolveDimension(cmd.x2, w),
                            cy + resolveDimension(cmd.y2, h),
                            strokePaint);
                    break;
                case 5:  // fillArc (包含 startAngle/sweepAngle 的完整圆弧/扇形)
                {
                    fillPaint.setColor(cmd.color);
                    int r = Math.min(w, h);
                    float arcR = resolveDimension(cmd.radius, r);
                    bounds.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
                    float sa = resolveValue(cmd.startAngle);
                    float sweep = resolveValue(cmd.sweepAngle);
                    // useCenter true draws a filled wedge. Angles are not shifted here, so 0° lies
                    // at 3 o'clock, following Canvas convention.
                    canvas.drawArc(bounds, sa, sweep, true, fillPaint);
                    break;
                }
                case 4:  // strokeArc (包含 startAngle/sweepAngle 的无填充圆弧)
                {
                    strokePaint.setColor(cmd.color);
                    int r = Math.min(w, h);
                    float arcR = resolveDimension(cmd.radius, r);
                    // Unlike strokeCircle, this stroke width passes through resolveDimension, so
                    // 0.1 on a 300 px short side means 30 px.
                    strokePaint.setStrokeWidth(resolveDimension(cmd.strokeWidth, r));
                    bounds.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
                    float sa = resolveValue(cmd.startAngle);
                    float sweep = resolveValue(cmd.sweepAngle);
                    // Subtracting 90 moves 0° to 12 o'clock. For example, startAngle 0 with sweep
                    // 90 draws from the top round to the right side.
                    canvas.drawArc(bounds, sa - 90, sweep, false, strokePaint);
                    break;
                }
                case 10:  // strokeArcClear (擦除圆弧描边)
                {
                    int r = Math.min(w, h);
                    float arcR = resolveDimension(cmd.radius, r);
                    strokeClearPaint.setStrokeWidth(resolveDimension(cmd.strokeWidth, r));
                    bounds.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
                    float sa = resolveValue(cmd.startAngle);
                    float sweep = resolveValue(cmd.sweepAngle);
                    // No -90 shift is applied here, so these angles start at 3 o'clock.
                    canvas.drawArc(bounds, sa, sweep, false, strokeClearPaint);
                    break;
                }
                case 9:  // fillRectClear (擦除矩形)
                    // The clear commands ignore cmd.color; they only erase.
                    canvas.drawRect(cx, cy,
                            cx + resolveDimension(cmd.x2, w),
                            cy + resolveDimension(cmd.y2, h),
                            fillClearPaint);
                    break;
                case 2:  // fillCircleClear (擦除圆形)
                    canvas.drawCircle(cx, cy, resolveDimension(cmd.radius, Math.min(w, h)), fillClearPaint);
                    break;
                case 8:  // fillTriangle (三角形)
                {
                    fillPaint.setColor(cmd.color);
                    // The second and third vertices are resolved as absolute positions, not as
                    // offsets from the first point like rectangles.
                    float r2x = resolveDimension(cmd.x2, w);
                    float r2y = resolveDimension(cmd.y2, h);
                    float r3x = resolveDimension(cmd.x3, w);
                    float r3y = resolveDimension(cmd.y3, h);
                    path.reset();
                    path.moveTo(cx, cy);
                    path.lineTo(r2x, r2y);
                    path.lineTo(r3x, r3y);
                    path.close();
                    canvas.drawPath(path, fillPaint);
                    break;
                }
            }
        }

        canvas.restoreToCount(saveCount);
    }

    public final float resolveValue(ValueRef ref) {
        if (ref == null) return 0f;
        if (ref.varName != null) {
            Float v = (Float) values.get(ref.varName);
            // A variable not yet set counts as 0, so the result is just offset. With values {"p":
            // 50} and scale 3.6, the result is 180.
            return (v != null ? v : 0f) * ref.scale + ref.offset;
        }
        return ref.value;
    }

    public final void animateTo(String varName, float targetValue, int durationMs, String easing) {
        // 取消已有动画
        ValueAnimator existing = (ValueAnimator) animators.get(varName);
        // Only one animator runs per variable. The new one starts from the currently stored value,
        // so an interrupted animation continues from where it stopped, and an unset variable
        // starts at 0.
        if (existing != null) existing.cancel();

        Float cur = (Float) values.get(varName);
        float from = (cur != null ? cur : 0f);

        ValueAnimator anim = ValueAnimator.ofFloat(from, targetValue);
        anim.setDuration(durationMs);

        BaseInterpolator interpolator;
        String e = easing != null ? easing : "linear";
        // An unknown easing string falls back to linear.
        switch (e) {
            case "ease_in":
                interpolator = new AccelerateInterpolator();
                break;
            case "ease_out":
                interpolator = new DecelerateInterpolator();
                break;
            case "ease_in_out":
                interpolator = new AccelerateDecelerateInterpolator();
                break;
            case "linear":
            default:
                interpolator = new LinearInterpolator();
                break;
        }
        anim.setInterpolator(interpolator);

        anim.addUpdateListener(anim1 -> updateValue(varName, anim1));
        // The new animator replaces the cancelled one in the map, which onDetachedFromWindow
        // relies on to stop it.
        animators.put(varName, anim);
        anim.start();
    }

}
