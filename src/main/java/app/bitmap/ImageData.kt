/*
 * Holds a decoded bitmap together with its source size in kilobytes.
 */
package app.bitmap

import android.graphics.Bitmap

data class ImageData(
    val bitmap: Bitmap,
    val fileSizeKb: Float
)
