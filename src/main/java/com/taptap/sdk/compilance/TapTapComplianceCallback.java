package com.taptap.sdk.compilance;

import java.util.Map;

/** Receives the compliance module's results: a code (1000 exited, 1030, 1050, 1100, 1200, ...) and extras. */
public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extra);
}
