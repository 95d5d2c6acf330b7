/*
 * Returns the array that DownloadStateChecker.values gives for the argument 2.
 */
package com.tapsdk.tapad;

public final class StateValues {

    public static int[] _values() {
        return DownloadStateChecker.values(2);
    }
}
