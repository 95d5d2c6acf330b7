/*
 * Maps state codes 1 through 8 to their display names; any other code returns the literal string
 * "null", not a null reference.
 */
package com.tapsdk.tapad;

public final class DownloadStateNames {

    public static String stateName(int state) {
        if (state == 1) {
            return "STARTED";
        } else if (state == 2) {
            return "PROGRESS";
        } else if (state == 3) {
            return "PAUSED";
        } else if (state == 4) {
            return "RESUMED";
        } else if (state == 5) {
            return "RETRYING";
        } else if (state == 6) {
            return "COMPLETED";
        } else if (state == 7) {
            return "FAILED";
        } else {
            return state == 8 ? "CANCELED" : "null";
        }
    }
}
