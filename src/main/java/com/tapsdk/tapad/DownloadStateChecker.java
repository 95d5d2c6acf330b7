package com.tapsdk.tapad;

/** A DownloadResult code (1 start, 2 progress, 3 paused, 4 resumed, 5 URL switched, 6 done, 8 failed, 9 canceled) as the state index listeners switch on (code - 1). */
public final class DownloadStateChecker {
    public static int ordinal(int code) {
        return code - 1;
    }

    /** Whether an install status (InstallAdController.getInstallStatus) is the given one. */
    public static boolean isState(int state, int code) {
        return state == code;
    }
}
