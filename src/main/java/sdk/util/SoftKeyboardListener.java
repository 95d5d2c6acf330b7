/*
 * Detects the soft keyboard by watching the visible height of an activity's window on every global
 * layout. The first measurement becomes the baseline. A drop of more than 200 pixels reports the
 * keyboard as shown and a rise of more than 200 reports it as hidden, each with the difference,
 * and only these events move the baseline. attach builds the listener and sets the callback
 * afterwards.
 */
package sdk.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘的弹出和隐藏
 */
public class SoftKeyboardListener {
    private View decorView;
    int previousHeight;

    /**
     * Create a new SoftKeyBoardListener
     *
     * @param activity The caller activity
     */
    public SoftKeyboardListener(final Activity activity) {
        decorView = activity.getWindow().getDecorView();
        // The view tree observer holds the listener, which keeps this object alive without callers
        // storing it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                Log.e("getViewTreeObserver","getViewTreeObserver "+ previousHeight);
                int visibleHeight = rect.height();
                // 初始化，赋值
                if (previousHeight == 0) {
                    previousHeight = visibleHeight;
                    return;
                }
                // 相同，不做任何操作
                if (previousHeight == visibleHeight) {
                    return;
                }
                Log.e("SoftKeyBoardListener", "rootViewVisibleHeight " + previousHeight + " visibleHeight " + visibleHeight);
                // 不同，来个判断，键盘弹出和隐藏
                if (previousHeight - visibleHeight > 200) { // 键盘弹出了
                    if (callback != null) {
                        callback.onKeyboardShown(previousHeight - visibleHeight);
                    }
                    previousHeight = visibleHeight;
                } else if (visibleHeight - previousHeight > 200) { // 键盘隐藏了
                    if (callback != null) {
                        callback.onKeyboardHidden(visibleHeight - previousHeight);
                    }
                    previousHeight = visibleHeight;
                }
            }
        });
    }

    /**
     * The callback for keyboard events
     */
    private KeyboardCallback callback;

    /**
     * Attach the activity to get the keyboard event
     *
     * @param activity The caller Activity
     */
    public static void attach(Activity activity, KeyboardCallback callback) {
        new SoftKeyboardListener(activity).setCallback(callback);
    }

    private void setCallback(KeyboardCallback callback) {
        this.callback = callback;
    }

    /**
     * The callback for keyboard event
     */
    public interface KeyboardCallback {
        /**
         * on keyboard is shown
         */
        void onKeyboardShown(int altitude);

        /**
         * on keyboard is hidden
         */
        void onKeyboardHidden(int height);
    }

}
