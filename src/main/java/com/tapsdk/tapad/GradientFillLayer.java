/*
 * Draws an animated stroke filled with a linear or radial gradient. Its colors, start point and
 * end point come from three keyframe animations built from a FeedTemplateConfig. The constructor
 * registers this layer as an update listener on each animation and adds each one to the container,
 * so they advance with the composition. On each draw, the layer computes its bounds and derives a
 * cache key from the three progress values. It then reuses or builds the matching shader, sets it
 * on the inherited paint, and lets BaseStrokeLayer stroke with it.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.collection.LongSparseArray;

public final class GradientFillLayer extends BaseStrokeLayer {

    public final GradientColorKeyframeAnimation colors;
    /**
     * Number of progress steps per animation used for cache keys: the composition duration divided
     * by 32, truncated. A duration of 640 gives 20 steps.
     */
    public final int cacheSize;
    /**
     * A value of 1 selects a linear gradient; any other value selects a radial one.
     */
    public final int gradientType;
    public final PointKeyframeAnimation startPoint;
    public final PointKeyframeAnimation endPoint;
    /**
     * Shader caches keyed by computeCacheKey. Entries are only added in this class, never removed.
     */
    public final LongSparseArray<LinearGradient> linearGradients = new LongSparseArray<>();
    public final LongSparseArray<RadialGradient> radialGradients = new LongSparseArray<>();
    public final RectF bounds = new RectF();
    public final String name;

    public GradientFillLayer(DrawableHost host, AnimationContainer container, FeedTemplateConfig config) {
        super(host, container, StrokeCapMapper.map(config.getLineCount()), StrokeJoinMapper.map(config.getMaxLineCount()), config.getLineSpacing(), config.getBodyStyle(), config.getCloseButton(), config.getImages(), config.getBackgroundImage());
        this.name = config.getTemplateId();
        this.gradientType = config.getLayoutType();
        this.cacheSize = (int) (host.getComposition().getDuration() / 32.0F);
        this.colors = (GradientColorKeyframeAnimation) config.getTitleStyle().createKeyframe();
        this.colors.addUpdateListener(this);
        container.addAnimation(this.colors);
        this.startPoint = (PointKeyframeAnimation) config.getImageStyle().createKeyframe();
        this.startPoint.addUpdateListener(this);
        container.addAnimation(this.startPoint);
        this.endPoint = (PointKeyframeAnimation) config.getLogoStyle().createKeyframe();
        this.endPoint.addUpdateListener(this);
        container.addAnimation(this.endPoint);
    }

    // Gradients are cached per combination of animation progress steps
    public final int computeCacheKey() {
        // Each progress value is rounded to one of cacheSize steps; progress 0.26 with 20 steps
        // rounds to 5. Tracing start step 5, end step 0 and color step 2: the key starts at 5 *
        // 527 = 2635, stays 2635 because the end step is zero, then becomes 2635 * 31 * 2 =
        // 163370.
        int startStep = Math.round(this.startPoint.progress * this.cacheSize);
        int endStep = Math.round(this.endPoint.progress * this.cacheSize);
        int colorStep = Math.round(this.colors.progress * this.cacheSize);
        int key;
        if (startStep != 0) {
            key = startStep * 527;
        } else {
            key = 17;
        }

        if (endStep != 0) {
            key = key * 31 * endStep;
        }

        return colorStep != 0 ? key * 31 * colorStep : key;
    }

    @Override
    public final void draw(Canvas canvas, Matrix matrix, int parentAlpha) {
        this.computeBounds(this.bounds, matrix);
        Paint paint;
        Shader shader;
        // Both branches follow the same steps: look the shader up by key, and only on a miss read
        // the current animation values and build a new shader.
        if (this.gradientType == 1) {
            paint = this.paint;
            long key = (long) this.computeCacheKey();
            LinearGradient linear = this.linearGradients.get(key);
            if (linear == null) {
                PointF start = (PointF) this.startPoint.getValue();
                PointF end = (PointF) this.endPoint.getValue();
                PathData gradient = (PathData) this.colors.getValue();
                int[] gradientColors = gradient.indices;
                float[] gradientPositions = gradient.vertices;
                // Animated points are offsets from the centre of the bounds. With bounds spanning
                // x 0..200 and start.x -50, startX is 50. Coordinates are truncated to whole
                // pixels.
                int startX = (int) (this.bounds.width() / 2.0F + this.bounds.left + start.x);
                int startY = (int) (this.bounds.height() / 2.0F + this.bounds.top + start.y);
                int endX = (int) (this.bounds.width() / 2.0F + this.bounds.left + end.x);
                int endY = (int) (this.bounds.height() / 2.0F + this.bounds.top + end.y);
                // The colors come from the value's indices array and the stop positions from its
                // vertices array. CLAMP extends the end colors past the two points.
                linear = new LinearGradient(startX, startY, endX, endY, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
                this.linearGradients.put(key, linear);
            }

            shader = linear;
        } else {
            paint = this.paint;
            long key = (long) this.computeCacheKey();
            RadialGradient radial = this.radialGradients.get(key);
            if (radial == null) {
                PointF start = (PointF) this.startPoint.getValue();
                PointF end = (PointF) this.endPoint.getValue();
                PathData gradient = (PathData) this.colors.getValue();
                int[] gradientColors = gradient.indices;
                float[] gradientPositions = gradient.vertices;
                int startX = (int) (this.bounds.width() / 2.0F + this.bounds.left + start.x);
                int startY = (int) (this.bounds.height() / 2.0F + this.bounds.top + start.y);
                int endX = (int) (this.bounds.width() / 2.0F + this.bounds.left + end.x);
                int endY = (int) (this.bounds.height() / 2.0F + this.bounds.top + end.y);
                // The radius is the distance from the start point to the end point.
                // Float.MIN_VALUE keeps it above zero, because RadialGradient rejects a radius
                // that is not positive.
                float radius = Math.max((float) Math.hypot(endX - startX, endY - startY), Float.MIN_VALUE);
                radial = new RadialGradient(startX, startY, radius, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
                this.radialGradients.put(key, radial);
            }

            shader = radial;
        }

        // The shader must be set before super.draw, which strokes with this same paint.
        paint.setShader(shader);
        super.draw(canvas, matrix, parentAlpha);
    }

    @Override
    public final String getName() {
        return this.name;
    }
}
