/*
 * Pairs each reportable internal failure with an ErrorCode and a fixed English message. Several
 * constants share one code: for example, UNKNOWN_ERROR backs both the generic error and the failed
 * target launch. Only the constant, not its code, tells such failures apart.
 */
package com.tapsdk.tapad;

/** Internal failures the SDK reports, each with its error code and text. */
public enum TrackEvent {
    COMMON_UNKNOWN_ERROR(ErrorCode.UNKNOWN_ERROR, "unknown error"),
    COMMON_INIT_ERROR(ErrorCode.NOT_INITIALIZED, "SDK not initialized"),
    COMMON_NO_AD_ERROR(ErrorCode.NO_FILL, "no ad filled"),
    FAIL_TO_GET_AD_INFO(ErrorCode.NO_AD, "failed to get ad info"),
    FAIL_TO_START_ACTION_VIEW(ErrorCode.UNKNOWN_ERROR, "failed to open the ad's target"),
    MEDIA_PLAYER_FAIL_TO_UPDATE_STATUS(ErrorCode.LOAD_ERROR, "media player failed to update its state");

    public final ErrorCode errorCode;
    public final String message;

    TrackEvent(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
