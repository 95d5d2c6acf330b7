package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson

/** Whether the current user may play, and for how many seconds. */
internal object PlayLogModel {
    /** The local time-range policy: play only on the config's holidays, inside its time window. */
    fun checkPlayableLocally(): Pair<Boolean, CheckPlayResult> {
        val now = System.currentTimeMillis()
        val range = UserModel.currentUserAntiConfig?.local?.timeRange
        val remain = if (TapComplianceSettings.isHoliday(now)) {
            TapComplianceSettings.getTimeToNightStrict(range?.timeStart ?: "", range?.timeEnd ?: "", now)
        } else 0
        val message = TapComplianceSettings.generateAlertMessage(remain, null, null)
        return Pair(remain > 0, CheckPlayResult(remain, "${message["title"]}", "${message["description"]}"))
    }

    /** Uploads the play log on the calling thread; the server answers the remaining time. */
    fun uploadPlayLogSync(callback: TapTapCallback<Pair<Boolean, CheckPlayResult>>) {
        val answer = TapComplianceInternal.request("play?user_id=${java.net.URLEncoder.encode(TapComplianceInternal.userId, "UTF-8")}", "{}")
        val result = TapJson.fromJson<CheckPlayResult>(answer) ?: CheckPlayResult()
        callback.onSuccess(Pair(result.remainTime > 0, result))
    }
}
