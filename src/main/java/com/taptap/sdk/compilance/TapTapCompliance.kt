/*
 * Runs the compliance checks for a signed-in user. startup fetches the user's config, stores it in
 * UserModel and TapComplianceSettings, decides whether the user may play, and only then binds the
 * play-time timer; exit unbinds the timer and clears the user. The payment calls build their query
 * from the stored userId, so startup must have set it first. They report to their own callback,
 * not the registered compliance callback. Server and parsing failures inside startup and the
 * payment calls are caught and become codes or onFail calls.
 */
package com.taptap.sdk.compilance

import android.app.Activity
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.logError
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.widget.dialog.ComplianceLoadingDialog
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import java.net.URLEncoder

/**
 * The module's entry. Internal because its results carry the module's internal beans; the
 * game's Java bridge calls it statically. Server calls run on the calling thread (the game
 * thread, never the UI thread); the loading dialog goes through the main thread.
 */
internal object TapTapCompliance {
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.callback = callback
    }

    /**
     * Fetches the user's config; then 1100 when the age check fails, 1030 (local time range) or
     * 1050 (server play time) when no time is left, 1200 when the server fails; otherwise the
     * play-time loop starts.
     */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        // Any timer bound by an earlier startup is released before the new user's checks begin.
        TimingModel.unbind()
        TapComplianceInternal.userId = userId
        val loading = ComplianceLoadingDialog()
        runOnMain { loading.show(activity.fragmentManager, "compliance_loading") }
        val code = try {
            val answer = TapComplianceInternal.request("config?user_id=${URLEncoder.encode(userId, "UTF-8")}")
            // A reply that does not parse as a config throws; the catch below turns that into
            // 1200.
            val config = TapJson.fromJson<UserAntiConfig>(answer) ?: throw TapTapException(-1, "bad config")
            UserModel.updateUserAntiConfig(config)
            // The same reply is read a second time as the identity state; the !! throws on a null
            // parse, which also ends in 1200.
            UserModel.updateIdentifyState(TapJson.fromJson<IdentityVerifyState>(answer)!!)
            TapComplianceSettings.cacheAccessTokenV2(UserModel.currentUser?.accessToken ?: "")
            TapComplianceSettings.cacheUserAntiConfig(config)
            // Only an explicit allow == false blocks play; a missing ageCheckResult or a null
            // allow goes on to the time check.
            if (config.ageCheckResult?.allow == false) 1100 else {
                // Local mode needs both the time-range policy and the local strategy; any other
                // combination asks the server.
                val local = config.antiAddiction?.policyActive == TapComplianceSettings.TIME_RANGE_MODE &&
                    config.antiAddiction.policyModel == TapComplianceSettings.STRATEGY_LOCAL
                var play = CheckPlayResult()
                if (local) play = PlayLogModel.checkPlayableLocally().second
                else PlayLogModel.uploadPlayLogSync(object : TapTapCallback<Pair<Boolean, CheckPlayResult>> {
                    override fun onSuccess(result: Pair<Boolean, CheckPlayResult>) {
                        play = result.second
                    }

                    // onFail throws the exception it is given; if that reaches this method, the
                    // catch turns it into 1200.
                    override fun onFail(exception: TapTapException) = throw exception
                })
                UserModel.currentUser?.resetRemainTime(play.remainTime)
                when {
                    // Only a positive remaining time binds the timer and gives 0, which sends no
                    // message; 0 or less gives 1030 in local mode and 1050 otherwise.
                    play.remainTime > 0 -> 0.also { TimingModel.bind() }
                    local -> 1030
                    else -> 1050
                }
            }
        } catch (e: Throwable) {
            logError("startup failed", e)
            1200
        }
        // The dialog is dismissed on every path, failure included, before any message is sent.
        runOnMain { loading.dismissAllowingStateLoss() }
        if (code != 0) TapComplianceInternal.notifyMessageInternal(code)
    }

    /** Ends the user's session: stops the loop and reports 1000. */
    @JvmStatic
    fun exit() {
        TimingModel.unbind()
        UserModel.unbindUser()
        TapComplianceInternal.userId = ""
        TapComplianceInternal.notifyMessageInternal(1000)
    }

    @JvmStatic
    fun checkPaymentLimit(activity: Activity, amount: Long, callback: TapTapCallback<CheckPaymentResult>) {
        try {
            val answer = TapComplianceInternal.request(payment(amount))
            // A reply that does not parse becomes a failure whose message is the raw reply text.
            callback.onSuccess(TapJson.fromJson<CheckPaymentResult>(answer) ?: throw TapTapException(-1, answer))
        } catch (e: Throwable) {
            // Errors that are not TapTapException are wrapped with code -1 and their text, so the
            // callback always receives a TapTapException.
            callback.onFail(e as? TapTapException ?: TapTapException(-1, e.toString()))
        }
    }

    @JvmStatic
    fun submitPayment(amount: Long, callback: TapTapCallback<JsonElement>) {
        try {
            // Uses the same query as the check, with "{}" as request's second argument; the reply
            // goes back as a raw JsonElement, not parsed into a bean.
            callback.onSuccess(TapJson.json.parseToJsonElement(TapComplianceInternal.request(payment(amount), "{}")))
        } catch (e: Throwable) {
            callback.onFail(e as? TapTapException ?: TapTapException(-1, e.toString()))
        }
    }

    /**
     * userId is URL-encoded and the amount is written as a plain number, so 600 gives amount=600;
     * after exit the user_id is empty.
     */
    private fun payment(amount: Long) =
        "payment?user_id=${URLEncoder.encode(TapComplianceInternal.userId, "UTF-8")}&amount=$amount"
}
