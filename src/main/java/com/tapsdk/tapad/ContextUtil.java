package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** Activity checks: an activity that is gone or going cannot host the SDK's views or dialogs. */
public final class ContextUtil {
    public static boolean isInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** The live activity behind a context, else the application context (null stays null). */
    public static Context resolve(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return isInvalid((Activity) c) ? context.getApplicationContext() : c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return context == null ? null : context.getApplicationContext();
    }

    /** The activity behind a context (through its wrappers), or null. */
    public static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static boolean isUnavailable(Activity activity) {
        return isInvalid(activity);
    }
}
