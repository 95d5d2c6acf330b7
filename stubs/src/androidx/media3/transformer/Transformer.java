package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for media3's Transformer (an AAR). It does no transcoding: start reads the input and
 * writes it to the output path in ten parts, one every 100 ms on the main looper, so that
 * getProgress reports 0..100 percent while it runs; then the listeners get onCompleted, or
 * onError if the input cannot be read or the output written.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    private static final int PARTS = 10;

    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Listeners always run on the main looper, while media3 uses the looper of the thread that
     * built the Transformer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int progress = -1;

    private Transformer(Context context) {
        this.context = context;
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Nothing stops a second export while one is running, whereas media3 throws
     * IllegalStateException, and the item's edits are never applied.
     */
    public void start(EditedMediaItem item, String path) {
        Composition composition = new Composition(item);
        byte[] data;
        FileOutputStream out;
        try (InputStream in = context.getContentResolver().openInputStream(item.mediaItem.uri)) {
            data = in.readAllBytes();
            out = new FileOutputStream(path);
        } catch (IOException | RuntimeException e) {
            fail(composition, e);
            return;
        }
        progress = 0;
        writePart(composition, data, out, 0);
    }

    private void writePart(Composition composition, byte[] data, FileOutputStream out, int part) {
        handler.postDelayed(() -> {
            int from = data.length * part / PARTS;
            int to = data.length * (part + 1) / PARTS;
            try {
                out.write(data, from, to - from);
                if (part + 1 < PARTS) {
                    progress = 100 * (part + 1) / PARTS;
                    writePart(composition, data, out, part + 1);
                    return;
                }
                out.close();
            } catch (IOException e) {
                fail(composition, e);
                return;
            }
            progress = -1;
            for (Listener listener : listeners) {
                listener.onCompleted(composition, new ExportResult(data.length));
            }
        }, 100);
    }

    private void fail(Composition composition, Exception e) {
        progress = -1;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onError(composition, new ExportResult(0), new ExportException("export failed", e));
            }
        });
    }

    public int getProgress(ProgressHolder holder) {
        if (progress < 0) {
            return PROGRESS_STATE_NOT_STARTED;
        }
        holder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The mime type is ignored, while media3 encodes to it.
         */
        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Transformer build() {
            return new Transformer(context);
        }
    }
}
