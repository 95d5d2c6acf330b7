package androidx.core.view;

import android.view.View;

/** Stands in for androidx.core's ViewCompat (an AAR). */
public final class ViewCompat {
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        // A null listener throws on dispatch, while androidx clears it.
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}
