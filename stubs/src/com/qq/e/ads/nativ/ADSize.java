package com.qq.e.ads.nativ;

/** Stand-in for the GDT SDK's ad size in dp (-1 full width, -2 automatic height). */
public class ADSize {
    public final int width;
    public final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
