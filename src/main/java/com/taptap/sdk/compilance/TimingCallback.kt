package com.taptap.sdk.compilance

import com.taptap.sdk.kit.internal.callback.TapTapCallback

/** What the play-time loop (TimingHandler) asks of TimingModel. */
internal interface TimingCallback {
    fun syncServerError()

    fun unbind()

    /** Syncs the remaining time; the callback gets true when the local countdown may run. */
    fun countTime(callback: TapTapCallback<Boolean>? = null)

    fun childTimeRunOut()

    /** Counts one second down; true when time is up (or there is no user) and counting stops. */
    fun countDown(): Boolean
}
