package androidx.media3.transformer;

/** Stands in for media3's ProgressHolder (an AAR): the export's progress in percent. */
public final class ProgressHolder {
    public int progress;
}
