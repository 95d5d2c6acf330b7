package com.taptap.sdk.compilance.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * The play-time loop on the timing thread. Messages: 0 start and 1 re-poll (sync with the server,
 * then count down each second while allowed), 2 one-second tick (syncs again every `interval`
 * ticks), 3 local time ran out, 5 token expired, 6 server error.
 */
internal class TimingHandler(
    looper: Looper,
    private val interval: Int,
    private val callback: TimingCallback,
) : Handler(looper) {
    private var ticks = 0

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0, 1 -> callback.countTime(object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    if (result == true) {
                        ticks = 0
                        removeMessages(2)
                        sendEmptyMessageDelayed(2, 1000)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    callback.syncServerError()
                }
            })
            2 -> when {
                callback.countDown() -> Unit
                ++ticks >= interval -> sendEmptyMessage(1)
                else -> sendEmptyMessageDelayed(2, 1000)
            }
            3 -> callback.childTimeRunOut()
            5 -> callback.unbind()
            6 -> callback.syncServerError()
        }
    }
}
