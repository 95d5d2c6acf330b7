package com.bumptech.glide.load.engine.bitmap_recycle;

/** Stands in for Glide's BitmapPool (an AAR); the stand-in pools nothing and passes none. */
public interface BitmapPool {
}
