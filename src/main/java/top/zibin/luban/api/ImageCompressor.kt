/*
 * Compresses an image from a file or a content Uri into a JPEG-named file under an output
 * directory and reports the outcome as a Result. Each path reads only the source's pixel bounds
 * first, asks the calculator for target width, height, format and whether to keep quality, loads a
 * downscaled bitmap through the image loader, then hands it to one shared save step. That step
 * normalizes the bitmap config, encodes it with the compressor and writes the bytes, or copies the
 * source file when encoding saved nothing. The companion offers the same calls on a lazily built
 * shared instance.
 */
package top.zibin.luban.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.bitmap.ImageData
import app.bitmap.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.zibin.luban.calculator.Calculator
import top.zibin.luban.calculator.SizeResult
import top.zibin.luban.compressor.Compressor
import top.zibin.luban.compressor.DefaultCompressor
import java.io.File
import java.io.FileOutputStream

class ImageCompressor(
    private val compressor: Compressor = DefaultCompressor(),
    private val imageLoader: ImageLoader = ImageLoader(),
    private val calculator: Calculator = Calculator()
) {
    companion object {
        /**
         * The shared instance is built on the first companion compressFile or compressUri call and
         * reused afterwards.
         */
        private val defaultInstance = lazy { createDefault() }
        private val instance: ImageCompressor by defaultInstance

        private fun createDefault(): ImageCompressor {
            return ImageCompressor(
                compressor = DefaultCompressor(),
                imageLoader = ImageLoader(),
                calculator = Calculator()
            )
        }

        suspend fun compressFile(inputFile: File, outputDir: File): Result<File> =
            instance.compressFile(inputFile, outputDir)

        suspend fun compressUri(context: Context, uri: Uri, outputDir: File): Result<File> =
            instance.compressUri(context, uri, outputDir)

        @JvmStatic
        fun createCompat(context: Context): LubanCompat.Compat = LubanCompat.Compat(context)
    }

    /**
     * Anything thrown while naming, decoding, encoding or writing comes back as Result.failure
     * instead of propagating.
     */
    suspend fun compressFile(
        inputFile: File,
        outputDir: File
    ): Result<File> = try {
        val outputFile = buildTimestampedFile(inputFile, outputDir)
        Result.success(compressFileAsync(inputFile, outputFile))
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun compressUri(
        context: Context,
        uri: Uri,
        outputDir: File
    ): Result<File> = try {
        outputDir.mkdirs()
        val outputFile = buildUriOutputFile(uri, outputDir)
        Result.success(compressUriAsync(context, uri, outputFile))
    } catch (e: Throwable) {
        Result.failure(e)
    }

    private suspend fun compressUriAsync(
        context: Context,
        uri: Uri,
        outputFile: File
    ): File = withContext(Dispatchers.IO) {
        // 先获取原始尺寸
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // When openInputStream returns null, no bounds decode runs and the calculator gets the
        // Options' unset dimensions.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, bounds)
        }

        // The calculator sees the original dimensions; its width and height cap the load, while
        // its format and keepsQuality steer encoding below.
        val sizeResult = calculator.calculate(bounds.outWidth, bounds.outHeight)

        val imageData = imageLoader.loadUri(
            context = context,
            uri = uri,
            maxWidth = sizeResult.width,
            maxHeight = sizeResult.height
        )

        // Passing no input file means Uri results are always written from the compressed bytes,
        // never copied.
        saveBitmapAsync(imageData, outputFile, sizeResult, null)
    }

    private suspend fun compressFileAsync(inputFile: File, outputFile: File): File =
        withContext(Dispatchers.IO) {
            // 先获取原始尺寸
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(inputFile.absolutePath, bounds)

            val sizeResult = calculator.calculate(bounds.outWidth, bounds.outHeight)

            val imageData = imageLoader.loadFile(
                file = inputFile,
                maxWidth = sizeResult.width,
                maxHeight = sizeResult.height
            )
            saveBitmapAsync(imageData, outputFile, sizeResult, inputFile)
        }

    private suspend fun saveBitmapAsync(
        imageData: ImageData,
        outputFile: File,
        sizeResult: SizeResult,
        inputFile: File?
    ): File = withContext(Dispatchers.IO) {
        // A var because a converted copy may replace it; the finally block recycles whichever
        // bitmap is current, so the caller's ImageData bitmap is unusable after this returns.
        var bitmap = imageData.bitmap
        try {
            // 如果格式不是 RGB_565 或 ARGB_8888，则复制为其中一种格式
            if (bitmap.config != Bitmap.Config.RGB_565
                && bitmap.config != Bitmap.Config.ARGB_8888
            ) {
                // Any config that reaches here takes the else branch and is copied to ARGB_8888,
                // and the source is recycled once replaced.
                val newBitmap = if (bitmap.config == Bitmap.Config.ARGB_8888) {
                    bitmap.copy(Bitmap.Config.RGB_565, false)
                } else {
                    bitmap.copy(Bitmap.Config.ARGB_8888, false)
                }
                if (newBitmap != bitmap) {
                    bitmap.recycle()
                    bitmap = newBitmap!!
                }
            }

            // Quality stays null when the calculator asks to keep it, otherwise 60 is passed to
            // the compressor.
            val quality = when {
                sizeResult.keepsQuality -> null
                else -> 60
            }

            val compressedData = compressor.compress(
                bitmap = bitmap,
                format = sizeResult.format,
                quality = quality
            )

            // For fileSizeKb 150 this is 153600 bytes; an encoded result that large or larger is
            // discarded in favor of the original when the input file exists.
            val targetSizeInBytes = (imageData.fileSizeKb * 1024).toLong()

            outputFile.parentFile?.mkdirs()

            // 压缩结果不小于原图大小时，直接复制原文件
            if (compressedData.size >= targetSizeInBytes && inputFile != null && inputFile.exists()) {
                // The copied bytes keep the source's own format even though the name ends in .jpg.
                inputFile.copyTo(outputFile, overwrite = true)
            } else {
                FileOutputStream(outputFile).use { out ->
                    out.write(compressedData)
                }
            }

            outputFile
        } finally {
            if (bitmap.isRecycled.not()) {
                bitmap.recycle()
            }
        }
    }

    /**
     * For cat.png this yields cat_<millis>.jpg; two calls in the same millisecond produce the same
     * name, and the later write overwrites the earlier.
     */
    private fun buildTimestampedFile(inputFile: File, outputDir: File): File {
        outputDir.mkdirs()
        val fileName = inputFile.nameWithoutExtension
        val timestamp = System.currentTimeMillis()
        return File(outputDir, "${fileName}_${timestamp}.jpg")
    }

    /**
     * For a last segment IMG_1.png the result is IMG_1_<millis>.jpg; unlike buildTimestampedFile
     * this does not create the directory, so compressUri creates it first.
     */
    private fun buildUriOutputFile(uri: Uri, outputDir: File): File {
        // With no last segment the name is "compressed". Only the part after the last slash is
        // used, and that part is kept whole when it has no dot.
        val fileName = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast(".") ?: "compressed"
        val timestamp = System.currentTimeMillis()
        return File(outputDir, "${fileName}_${timestamp}.jpg")
    }
}
