/*
 * Runs a periodic play-time check for the current user on a dedicated HandlerThread. bind starts
 * the thread and a TimingHandler and posts a first message, and the handler calls back into
 * timingCallback. That callback refreshes the remaining time through syncTime, which computes it
 * locally or uploads the play log, stores it on the user, then reschedules, raises alert 1030 or
 * notifies 9001. syncTime turns thrown errors into handler messages 5 or 6. unbind tears
 * everything down, and bind always calls it first so only one thread is kept.
 */
package com.taptap.sdk.compilance.model

import android.os.HandlerThread

import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired

internal object TimingModel {
    private var handlerThread: HandlerThread? = null
    private var handler: TimingHandler? = null
    /**
     * Passed to TimingHandler at bind time, so a change only reaches the handler on the next bind;
     * countTime also reads it as the upper bound of the window that triggers a one-second
     * re-check.
     */
    var timingInterval = 120
    var isTiming = false

    private val timingCallback = object : TimingCallback {
        // Inside this object, unbind() resolves to the callback's own unbind, so this sends 9001
        // and then 1200 but does not stop the thread; with no access token it does nothing at all.
        override fun syncServerError() {
            val accessToken = UserModel.currentUser?.accessToken
            if (accessToken.isNullOrEmpty()) return
            unbind()
            TapComplianceInternal.notifyMessageInternal(
                1200,
                mapOf("description" to "网络异常，请稍后重试")
            )
        }

        // Only notifies 9001; the handler and thread are stopped by TimingModel.unbind, not here.
        override fun unbind() {
            TapComplianceInternal.notifyMessageInternal(9001)
        }

        override fun countTime(callback: TapTapCallback<Boolean>?) {
            val currentUser = UserModel.currentUser
            if (currentUser == null) {
                return
            }
            syncTime(callback = object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult?) {
                    TapLogger.logi("TapComplianceLog", "countTime success: result=$result")
                    // With interval 120, remainTime 90 posts message 1 after 1000 ms and reports
                    // false. A null result or remainTime 0 falls through to alert 1030 and reports
                    // true. remainTime 500 reports true with no alert.
                    if ((result?.remainTime ?: 0) in 1..timingInterval) {
                        // 服务器返回的剩余时间在定时时间内，开一个定时后再次获取数据
                        handler?.obtainMessage()?.apply {
                            this.what = 1
                            handler?.sendMessageDelayed(this, 1000)
                        }
                        callback?.onSuccess(false)
                        return
                    }
                    if ((result?.remainTime ?: 0) <= 0) {
                        runOnMain {
                            TapComplianceInternal.notifyMessageInternal(
                                1030,
                                TapComplianceSettings.generateAlertMessage(
                                    0,
                                    result?.title,
                                    result?.description
                                )
                            )
                        }
                    }
                    callback?.onSuccess(true)
                }

                override fun onFail(exception: TapTapException) {
                    callback?.onFail(exception)
                }
            })
        }

        // Re-syncs before deciding; onFail only logs, so a failed sync schedules nothing further
        // from here.
        override fun childTimeRunOut() {
            if (UserModel.currentUser == null) return
            syncTime(object : TapTapCallback<CheckPlayResult> {
                override fun onSuccess(result: CheckPlayResult?) {
                    if ((result?.remainTime ?: 0) <= 0) {
                        // 时间已用完，发出提醒
                        runOnMain {
                            TapComplianceInternal.notifyMessageInternal(
                                1030, TapComplianceSettings
                                    .generateAlertMessage(
                                        result?.remainTime ?: 0,
                                        result?.title,
                                        result?.description
                                    )
                            )
                        }
                        unbind()
                    } else {
                        // 剩余时间大于0，重新开启定时
                        countTime()
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError("syncTime error: cause=${exception.message}", exception)
                }
            })
        }

        // A null user returns true at once. Otherwise, after updateRemainTime(1), it returns false
        // while remainTime stays positive; once it reaches zero it posts message 3 and returns
        // true.
        override fun countDown(): Boolean {
            val currentUser = UserModel.currentUser
            if (currentUser == null) {
                return true
            }
            currentUser.updateRemainTime(1)
            val remainTime = currentUser.remainTime
            if (remainTime > 0) {
                return false
            }

            handler?.obtainMessage()?.apply {
                this.what = 3
                handler?.sendMessage(this)
            }
            return true
        }
    }

    /**
     * Runs on the main thread and first calls unbind, so a repeated bind quits the previous thread
     * instead of leaving it running; the first message carries what 0 and arg1 1.
     */
    fun bind() = runOnMain {
        unbind()
        val handlerThread = HandlerThread("AntiAddictionMonitor", 10).apply {
            start()
        }
        handler = TimingHandler(handlerThread.looper, timingInterval, timingCallback)
        this.handlerThread = handlerThread
        TapLogger.logi("TapComplianceLog", "bind user: current user=${UserModel.currentUser}, handler=$handler")
        handler?.obtainMessage()?.let {
            it.what = 0
            it.arg1 = 1
            handler?.sendMessage(it)
        }
        isTiming = true
    }

    private fun sendGameTimeToServerSync(
        callback: TapTapCallback<CheckPlayResult>,
    ) {
        // Remaining time is computed locally only when policyActive is "time_range" and
        // policyModel is "local" together. Any other pair uploads the play log. Both paths call
        // resetRemainTime before the callback, so countDown counts down from the latest value.
        val policyActive = UserModel.currentUserAntiConfig?.antiAddiction?.policyActive
        val policyModel = UserModel.currentUserAntiConfig?.antiAddiction?.policyModel
        if (
            policyActive == "time_range"
            && policyModel == "local"
        ) {
            val result = PlayLogModel.checkPlayableLocally().second
            UserModel.currentUser?.resetRemainTime(result.remainTime)
            callback.onSuccess(result)
            return
        }

        return PlayLogModel.uploadPlayLogSync(
            object : TapTapCallback<Pair<Boolean, CheckPlayResult>> {
                override fun onSuccess(result: Pair<Boolean, CheckPlayResult>) {
                    UserModel.currentUser?.resetRemainTime(result.second.remainTime)
                    callback.onSuccess(result.second)
                }

                override fun onFail(exception: TapTapException) {
                    callback.onFail(exception)
                }
            },
        )
    }

    /**
     * Only exceptions thrown synchronously are caught; they become message 5 when the token has
     * expired, otherwise 6. Failures passed to onFail go straight to the callback. If the handler
     * is already null, the error is dropped.
     */
    internal fun syncTime(
        callback: TapTapCallback<CheckPlayResult>,
    ) {
        runCatching {
            sendGameTimeToServerSync(callback)
        }.onFailure {
            handler?.obtainMessage()?.apply {
                this.what = if (it.isTokenExpired()) {
                    5
                } else {
                    6
                }
                handler?.sendMessage(this)
            }
        }
    }

    /**
     * Can be called repeatedly because every step is null-guarded. quitSafely is followed by
     * removeCallbacksAndMessages so that no queued timing message survives the teardown.
     */
    fun unbind() {
        handlerThread?.quitSafely()
        handlerThread = null
        handler?.removeCallbacksAndMessages(null)
        handler = null
        isTiming = false
    }
}
