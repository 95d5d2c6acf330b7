package androidx.media3.common;

/** Stands in for media3's MimeTypes (an AAR). */
public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
}
