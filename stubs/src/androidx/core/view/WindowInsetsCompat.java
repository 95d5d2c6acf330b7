package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/** Stands in for androidx.core's WindowInsetsCompat (an AAR), over the platform's WindowInsets. */
public class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * Needs the API 30 platform method, while androidx also serves older releases.
     */
    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    public static final class Type {
        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
