package androidx.media3.transformer;

/** Stands in for media3's ExportException (an AAR). */
public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
