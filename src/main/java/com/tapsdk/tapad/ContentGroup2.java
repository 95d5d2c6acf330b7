/*
 * Groups child contents under an optional animated transform and forwards drawing, bounds, path
 * building and key-path lookup to them. Children come from a ShapeGroup's items, and the first
 * ShapeContentFactory among them becomes the transform, whose changes invalidate the host drawable
 * through onValueChanged. draw and getBounds compose the caller's matrix with the transform, while
 * getPath uses the transform alone. The matrix, path and rect fields are scratch state overwritten
 * by each of these calls.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups shape contents under one optional transform.
 */
public final class ContentGroup2 implements DrawingContent, PathContent, KeyframeAnimation.AnimationUpdateListener, KeyPathElement {
    /**
     * Holds the parent matrix with the group transform pre-concatenated; getPath resets it to the
     * transform only.
     */
    public final Matrix matrix = new Matrix();
    /**
     * Returned by getPath itself, so a caller holding it sees it rebuilt on the next call.
     */
    public final Path path = new Path();
    public final RectF rect = new RectF();
    public final String name;
    public final DrawableHost drawable;
    public final List<Content> contents;
    @Nullable
    public AnimatableTransform transform;
    @Nullable
    public ArrayList contentCache;

    public ContentGroup2(DrawableHost drawable, AnimationContainer layer, ShapeGroup shape) {
        this(drawable, layer, shape.getName(), convertContents(drawable, layer, shape.getShapes()), findTransformItem(shape.getShapes()));
    }

    /**
     * Returns the first ShapeContentFactory among the items, or null when there is none, in which
     * case the group has no transform.
     */
    @Nullable
    public static ShapeContentFactory findTransformItem(List<ContentCreator> shapeContents) {
        for (int i = 0; i < shapeContents.size(); i++) {
            ContentCreator contentItem = shapeContents.get(i);
            if (contentItem instanceof ShapeContentFactory) {
                return (ShapeContentFactory) contentItem;
            }
        }
        return null;
    }

    public ContentGroup2(
            DrawableHost drawable,
            AnimationContainer layer,
            String name,
            ArrayList<Content> contents,
            @Nullable ShapeContentFactory transform) {
        this.name = name;
        this.drawable = drawable;
        this.contents = contents;
        // With a transform, its animations join the layer and this group listens, so
        // onValueChanged fires on its changes.
        if (transform != null) {
            this.transform = transform.createNode();
            this.transform.addAnimationsToLayer(layer);
            this.transform.addListener(this);
        }

        // Let any greedy contents absorb the contents that follow them.
        ArrayList<GreedyContent> possibleMergers = new ArrayList<>();
        // Greedy contents are gathered last to first and the next loop walks that list backwards,
        // so absorption runs in list order: [A, G1, B, G2] gives [G2, G1], and G1 absorbs before
        // G2. Each gets an iterator at the end of the current contents.
        for (int i = contents.size() - 1; i >= 0; i--) {
            Content content = contents.get(i);
            if (content instanceof GreedyContent) {
                possibleMergers.add((GreedyContent) content);
            }
        }
        for (int i = possibleMergers.size() - 1; i >= 0; i--) {
            possibleMergers.get(i).absorbContent(contents.listIterator(contents.size()));
        }
    }

    public static ArrayList<Content> convertContents(
            DrawableHost drawable,
            AnimationContainer layer,
            List<ContentCreator> shapeContents) {
        ArrayList<Content> contents = new ArrayList<>(shapeContents.size());
        for (int i = 0; i < shapeContents.size(); i++) {
            ContentCreator contentItem = shapeContents.get(i);
            Content content = contentItem.toContent(drawable, layer);
            // Items whose toContent returns null are dropped, so contents may be shorter than the
            // input list.
            if (content != null) {
                contents.add(content);
            }
        }
        return contents;
    }

