package top.zibin.luban.api

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import top.zibin.luban.OnCompressListener

/**
 * Stands in for Luban's builder-style API (not served as a jar): load a Uri, then launch
 * compresses it with ImageCompressor into the cache folder "luban" on a thread of its own and
 * reports onSuccess or onError on the main thread; onStart comes at once.
 */
object LubanCompat {
    class Compat(private val context: Context) {
        private var uri: Uri? = null
        private var listener: OnCompressListener? = null

        fun load(uri: Uri): Compat = apply { this.uri = uri }

        fun setCompressListener(listener: OnCompressListener): Compat = apply { this.listener = listener }

        fun launch() {
            val target = uri ?: return
            val main = Handler(Looper.getMainLooper())
            listener?.onStart()
            Thread {
                val result = runBlocking { ImageCompressor.compressUri(context, target, File(context.cacheDir, "luban")) }
                main.post { result.fold({ listener?.onSuccess(it) }, { listener?.onError(it) }) }
            }.start()
        }
    }
}
