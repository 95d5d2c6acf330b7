package sdk.util;

import android.app.ActivityManager;
import android.content.Context;

public abstract class ActivityUtils {
    /** Whether an activity of the class named stands at the top of one of the app's tasks. */
    public static boolean isActivityRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.topActivity != null && className.equals(task.topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
