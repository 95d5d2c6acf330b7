/*
 * Switches an Android activity window between system-bar states: coloring the status and
 * navigation bars, extending layout into the display cutout, and hiding bars. On API 30 and above,
 * hiding goes through WindowInsetsController. Otherwise, or when the controller is null or a call
 * throws, it falls back to setSystemUiVisibility flags, some paths adding a listener that re-hides
 * bars 500 ms after they reappear. enterFullscreen and enterFullscreenWithCutout call
 * applyImmersive, which posts applyImmersiveNow to the decor view; that method picks
 * hideSystemBars or setFullscreenSticky by API level. The Activity-taking methods return early for
 * a null or finishing activity or a null window.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Provides utility functions for manipulating {@link Window}s.
 *
 */
public final class WindowUtils {

    /**
     * Sets the navigation bar color to the provided <code>color</code> int.
     *
     * @param activity The {@link Activity} the navigation bar color is being added to.
     * @param color    The color int.
     */
    public static void setNavigationBarColor(Activity activity, int color) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            window.setNavigationBarColor(color);
        }
    }

    /**
     * Sets the status bar color to the provided <code>color</code> int.
     *
     * @param activity The {@link Activity} the status bar color is being added to.
     * @param color    The color int.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            // Translucent status is cleared and bar-background drawing is enabled first, because
            // the window paints a status bar color only when it draws that background itself and
            // the bar is not translucent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * 启用全面屏适配模式
     *
     * @param window {@link Window} 对象
     */
    public static void enableCutoutMode(Window window) {
        // Below API 28 the cutout attribute does not exist, so nothing changes. The edited
        // attributes must be passed back through setAttributes to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * 设置沉浸式粘滞模式（隐藏导航栏）
     *
     * @param window {@link Window} 对象
     */
    public static void setImmersiveSticky(Window window) {
        // Hides only the navigation bar while laying content out as if it were already hidden, so
        // content does not shift when the bar appears or disappears.
        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        // This listener replaces any earlier one on the decor view. When the navigation bar shows
        // again, the same flags are re-applied 500 ms later, but only if the view is still
        // attached to a window.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                decorView.postDelayed(() -> {
                    if (decorView.isAttachedToWindow()) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        );
                    }
                }, 500);
            }
        });
    }

    /**
     * 设置全屏模式
     *
     * @param window           {@link Window} 对象
     * @param enableCutoutMode 是否启用刘海屏适配（API 28+ 且支持时生效）
     */
    public static void setFullscreenSticky(Window window, boolean enableCutoutMode) {
        // Same pattern as setImmersiveSticky, but it also hides the status bar and lays content
        // out beneath it. The re-hide listener keys on FULLSCREEN, so it fires when the status bar
        // comes back.
        final View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.postDelayed(() -> {
                    if (decorView.isAttachedToWindow()) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        );
                    }
                }, 500);
            }
        });
        // Cutout mode is applied only on request and after the visibility flags. enableCutoutMode
        // itself checks for API 28.
        if (enableCutoutMode) {
            enableCutoutMode(window);
        }
    }

    /**
     * 隐藏系统状态栏和导航栏（API 30+ 适用，低版本不做处理）
     * 失败时回退到 setFullscreenSticky（setSystemUiVisibility 方案）
     *
     * @param window           {@link Window} 对象
     * @param enableCutoutMode 是否启用刘海屏适配
     */
    public static void hideSystemBars(Window window, boolean enableCutoutMode) {
        // Below API 30 this method changes nothing. The callers in this class reach it only on API
        // 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // 设置窗口不适应系统窗口，允许内容延伸到系统栏区域（由 WindowInsetsController 控制显示）
                window.setDecorFitsSystemWindows(false);

                if (window.getDecorView() == null) {
                    // DecorView 为 null，使用 setSystemUiVisibility 方案
                    setFullscreenSticky(window, enableCutoutMode);
                    return;
                }

                // 获取 WindowInsetsController（API 30+）
                WindowInsetsController controller = window.getInsetsController();

                // A null controller falls back to the flag-based path, which applies cutout mode
                // itself, so the method returns at once.
                if (controller == null) {
                    setFullscreenSticky(window, enableCutoutMode);
                    return;
                }

                // 隐藏状态栏和导航栏
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());

                // 设置系统栏行为：滑动时临时显示，然后自动隐藏
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

                // Without cutout mode the method ends here. With it, control leaves the try block
                // and reaches enableCutoutMode below, so cutout mode is applied only after the
                // bars were hidden without an exception.
                if (!enableCutoutMode) {
                    return;
                }
            } catch (Exception e) {
                // 回退到旧的全屏方案
                setFullscreenSticky(window, enableCutoutMode);
                return;
            }
            // 启用刘海屏适配（API 28+）
            enableCutoutMode(window);
        }
    }

    /**
     * 隐藏导航栏（全面屏导航手势区域），API 30+ 适用，失败时回退到沉浸式粘滞模式（setSystemUiVisibility）
     *
     * @param activity {@link Activity} 对象
     * @param cutout   未使用
     */
    public static void hideNavigationBar(Activity activity, boolean cutout) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.R) {
            try {
                // Turning off decor fitting lets content extend under the hidden navigation bar
                // instead of leaving that area empty.
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    setImmersiveSticky(window);
                }
            } catch (Exception e) {
                setImmersiveSticky(window);
            }
        } else {
            setImmersiveSticky(window);
        }
    }

    /**
     * 隐藏状态栏，API 30+ 适用，失败时回退到全屏（setSystemUiVisibility）
     *
     * @param activity {@link Activity} 对象
     * @param cutout   是否尝试启用刘海屏适配（API 28+ 有效）
     */
    public static void hideStatusBar(Activity activity, boolean cutout) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // FLAG_FULLSCREEN is added before any API branch, so it stays set even if the later calls
        // fail.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.R) {
            try {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    // 兜底旧方案
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    if (cutout) {
                        enableCutoutMode(window);
                    }
                }
            } catch (Exception e) {
                // 异常兜底旧方案
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
                if (cutout) {
                    enableCutoutMode(window);
                }
            }
            // On API 30 and above, cutout mode is applied here whichever branch ran above,
            // including after a fallback branch already applied it.
            if (cutout) {
                enableCutoutMode(window);
            }
        } else {
            // 旧方案
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (cutout) {
                enableCutoutMode(window);
            }
        }
    }

    /**
     * 应用沉浸式模式
     *
     * @param activity {@link Activity} 对象
     * @param cutout   是否尝试启用刘海屏适配（API 28+ 有效）
     */
    public static void applyImmersive(Activity activity, boolean cutout) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window w = activity.getWindow();
        if (w == null) {
            return;
        }
        // Fullscreen and keep-screen-on are set at once, while hiding the bars is posted to the
        // decor view to run on the UI thread later. applyImmersiveNow re-checks the activity
        // because it may finish before the posted task runs.
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            w.getDecorView().post(() -> applyImmersiveNow(activity, cutout));
        } catch (Exception ignored) {
            // If posting throws, the same steps as applyImmersiveNow run directly rather than
            // deferred, after re-checking the activity and window.
            if (activity.isFinishing()) {
                return;
            }
            Window w2 = activity.getWindow();
            if (w2 == null) {
                return;
            }
            w2.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 兜底应用沉浸式模式（API 30+ 使用 hideSystemBars，低版本使用 setFullscreenSticky）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                hideSystemBars(w2, cutout);
            } else {
                setFullscreenSticky(w2, cutout);
            }
        }
    }

    /**
     * 立即应用沉浸式模式
     *
     * @param activity {@link Activity} 对象
     * @param cutout   是否尝试启用刘海屏适配（API 28+ 有效）
     */
    public static void applyImmersiveNow(Activity activity, boolean cutout) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        // 重新设置全屏与屏幕常亮标志位
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 应用沉浸式模式（API 30+ 使用 hideSystemBars，低版本使用 setFullscreenSticky）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hideSystemBars(window, cutout);
        } else {
            setFullscreenSticky(window, cutout);
        }
    }

    /**
     * 进入全屏模式
     *
     * @param activity {@link Activity} 对象
     * @param cutout   是否尝试启用刘海屏适配（API 28+ 有效）
     */
    public static void enterFullscreen(Activity activity, boolean cutout) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // Any exception from hiding the action bar is ignored so the window changes below
            // still run.
            if (activity.getActionBar() != null) {
                activity.getActionBar().hide();
            }
        } catch (Exception ignored) {
        }
        Window window = activity.getWindow();
        if (window != null) {
            try {
                // requestFeature throws once content has been added, so it takes effect only
                // before setContentView. The exception is swallowed and the remaining steps
                // continue.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception ignored) {
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FLAG_FORCE_NOT_FULLSCREEN is cleared because it would keep the window out of
            // fullscreen despite FLAG_FULLSCREEN.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            applyImmersive(activity, cutout);
        }
    }

    /**
     * 进入全屏模式并开启硬件加速
     *
     * @param activity {@link Activity} 对象
     * @param cutout   是否尝试启用刘海屏适配（API 28+ 有效）
     */
    public static void enterFullscreenWithCutout(Activity activity, boolean cutout) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            if (activity.getActionBar() != null) {
                activity.getActionBar().hide();
            }
        } catch (Exception ignored) {
        }
        Window window = activity.getWindow();
        if (window != null) {
            try {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception ignored) {
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Passing the same value as flag and mask turns hardware acceleration on without
            // touching other flags. Every other step matches enterFullscreen.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            applyImmersive(activity, cutout);
        }
    }
}
