package top.zibin.luban.calculator

import android.graphics.Bitmap

/** Stands in for Luban's size calculator (not served as a jar): what size and format to write. */
data class SizeResult(val width: Int, val height: Int, val format: Bitmap.CompressFormat, val keepsQuality: Boolean)

/** Fits the image within 1280 px on its long side, keeping its shape; JPEG at reduced quality. */
class Calculator {
    fun calculate(width: Int, height: Int): SizeResult {
        val longSide = maxOf(width, height)
        if (width <= 0 || height <= 0 || longSide <= 1280) {
            return SizeResult(maxOf(width, 0), maxOf(height, 0), Bitmap.CompressFormat.JPEG, false)
        }
        return SizeResult(width * 1280 / longSide, height * 1280 / longSide, Bitmap.CompressFormat.JPEG, false)
    }
}
