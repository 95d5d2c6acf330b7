/*
 * Resolves resource IDs by name inside the calling context's package, with one method per resource
 * type, all going through getResourceId.
 */
package sdk.util;

import android.content.Context;

public abstract class ResourceUtils {
    public static int getAnimId(Context context, String type) {
        return getResourceId(context, type, "anim");
    }

    public static int getDrawableId(Context context, String type) {
        return getResourceId(context, type, "drawable");
    }

    public static int getViewId(Context context, String type) {
        return getResourceId(context, type, "id");
    }

    public static int getLayoutId(Context context, String type) {
        return getResourceId(context, type, "layout");
    }

    public static int getRawId(Context context, String type) {
        return getResourceId(context, type, "raw");
    }

    private static int getResourceId(Context context, String type, String inType) {
        // The type argument is the resource name; getIdentifier returns 0 when no resource
        // matches, so callers receive 0 rather than an exception.
        return context.getResources().getIdentifier(type, inType, context.getPackageName());
    }
}
