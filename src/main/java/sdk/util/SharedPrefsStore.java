/*
 * Opens the private preferences file "qk_sdk_share" on init and keeps it statically.
 */
package sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefsStore {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("qk_sdk_share", Context.MODE_PRIVATE);
    }
}
