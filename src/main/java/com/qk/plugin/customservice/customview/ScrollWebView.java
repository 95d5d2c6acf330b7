package com.qk.plugin.customservice.customview;

import android.content.Context;
import android.webkit.WebView;

/** The chat's shared WebView, with the scroll listener type that ChatActivity implements. */
public class ScrollWebView extends WebView {
    public ScrollWebView(Context context) {
        super(context);
    }

    public interface ScrollListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);

        void onOverScrolled(int x, int y, int oldx, int oldy);

        void onScrollEnded(int x, int y, int oldx, int oldy);
    }
}
