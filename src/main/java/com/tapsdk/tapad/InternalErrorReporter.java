package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/** Reports an internal failure as AdTracker's internal-error event, with its code and any extra fields. */
public final class InternalErrorReporter {
    public static void report(TrackEvent event, Throwable error, Map<String, ?> extra) {
        HashMap<String, Object> fields = new HashMap<>();
        if (extra != null) fields.putAll(extra);
        fields.put("error_code", event.errorCode.code);
        AdTracker.getInstance().trackInternalError(event.name(), error == null ? new RuntimeException(event.message) : error, fields);
    }
}