    @Override
    public void onValueChanged() {
        drawable.invalidateSelf();
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix) {
        // Pre-concatenation applies the group transform to children first, then the parent matrix.
        matrix.set(parentMatrix);
        if (transform != null) {
            matrix.preConcat(transform.getMatrix());
        }

        rect.set(0, 0, 0, 0);
        for (int i = contents.size() - 1; i >= 0; i--) {
            Content content = contents.get(i);
            if (content instanceof DrawingContent) {
                ((DrawingContent) content).getBounds(rect, matrix);
                // outBounds is not cleared here: an empty outBounds takes the first child's rect,
                // and each later child widens it edge by edge with min and max, so a non-empty
                // value passed in is unioned too.
                if (outBounds.isEmpty()) {
                    outBounds.set(rect);
                } else {
                    outBounds.set(
                            Math.min(outBounds.left, rect.left),
                            Math.min(outBounds.top, rect.top),
                            Math.max(outBounds.right, rect.right),
                            Math.max(outBounds.bottom, rect.bottom));
                }
            }
        }
    }

    @Override
    public <T> void addValueCallback(T property, @Nullable ValueCallback2<T> callback) {
        // Property callbacks reach only the transform; without one the call does nothing.
        if (transform != null) {
            transform.setValueCallback(property, callback);
        }
    }

    @Override
    public void prependContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        int size = contentsBefore.size() + contents.size();
        ArrayList<Content> newContents = new ArrayList<>(size);
        newContents.addAll(contentsBefore);

        // Walk through the contents from last to first.
        for (int i = contents.size() - 1; i >= 0; i--) {
            Content content = contents.get(i);
            content.prependContents(newContents, contents.subList(0, i));
            newContents.add(content);
        }
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        matrix.set(parentMatrix);
        if (transform != null) {
            matrix.preConcat(transform.getMatrix());
            // Opacity is a 0 to 100 percentage scaling the alpha: 255 at opacity 50 gives 255 *
            // 0.5 / 255 * 255 = 127.5, truncated to 127.
            int opacity = transform.opacity.getCurrentValue();
            parentAlpha = (int) (parentAlpha * (opacity / 100f) / 255f * 255f);
        }
        // Children are drawn from last to first, so earlier list entries are painted on top.
        for (int i = contents.size() - 1; i >= 0; i--) {
            Object content = contents.get(i);
            if (content instanceof DrawingContent) {
                ((DrawingContent) content).draw(canvas, matrix, parentAlpha);
            }
        }
    }

    @Override
    public void resolveKeyPath(
            KeyPath keyPath,
            int depth,
            ArrayList accumulator,
            KeyPath currentPartialKeyPath) {
        // A name that doesn't match at this depth ends the search for this whole branch.
        if (!keyPath.matches(depth, this.name)) {
            return;
        }

        // A group named __container adds no key to the partial path and is never reported as a
        // match itself.
        if (!"__container".equals(name)) {
            KeyPath newPartialKeyPath = new KeyPath(currentPartialKeyPath);
            newPartialKeyPath.keys.add(this.name);

            if (keyPath.fullyResolvesTo(depth, this.name)) {
                KeyPath resolvedKeyPath = new KeyPath(newPartialKeyPath);
                resolvedKeyPath.resolvedElement = this;
                accumulator.add(resolvedKeyPath);
            }
            currentPartialKeyPath = newPartialKeyPath;
        }

        // Once depth reaches the last key, children are not searched unless the key at this depth
        // is **; a __container group always passes through.
        if (!name.equals("__container")
                && (depth >= keyPath.keys.size() - 1 && !keyPath.keys.get(depth).equals("**"))) {
            return;
        }

        int newDepth = depth + keyPath.incrementDepthBy(depth, this.name);
        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);
            if (content instanceof KeyPathElement) {
                ((KeyPathElement) content).resolveKeyPath(keyPath, newDepth, accumulator, currentPartialKeyPath);
            }
        }
    }

    @Override
    public Path getPath() {
        matrix.reset();
        if (transform != null) {
            matrix.set(transform.getMatrix());
        }
        path.reset();
        // Child paths are added last to first, each mapped by the group transform only; no parent
        // matrix is applied here.
        for (int i = contents.size() - 1; i >= 0; i--) {
            Content content = contents.get(i);
            if (content instanceof PathContent) {
                path.addPath(((PathContent) content).getPath(), matrix);
            }
        }
        return path;
    }

    @Override
    public String getName() {
        return name;
    }
}
