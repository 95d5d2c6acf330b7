/*
 * Points at one fixed slot of an int array, so reads and writes go straight to the shared array,
 * where other holders of it see them.
 */
package com.tapsdk.tapad;

public final class IntArrayCursor {
    public final int[] array;
    public final int index;

    public IntArrayCursor(int[] array, int index) {
        this.array = array;
        this.index = index;
    }

    public final int get() {
        return this.array[this.index];
    }

    public final void set(int value) {
        this.array[this.index] = value;
    }
}
