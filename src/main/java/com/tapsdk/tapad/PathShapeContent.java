/*
 * Supplies a Path built from a keyframe shape animation, cached between draws. The dirty flag is
 * true while the cached path is current. A change in the shape animation, or in a trim group found
 * by setContents, clears the flag and invalidates the host drawable. The next getPath then
 * rebuilds the path with even-odd fill and the trim applied.
 */
package com.tapsdk.tapad;

import android.graphics.Path;

import androidx.annotation.Nullable;

import java.util.List;

public final class PathShapeContent implements PathContent, KeyframeAnimation.AnimationListener {
    public final Path path = new Path();
    public final DrawableHost drawable;
    public final ShapeKeyframeAnimation pathAnimation;
    @Nullable
    public TransformAnimationGroup trimPath;
    public boolean dirty;

    public PathShapeContent(final DrawableHost drawable, AnimationContainer container, ShapeModel shapeModel) {
        this.drawable = drawable;
        pathAnimation = (ShapeKeyframeAnimation) shapeModel.getShapePath().createAnimation();
        container.addAnimation(pathAnimation);
        pathAnimation.addListener(this);
    }

    @Override
    public final void onValueChanged() {
        dirty = false;
        this.drawable.invalidateSelf();
    }

    @Override
    public final void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        for (int i = 0; i < contentsBefore.size(); ++i) {
            Content content = contentsBefore.get(i);
            // Only groups of type 1 before this content are taken as the trim; if several match,
            // the last one is kept, while this object listens to every one of them.
            if (content instanceof TransformAnimationGroup && ((TransformAnimationGroup) content).type == 1) {
                trimPath = (TransformAnimationGroup) content;
                trimPath.listeners.add(this);
            }
        }
    }

    @Override
    public final Path getPath() {
        if (dirty) {
            return path;
        }
        path.reset();

        Path shapePath = (Path) pathAnimation.getValue();

        path.set(shapePath);
        path.setFillType(Path.FillType.EVEN_ODD);
        PathTrimmer.apply(path, trimPath);
        dirty = true;
        return path;
    }
}
