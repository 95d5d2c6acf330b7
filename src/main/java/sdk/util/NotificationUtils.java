/*
 * Asks the notification service whether this app's notifications are enabled, reaching the service
 * object through reflection; checkNotificationsEnabled only delegates.
 */
package sdk.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;

public abstract class NotificationUtils {
    public static boolean areNotificationsEnabled(Context context) { // 应用通知是否已开启
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getService returns the internal service object, whose
            // areNotificationsEnabledForPackage takes the package name and uid read above.
            Method localMethod = notificationManager.getClass().getDeclaredMethod("getService");
            localMethod.setAccessible(true);
            Object mNM = localMethod.invoke(notificationManager);
            localMethod = mNM.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", new Class[]{String.class, Integer.TYPE});
            localMethod.setAccessible(true);
            return (boolean) localMethod.invoke(mNM, pkg, uid);
        } catch (Exception e) {
            // Any reflection failure reports notifications as enabled rather than blocked.
            return true;
        }
    }

    public static boolean checkNotificationsEnabled(Context context) {
        return areNotificationsEnabled(context);
    }
}
