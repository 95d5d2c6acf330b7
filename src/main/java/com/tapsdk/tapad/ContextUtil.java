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
}
