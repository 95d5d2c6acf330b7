/*
 * Holds a path's vertex floats and its index list. indexCount returns the index array's length.
 */
package com.tapsdk.tapad;

public final class PathData {
    public final float[] vertices;
    public final int[] indices;

    public PathData(float[] vertices, int[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }

    public int indexCount() {
        return this.indices.length;
    }
}
