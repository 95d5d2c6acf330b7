/*
 * Keeps the signed-in compliance user and its anti-addiction config as process-wide state that
 * TimingModel reads. currentUser is set through updateIdentifyState or updateCurrentUserInfo and
 * cleared by unbindUser.
 */
package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceInternal

internal object UserModel {
    var currentUser: UserInfo? = null
        private set

    var currentUserAntiConfig: UserAntiConfig? = null
    val holidaySet = HashSet<String>()

    /**
     * The user id is taken from TapComplianceInternal rather than from the verify state.
     */
    fun updateIdentifyState(state: IdentityVerifyState) {
        val accessToken = state.accessToken
        val ageLimit = state.ageLimit
        val userId = TapComplianceInternal.getUserId()
        updateCurrentUserInfo(UserInfo(
            userId = userId,
            ageLimit = ageLimit,
            accessToken = accessToken
        ))
    }

    fun updateCurrentUserInfo(info: UserInfo) {
        with(info) {
            currentUser = this
        }
    }

    fun unbindUser() {
        currentUser = null
    }

    fun updateUserAntiConfig(antiConfig: UserAntiConfig) {
        // A config without a local section is ignored entirely, so the previous config and
        // holidays stay. Otherwise holidaySet is replaced, not merged.
        val local = antiConfig.local ?: return
        holidaySet.clear()
        local.timeRange?.holidays?.let { holidaySet.addAll(it) }
        currentUserAntiConfig = antiConfig
    }
}
