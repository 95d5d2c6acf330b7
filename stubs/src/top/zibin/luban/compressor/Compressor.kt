package top.zibin.luban.compressor

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** Stands in for Luban's compressor (not served as a jar): encodes a bitmap. */
interface Compressor {
    fun compress(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int?): ByteArray
}

/** Encodes with the platform's Bitmap.compress; a null quality keeps full quality (100). */
class DefaultCompressor : Compressor {
    override fun compress(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int?): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality ?: 100, out)
        return out.toByteArray()
    }
}
