/*
 * Builds an Android Path for an animated star or regular polygon from keyframed point count,
 * position, rotation, radii and roundness values. The constructor creates one animation per shape
 * property, registers each with the layer and subscribes to its updates. Any update clears the
 * cached path and asks the drawable to redraw. getPath rebuilds the path lazily, choosing the star
 * or polygon builder from the type's ordinal, then applies the trim group found by setContents.
 * Value callbacks override single animated properties by key, and key path resolution is delegated
 * to a shared helper.
 */
package com.tapsdk.tapad;

import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PolystarContent implements PathContent, KeyframeAnimation.AnimationUpdateListener, ContentGroup {

    public final String name;
    public final DrawableHost drawable;
    /**
     * Reused on every rebuild: getPath resets and refills it, so callers always receive this same
     * instance.
     */
    public final Path path = new Path();

    /**
     * Compared with 1 to decide whether inner radius and roundness exist, and mapped to an ordinal
     * in getPath to choose star or polygon drawing.
     */
    public final int type;
    public final AnimatableFloatValue pointCount;
    public final KeyframeAnimation<?, PointF> position;
    public final AnimatableFloatValue rotation;
    public final AnimatableFloatValue outerRadius;
    public final AnimatableFloatValue outerRoundness;
    /**
     * Null unless type is 1; innerRoundness below follows the same rule.
     */
    @Nullable
    public final AnimatableFloatValue innerRadius;
    @Nullable
    public final AnimatableFloatValue innerRoundness;

    /**
     * Cache flag: true means path matches the current animated values; onValueChanged clears it.
     */
    public boolean pathValid;
    /**
     * The last type-1 trim group found among the preceding contents, or null; it is applied to the
     * path after each rebuild.
     */
    @Nullable
    public TransformAnimationGroup trimPath;

    public PolystarContent(DrawableHost drawable, AnimationContainer layer,
                           ShapeContentParams shape) {
        this.drawable = drawable;
        this.name = shape.getName();
        this.type = shape.getType();


        // The casts require these properties to yield AnimatableFloatValue animations; any other
        // type throws ClassCastException here.
        pointCount = (AnimatableFloatValue) shape.getPoints().createAnimation();
        position = shape.getPosition().createAnimation();
        rotation = (AnimatableFloatValue) shape.getRotation().createAnimation();
        outerRadius = (AnimatableFloatValue) shape.getOuterRadius().createAnimation();
        outerRoundness = (AnimatableFloatValue) shape.getOuterRoundedness().createAnimation();
        // Inner radius and roundness only exist for type 1
        if (type == 1) {
            innerRadius = (AnimatableFloatValue) shape.getInnerRadius().createAnimation();
            innerRoundness = (AnimatableFloatValue) shape.getInnerRoundedness().createAnimation();
        } else {
            innerRadius = null;
            innerRoundness = null;
        }

        // The inner pair is registered only for type 1, because for other types those fields are
        // null.
        layer.addAnimation(pointCount);
        layer.addAnimation(position);
        layer.addAnimation(rotation);
        layer.addAnimation(outerRadius);
        layer.addAnimation(outerRoundness);
        if (type == 1) {
            layer.addAnimation(innerRadius);
            layer.addAnimation(innerRoundness);
        }

        // Subscribing routes every value change to onValueChanged, which invalidates the cached
        // path.
        pointCount.addUpdateListener(this);
        position.addUpdateListener(this);
        rotation.addUpdateListener(this);
        outerRadius.addUpdateListener(this);
        outerRoundness.addUpdateListener(this);
        if (type == 1) {
            innerRadius.addUpdateListener(this);
            innerRoundness.addUpdateListener(this);
        }
    }

    @Override public final void resolveKeyPath(
            KeyPath keyPath, int depth, ArrayList keysToResolve, KeyPath currentPartialKeyPath) {
        KeyPathUtils.resolveKeyPath(keyPath, depth, keysToResolve, currentPartialKeyPath, this);
    }

    /**
     * Keys are matched by reference, and the callback goes to the one animation it overrides.
     * Inner radius and roundness keys are ignored when those animations are null, and unknown keys
     * do nothing.
     */
    @Override
    public final <T> void addValueCallback(
            T property, @Nullable ValueCallback2<T> callback) {
        if (property == PropertyKeys.POLYSTAR_POINTS) {
            pointCount.setValueCallback(callback);
        } else if (property == PropertyKeys.POLYSTAR_ROTATION) {
            rotation.setValueCallback(callback);
        } else if (property == PropertyKeys.POSITION) {
            position.setValueCallback(callback);
        } else if (property == PropertyKeys.POLYSTAR_INNER_RADIUS && innerRadius != null) {
            innerRadius.setValueCallback(callback);
        } else if (property == PropertyKeys.POLYSTAR_OUTER_RADIUS) {
            outerRadius.setValueCallback(callback);
        } else if (property == PropertyKeys.POLYSTAR_INNER_ROUNDEDNESS && innerRoundness != null) {
            innerRoundness.setValueCallback(callback);
        } else if (property == PropertyKeys.POLYSTAR_OUTER_ROUNDEDNESS) {
            outerRoundness.setValueCallback(callback);
        }
    }

    /**
     * The rebuild itself is deferred; the path is only recomputed on the next getPath call.
     */
    @Override public final void onValueChanged() {
        pathValid = false;
        drawable.invalidateSelf();
    }

    /**
     * Only contents before this one are scanned. With several type-1 trim groups, each later match
     * overwrites trimPath, so the last one wins, yet this is added to every matched group's
     * listeners.
     */
    @Override public final void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        for (int i = 0; i < contentsBefore.size(); i++) {
            Content content = contentsBefore.get(i);
            if (content instanceof TransformAnimationGroup) {
                TransformAnimationGroup t = (TransformAnimationGroup) content;
                if (t.type == 1) {
                    trimPath = t;
                    t.listeners.add(this);
                }
            }
        }
    }

    /**
     * While the path is valid the cached one is returned; otherwise the path is reset, drawn,
     * closed, trimmed and cached. An ordinal other than 0 or 1 leaves an empty, closed path.
     */
    @Override public final Path getPath() {
        if (pathValid) {
            return path;
        }

        path.reset();

        int i = EnumOrdinals.ordinalOf(type);
        if (i == 0) {
            createStarPath();
        } else if (i == 1) {
            createPolygonPath();
        }

        path.close();

        PathTrimmer.applyTrimPath(path, trimPath);

        pathValid = true;
        return path;
    }

    @Override public final String getName() {
        return name;
    }

    /**
     * Walks the vertices around the origin, alternating inner and outer radius, then shifts the
     * result by position. A fractional count adds a partial point: with pointCount 5.5,
     * partialPointAmount is 0.5, anglePerPoint is 2π/5.5 ≈ 1.142 rad, and 12 vertices follow the
     * start point.
     */
    private void createStarPath() {
        float currentAngle =  rotation == null
                ? 0
                : rotation.getValue();
        // Subtracting 90 degrees puts rotation 0 straight up, because Android's y axis points
        // down.
        double currentAngleRad = Math.toRadians(currentAngle - 90.0);
        float pointCount = this
                .pointCount.getValue();
        float innerRadius = this.innerRadius.getValue();
        float outerRadius = this
                .outerRadius.getValue();
        // Roundness values are percentages, so 50 becomes 0.5.
        float innerRoundedness =
                innerRoundness == null
                        ? 0
                        : innerRoundness.getValue() / 100f;
        float outerRoundedness =
                outerRoundness == null
                        ? 0
                        : outerRoundness.getValue() / 100f;
        float partialPointAmount = pointCount - (int) pointCount;
        float anglePerPoint = (float) (2 * Math.PI / pointCount);
        float halfAnglePerPoint = anglePerPoint / 2f;

        // A partial point rotates the start by the missing fraction of half a point's angle; at
        // 5.5 points that is 0.5 × 0.571 ≈ 0.286 rad.
        if (partialPointAmount != 0) {
            currentAngleRad += (1f - partialPointAmount) * halfAnglePerPoint;
        }
        float partialPointRadius = 0;
        float previousPointX;
        float previousPointY;
        if (partialPointAmount != 0) {
            // The partial tip sits between the radii in proportion to the fraction: inner 10,
            // outer 30 and fraction 0.5 give 20.
            partialPointRadius = innerRadius + partialPointAmount * (outerRadius - innerRadius);
            previousPointX = (float) (partialPointRadius * Math.cos(currentAngleRad));
            previousPointY = (float) (partialPointRadius * Math.sin(currentAngleRad));
            path.moveTo(previousPointX, previousPointY);
            // After a partial start, the first step is only the fraction's share of half a point's
            // angle, not a full half angle.
            currentAngleRad += anglePerPoint * partialPointAmount / 2f;
        } else {
            previousPointX = (float) (outerRadius * Math.cos(currentAngleRad));
            previousPointY = (float) (outerRadius * Math.sin(currentAngleRad));
            path.moveTo(previousPointX, previousPointY);
            currentAngleRad += halfAnglePerPoint;
        }

        // Alternates between inner and outer points, starting with an inner one
        boolean large = false;

        // Two vertices per started point; ceil makes 5.5 give 12.
        int numPoints = (int) (Math.ceil(pointCount) * 2);
        for (int i = 0; i < numPoints; i++) {
            float radius = large ? outerRadius : innerRadius;
            float dTheta = halfAnglePerPoint;
            // Only when a partial point exists: the second-to-last step uses the shortened angle,
            // and the last vertex takes the partial radius, matching the start point's radius.
            if (partialPointRadius != 0 && i == numPoints - 2) {
                dTheta = anglePerPoint * partialPointAmount / 2f;
            }
            if (partialPointRadius != 0 && i == numPoints - 1) {
                radius = partialPointRadius;
            }
            float x = (float) (radius * Math.cos(currentAngleRad));
            float y = (float) (radius * Math.sin(currentAngleRad));

            if (innerRoundedness == 0 && outerRoundedness == 0) {
                path.lineTo(x, y);
            } else {
                // Handle directions are perpendicular to each vertex's radius (angle minus π/2),
                // so the curves meet the corners tangentially around the centre.
                double cp1Theta = (float) (Math.atan2(previousPointY, previousPointX) - Math.PI / 2);
                float cp1Dx = (float) Math.cos(cp1Theta);
                float cp1Dy = (float) Math.sin(cp1Theta);
                double cp2Theta = (float) (Math.atan2(y, x) - Math.PI / 2);
                float cp2Dx = (float) Math.cos(cp2Theta);
                float cp2Dy = (float) Math.sin(cp2Theta);

                // cp1 belongs to the previous vertex, which is the opposite size to the current
                // one, so its roundness and radius come from the other ring.
                float cp1Roundedness = large ? innerRoundedness : outerRoundedness;
                float cp2Roundedness = large ? outerRoundedness : innerRoundedness;
                float cp1Radius = large ? innerRadius : outerRadius;
                float cp2Radius = large ? outerRadius : innerRadius;

                // 0.47829 scales the control points of the rounded star corners
                float cp1x = (cp1Radius * cp1Roundedness * 0.47829f * cp1Dx);
                float cp1y = (cp1Radius * cp1Roundedness * 0.47829f * cp1Dy);
                float cp2x = (cp2Radius * cp2Roundedness * 0.47829f * cp2Dx);
                float cp2y = (cp2Radius * cp2Roundedness * 0.47829f * cp2Dy);

                // With a partial point, the handles at the partial start and at the final vertex
                // are scaled by the fraction; a 0.5 point gets half-length handles there.
                if (partialPointAmount != 0) {
                    if (i == 0) {
                        cp1x *= partialPointAmount;
                        cp1y *= partialPointAmount;
                    } else if (i == numPoints - 1) {
                        cp2x *= partialPointAmount;
                        cp2y *= partialPointAmount;
                    }
                }

                // Subtracting cp1 moves the first handle forward along the direction of travel
                // from the previous vertex. Adding cp2 moves the second handle back from the new
                // vertex.
                path.cubicTo(previousPointX - cp1x, previousPointY - cp1y, x + cp2x, y + cp2y, x, y);
            }

            previousPointX = x;
            previousPointY = y;
            currentAngleRad += dTheta;
            large = !large;
        }

        // The shape is built around the origin and moved to its position only at the end, so
        // rotation and radii stay relative to the centre.
        PointF position = this.position.getValue();
        path.offset(position.x, position.y);
        path.close();
    }

    /**
     * Uses only the whole number of points: 5.7 floors to 5, giving steps of 2π/5 (72°). The fifth
     * edge ends at the start angle plus a full turn, back at the first vertex.
     */
    private void createPolygonPath() {
        int points = (int) Math.floor(pointCount.getValue());
        float currentAngle =  rotation == null
                ? 0
                : rotation.getValue();
        double currentAngleRad = Math.toRadians(currentAngle - 90.0);

        // Only outer radius and roundness apply here, and a roundness of 0 draws straight edges.
        float outerRoundedness = outerRoundness.getValue() / 100f;
        float radius = outerRadius.getValue();
        double theta = (float) (2 * Math.PI / points);

        float x = (float) (radius * Math.cos(currentAngleRad));
        float y = (float) (radius * Math.sin(currentAngleRad));

        path.moveTo(x, y);
        currentAngleRad += theta;

        int numPoints = (int) Math.ceil(points);
        for (int i = 0; i < numPoints; i++) {
            float previousX = x;
            float previousY = y;
            x = (float) (radius * Math.cos(currentAngleRad));
            y = (float) (radius * Math.sin(currentAngleRad));

            if (outerRoundedness != 0) {
                // The same tangent-handle construction as the star, with both handles using the
                // single radius and roundness.
                double cp1Theta = (float) (Math.atan2(previousY, previousX) - Math.PI / 2);
                float cp1Dx = (float) Math.cos(cp1Theta);
                float cp1Dy = (float) Math.sin(cp1Theta);
                double cp2Theta = (float) (Math.atan2(y, x) - Math.PI / 2);
                float cp2Dx = (float) Math.cos(cp2Theta);
                float cp2Dy = (float) Math.sin(cp2Theta);

                float cp1Roundedness = outerRoundedness;
                float cp2Roundedness = outerRoundedness;

                float cp1Radius = radius;
                float cp2Radius = radius;

                // 0.25 scales the control points of the rounded polygon corners
                float cp1x = (cp1Radius * cp1Roundedness * 0.25f * cp1Dx);
                float cp1y = (cp1Radius * cp1Roundedness * 0.25f * cp1Dy);
                float cp2x = (cp2Radius * cp2Roundedness * 0.25f * cp2Dx);
                float cp2y = (cp2Radius * cp2Roundedness * 0.25f * cp2Dy);


                path.cubicTo(previousX - cp1x, previousY - cp1y, x + cp2x, y + cp2y, x, y);
            } else {
                path.lineTo(x, y);
            }
            currentAngleRad += theta;
        }

        PointF position = this.position.getValue();
        path.offset(position.x, position.y);
        path.close();
    }
}
