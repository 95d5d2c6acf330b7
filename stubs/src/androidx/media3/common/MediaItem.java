package androidx.media3.common;

import android.net.Uri;

/** Stands in for media3's MediaItem (an AAR): the media's Uri. */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
