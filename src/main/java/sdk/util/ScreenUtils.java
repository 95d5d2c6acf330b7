/*
 * Reads screen sizes and the status bar height from the context's resources, fetching the
 * DisplayMetrics again on each call.
 */
package sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class ScreenUtils {
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /** The status bar's height in dp (callers multiply by the density for pixels); 0 if unknown. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id == 0) {
            return 0;
        }
        // The height in pixels is divided by the density and rounded: 72 px at density 3.0 gives
        // 24, and 73 px gives 24.33, which rounds to 24.
        return Math.round(context.getResources().getDimensionPixelSize(id) / getDisplayMetrics(context).density);
    }
}
