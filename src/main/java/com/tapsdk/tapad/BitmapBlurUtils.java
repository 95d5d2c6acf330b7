/*
 * Produces a frosted-glass copy of a bitmap in two stages. First it shrinks the image so its
 * longer side is 20 pixels, runs a three-pixel box blur horizontally and then vertically, and
 * scales the result back to the original size with filtering. Then it draws that result through a
 * color matrix that dims it to 85% brightness and lowers saturation to 75%. A null input returns
 * null.
 */
package com.tapsdk.tapad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public final class BitmapBlurUtils {

    /**
     * 应用强毛玻璃效果到Bitmap
     *
     * @param original 原始Bitmap
     * @return 处理后的Bitmap
     */
    public static Bitmap blur(Bitmap original) {
        if (original == null) return null;

        // 第一步：模糊处理
        int width = original.getWidth();
        int height = original.getHeight();

        // 降采样：较长边缩到 20 像素
        final float BLUR_SIZE = 20;
        // For example, 400x200 gives scale min(0.05, 0.1) = 0.05, so the small bitmap is 20x10. An
        // image under 20 pixels gets a scale above 1 and is enlarged, and Math.max(1, ...) keeps a
        // very thin side at 1 pixel.
        float scale = Math.min(BLUR_SIZE / width, BLUR_SIZE / height);

        // 创建小尺寸位图用于快速处理
        Bitmap smallBitmap = Bitmap.createScaledBitmap(original, Math.max(1, (int) (width * scale)),
                Math.max(1, (int) (height * scale)), false);

        Bitmap blurredSmall;
        if (smallBitmap != null) {
            int smallWidth = smallBitmap.getWidth();
            int smallHeight = smallBitmap.getHeight();
            int pixelCount = smallWidth * smallHeight;
            int[] pixels = new int[pixelCount];
            smallBitmap.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);

            // 水平方向盒式模糊（半径 1，边缘取边界像素）
            int[] horizontal = new int[pixelCount];
            for (int y = 0; y < smallHeight; y++) {
                for (int x = 0; x < smallWidth; x++) {
                    int alpha = 0;
                    int count = 0;
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    for (int offset = -1; offset <= 1; offset++) {
                        // Neighbours past the edge are clamped to the border pixel, so count is
                        // always 3. For channel values 30, 60 and 90 the result is 60, and 10, 10,
                        // 11 truncates to 10.
                        int color = pixels[y * smallWidth + Math.max(0, Math.min(smallWidth - 1, x + offset))];
                        alpha += color >> 24 & 0xff;
                        red += color >> 16 & 0xff;
                        green += color >> 8 & 0xff;
                        blue += color & 0xff;
                        count++;
                    }
                    horizontal[y * smallWidth + x] = alpha / count << 24 | red / count << 16 | green / count << 8 | blue / count;
                }
            }

            // 垂直方向盒式模糊
            int[] vertical = new int[pixelCount];
            for (int y = 0; y < smallHeight; y++) {
                for (int x = 0; x < smallWidth; x++) {
                    int alpha = 0;
                    int count = 0;
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    for (int offset = -1; offset <= 1; offset++) {
                        // Reads the horizontally blurred array, so the two passes together average
                        // a 3x3 block per pixel.
                        int color = horizontal[Math.max(0, Math.min(smallHeight - 1, y + offset)) * smallWidth + x];
                        alpha += color >> 24 & 0xff;
                        red += color >> 16 & 0xff;
                        green += color >> 8 & 0xff;
                        blue += color & 0xff;
                        count++;
                    }
                    vertical[y * smallWidth + x] = alpha / count << 24 | red / count << 16 | green / count << 8 | blue / count;
                }
            }

            blurredSmall = Bitmap.createBitmap(smallWidth, smallHeight, smallBitmap.getConfig());
            blurredSmall.setPixels(vertical, 0, smallWidth, 0, 0, smallWidth, smallHeight);
        } else {
            blurredSmall = smallBitmap;
        }
        // createScaledBitmap can hand back the source itself when no resize is needed; the check
        // keeps the caller's bitmap from being recycled.
        if (smallBitmap != original) smallBitmap.recycle();

        // 放大回原始尺寸
        Bitmap blurred = Bitmap.createScaledBitmap(blurredSmall, width, height, true);
        // The same check applies to the upscale, so the small blurred bitmap is freed only when a
        // new bitmap was produced.
        if (blurredSmall != blurred) blurredSmall.recycle();

        if (blurred == null) return null;

        // 第二步：应用颜色变暗和饱和度调整
        try {
            // 创建一个新的Bitmap用于最终处理
            Bitmap finalBitmap = Bitmap.createBitmap(blurred.getWidth(), blurred.getHeight(),
                    blurred.getConfig());
            Canvas canvas = new Canvas(finalBitmap);

            // 创建画笔
            Paint paint = new Paint();

            // 创建颜色变换矩阵
            ColorMatrix colorMatrix = new ColorMatrix();

            // 1. 设置亮度（缩放RGB值）- 变暗效果
            final float BRIGHTNESS = 0.85f; // 85%亮度
            float[] brightnessMatrix = new float[]{
                    BRIGHTNESS, 0, 0, 0, 0, // R
                    0, BRIGHTNESS, 0, 0, 0, // G
                    0, 0, BRIGHTNESS, 0, 0, // B
                    0, 0, 0, 1, 0          // A
            };
            ColorMatrix brightnessCm = new ColorMatrix(brightnessMatrix);
            // Brightness is applied first and the saturation matrix is concatenated after it.
            colorMatrix.postConcat(brightnessCm);

            // 2. 设置饱和度
            final float SATURATION = 0.75f; // 75%饱和度
            ColorMatrix saturationCm = new ColorMatrix();
            // setSaturation(0.75) blends each color a quarter of the way toward its gray value.
            saturationCm.setSaturation(SATURATION);
            colorMatrix.postConcat(saturationCm);

            // 应用颜色过滤
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

            // 绘制模糊后的Bitmap，应用颜色变换
            canvas.drawBitmap(blurred, 0, 0, paint);

            // 清理旧的Bitmap
            blurred.recycle();
            return finalBitmap;

        } catch (Exception e) {
        }

        // If creating or drawing the final bitmap throws, the blurred but undimmed bitmap is
        // returned instead.
        return blurred;
    }
}
