/*
 * Reads one value from the application's manifest meta-data through the package manager, giving
 * its text or "0" when the package, the bundle or the key is missing.
 */
package sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public abstract class ConfigUtils {
    /** The application's manifest meta-data named key, as text; "0" when it is absent. */
    public static String getString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // Any value type becomes text through String.valueOf, so an integer 5 gives "5"; an
            // absent key and a null value both give "0".
            return value == null ? "0" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
