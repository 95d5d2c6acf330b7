package androidx.media3.transformer;

import java.util.List;

/** Stands in for media3's Effects (an AAR): the audio processors and video effects to apply. */
public final class Effects {
    public final List<?> audioProcessors;
    public final List<?> videoEffects;

    public Effects(List<?> audioProcessors, List<?> videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }
}
