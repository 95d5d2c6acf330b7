/*
 * Decodes an image from a file or a content URI into a bitmap that fits within a maximum width and
 * height, turns it upright by its EXIF rotation, and reports the source size in kilobytes. Both
 * public loaders run on the IO dispatcher and pass a first stream to decodeSampledBitmap, which
 * reads only the bounds from it. A lambda then opens a second stream for the pixels, because the
 * first one has already been consumed. calculateInSampleSize picks a coarse sampling factor, an
 * exact scale follows, and rotateBitmap replaces the result and recycles the bitmap it was given.
 */
package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageLoader {

    suspend fun loadFile(
        file: File,
        maxWidth: Int,
        maxHeight: Int
    ): ImageData = withContext(Dispatchers.IO) {
        // A missing file fails here with an IllegalArgumentException before any stream is opened.
        require(file.exists()) { "文件不存在 (File does not exist): ${file.absolutePath}" }

        // Bytes become fractional kilobytes, e.g. 2048 bytes gives 2.0.
        val fileSizeKb = file.length() / 1024f

        FileInputStream(file).use { stream ->
            val bitmap = decodeSampledBitmap(stream, maxWidth, maxHeight) {
                // Each call opens a new stream for the pixel pass, and decodeSampledBitmap's use
                // block closes it.
                FileInputStream(file)
            } ?: throw IllegalArgumentException("无法解码图片 (Cannot decode image)")
            // The EXIF data is read from the path separately; any failure counts as no rotation.
            val orientation = readFileOrientation(file)
            val finalBitmap = if (orientation != 0) rotateBitmap(bitmap, orientation) else bitmap
            ImageData(finalBitmap, fileSizeKb)
        }
    }

    suspend fun loadUri(
        context: Context,
        uri: Uri,
        maxWidth: Int,
        maxHeight: Int
    ): ImageData = withContext(Dispatchers.IO) {
        // The size is read before decoding and is 0 when the provider gives no descriptor or the
        // read fails.
        val fileSizeKb = readUriSizeKb(context, uri)

        // A null stream from the resolver skips decoding and throws with the URI.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val bitmap = decodeSampledBitmap(stream, maxWidth, maxHeight) {
                context.contentResolver.openInputStream(uri)
            } ?: throw IllegalArgumentException("无法解码图片 (Cannot decode image)")
            // This opens a third stream on the URI just to read the EXIF orientation.
            val orientation = readUriOrientation(context, uri)
            val finalBitmap = if (orientation != 0) rotateBitmap(bitmap, orientation) else bitmap
            ImageData(finalBitmap, fileSizeKb)
        } ?: throw IllegalArgumentException("无法打开 URI (Cannot open URI): $uri")
    }

    private fun decodeSampledBitmap(
        stream: InputStream,
        maxWidth: Int,
        maxHeight: Int,
        newStream: () -> InputStream?
    ): Bitmap? {
        // This pass fills only outWidth and outHeight and allocates no pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(stream, null, options)

        val width = options.outWidth
        val height = options.outHeight
        // Non-positive bounds mean the data could not be parsed; the null makes the caller throw.
        if (width <= 0 || height <= 0) return null

        // Any non-positive limit becomes 8192, e.g. maxWidth 1080 with maxHeight 0 gives a
        // 1080×8192 box. When both limits are positive the max() value goes unused.
        val effectiveMaxWidth = if (maxWidth <= 0 || maxHeight <= 0) 8192 else max(maxWidth, maxHeight)
        val reqWidth = if (maxWidth > 0) maxWidth else effectiveMaxWidth
        val reqHeight = if (maxHeight > 0) maxHeight else effectiveMaxWidth

        options.apply {
            // This uses the bounds still held in options from the first pass.
            inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            inJustDecodeBounds = false
            // RGB_565 stores two bytes per pixel and drops alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
            // Density scaling is turned off so only inSampleSize and the later scale change the
            // size.
            inScaled = false
        }

        // If the second stream cannot be opened, the method returns null.
        return newStream()?.use { s ->
            var bitmap = BitmapFactory.decodeStream(s, null, options)
            // Power-of-two sampling can leave the result above the limit, so it is then scaled down
            // to fit within reqWidth×reqHeight, keeping its aspect ratio.
            if (bitmap != null && (bitmap.width > reqWidth || bitmap.height > reqHeight)) {
                // For example, 2000×1500 into 1080×1080 gives min(0.54, 0.72) = 0.54, so the
                // result is 1080×810.
                val scale = min(reqWidth.toFloat() / bitmap.width, reqHeight.toFloat() / bitmap.height)
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
                // The original is recycled only when a new bitmap was actually returned.
                if (scaled != bitmap) {
                    bitmap.recycle()
                    bitmap = scaled
                }
            }
            bitmap
        }
    }

    /**
     * Doubles the factor while the halved image still covers the request, then raises it further
     * if the sampled image would exceed 16 million pixels.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // For example, 4000×3000 against 1080×1080 halves to 2000×1500. The factor becomes 2,
            // then stops because 1000 < 1080.
            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }

        // The product is taken in Long so that very large dimensions do not overflow Int.
        val totalPixels = width.toLong() * height.toLong()
        val targetPixels = inSampleSize * inSampleSize
        val maxMemoryPixels = 4000L * 4000L

        // For example, 12000×12000 with an 8192 limit keeps factor 1. Its 144M pixels are 9 times
        // the cap, so the factor becomes 1·√9 = 3.
        if (totalPixels / targetPixels > maxMemoryPixels) {
            val ratio = (totalPixels / targetPixels).toDouble() / maxMemoryPixels.toDouble()
            inSampleSize = (inSampleSize * sqrt(ratio)).toInt().coerceAtLeast(1)
        }

        return inSampleSize
    }

    private fun readUriSizeKb(context: Context, uri: Uri): Float {
        return try {
            // statSize is coerced to 0 so a negative value cannot give a negative size.
            context.contentResolver.openFileDescriptor(uri, "r")?.use {
                it.statSize.coerceAtLeast(0L) / 1024f
            } ?: 0f
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * Returns 0 on any exception, so a bad EXIF block never stops loading.
     */
    private fun readFileOrientation(file: File): Int {
        return try {
            val exif = ExifInterface(file)
            getExifRotation(exif)
        } catch (e: Exception) {
            0
        }
    }

    private fun readUriOrientation(context: Context, uri: Uri): Int {
        return try {
            // A fresh stream is needed because the decoding streams are already closed.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                getExifRotation(exif)
            } ?: 0
        } catch (e: Exception) {
            0
        }
    }

    private fun getExifRotation(exif: ExifInterface): Int {
        // Mirrored and transposed orientations fall into the else branch, so only pure rotations
        // are applied.
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    private fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // The filter flag smooths the result, and 90 or 270 degrees swap the width and height.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated != bitmap) {
            bitmap.recycle()
        }
        return rotated
    }
}
