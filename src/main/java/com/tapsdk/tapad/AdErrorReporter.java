/*
 * Turns a failed ad request into a listener callback and one tracking event. reportAdError handles
 * ApiException using its status code, debug message and track-back data, which it also appends to
 * the listener message as JSON after an extra_param_track_back_data: marker. It maps
 * AdRequestException through ErrorCode and reports any other throwable internally along with its
 * stack trace. parseTrackBackData reads that appended JSON back out of such a message. Each path
 * then builds a sampled event with the error, space id and any request ids, and swallows failures
 * while building or sending it.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.CommonListener;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public final class AdErrorReporter {

    public static TrackBackData parseTrackBackData(String message) {
        // Reads back the suffix built in reportAdError. Messages shorter than 58 characters are
        // rejected first.
        if (message == null || message.length() < 58) {
            return null;
        }
        // Parsing starts one character after the 27-character marker, which skips the colon. If
        // the marker is absent, indexOf gives -1, so parsing starts at index 27 of the raw
        // message.
        int pos = message.indexOf("extra_param_track_back_data") + "extra_param_track_back_data".length() + 1;
        String json = pos < message.length() ? message.substring(pos) : "";
        try {
            // request_id, req_uuid and space_id are all required, and a missing key or bad JSON
            // returns null.
            JSONObject jsonObject = new JSONObject(json);
            String requestId = jsonObject.getString("request_id");
            String requestUuid = jsonObject.getString("req_uuid");
            long spaceId = jsonObject.getLong("space_id");
            return new TrackBackData(spaceId, requestId, requestUuid);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void reportAdError(Throwable throwable, CommonListener listener, long fallbackSpaceId, AdType adType) {
        int errorCode = ErrorCode.UNKNOWN_ERROR.code;
        String errorMessage = "";
        String requestId = null;
        String requestUuid = null;
        long spaceId = fallbackSpaceId;
        if (throwable instanceof ApiException) {
            ApiException httpException = (ApiException) throwable;
            if (httpException.trackBackData != null) {
                // Empty ids count as absent, so they are left out of the event below.
                requestId = (httpException.trackBackData.requestId != null && httpException.trackBackData.requestId.length() > 0) ? httpException.trackBackData.requestId : null;
                requestUuid = (httpException.trackBackData.requestUuid != null && httpException.trackBackData.requestUuid.length() > 0) ? httpException.trackBackData.requestUuid : null;
                // A negative space id in the track-back data falls back to the caller's value.
                spaceId = httpException.trackBackData.spaceId >= 0 ? httpException.trackBackData.spaceId : fallbackSpaceId;
            }
            errorCode = httpException.statusCode;
            errorMessage = httpException.debugMessage;
            if (listener != null) {
                String message = throwable.getMessage();
                if (httpException.trackBackData != null) {
                    TrackBackData trackBackData = httpException.trackBackData;
                    JSONObject jsonObject = new JSONObject();
                    String json = "";
                    try {
                        jsonObject.put("req_uuid", trackBackData.requestUuid);
                        jsonObject.put("request_id", trackBackData.requestId);
                        jsonObject.put("space_id", trackBackData.spaceId);
                        json = jsonObject.toString();
                    } catch (Exception ignored) {
                    }
                    // For example, "timeout" becomes "timeout extra_param_track_back_data:{...}".
                    // If building the JSON fails, the message only gains a trailing space.
                    message = message + " " + (json.length() > 0 ? "extra_param_track_back_data:".concat(json) : "");
                }
                listener.onError(httpException.statusCode, message);
            }
        } else if (throwable instanceof AdRequestException) {
            AdRequestException adException = (AdRequestException) throwable;
            // When the exception's own message is non-empty it wins over the code's default text.
            // The listener receives the mapped code, not the raw one.
            ErrorCode error = ErrorCode.fromCode(adException.errorCode);
            errorCode = error.code;
            errorMessage = (adException.errorMessage != null && adException.errorMessage.length() > 0) ? adException.errorMessage : error.message;
            requestId = adException.requestId;
            requestUuid = adException.requestUuid;
            if (listener != null) {
                listener.onError(error.code, errorMessage);
            }
        } else {
            // The internal report happens whether or not a listener exists. The listener receives
            // the stack-trace text, or a fixed fallback text when that text is empty.
            InternalErrorReporter.report(TrackEvent.COMMON_UNKNOWN_ERROR, throwable, Collections.emptyMap());
            errorCode = ErrorCode.UNKNOWN_ERROR.code;
            if (listener != null) {
                String stackTraceText = stackTraceToString(throwable);
                errorMessage = (stackTraceText == null || stackTraceText.isEmpty()) ? "\u672a\u77e5\u9519\u8bef" : stackTraceText;
                listener.onError(ErrorCode.UNKNOWN_ERROR.code, errorMessage);
            } else {
                errorMessage = stackTraceToString(throwable);
            }
        }
        // Any path that left the message empty, such as an ApiException with no debug message,
        // falls back to the ErrorCode default for the final code.
        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = ErrorCode.fromCode(errorCode).message;
        }
        int sampleRatio = 10;
        int sdkFlag = 1;
        try {
            // The event carries the space id, ad type info, error code and message. The request id
            // and uuid are added only when non-empty, and any Throwable here is ignored so this
            // step cannot throw.
            EventBuilder builder = new EventBuilder();
            builder.params.put("space_id", spaceId);
            EventBuilder params = builder
                    .putAdInfo(adType)
                    .put("legacy_category", "sdk_ads_filling")
                    .put("error_code", errorCode)
                    .put("error_message", errorMessage);
            if (requestId != null && !requestId.isEmpty()) {
                params.requestId(requestId);
            }
            if (requestUuid != null && !requestUuid.isEmpty()) {
                params.put("request_uuid", requestUuid);
            }
            params.put("is_sdk_debug", sdkFlag);
            params.put("sample_ratio", sampleRatio);
            AdTracker.getInstance().trackEvent("144f6cc4", (Map) params.build());
        } catch (Throwable ignored) {
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        // A null throwable gives an empty string. Otherwise the message and the printed stack
        // trace are joined by a newline, or whichever of the two is non-empty is returned alone.
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        StringBuilder builder = new StringBuilder();
        if (message != null && message.length() > 0) {
            builder.append(message);
        }
        if (stackTrace.length() > 0) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(stackTrace);
        }
        return builder.toString();
    }
}
