/*
 * Reads the current screen size in pixels from the default display's metrics, using the deprecated
 * WindowManager display API, whose warning is suppressed at each call. Each call fills a fresh
 * DisplayMetrics, so the values follow the current display state.
 */
package com.taptap.sdk.compilance.widget

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

fun Context.getScreenWidth(): Int {
    val wmManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val outMetrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    wmManager.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.widthPixels
}

fun Context.getScreenHeight(): Int {
    val wmManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val outMetrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    wmManager.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.heightPixels
}

private const val LOADING_DISMISS_DELAY = 15000L
