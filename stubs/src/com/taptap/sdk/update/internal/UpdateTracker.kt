package com.taptap.sdk.update.internal

import java.util.UUID

/** Stand-in for the TapTap update SDK's tracker: one session id per process. */
object UpdateTracker {
    private val sessionId = UUID.randomUUID().toString()

    fun getSessionId(): String = sessionId
}
