package androidx.core.view;

import android.view.View;

/** Stands in for androidx.core's OnApplyWindowInsetsListener (an AAR). */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
