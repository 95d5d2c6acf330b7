/*
 * Maps play state codes 1 to 5 to their names. Any other code throws a NullPointerException
 * through throw null.
 */
package com.tapsdk.tapad;

public final class PlayStateNames {

    public static String stateName(int state) {
        switch (state) {
            case 1: return "DEFAULT";
            case 2: return "STARTED";
            case 3: return "PAUSED";
            case 4: return "COMPLETE";
            case 5: return "ERROR";
            default: throw null;
        }
    }
}
