/*
 * Finds this app's entry among the running processes by package name and reports whether its
 * importance is foreground.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;

public abstract class AppStateUtils {
    /** Whether this app's process is the one the user is looking at. */
    public static boolean isInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the process list is null, the app counts as not in the foreground.
        if (manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.processName.equals(context.getPackageName())) {
                // Only the first process named after the package is checked; visible, cached or
                // any other importance gives false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
