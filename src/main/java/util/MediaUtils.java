package util;

import android.content.Context;
import android.net.Uri;

public abstract class MediaUtils {
    /** Whether the content at uri has a video MIME type. */
    public static boolean isVideo(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        return type != null && type.startsWith("video/");
    }
}
