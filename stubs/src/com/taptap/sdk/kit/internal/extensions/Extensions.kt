package com.taptap.sdk.kit.internal.extensions

import android.content.res.Resources
import android.view.View
import com.taptap.sdk.kit.internal.exception.TapTapException

// Stand-in for the TapTap SDK kit's extensions.

/** A server answer of 401 means the access token has expired. */
fun Throwable.isTokenExpired(): Boolean = this is TapTapException && code == 401

fun Float.toPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun View.visible() {
    visibility = View.VISIBLE
}
