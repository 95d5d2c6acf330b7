/*
 * Glide bitmap transformation that blurs through BitmapBlurUtils, optionally after shrinking the
 * image by an integer factor. Null, recycled or small inputs pass through unchanged. A blur that
 * returns null or runs out of memory falls back to the input. Radius and sample size feed the disk
 * cache key, equals and hashCode, so Glide caches each setting separately.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 模糊变换，对 Bitmap 进行模糊处理。
 *
 * <p>注意事项：
 * <ul>
 *   <li>宽或高小于 50 的图片不做处理</li>
 *   <li>sampleSize 大于 1 时先降采样再模糊，结果保持缩小后的尺寸</li>
 * </ul>
 */
public final class BlurTransformation extends BitmapTransformation {

	public static final byte[] ID_BYTES = "com.tapsdk.tapad.internal.glide.BlurTransformation".getBytes(Key.CHARSET);

	/**
	 * The constructor clamps this to 1..25, so a requested 30 stores 25 and compares equal to a
	 * transformation built with 25.
	 */
	public final int radius;
	public final int sampleSize;

	/**
	 * 创建模糊变换。
	 *
	 * @param radius     模糊半径（1-25）
	 * @param sampleSize 降采样率（1=原始大小，2=1/2大小，4=1/4大小）
	 * @param context    应用上下文
	 */
	public BlurTransformation(int radius, int sampleSize, Context context) {
		// 限制半径范围
		this.radius = Math.max(1, Math.min(25, radius));
		// Zero or negative factors become 1, which blurs at full size.
		this.sampleSize = Math.max(1, sampleSize);
		context.getApplicationContext();
	}

	@Override
	public final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		if (toTransform == null || toTransform.isRecycled()) {
			return toTransform;
		}

		// 避免对过小的图片进行模糊
		if (toTransform.getWidth() < 50 || toTransform.getHeight() < 50) {
			return toTransform;
		}

		Bitmap result = null;
		try {
			// Integer division sets the shrunken size: a 400x300 input with sampleSize 4 is scaled
			// to 100x75 and blurred at that size.
			if (sampleSize != 1) {
				// 降采样：先缩小图片再模糊，不再放大
				int scaledWidth = toTransform.getWidth() / sampleSize;
				int scaledHeight = toTransform.getHeight() / sampleSize;
				Bitmap scaled = null;
				try {
					scaled = Bitmap.createScaledBitmap(toTransform, scaledWidth, scaledHeight, false);
					Bitmap blurred = BitmapBlurUtils.blur(scaled);
					result = blurred != null ? blurred : toTransform;
				} finally {
					// The intermediate copy is recycled once blurred; the identity check keeps the
					// caller's input bitmap from being recycled.
					if (scaled != null && scaled != toTransform && !scaled.isRecycled()) {
						scaled.recycle();
					}
				}
			} else {
				// 直接模糊（原始大小）
				Bitmap blurred = BitmapBlurUtils.blur(toTransform);
				result = blurred != null ? blurred : toTransform;
			}
		} catch (OutOfMemoryError e) {
			// 内存不足时降级：使用原图
			result = toTransform;
		}

		return result;
	}

	@Override
	public final void updateDiskCacheKey(MessageDigest messageDigest) {
		// The class id comes first, then radius and sampleSize as decimal text, giving each
		// setting its own disk cache key.
		messageDigest.update(ID_BYTES);
		messageDigest.update(String.valueOf(radius).getBytes(Key.CHARSET));
		messageDigest.update(String.valueOf(sampleSize).getBytes(Key.CHARSET));
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BlurTransformation)) {
			return false;
		}
		BlurTransformation other = (BlurTransformation) obj;
		// Only the two clamped settings are compared, matching what updateDiskCacheKey writes.
		return radius == other.radius && sampleSize == other.sampleSize;
	}

	@Override
	public final int hashCode() {
		// Built only from radius and sampleSize, so transformations that are equal also hash
		// alike.
		return radius * 1000 + 1140615256 + sampleSize;
	}
}
