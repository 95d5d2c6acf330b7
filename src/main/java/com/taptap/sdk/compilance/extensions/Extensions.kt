package com.taptap.sdk.compilance.extensions

import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import java.util.concurrent.Executors

private val executor = Executors.newSingleThreadExecutor()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs the block on the module's background thread. */
internal fun runAsync(block: () -> Unit) {
    executor.execute(block)
}

/** Runs the block on the main thread: at once when already there, else posted. */
internal fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

@Suppress("DEPRECATION")
internal fun hideNavBar(window: Window) {
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

/** Holo dialogs draw a coloured divider under the title; make it transparent. */
internal fun Dialog.fixHoloThemeIssue() {
    val id = context.resources.getIdentifier("titleDivider", "id", "android")
    if (id != 0) findViewById<View>(id)?.setBackgroundColor(Color.TRANSPARENT)
}
