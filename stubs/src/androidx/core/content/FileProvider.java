// Stands in for androidx.core.content.FileProvider (an AndroidX AAR, not served here): the
// content:// Uri of a file under the given authority (its path kept as the Uri's path).
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path("files" + file.getAbsolutePath()).build();
    }
}
