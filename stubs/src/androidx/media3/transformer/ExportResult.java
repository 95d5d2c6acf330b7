package androidx.media3.transformer;

/** Stands in for media3's ExportResult (an AAR): the bytes written. */
public final class ExportResult {
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }
}
