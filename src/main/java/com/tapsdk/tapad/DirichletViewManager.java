/*
 * Builds and drives a native Android view tree for a script runtime. Every view is addressed by an
 * integer handle, and that handle keys the View, its ViewStyle, its type code and any click
 * binding in parallel SparseArrays. Property strings arrive through setProperty, which handles
 * shared keys (size, background, animation, transitions) itself and passes the rest to a per-type
 * factory through applyProperty. Dialogs and overlays are Dialog windows with full-screen styling,
 * and their dismiss listeners report back to DirichletRuntime by callback handle unless the entry
 * was marked dismissed first. Sizes arrive in dp and touch positions in tenths of a dp, converted
 * with the display density.
 */
package com.tapsdk.tapad;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.Renderer;
import com.tapsdk.tapad.internal.runtime.view.CanvasComponent;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * View tree manager implementing {@link Renderer}.
 */
public final class DirichletViewManager implements Renderer {
    public final Context context;
    public final ViewGroup rootGroup;
    /**
     * Display density read once in the constructor. dpToPx, pxToDp, the overlay position math and
     * measureText's final conversion all use this stored value.
     */
    public final float density;
    /**
     * Handle → View, the record of which handles are live. createView fills it, and removeView
     * clears it together with styles and viewTypes.
     */
    public final SparseArray<View> views = new SparseArray<>();
    /**
     * Handle → ViewStyle built up from setProperty calls. applyBackground rebuilds the drawable
     * from the whole style each time, so changing one property keeps the others.
     */
    public final SparseArray<ViewStyle> styles = new SparseArray<>();
    /**
     * Handle → type code given to createView. setProperty uses it to pick the branch in
     * applyProperty, and releaseView returns early when the handle has no entry here.
     */
    public final SparseArray<Integer> viewTypes = new SparseArray<>();
    /**
     * Handle → ClickBinding. removeClickBinding is the only place in this class that deletes
     * entries, and removeView calls it for the view itself and for every bound view inside it.
     */
    public final SparseArray<ClickBinding> clickBindings = new SparseArray<>();
    /**
     * Id string → View. A second createView with the same id replaces the earlier entry, and
     * removeView deletes by the id read back from the view's tag.
     */
    public final HashMap<String, View> viewsByName = new HashMap<>();
    public final AtomicInteger nextHandle = new AtomicInteger(1);
    /**
     * Keyed by the view's identity hash plus the property name, such as "12345:alpha". A new
     * animate: request for the same view and property cancels the one still running.
     */
    public final HashMap<String, ObjectAnimator> animators = new HashMap<>();

    // 样式系统工厂类
    public final ContainerStyleHandler containerFactory;
    public final TextViewFactory textFactory;
    public final ImageViewFactory imageFactory;
    public final BlockViewFactory blockFactory;
    public final LinearViewFactory linearFactory;
    public final CanvasComponent canvasFactory;

    // 文本测量
    public final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    // Dialog 管理：handle → DialogEntry
    public final SparseArray<DialogEntry> dialogEntries = new SparseArray<>();
    /**
     * Overlay handle → OverlayEntry. presentOverlay does nothing for a handle that is not already
     * here. Entries are dropped when dismissed, when show() throws, or by dismissAllOverlays.
     */
    public final SparseArray<OverlayEntry> overlays = new SparseArray<>();

    /**
     * The root must be a FrameLayout because the "root" view is attached with
     * FrameLayout.LayoutParams. Each construction creates six new factories and registers them
     * with the process-wide ViewFactoryRegistry.
     */
    public DirichletViewManager(Context context, FrameLayout rootContainer) {
        this.context = context;
        this.rootGroup = rootContainer;
        this.density = context.getResources().getDisplayMetrics().density;

        // 初始化样式系统
        this.containerFactory = new ContainerStyleHandler(context);
        this.textFactory = new TextViewFactory(context);
        this.imageFactory = new ImageViewFactory(context);
        this.blockFactory = new BlockViewFactory(context);
        this.linearFactory = new LinearViewFactory(context);
        this.canvasFactory = new CanvasComponent();

        // 注册到全局工厂注册表
        ViewFactoryRegistry registry = ViewFactoryRegistry.getInstance();
        // Registration order is container, text, image, block, linear, canvas. The registry's own
        // rules decide what happens when another manager later registers new factories.
        registry.register(containerFactory);
        registry.register(textFactory);
        registry.register(imageFactory);
        registry.register(blockFactory);
        registry.register(linearFactory);
        registry.register(canvasFactory);
    }

    /**
     * Dismisses all overlays without firing their dismiss callbacks.
     */
    @Override
    public final void dismissAllOverlays() {
        // Walks from the end because each pass removes the key it is on, and going backwards keeps
        // the indexes still to visit valid.
        for (int index = overlays.size() - 1; index >= 0; index--) {
            int handle = overlays.keyAt(index);
            OverlayEntry entry = overlays.get(handle);
            if (entry == null) {
                continue;
            }
            // Marking the entry dismissed before calling dismiss() makes onOverlayDismissed skip
            // triggerOverlayDismiss; this is how the callbacks stay silent.
            entry.dismissed = true;
            Dialog dialog = entry.dialog;
            if (dialog != null && dialog.isShowing()) {
                entry.dialog.dismiss();
            }
            // The entry is also removed here because onOverlayDismissed runs only for a dialog
            // that was showing. Entries whose dialog never showed would otherwise remain, and a
            // later listener call finds the handle gone and does nothing.
            overlays.remove(handle);
        }
    }

    /**
     * True if any showing dialog from showDialogView, then any showing overlay dialog, then the
     * root container holds window focus, checked in that order. Dialogs that are not showing or
     * have no window are skipped.
     */
    public final boolean hasWindowFocus() {
        for (int i = 0; i < dialogEntries.size(); i++) {
            DialogEntry entry = dialogEntries.valueAt(i);
            if (entry != null) {
                Dialog dialog = entry.dialog;
                if (dialog != null && dialog.isShowing()) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null && isFocused(decorView)) {
                            return true;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < overlays.size(); i++) {
            OverlayEntry entry = overlays.valueAt(i);
            if (entry != null) {
                Dialog dialog = entry.dialog;
                if (dialog != null && dialog.isShowing()) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null && isFocused(decorView)) {
                            return true;
                        }
                    }
                }
            }
        }
        View root = rootGroup;
        return root != null && isFocused(root);
    }

    // 自身或其根 View 持有窗口焦点
    private static boolean isFocused(View view) {
        if (view.hasWindowFocus()) {
            return true;
        }
        // Asks the root view only when it differs from the view, so a decor view that is its own
        // root is not checked twice.
        View rootView = view.getRootView();
        return rootView != null && rootView != view && rootView.hasWindowFocus();
    }

    /**
     * Moves the content view into a new Dialog and shows it either full screen (xDp10 < 0) or as a
     * popup above a point inside the anchor. A negative callbackHandle makes the dialog
     * non-cancelable by the back key, and outside touches never cancel it. Positions are tenths of
     * a dp: xDp10 = 1500 is 150 dp from the anchor's left edge. Unknown anchor or content handles
     * do nothing.
     */
    public final void showDialogView(int anchorHandle, int contentHandle, int callbackHandle, int xDp10, int yDp10) {
        View anchorView = views.get(anchorHandle);
        View contentView = views.get(contentHandle);
        if (anchorView == null || contentView == null) {
            return;
        }

        // A view can have only one parent, so it is detached first; setContentView would otherwise
        // throw for a child that still has a parent.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        // Only positive explicit sizes are kept. MATCH_PARENT, WRAP_CONTENT or missing params all
        // become WRAP_CONTENT, so the later measure pass runs UNSPECIFIED on that axis.
        int contentWidth = (contentParams != null && contentParams.width > 0) ? contentParams.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int contentHeight = (contentParams != null && contentParams.height > 0) ? contentParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;

        Dialog dialog = new Dialog(context, R.style.tapad_dirichlet_full_screen_dialog);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(contentWidth, contentHeight));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(callbackHandle >= 0);

        DialogEntry entry = new DialogEntry(dialog, contentHandle, callbackHandle);
        // An older entry under the same content handle is overwritten here. When the older dialog
        // is dismissed, onDialogDismissed sees a different entry under the handle and leaves the
        // new one in place.
        dialogEntries.put(contentHandle, entry);

        dialog.setOnDismissListener(d -> onDialogDismissed(entry, d));

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // The fullscreen steps run on both sides of the cutout and system-bar changes, as in
        // applyWindowFlags. The second applyFullscreen clears decor and content padding again
        // after the bars have been hidden.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        applyFullscreen(window);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // The SDK level picks which cutout mode value is written: R and above get one value, P
            // and Q the other.
            attrs.layoutInDisplayCutoutMode = sdkInt >= Build.VERSION_CODES.R ? 3 : 1;
            window.setAttributes(attrs);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (sdkInt >= Build.VERSION_CODES.R) {
            WindowUtils.hideSystemBars(window, true);
        } else {
            WindowUtils.setFullscreenSticky(window, true);
        }
        applyFullscreen(window);

        // Negative x means full screen. The layout is set to MATCH_PARENT before show and again
        // after it, and applyFullscreen runs once more after show. If show throws, the entry is
        // removed again.
        if (xDp10 < 0) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                dialog.show();
                applyFullscreen(window);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } catch (Exception e) {
                dialogEntries.remove(contentHandle);
            }
            return;
        }

        // In popup mode, touches outside the popup's bounds go on to the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Positioning is posted to the anchor's message queue, and show() is called only from
        // inside that runnable, so measurement happens after the content view has been added to
        // the dialog. The final locals are the values the posted lambda reads.
        final int measurableWidth = contentWidth;
        final int measurableHeight = contentHeight;
        final View anchorViewForPost = anchorView;
        final Window windowForPost = window;
        final Dialog dialogForPost = dialog;

        // 延迟到布局就绪后再计算位置
        anchorView.post(() -> {
            // 此时 contentView 已经 addView 到 Dialog 中，可以正常 measure
            contentView.measure(
                    measurableWidth > 0 ? View.MeasureSpec.makeMeasureSpec(measurableWidth, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    measurableHeight > 0 ? View.MeasureSpec.makeMeasureSpec(measurableHeight, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int popupWidth = contentView.getMeasuredWidth();
            int popupHeight = contentView.getMeasuredHeight();

            int anchorWidth = anchorViewForPost.getWidth();
            int[] anchorLoc = new int[2];
            anchorViewForPost.getLocationOnScreen(anchorLoc);

            float dp = anchorViewForPost.getResources().getDisplayMetrics().density;
            int touchXPx = (int) (xDp10 / 10f * dp);

            // Centres the popup on the touch x and then clamps it inside the anchor width.
            // Example: density 2 and xDp10 = 1000 give a touch at 200 px; a 300 px popup gives
            // popupX = 50; a 320 px anchor caps it at 20. A popup wider than the anchor makes the
            // cap negative, and max(0, …) gives 0.
            int popupX = touchXPx - popupWidth / 2;
            popupX = Math.max(0, Math.min(popupX, anchorWidth - popupWidth));
            int screenX = anchorLoc[0] + popupX;

            // The popup's bottom edge sits at the touch y, so it opens above the point. A touch
            // close to the anchor's top can give a negative screen y.
            int screenY = anchorLoc[1] + (int) (yDp10 / 10f * dp) - popupHeight;

            // TOP|LEFT gravity makes lp.x and lp.y offsets from the top-left corner, the same
            // origin that getLocationOnScreen uses.
            windowForPost.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams lp = windowForPost.getAttributes();
            lp.x = screenX;
            lp.y = screenY;
            lp.width = popupWidth;
            lp.height = popupHeight;
            windowForPost.setAttributes(lp);

            try {
                dialogForPost.show();
            } catch (Exception e) {
                dialogEntries.remove(contentHandle);
            }
        });
    }

    /**
     * Runs on every dismiss, including a back-key cancel. The callback fires only if dismissed is
     * unset and a handle exists. The entry is removed only while it is still the one registered
     * under its handle.
     */
    private void onDialogDismissed(DialogEntry entry, DialogInterface dialog) {
        if (!entry.dismissed && entry.callbackHandle >= 0) {
            DirichletRuntime.getInstance().triggerCallback(entry.callbackHandle, "{}");
        }
        if (dialogEntries.get(entry.contentHandle) == entry) {
            dialogEntries.remove(entry.contentHandle);
        }
    }

    /**
     * Shows the content view in a new Dialog for an overlay entry that must already exist, using
     * its PresentationConfig. "positioned" hands measuring, placing and show() to positionOverlay.
     * Every other presentation is laid out by applyPresentation and shown at once, and only
     * "fullscreen" forces MATCH_PARENT after show. An unknown overlay handle or content handle
     * returns silently.
     */
    public final void presentOverlay(int overlayHandle, int anchorHandle, int contentHandle) {
        OverlayEntry entry = overlays.get(overlayHandle);
        if (entry == null) {
            return;
        }

        View contentView = views.get(contentHandle);
        if (contentView == null) {
            return;
        }

        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        int contentWidth = contentParams != null && contentParams.width > 0 ? contentParams.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int contentHeight = contentParams != null && contentParams.height > 0 ? contentParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;

        Dialog dialog = new Dialog(context, R.style.tapad_dirichlet_full_screen_dialog);
        // Resets the entry for a fresh presentation: it now points at the new dialog, dismissed is
        // cleared so the dismiss callback can fire, and the reason starts as programmatic.
        entry.dialog = dialog;
        entry.dismissed = false;
        entry.dismissReason = ENTRY_DISMISS_PROGRAMMATIC;
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(contentWidth, contentHeight));
        dialog.setCanceledOnTouchOutside(entry.config.outsideCancelable);
        dialog.setCancelable(entry.config.backCancelable);
        // Cancel is delivered before dismiss, so this sets the reason that onOverlayDismissed
        // passes on. Any cancel, by outside touch or back key, is reported as an outside cancel
        // when outsideCancelable is on, and as programmatic otherwise.
        dialog.setOnCancelListener(d -> entry.dismissReason =
                entry.config.outsideCancelable ? ENTRY_DISMISS_OUTSIDE_CANCEL : ENTRY_DISMISS_PROGRAMMATIC);
        dialog.setOnDismissListener(d -> onOverlayDismissed(entry, d));

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Only the exact string "positioned" takes the deferred path. Unknown presentation strings
        // are shown immediately and fill the screen through applyPresentation's last branch.
        if ("positioned".equals(entry.config.presentation)) {
            positionOverlay(entry, anchorHandle, contentView, contentWidth, contentHeight, window);
        } else {
            applyPresentation(window, entry.config, anchorHandle, contentWidth, contentHeight);
            try {
                dialog.show();
                applyFullscreen(window);
                if ("fullscreen".equals(entry.config.presentation)) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            } catch (Throwable t) {
                // If show throws, the overlay handle is removed, so later presentOverlay calls for
                // it do nothing.
                overlays.remove(overlayHandle);
            }
        }
    }

    /**
     * Reports the dismiss with the overlay handle and the stored reason, unless the entry was
     * marked dismissed or has no callback handle. Removal checks identity, so an entry that has
     * replaced this one under the same handle stays.
     */
    private void onOverlayDismissed(OverlayEntry entry, DialogInterface dialog) {
        if (!entry.dismissed && entry.callbackHandle >= 0) {
            DirichletRuntime.getInstance().triggerOverlayDismiss(
                    entry.callbackHandle, entry.handle, entry.dismissReason);
        }
        if (overlays.get(entry.handle) == entry) {
            overlays.remove(entry.handle);
        }
    }

    /**
     * Builds a view for a type code, hides it, and records it under the handle in views, styles
     * and viewTypes and under its id in viewsByName. Unknown type codes get a plain View. Only a
     * view whose id is "root" is attached here, filling the root container; all others are left
     * without a parent.
     */
    public final void createView(int handle, int type, String id) {
        View view;
        switch (type) {
            case 0: // VIEW → 通过 ViewFactory 创建
                view = containerFactory.createView(context);
                break;
            case 1: // TEXT → 通过 ViewFactory 创建
                view = textFactory.createView(context);
                break;
            case 2: // IMAGE → 通过 ViewFactory 创建
                view = imageFactory.createView(context);
                break;
            case 3: // BLOCK → 通过 ViewFactory 创建
                view = blockFactory.createView(context);
                break;
            case 5: // LOTTIE
                // 避免在未引入 Lottie runtime 时直接崩溃。
                try {
                    // If LottieView fails to load because the named styleable class is missing, a
                    // plain View is used instead; any other NoClassDefFoundError is rethrown.
                    view = new LottieView(context);
                } catch (NoClassDefFoundError e) {
                    String message = e.getMessage();
                    if (message != null && message.contains("com/tapsdk/tapad/lottie/R$styleable")) {
                        view = new View(context);
                    } else {
                        throw e;
                    }
                }
                break;
            case 6: // CANVAS → 通过 ViewFactory 创建
                // 通过 CanvasComponent 创建，内部 new CanvasView(context)
                view = canvasFactory.createView(context);
                break;
            case 103: // LINEAR → 通过 ViewFactory 创建（返回 LinearLayout）
                view = linearFactory.createView(context);
                break;
            case 105: { // PLAYABLE / MRAID WebView
                // The black background, hardware layer and disabled overscroll are set once at
                // creation. bindPlayable then attaches the PlayableBinding tag before any playable
                // property arrives.
                MRAIDWebView webView = new MRAIDWebView(context);
                webView.setBackgroundColor(Color.BLACK);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                // 绑定生命周期接口，转发游戏事件
                bindPlayable(webView);
                view = webView;
                break;
            }
            default:
                view = new View(context);
                break;
        }

        // 新创建的 View 默认隐藏
        view.setVisibility(View.INVISIBLE);

        // The maps are filled together so later lookups by handle find view, style and type.
        // Reusing a handle overwrites all three entries, and the new style starts from defaults.
        views.put(handle, view);
        styles.put(handle, new ViewStyle());
        viewTypes.put(handle, type);
        viewsByName.put(id, view);
        // The id is also stored as a view tag so removeView and dumpTree can recover it from the
        // View alone.
        view.setTag(R.id.tapad_dirichlet_view_id_tag, id);

        if ("root".equals(id)) {
            rootGroup.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Tears down a view. First its own click binding, then the bindings of any bound view inside
     * it, then its id entry, its animations and its type-specific resources; finally it detaches
     * the view and clears the three handle maps. Child views keep their own handle entries and
     * lose only their click bindings. An unknown handle does nothing.
     */
    public final void removeView(int handle) {
        View view = views.get(handle);
        if (view != null) {
            removeClickBinding(handle, true);

            // 清理该 view 作为祖先的所有 click/touch 绑定，防止悬空指针
            int[] toRemove = new int[clickBindings.size()];
            // Handles are collected first and removed in a second loop, because removeClickBinding
            // deletes from clickBindings and would shift the indexes during the scan.
            int count = 0;
            for (int i = 0; i < clickBindings.size(); i++) {
                int bHandle = clickBindings.keyAt(i);
                View bView = views.get(bHandle);
                if (bView == null) continue;
                View parent = bView;
                // Walks up the parent chain of each bound view; reaching the removed view marks
                // that binding. The walk stops at the first parent that is not a View, such as the
                // window's view root.
                while (parent != null) {
                    if (parent == view) {
                        toRemove[count++] = bHandle;
                        break;
                    }
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
            for (int i = 0; i < count; i++) {
                removeClickBinding(toRemove[i], true);
            }

            String viewId = (String) view.getTag(R.id.tapad_dirichlet_view_id_tag);
            if (viewId != null) {
                viewsByName.remove(viewId);
            }
            // 清理动画避免 retain view
            resetAnimations(view);
            // 按类型释放 View 资源
            releaseView(view, handle);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // The map entries are cleared only after releaseView, which returns early once the
            // type is gone from viewTypes.
            views.remove(handle);
            styles.remove(handle);
            viewTypes.remove(handle);
        }
    }

    /**
     * TextViews that carry the drawable-left tag get their text through textFactory.applyText
     * instead of setText. Views that are not TextViews are ignored.
     */
    public final void setText(int handle, String text) {
        View view = views.get(handle);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getTag(R.id.tapad_dirichlet_drawable_left_tag) != null) {
                textFactory.applyText(textView, text);
                return;
            }
            textView.setText(text);
        }
    }

    /**
     * A non-null callback makes the view clickable and focusable and runs the callback on each
     * click. Null removes the listener and turns both flags off, even if the view had them before.
     */
    public final void setClickListener(int handle, Runnable callback) {
        View view = views.get(handle);
        if (view != null) {
            if (callback != null) {
                view.setClickable(true);
                view.setFocusable(true);
                view.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.run();
                    }
                });
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
                view.setFocusable(false);
            }
        }
    }

    /**
     * Forwards down, move, up and cancel as codes 0 to 3, with local and raw coordinates, pointer
     * data and event time; other actions, such as secondary pointer events, are not forwarded.
     * With consume == 1 the listener returns true for every event, so a click is made by hand on
     * an up that was not a drag. Any other value returns false and leaves clicks to the view.
     */
    public final void setTouchCallback(int handle, Renderer.TouchCallback callback, int consume) {
        View view = views.get(handle);
        if (view == null) {
            return;
        }
        if (callback == null) {
            view.setOnTouchListener(null);
            return;
        }

        // The slop is in pixels, scaled for the device, and each axis is compared against it
        // separately.
        final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        final boolean consumed = consume == 1;
        // One-element arrays hold per-gesture state that the lambda can change. It is shared by
        // all gestures on this view and reset on each down.
        final float[] downPoint = {0f, 0f};
        final boolean[] isDragging = {false};

        view.setOnTouchListener((v, event) -> {
            final int action;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    action = 0;
                    downPoint[0] = event.getX();
                    downPoint[1] = event.getY();
                    isDragging[0] = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    action = 1;
                    // Once either axis moves past the slop, the gesture counts as a drag until the
                    // next down, even if the finger comes back. Example: slop 24 px, down at x =
                    // 100, move to x = 130; 30 > 24, so it is a drag.
                    if (Math.abs(event.getX() - downPoint[0]) > touchSlop
                            || Math.abs(event.getY() - downPoint[1]) > touchSlop) {
                        isDragging[0] = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    action = 2;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    action = 3;
                    break;
                default:
                    action = -1;
                    break;
            }

            if (callback != null && action >= 0) {
                // The bounds check yields -1 for the pointer id if the action index falls outside
                // the pointer count, instead of calling getPointerId with it.
                int pointerIndex = event.getActionIndex();
                int pointerId = pointerIndex >= 0 && pointerIndex < event.getPointerCount()
                        ? event.getPointerId(pointerIndex)
                        : -1;
                callback.onTouch(action, event.getX(), event.getY(), event.getRawX(), event.getRawY(),
                        pointerId, pointerIndex, event.getPointerCount(), event.getEventTime());
            }

            if (!consumed) {
                return false;
            }

            // 消费事件时：抬起且未拖拽则手动触发 click
            if (action == 2) {
                // The drag flag is cleared on up so the next gesture starts clean. A cancel never
                // triggers a click.
                boolean wasDragging = isDragging[0];
                isDragging[0] = false;
                if (!wasDragging) {
                    v.performClick();
                }
            }
            return true;
        });
    }

    /**
     * Applies one key/value pair to the view behind a handle. Order matters: "animate:" keys
     * first, then LottieView keys, then the shared keys in the switch; only keys none of these
     * return on reach applyProperty. Keys such as borderRadius, scale, pivot or alpha parse
     * numbers without a catch, so bad text throws NumberFormatException to the caller, while size,
     * padding, animate and transition keys ignore it.
     */
    public final void setProperty(int handle, String key, String value) {
        View view = views.get(handle);
        ViewStyle style = styles.get(handle);

        // 获取 view 类型（用于分发到工厂类）
        Integer vtype = viewTypes.get(handle);

        if (view == null) {
            return;
        }

        // ViewStyle 缺失时补建
        if (style == null) {
            style = new ViewStyle();
            styles.put(handle, style);
        }

        // "animate:<property>" → "from,to,durationMs[,easing]"
        if (key.startsWith("animate:")) {
            // The property is the text after the eight-character "animate:" prefix and is passed
            // to ObjectAnimator by name. Example: key "animate:translationY", value
            // "0,40,300,linear" at density 2 animates from 0 to 80 px over 300 ms with a linear
            // curve. Fewer than three parts, or a bad number, skips the animation.
            String property = key.substring(8);
            try {
                String[] parts = value.split(",");
                if (parts.length < 3) {
                    return;
                }
                float from = Float.parseFloat(parts[0].trim());
                float to = Float.parseFloat(parts[1].trim());
                long durationMs = Long.parseLong(parts[2].trim());
                String easing = parts.length > 3 ? parts[3].trim() : "ease_out";
                // Only the two translations are converted from dp; every other property uses the
                // numbers as given.
                if ("translationX".equals(property) || "translationY".equals(property)) {
                    from *= density;
                    to *= density;
                }
                // Keying by identity hash plus property lets different properties on one view
                // animate together, while a second request for the same property cancels the
                // first.
                String animatorKey = System.identityHashCode(view) + ":" + property;
                Animator previous = animators.get(animatorKey);
                if (previous != null) {
                    previous.cancel();
                }
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
                animator.setDuration(durationMs);
                BaseInterpolator interpolator;
                switch (easing) {
                    case "ease_in":
                        interpolator = new AccelerateInterpolator();
                        break;
                    case "linear":
                        interpolator = new LinearInterpolator();
                        break;
                    case "ease_in_out":
                        interpolator = new AccelerateDecelerateInterpolator();
                        break;
                    case "ease_out":
                    default:
                        interpolator = new DecelerateInterpolator();
                        break;
                }
                animator.setInterpolator(interpolator);
                animators.put(animatorKey, animator);
                animator.start();
            } catch (NumberFormatException ignored) {
            }
            return;
        }

        // Lottie view: handle lottie-specific properties
        if (view instanceof LottieView) {
            // Booleans accept "true" or "1", and anything else is false. Handled Lottie keys
            // return here, unparseable numbers are ignored, and other keys fall through to the
            // shared switch.
            LottieView lottie = (LottieView) view;
            switch (key) {
                case "lottieUrl":
                    lottie.setUrl(value);
                    return;
                case "lottieAutoplay":
                    lottie.setAutoplay("true".equals(value) || "1".equals(value));
                    return;
                case "lottieLoop":
                    lottie.setLooping("true".equals(value) || "1".equals(value));
                    return;
                case "lottieSpeed":
                    try {
                        lottie.setSpeed(Float.parseFloat(value));
                    } catch (NumberFormatException ignored) {
                    }
                    return;
                case "lottieProgress":
                    try {
                        lottie.setProgress(Float.parseFloat(value));
                    } catch (NumberFormatException ignored) {
                    }
                    return;
                default:
                    break;
            }
        }

        switch (key) {
            case "backgroundColor":
                // parseColor gives 0, fully transparent, for empty or unparseable text. If a
                // gradient was set earlier, applyBackground keeps drawing the gradient and this
                // colour is only stored.
                style.backgroundColor = parseColor(value);
                applyBackground(view, style);
                return;

            case "width":
            case "height":
                try {
                    // Views without layout params get FrameLayout params, and the other dimension
                    // stays WRAP_CONTENT. Example: value "48" at density 3 gives dpToPx 144 px.
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp == null) {
                        lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    int sizePx = dpToPx(Float.parseFloat(value.trim()));
                    if ("width".equals(key)) {
                        lp.width = sizePx;
                    } else {
                        lp.height = sizePx;
                    }
                    view.setLayoutParams(lp);
                    view.requestLayout();
                    view.invalidate();

                    if (view instanceof TextView) {
                        // TextViews also get a posted re-set of their text so line wrapping is
                        // computed again for the new size.
                        refreshTextLayout((TextView) view);
                    }
                } catch (NumberFormatException ignored) {}
                return;

            case "resize":
                try {
                    String[] parts = value.split(",");
                    if (parts.length == 2) {
                        // "resize" expects exactly "width,height" in dp and, unlike width and
                        // height, does nothing when the view has no layout params yet.
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        if (lp != null) {
                            lp.width = dpToPx(Float.parseFloat(parts[0].trim()));
                            lp.height = dpToPx(Float.parseFloat(parts[1].trim()));
                            view.setLayoutParams(lp);
                            view.requestLayout();
                            view.invalidate();
                            if (view instanceof TextView) {
                                refreshTextLayout((TextView) view);
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {}
                return;

            case "relayout":
                try {
                    String[] parts = value.split(",");
                    if (parts.length == 4) {
                        // "relayout" is "left,top,width,height" in dp, applied as FrameLayout
                        // margins and size. Params of any other class are replaced with new
                        // FrameLayout params, so their other settings are dropped.
                        FrameLayout.LayoutParams lp;
                        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                            lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        } else {
                            lp = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        lp.leftMargin = dpToPx(Float.parseFloat(parts[0].trim()));
                        lp.topMargin = dpToPx(Float.parseFloat(parts[1].trim()));
                        lp.width = dpToPx(Float.parseFloat(parts[2].trim()));
                        lp.height = dpToPx(Float.parseFloat(parts[3].trim()));
                        view.setLayoutParams(lp);
                        view.requestLayout();
                        view.invalidate();

                        if (view instanceof TextView) {
                            refreshTextLayout((TextView) view);
                        }
                    }
                } catch (NumberFormatException ignored) {}
                return;

            case "borderRadius":
                // Uniform radius in dp. applyBackground uses it only while no per-corner radius
                // has been set to zero or more.
                style.radius = Float.parseFloat(value);
                applyBackground(view, style);
                return;

            case "borderRadiusTopLeft":
                // Per-corner radii start at -1, which means unset. Setting any one switches
                // applyBackground to per-corner mode, where the unset corners become 0.
                style.borderRadiusTopLeft = Float.parseFloat(value);
                applyBackground(view, style);
                return;

            case "borderRadiusTopRight":
                style.borderRadiusTopRight = Float.parseFloat(value);
                applyBackground(view, style);
                return;

            case "borderRadiusBottomRight":
                style.borderRadiusBottomRight = Float.parseFloat(value);
                applyBackground(view, style);
                return;

            case "borderRadiusBottomLeft":
                style.borderRadiusBottomLeft = Float.parseFloat(value);
                applyBackground(view, style);
                return;

            case "padding":
                try {
                    // Four dp values in setPadding order: left, top, right, bottom. Any other
                    // count is ignored.
                    String[] parts = value.split(",");
                    if (parts.length == 4) {
                        view.setPadding(
                                dpToPx(Float.parseFloat(parts[0].trim())),
                                dpToPx(Float.parseFloat(parts[1].trim())),
                                dpToPx(Float.parseFloat(parts[2].trim())),
                                dpToPx(Float.parseFloat(parts[3].trim()))
                        );
                    }
                } catch (NumberFormatException ignored) {}
                return;

            case "borderColor":
                style.borderColor = parseColor(value);
                applyBackground(view, style);
                return;

            case "borderWidth":
                // The border is drawn only when both width and colour are non-zero, so setting one
                // of them alone changes nothing visible.
                style.borderWidth = Float.parseFloat(value);
                applyBackground(view, style);
                return;

            case "scaleX":
                view.setScaleX(Float.parseFloat(value));
                return;

            case "scaleY":
                view.setScaleY(Float.parseFloat(value));
                return;

            case "scale":
                float scale = Float.parseFloat(value);
                view.setScaleX(scale);
                view.setScaleY(scale);
                return;

            case "pivotX":
                // Pivot values are dp converted to px, while scale values are plain factors.
                view.setPivotX(dpToPx(Float.parseFloat(value)));
                return;

            case "pivotY":
                view.setPivotY(dpToPx(Float.parseFloat(value)));
                return;

            case "blurRadius":
                // Only stored here. setImageUrl reads it on the next load to add a blur transform,
                // so an image already shown is not blurred until its URL is set again.
                style.blurRadiusValue = Float.parseFloat(value);
                return;

            case "scaleType":
                // Also stored for setImageUrl, which loads without Glide's fit transform for
                // fillWidthTopCrop. Here that value only switches the ImageView to MATRIX, and
                // unknown values give FIT_CENTER.
                style.scaleType = value;
                if (view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    switch (value) {
                        case "centerCrop":
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            break;
                        case "centerInside":
                            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            break;
                        case "fitXY":
                            iv.setScaleType(ImageView.ScaleType.FIT_XY);
                            break;
                        case "fillWidthTopCrop":
                            iv.setScaleType(ImageView.ScaleType.MATRIX);
                            break;
                        default:
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            break;
                    }
                }
                return;

            case "clipToOutline":
                // Same boolean rule as elsewhere: "true" or "1" enables clipping, and anything
                // else disables it.
                view.setClipToOutline("true".equals(value) || "1".equals(value));
                return;

            case "clipChildren":
                boolean clip = "true".equals(value) || "1".equals(value);
                style.clipChildren = clip;
                // For ViewGroups, clipping to padding follows the same flag; other views only have
                // the flag stored in the style.
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).setClipChildren(clip);
                    ((ViewGroup) view).setClipToPadding(style.clipChildren);
                }
                return;

            case "gradient":
                // format: "#AARRGGBB,#AARRGGBB,orientation"
                String[] parts = value.split(",");
                // Each colour that is empty or fails to parse becomes 0. Without a third part, the
                // earlier orientation is kept; unknown names give vertical (0). With fewer than
                // two parts the style is unchanged, yet the background is still rebuilt. Example:
                // "#FF000000,#00000000,lr" gives black to transparent, orientation 1, drawn
                // LEFT_RIGHT.
                if (parts.length >= 2) {
                    int startColor = 0;
                    String s1 = parts[0].trim();
                    if (s1 != null && !s1.isEmpty()) {
                        try {
                            startColor = Color.parseColor(s1);
                        } catch (Exception ignored) {}
                    }
                    int endColor = 0;
                    String s2 = parts[1].trim();
                    if (s2 != null && !s2.isEmpty()) {
                        try {
                            endColor = Color.parseColor(s2);
                        } catch (Exception ignored) {}
                    }
                    style.gradientColors = new int[]{startColor, endColor};
                    if (parts.length >= 3) {
                        String orientation = parts[2].trim();
                        switch (orientation) {
                            case "horizontal":
                            case "lr":
                                style.gradientOrientation = 1;
                                break;
                            case "bl_tr":
                                style.gradientOrientation = 2;
                                break;
                            case "vertical":
                            case "tb":
                            default:
                                style.gradientOrientation = 0;
                                break;
                        }
                    }
                }
                applyBackground(view, style);
                return;

            case "animation":
                // The current name is kept in a view tag, so setting the same name again returns
                // without restarting anything.
                Object curAnim = view.getTag(R.id.tapad_dirichlet_named_animation_tag);
                if (value != null && value.equals(curAnim)) {
                    return;
                }
                // breathing_glow loops alpha 0.1 → 0.4 → 0.1, 1.5 s each way, without end. The
                // animator is kept in the tag so resetAnimations can cancel it.
                if ("breathing_glow".equals(value)) {
                    resetAnimations(view);
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(0.1f);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    ObjectAnimator alphaGlow = ObjectAnimator.ofFloat(view, View.ALPHA, 0.1f, 0.4f);
                    alphaGlow.setDuration(1500);
                    alphaGlow.setRepeatCount(ValueAnimator.INFINITE);
                    alphaGlow.setRepeatMode(ValueAnimator.REVERSE);
                    alphaGlow.setInterpolator(new AccelerateDecelerateInterpolator());
                    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, alphaGlow);
                    alphaGlow.start();
                } else if ("breathing".equals(value)) {
                    // The name tag is set after startBreathing because startBreathing calls
                    // resetAnimations, which clears it.
                    startBreathing(view);
                    view.setTag(R.id.tapad_dirichlet_named_animation_tag, value);
                    return;
                } else if ("cover_fade_out".equals(value)) {
                    // The name tag is set before cancelFadeOut because the fade's end action hides
                    // the view only while this name is still in the tag.
                    view.setTag(R.id.tapad_dirichlet_named_animation_tag, value);
                    cancelFadeOut(view);
                    return;
                } else if ("ylh_hand_tap".equals(value)) {
                    resetAnimations(view);
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(1f);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    view.setTranslationY(0f);
                    // Tap hint: the scale dips to 0.92 and the view moves down 2 dp, then both
                    // come back over 900 ms, repeating. The three animators are grouped in one set
                    // so the single tag entry cancels them together.
                    ObjectAnimator sx = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.92f, 1f);
                    ObjectAnimator sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.92f, 1f);
                    ObjectAnimator ty = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, dpToPx(2), 0f);
                    ObjectAnimator[] tapAnims = new ObjectAnimator[]{sx, sy, ty};
                    for (ObjectAnimator a : tapAnims) {
                        a.setDuration(900L);
                        a.setRepeatCount(ValueAnimator.INFINITE);
                        a.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                    AnimatorSet tapSet = new AnimatorSet();
                    tapSet.playTogether(sx, sy, ty);
                    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, tapSet);
                    tapSet.start();
                } else {
                    // Any other name, including empty or null, stops the running animation, resets
                    // alpha, scale and translationY, and records no name.
                    resetAnimations(view);
                    return;
                }
                view.setTag(R.id.tapad_dirichlet_named_animation_tag, value);
                return;

            case "alpha":
                view.setAlpha(Float.parseFloat(value));
                return;

            case "debugKey":
                view.setTag(R.id.tapad_dirichlet_debug_key_tag, value);
                return;

            case "debugDump": {
                // Builds a header, with the value as a bracketed label when it is not empty, then
                // the subtree dump for this handle.
                StringBuilder sb = new StringBuilder();
                sb.append("View debug dump");
                if (value != null && !value.isEmpty()) {
                    sb.append(" [").append(value).append("]");
                }
                sb.append('\n');
                dumpTree(sb, handle, 0);
                return;
            }

            case "transition":
                // ChangeBounds animates the layout changes that follow inside this group, so
                // "transition" must be set before the properties that move its children. Zero,
                // negative or non-numeric durations do nothing, and views that are not ViewGroups
                // are ignored.
                if (!(view instanceof ViewGroup)) {
                    return;
                }
                try {
                    int durationMs = Integer.parseInt(value.trim());
                    if (durationMs > 0) {
                        Transition transition = new ChangeBounds();
                        transition.setDuration(durationMs);
                        transition.setInterpolator(new AccelerateDecelerateInterpolator());
                        TransitionManager.beginDelayedTransition((ViewGroup) view, transition);
                    }
                } catch (NumberFormatException ignored) {
                }
                return;
        }

        // 按 view 类型分发到对应工厂类处理其余属性
        if (vtype != null) {
            applyProperty(view, vtype, key, value);
        }
    }

    /**
     * Measures text in dp. Text that is boring by BoringLayout's test and fits the limit is laid
     * out with BoringLayout; otherwise a StaticLayout wraps it at the smaller of its natural width
     * and the limit. Returns {widthDp, heightDp}; null or empty text gives {0, 0}, and maxWidthDp
     * <= 0 means no limit.
     */
    public final float[] measureText(String text, float fontSizeSp, float maxWidthDp, boolean bold) {
        if (text == null || text.isEmpty()) {
            return new float[]{0f, 0f};
        }

        float fontSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, context.getResources().getDisplayMetrics());
        textPaint.density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(fontSizePx);
        textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // With no limit the maximum is Integer.MAX_VALUE, so boring text always takes the
        // BoringLayout path.
        int maxWidthPx = maxWidthDp > 0 ? dpToPx(maxWidthDp) : Integer.MAX_VALUE;

        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(text, textPaint);
        Layout layout;

        if (boringMetrics != null && boringMetrics.width <= maxWidthPx) {
            layout = BoringLayout.make(text, textPaint, boringMetrics.width,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, boringMetrics, true);
        } else {
            // The wrap width is the unwrapped width rounded up and then capped by the limit, so
            // short text is not widened to the limit. Example: desired width 180.4 px and limit
            // 150 px give a wrap at 150 px, and the text breaks into lines.
            int wrapWidth = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
            wrapWidth = Math.min(wrapWidth, maxWidthPx);

            StaticLayout.Builder builder;
            // From P on, line spacing also counts the metrics of fallback fonts, so lines set in
            // those fonts add their own height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, wrapWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0f, 1.0f)
                        .setIncludePad(true)
                        .setUseLineSpacingFromFallbacks(true);
            } else {
                builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, wrapWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0f, 1.0f)
                        .setIncludePad(true);
            }
            layout = builder.build();
        }

        // Width is the widest line, not the wrap width. Height is the bottom of the last line,
        // which includes font padding because includePad is on.
        float maxWidth = 0f;
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
        }
        float totalHeight = layout.getLineBottom(layout.getLineCount() - 1);

        // Converted back with the density stored at construction, although the paint density was
        // read fresh above.
        float widthDp = maxWidth / density;
        float heightDp = totalHeight / density;

        return new float[]{widthDp, heightDp};
    }

    /**
     * Starts a fade-out. It cancels any tagged or running animation, makes the view visible, lifts
     * a view at alpha 0 or below to 1 so the fade is seen, then animates alpha to 0 over 180 ms.
     * At the end the view is hidden only if its name tag is still cover_fade_out, so setting
     * another animation during the fade keeps it shown.
     */
    public static void cancelFadeOut(View view) {
        Object anim = view.getTag(R.id.tapad_dirichlet_breathing_animator_tag);
        // The animator tag may also hold the breathing loop's array rather than an Animator;
        // clearing the tag is what stops that loop at its next check.
        if (anim instanceof Animator) {
            ((Animator) anim).cancel();
        }
        view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, null);

        view.animate().cancel();
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);

        if (view.getAlpha() <= 0f) {
            view.setAlpha(1f);
        }

        view.animate().alpha(0f).setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    Object anim2 = view.getTag(R.id.tapad_dirichlet_named_animation_tag);
                    if ("cover_fade_out".equals(anim2)) {
                        view.setAlpha(0f);
                        view.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    /**
     * Returns the view to a neutral state: cancels the tagged animator, clears both animation
     * tags, stops any property animation, and resets alpha, scale and translationY. translationX
     * and visibility stay as they are, and null is ignored.
     */
    public static void resetAnimations(View v) {
        if (v == null) {
            return;
        }
        Object anim = v.getTag(R.id.tapad_dirichlet_breathing_animator_tag);
        if (anim instanceof Animator) {
            ((Animator) anim).cancel();
        }
        v.setTag(R.id.tapad_dirichlet_breathing_animator_tag, null);

        v.setTag(R.id.tapad_dirichlet_named_animation_tag, null);
        // Cancelling view.animate() also stops a running breathing fade. Its end action is not run
        // on cancel, so the breathing loop ends here.
        v.animate().cancel();
        v.clearAnimation();
        v.setAlpha(1f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setTranslationY(0f);
    }

    /**
     * Each cycle waits 150 ms, fades to 0 over 1.5 s, waits 150 ms, then fades back to 1 over 1.5
     * s, about 3.3 s in total. The loop stops at a pause in which the view is no longer attached,
     * or no longer holds this loop in its animator tag (another animation replaced it).
     */
    public static void startBreathing(View view) {
        resetAnimations(view);
        view.setAlpha(1f);

        // The runnable refers to itself through a one-element array. The array, not the runnable,
        // is stored in the tag and compared by identity at each step.
        final Runnable[] breathCycleRef = new Runnable[1];
        breathCycleRef[0] = () -> {
            view.postDelayed(() -> {
                if (!view.isAttachedToWindow()
                        || view.getTag(R.id.tapad_dirichlet_breathing_animator_tag) != breathCycleRef) return;
                view.animate().alpha(0.0f).setDuration(1500).withEndAction(() -> {
                    view.postDelayed(() -> {
                        if (!view.isAttachedToWindow()
                                || view.getTag(R.id.tapad_dirichlet_breathing_animator_tag) != breathCycleRef) return;
                        view.animate().alpha(1.0f).setDuration(1500).withEndAction(breathCycleRef[0]).start();
                    }, 150);
                }).start();
            }, 150);
        };
        // The tag is set before the first run so the first check, 150 ms later, finds this loop
        // registered.
        view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, breathCycleRef);
        breathCycleRef[0].run();
    }

    /**
     * Applies the common window flags, then sizes and places the window. "centered" uses the
     * content size at the screen centre; "anchored" uses the content size with its top-left at the
     * anchor's screen position, or at 0,0 for an unknown anchor. Any other presentation,
     * "fullscreen" included, fills the screen from the top-left.
     */
    public final void applyPresentation(Window window, PresentationConfig config, int anchorHandle, int width, int height) {
        applyWindowFlags(window, config);
        if ("centered".equals(config.presentation)) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, height);
        } else if ("anchored".equals(config.presentation)) {
            View anchor = views.get(anchorHandle);
            int[] loc = new int[]{0, 0};
            if (anchor != null) {
                anchor.getLocationOnScreen(loc);
            }
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = loc[0];
            lp.y = loc[1];
            lp.width = width;
            lp.height = height;
            window.setAttributes(lp);
        } else {
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Returns without showing anything when the anchor handle is unknown. Otherwise it applies the
     * window flags now and posts the measure, place and show step to the anchor's message queue.
     */
    public final void positionOverlay(OverlayEntry entry, int anchorHandle, View contentView,
                                      int contentWidth, int contentHeight, Window window) {
        View anchor = views.get(anchorHandle);
        if (anchor == null) {
            return;
        }
        applyWindowFlags(window, entry.config);
        anchor.post(() -> showOverlayAt(entry, contentWidth, contentHeight, contentView, anchor, window));
    }

    private void showOverlayAt(OverlayEntry entry, int contentWidth, int contentHeight,
                               View contentView, View anchorView, Window window) {
        // The posted step may run after the overlay was dismissed or replaced; this identity check
        // skips showing a stale entry.
        if (overlays.get(entry.handle) != entry) {
            return;
        }

        contentView.measure(
                contentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                contentHeight > 0 ? View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        int popupX;
        int popupY;

        int[] anchorLoc = new int[]{0, 0};
        anchorView.getLocationOnScreen(anchorLoc);

        // Config x and y are tenths of a dp. The default -1 at density 2 gives -0.2, which
        // truncates to 0 px.
        int px = (int) (entry.config.x / 10f * density);
        int py = (int) (entry.config.y / 10f * density);

        // "screen" treats x,y as absolute screen coordinates with no clamping. Any other space is
        // relative to the anchor, with x centred and clamped inside the anchor's width as in
        // showDialogView.
        if ("screen".equals(entry.config.coordinateSpace)) {
            popupX = px - popupWidth / 2;
            popupY = py - popupHeight;
        } else {
            int anchorWidth = anchorView.getWidth();
            int clampedX = Math.max(0, Math.min(px - popupWidth / 2, anchorWidth - popupWidth));
            popupX = anchorLoc[0] + clampedX;
            popupY = anchorLoc[1] + py - popupHeight;
        }
        // By default the popup's bottom edge is at the touch point. below_touch_center moves it
        // down by its own height so its top edge is at the point. Example: py = 400 px, height 120
        // px: above gives y 280, below gives 400.
        if ("below_touch_center".equals(entry.config.placement)) {
            popupY += popupHeight;
        }

        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = popupX;
        lp.y = popupY;
        lp.width = popupWidth;
        lp.height = popupHeight;
        window.setAttributes(lp);

        try {
            entry.dialog.show();
        } catch (Throwable ignored) {
            // If show throws, the entry is removed from overlays, so the handle is unknown to
            // later calls.
            overlays.remove(entry.handle);
        }
    }

    /**
     * Lets the dialog content draw under the system bars by clearing fitsSystemWindows and padding
     * on the decor view and the content container, both now and on every later insets pass.
     * Calling it again replaces the insets listener with an identical one.
     */
    public static void applyFullscreen(Window window) {
        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        // 清除 decor view 的 fitsSystemWindows padding，沉浸模式下内容应全屏
        decorView.setFitsSystemWindows(false);
        decorView.setPadding(0, 0, 0, 0);

        // 重置 R 及以上 decorFitsSystemWindows
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // 监听 insets 变化，始终清零 padding 并消费 insets
        decorView.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, 0, 0, 0);
            View content = view.findViewById(android.R.id.content);
            if (content != null) {
                content.setFitsSystemWindows(false);
                content.setPadding(0, 0, 0, 0);
            }
            // On R and above the insets are consumed outright; below R the system window insets
            // are replaced with zeros, because WindowInsets.CONSUMED exists only from R.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowInsets.CONSUMED
                    : insets.replaceSystemWindowInsets(0, 0, 0, 0);
        });
        // Asks for a fresh insets pass so the new listener runs even if insets were already
        // dispatched.
        decorView.requestApplyInsets();

        // 容器也重置
        View content = decorView.findViewById(android.R.id.content);
        if (content != null) {
            content.setFitsSystemWindows(false);
            content.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Configures a dialog window from a PresentationConfig: full screen with cutout handling and
     * hidden bars, then background colour, dim, blur and touch behaviour. The fullscreen steps run
     * a second time after the bars are hidden, so decor and content padding are cleared again
     * after that change.
     */
    public static void applyWindowFlags(Window window, PresentationConfig config) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        applyFullscreen(window);

        // 防止刘海屏/全面屏的 cutout 区域留白
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // R(Android 11)+ 使用 3，R 以下使用 1
            int cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 3 : 1;
            attrs.layoutInDisplayCutoutMode = cutoutMode;
            window.setAttributes(attrs);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowUtils.hideSystemBars(window, true);
        } else {
            WindowUtils.setFullscreenSticky(window, true);
        }
        // 系统栏处理后再次应用全屏设置
        applyFullscreen(window);

        // windowBackgroundColor defaults to 0, a transparent window background.
        window.setBackgroundDrawable(new ColorDrawable(config.windowBackgroundColor));

        WindowManager.LayoutParams attrs = window.getAttributes();
        // The dim amount is clamped to 0..1 for the window, while the flag test below uses the raw
        // value. For example, 1.5 dims at 1.0, and -0.2 stores 0 and clears the dim flag.
        attrs.dimAmount = Math.max(0f, Math.min(1f, config.dimAmount));
        window.setAttributes(attrs);

        if (config.dimAmount > 0f) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Background blur is set only on S and above; on earlier levels blurRadius has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(config.blurRadius);
        }

        // A non-modal window lets outside touches reach windows behind it. touchThrough also makes
        // the window itself untouchable, so every touch passes on. Modal without touchThrough
        // clears both flags.
        if (!config.modal || config.touchThrough) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            if (config.touchThrough) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        // Only "show" resets the legacy system UI visibility flags to none; other values leave the
        // bars as configured above.
        if ("show".equals(config.systemBars)) {
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Reasons passed to triggerOverlayDismiss. An entry starts as programmatic and becomes outside
     * cancel only through the cancel listener set in presentOverlay.
     */
    private static final int ENTRY_DISMISS_PROGRAMMATIC = 1;
    private static final int ENTRY_DISMISS_OUTSIDE_CANCEL = 2;

    /**
     * One dialog from showDialogView, stored under its content handle. A negative callbackHandle
     * means no dismiss callback and a dialog the back key cannot cancel; dismissed, when set,
     * suppresses the callback.
     */
    public static final class DialogEntry {
        public final Dialog dialog;
        public final int contentHandle;
        public final int callbackHandle;
        public boolean dismissed;

        public DialogEntry(Dialog dialog, int contentHandle, int callbackHandle) {
            this.dialog = dialog;
            this.contentHandle = contentHandle;
            this.callbackHandle = callbackHandle;
        }
    }

    /**
     * One overlay under its handle. Config and callback handle come from creation, while dialog,
     * dismissReason and dismissed are rewritten by each presentOverlay. dismissAllOverlays sets
     * dismissed to keep the callback silent.
     */
    public static final class OverlayEntry {
        public final int handle;
        public PresentationConfig config;
        public final int callbackHandle;
        public Dialog dialog;
        public int dismissReason = ENTRY_DISMISS_PROGRAMMATIC;
        public boolean dismissed;

        public OverlayEntry(int handle, PresentationConfig config, int callbackHandle) {
            this.handle = handle;
            this.config = config;
            this.callbackHandle = callbackHandle;
        }
    }

    /**
     * Defaults describe a modal, full-screen window that cannot be cancelled, with no dim, no
     * blur, a transparent background and hidden bars. x and y are tenths of a dp and are -1 when
     * absent.
     */
    public static final class PresentationConfig {
        public String presentation = "fullscreen";
        public boolean modal = true;
        public boolean touchThrough = false;
        public boolean outsideCancelable = false;
        public boolean backCancelable = false;
        public float dimAmount = 0f;
        public int blurRadius = 0;
        public int windowBackgroundColor = 0;
        public String systemBars = "hide";
        public int x = -1;
        public int y = -1;
        public String coordinateSpace = "anchor_local";
        public String placement = "above_touch_center";

        /**
         * Each option reads a snake_case key first, then a camelCase key, then the default;
         * {"dim_amount":0.5} and {"dimAmount":0.5} both give 0.5. Position keys come from a nested
         * "position" object when present, otherwise from the top level. Null, empty or unparseable
         * JSON returns all defaults.
         */
        public static PresentationConfig parsePresentation(String json) {
            PresentationConfig cfg = new PresentationConfig();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject o = new JSONObject(json);
                    cfg.presentation = o.optString("presentation", cfg.presentation);
                    cfg.modal = o.optBoolean("modal", cfg.modal);
                    cfg.touchThrough = o.optBoolean("touch_through", o.optBoolean("touchThrough", cfg.touchThrough));
                    cfg.outsideCancelable = o.optBoolean("outside_cancelable", o.optBoolean("outsideCancelable", cfg.outsideCancelable));
                    cfg.backCancelable = o.optBoolean("back_cancelable", o.optBoolean("backCancelable", cfg.backCancelable));
                    cfg.dimAmount = (float) o.optDouble("dim_amount", o.optDouble("dimAmount", cfg.dimAmount));
                    // Blur is rounded and floored at 0: 12.6 gives 13, and -4 gives 0.
                    cfg.blurRadius = Math.max(0, (int) Math.round(
                            o.optDouble("background_blur_radius", o.optDouble("backgroundBlurRadius", cfg.blurRadius))));
                    cfg.systemBars = o.optString("system_bars", o.optString("systemBars", cfg.systemBars));
                    // An empty or unparseable colour leaves the value at 0, the same as the
                    // default.
                    String background = o.optString("window_background_color", o.optString("windowBackgroundColor", ""));
                    if (!TextUtils.isEmpty(background)) {
                        cfg.windowBackgroundColor = parseColor(background);
                    }
                    JSONObject position = o.optJSONObject("position");
                    o = position != null ? position : o;
                    cfg.x = o.optInt("x_dp10", o.optInt("xDp10", cfg.x));
                    cfg.y = o.optInt("y_dp10", o.optInt("yDp10", cfg.y));
                    cfg.coordinateSpace = o.optString("coordinate_space", o.optString("coordinateSpace", cfg.coordinateSpace));
                    cfg.placement = o.optString("placement", cfg.placement);
                } catch (Throwable ignored) {
                }
            }
            return cfg;
        }
    }

    /**
     * Removes a handle's binding and undoes it. It runs onDismiss when restoreClickable is passed,
     * strips the binding view's click and touch listeners and detaches it, then writes back the
     * handle view's clickable flag if the binding asks for that. The entry is deleted first, so a
     * call for the same handle from inside onDismiss finds nothing.
     */
    public final void removeClickBinding(int handle, boolean restoreClickable) {
        ClickBinding binding = clickBindings.get(handle);
        if (binding == null) {
            return;
        }

        clickBindings.remove(handle);

        if (restoreClickable && binding.onDismiss != null) {
            binding.onDismiss.run();
        }

        if (binding.view != null) {
            binding.view.setOnClickListener(null);
            binding.view.setOnTouchListener(null);
            if (binding.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) binding.view.getParent()).removeView(binding.view);
            }
        }

        View targetView = views.get(handle);
        if (targetView != null && binding.restoreClickable) {
            targetView.setClickable(binding.clickable);
        }
    }

    public final void setImageUrl(int handle, String url) {
        View view = views.get(handle);
        ViewStyle style = styles.get(handle);
        if (!(view instanceof ImageView)) return;
        ImageView iv = (ImageView) view;

        if (url == null || url.isEmpty()) {
            try {
                com.bumptech.glide.Glide.with(context).clear(iv);
            } catch (Exception ignored) {}
            iv.setImageDrawable(null);
            iv.invalidate();
            return;
        }

        String viewId = (String) view.getTag(R.id.tapad_dirichlet_view_id_tag);
        try {
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(new ColorDrawable(Color.TRANSPARENT))
                    .error(new ColorDrawable(Color.TRANSPARENT));

            // fillWidthTopCrop loads without Glide's transform, leaving the MATRIX scale type set
            // by setProperty; every other scale type is fit-centred by Glide.
            if (style != null && "fillWidthTopCrop".equals(style.scaleType)) {
                options = options.dontTransform();
            } else {
                options = options.fitCenter();
            }

            if (style != null && style.blurRadiusValue > 0) {
                // Blur takes precedence, so only one of blur and rounded corners is applied. The
                // blur radius is truncated to an int; RoundedCorners takes px, so the dp radius is
                // converted.
                options = options.transform(new BlurTransformation((int) style.blurRadiusValue, 1, context));
            } else if (style != null && style.radius > 0) {
                options = options.transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(dpToPx(style.radius)));
            }

            com.bumptech.glide.RequestBuilder<?> request;
            // asset:// 本地资源处理
            if (url.startsWith("asset://")) {
                String assetPath = url.substring("asset://".length());
                byte[] data = DirichletRuntime.getInstance().readBundleAsset("core", assetPath);
                if (data == null) return;
                request = com.bumptech.glide.Glide.with(context).load(data);
            } else {
                request = com.bumptech.glide.Glide.with(context).load(url);
            }
            request.apply(options).into(iv);
        } catch (Exception ignored) {
            // 图片加载失败不影响布局
        }
    }

    /**
     * Fills seven slots: width, height, visible width, visible height, visible percent of the
     * view, visible percent of the screen, and 1 or 0 for shown. All slots are zeroed first, so an
     * unknown handle or a view not yet laid out reports zeros; an array shorter than 7 is left
     * untouched.
     */
    public final void measureView(int handle, float[] out) {
        if (out == null || out.length < 7) return;
        for (int i = 0; i < 7; i++) out[i] = 0f;

        View view = views.get(handle);
        if (view == null) return;

        int w = view.getWidth();
        int h = view.getHeight();

        Rect visibleRect = new Rect();
        // Shown only if the view and all its ancestors are visible, it has a size, and part of it
        // lies inside its window's visible area.
        boolean shown = view.isShown()
                && view.getVisibility() == View.VISIBLE
                && w > 0 && h > 0
                && view.getGlobalVisibleRect(visibleRect);

        Rect screenRect = new Rect();
        int screenW = 0;
        int screenH = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                // screenRect is used for the intersection test, and the metrics' pixel sizes for
                // the screen area. If either call throws, the rect stays empty and the sizes stay
                // 0.
                wm.getDefaultDisplay().getRectSize(screenRect);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                screenW = dm.widthPixels;
                screenH = dm.heightPixels;
            }
        } catch (Exception ignored) {
        }

        // intersect trims visibleRect to the display in place; a rect that is entirely off the
        // display makes the view count as hidden. With an empty screenRect no trimming happens.
        if (shown && !screenRect.isEmpty() && !visibleRect.intersect(screenRect)) {
            shown = false;
        }

        int visibleW = shown ? Math.max(0, visibleRect.width()) : 0;
        int visibleH = shown ? Math.max(0, visibleRect.height()) : 0;
        float visibleArea = (float) visibleW * visibleH;
        float totalArea = (float) w * h;

        int totalScreenW = screenW > 0 ? screenW : 0;
        int totalScreenH = screenH > 0 ? screenH : 0;
        // Falls back to the resource display metrics when the window manager gave no size.
        if (totalScreenW <= 0 || totalScreenH <= 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            totalScreenW = dm.widthPixels;
            totalScreenH = dm.heightPixels;
        }
        float screenArea = (float) totalScreenW * totalScreenH;

        out[0] = w;
        out[1] = h;
        out[2] = visibleW;
        out[3] = visibleH;
        // Example: a 200×100 view with 200×50 visible on a 1000×2000 screen gives 50% of the view
        // and 0.5% of the screen.
        out[4] = totalArea > 0 ? (visibleArea * 100f / totalArea) : 0f;
        out[5] = screenArea > 0 ? (visibleArea * 100f / screenArea) : 0f;
        out[6] = shown ? 1f : 0f;
    }

    /**
     * Appends one line per view, indented two spaces per level, with handle, type, id, debug key,
     * bounds in dp, visibility, alpha, animation name, style and text details, then recurses into
     * its children. Children with no handle get a nativeChild line and are not recursed into. Each
     * child lookup scans every handle.
     */
    public final void dumpTree(StringBuilder sb, int handle, int level) {
        View view = views.get(handle);
        if (view == null) {
            return;
        }
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        Object id = view.getTag(R.id.tapad_dirichlet_view_id_tag);
        Object debugKey = view.getTag(R.id.tapad_dirichlet_debug_key_tag);
        Object animationName = view.getTag(R.id.tapad_dirichlet_named_animation_tag);
        Integer type = viewTypes.get(handle);
        ViewStyle style = styles.get(handle);

        sb.append("handle=").append(handle)
                .append(" type=").append(type != null ? type : -1)
                .append(" id=").append(id != null ? id : "")
                .append(" key=").append(debugKey != null ? debugKey : "")
                .append(" bounds=")
                .append(pxToDp(view.getLeft())).append(',')
                .append(pxToDp(view.getTop())).append(',')
                .append(pxToDp(view.getWidth())).append(',')
                .append(pxToDp(view.getHeight()))
                .append(" visible=").append(view.getVisibility() == View.VISIBLE)
                .append(" alpha=").append(view.getAlpha());

        if (animationName != null) {
            sb.append(" animation=").append(animationName);
        }
        if (style != null) {
            // The background colour is printed as eight hex digits, alpha first; opaque red prints
            // as FFFF0000.
            sb.append(" bg=#").append(String.format("%08X", style.backgroundColor))
                    .append(" radius=").append(style.radius)
                    .append(" scaleType=").append(style.scaleType != null ? style.scaleType : "");
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            sb.append(" textAlign=").append(tv.getGravity())
                    .append(" textSizePx=").append(tv.getTextSize())
                    .append(" text=\"").append(tv.getText()).append("\"");
        }
        sb.append('\n');

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View childView = parent.getChildAt(i);
                int childHandle = -1;
                for (int handleLookupIndex = 0; handleLookupIndex < views.size(); handleLookupIndex++) {
                    int lookupHandle = views.keyAt(handleLookupIndex);
                    if (views.valueAt(handleLookupIndex) == childView) {
                        childHandle = lookupHandle;
                        break;
                    }
                }

                if (childHandle >= 0) {
                    dumpTree(sb, childHandle, level + 1);
                } else {
                    for (int indent = 0; indent <= level; indent++) {
                        sb.append("  ");
                    }
                    sb.append("nativeChild=").append(childView.getClass().getSimpleName())
                            .append(" bounds=")
                            .append(pxToDp(childView.getLeft())).append(',')
                            .append(pxToDp(childView.getTop())).append(',')
                            .append(pxToDp(childView.getWidth())).append(',')
                            .append(pxToDp(childView.getHeight()))
                            .append('\n');
                }
            }
        }
    }

    // ── private helpers ──

    public final void applyProperty(View view, int viewType, String key, String value) {
        // Routes a key by type code. LINEAR and IMAGE try the shared BaseViewFactory attributes
        // first and then their own keys; VIEW, TEXT and CANVAS use their factory's handler; BLOCK
        // uses only the shared attributes; PLAYABLE goes to setPlayableProperty. A view whose
        // class does not match its code is skipped, as are type 5 and unknown codes.
        switch (viewType) {
            case 103: // LINEAR
                if (view instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) view;
                    if (!BaseViewFactory.applyAttribute(ll, key, value, linearFactory.getContext())) {
                        // 额外属性：orientation / gravity
                        if ("orientation".equals(key)) {
                            ll.setOrientation("vertical".equals(value)
                                    ? LinearLayout.VERTICAL
                                    : LinearLayout.HORIZONTAL);
                        } else if ("gravity".equals(key)) {
                            int g;
                            switch (value) {
                                case "center": g = Gravity.CENTER; break;
                                case "center_vertical": g = Gravity.CENTER_VERTICAL; break;
                                case "center_horizontal": g = Gravity.CENTER_HORIZONTAL; break;
                                case "right": case "end": g = Gravity.END; break;
                                case "bottom": g = Gravity.BOTTOM; break;
                                case "left": case "start": g = Gravity.START; break;
                                default: g = Gravity.START; break;
                            }
                            ll.setGravity(g);
                        }
                    }
                }
                break;
            case 0: // VIEW (FrameLayout)
                if (view instanceof FrameLayout) {
                    containerFactory.applyAttribute((FrameLayout) view, key, value);
                }
                break;
            case 1: // TEXT
                if (view instanceof TextView) {
                    textFactory.applyAttribute((TextView) view, key, value);
                }
                break;
            case 2: // IMAGE
                if (view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    boolean handled = BaseViewFactory.applyAttribute(iv, key, value, imageFactory.getContext());
                    if (!handled) {
                        switch (key) {
                            // setProperty consumes blurRadius and scaleType before reaching here,
                            // so these branches run only when applyProperty is called directly.
                            case "blurRadius":
                                // 不处理
                                break;
                            case "scaleType":
                                switch (value) {
                                    case "centerCrop":
                                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        break;
                                    case "centerInside":
                                        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        break;
                                    case "fillWidthTopCrop":
                                        // 顶部裁剪使用 MATRIX 模式
                                        iv.setScaleType(ImageView.ScaleType.MATRIX);
                                        break;
                                    case "fitXY":
                                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                        break;
                                    default:
                                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        break;
                                }
                                break;
                        }
                    }
                }
                break;
            case 3: // BLOCK
                if (view instanceof FrameLayout) {
                    BaseViewFactory.applyAttribute((FrameLayout) view, key, value, blockFactory.getContext());
                }
                break;
            case 6: // CANVAS — 通过 CanvasComponent 处理
                if (view instanceof CanvasView) {
                    canvasFactory.applyAttribute((CanvasView) view, key, value);
                }
                break;
            case 105: // PLAYABLE / MRAID WebView
                if (view instanceof MRAIDWebView) {
                    setPlayableProperty((MRAIDWebView) view, key, value);
                }
                break;
            default:
                // 其他类型忽略
                break;
        }
    }

    /**
     * 绑定 MRAID 生命周期接口，将游戏事件转发给 Dirichlet JS 端。
     */
    public static final class PlayableBinding implements AdLifecycleListener {
        /**
         * Callback handles default to -1, meaning none; each fire method checks its handle before
         * calling the runtime. muted starts true.
         */
        public int onGameReady = -1;
        public int onGameEnd = -1;
        public int onGameInstalled = -1;
        public int onRenderFailed = -1;
        public boolean muted = true;
        public String htmlUrl = null;
        public MRAIDWebView webView = null;
        public boolean pageLoaded = false;

        private void fireRenderFailed() {
            if (onRenderFailed >= 0) {
                DirichletRuntime.getInstance().triggerCallback(onRenderFailed, "{}");
            }
        }

        private void fireGameInstalled() {
            if (onGameInstalled >= 0) {
                DirichletRuntime.getInstance().triggerCallback(onGameInstalled, "{}");
            }
        }

        private void fireGameEnd() {
            if (onGameEnd >= 0) {
                DirichletRuntime.getInstance().triggerCallback(onGameEnd, "{}");
            }
        }

        /**
         * Lifecycle events map as follows: onStart fires onGameEnd, onResume fires
         * onGameInstalled, onPause fires onRenderFailed, and onDestroy runs onPageFinished. With a
         * bound web view the firing is posted to its message queue; without one it runs directly.
         */
        @Override public final void onStart() {
            if (webView == null) { fireGameEnd(); } else { webView.post(() -> fireGameEnd()); }
        }
        @Override public final void onResume() {
            if (webView == null) { fireGameInstalled(); } else { webView.post(() -> fireGameInstalled()); }
        }
        @Override public final void onPause() {
            if (webView == null) { fireRenderFailed(); } else { webView.post(() -> fireRenderFailed()); }
        }
        @Override public final void onDestroy() {
            if (webView == null) { onPageFinished(); } else { webView.post(() -> onPageFinished()); }
        }

        /**
         * onGameReady fires only on the first call after a load; playableHtmlUrl resets pageLoaded
         * so the next page fires it again. The mute listener is registered again on every call,
         * including repeat ones.
         */
        public final void onPageFinished() {
            MRAIDWebView wv = webView;
            if (!pageLoaded) {
                pageLoaded = true;
                if (onGameReady >= 0) {
                    DirichletRuntime.getInstance().triggerCallback(onGameReady, "{}");
                }
            }
            if (wv == null) return;

            // 注册 muteListener
            wv.setMuteListener(isMuted -> applyMuted(wv, isMuted));
        }

        /** 同步静音状态到 WebView 并通知前端 */
        private void applyMuted(MRAIDWebView wv, boolean isMuted) {
            // Stores the state and pushes it to the page's window.forceMuted. When onGameReady is
            // set, it also passes it through triggerCallbackWithCoords on that handle, with 1 for
            // muted or 0 for unmuted, followed by 2.
            muted = isMuted;
            // 调用页面的 window.forceMuted() 接口
            if (wv != null) {
                if (isMuted) {
                    wv.evaluateJavascript("window.forceMuted(true);", null);
                } else {
                    wv.evaluateJavascript("window.forceMuted(false);", null);
                }
            }
            // 通知前端
            if (onGameReady >= 0) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(
                        onGameReady, isMuted ? 1 : 0, 2);
            }
        }
    }

    // MARK: - Playable(MRAID) property handling

    /**
     * 处理 playable（MRAID WebView）属性：
     * - playableOnGameReady: callback 在 onPageFinished 时触发
     * - playableOnGameEnd: callback 在 onStart() 时触发
     * - playableOnGameInstalled: callback 在 onResume() 时触发
     * - playableOnRenderFailed: callback 在 onPause() 时触发
     * - playableHtmlUrl: 加载 URL
     * - playableMuted: 静音状态（"1"/"true" 静音，其他取消）
     */
    public static void setPlayableProperty(MRAIDWebView webView, String key, String value) {
        // bindPlayable returns the binding already on the view or creates one, so playable
        // properties may arrive in any order.
        PlayableBinding binding = bindPlayable(webView);
        switch (key) {
            case "playableOnGameReady":
                // Empty or non-numeric handles become -1, which turns that callback off.
                binding.onGameReady = TextUtils.isEmpty(value) ? -1 : parseIntOrDefault(value.trim(), -1);
                break;
            case "playableOnGameEnd":
                binding.onGameEnd = TextUtils.isEmpty(value) ? -1 : parseIntOrDefault(value.trim(), -1);
                break;
            case "playableOnGameInstalled":
                binding.onGameInstalled = TextUtils.isEmpty(value) ? -1 : parseIntOrDefault(value.trim(), -1);
                break;
            case "playableOnRenderFailed":
                binding.onRenderFailed = TextUtils.isEmpty(value) ? -1 : parseIntOrDefault(value.trim(), -1);
                break;
            case "playableRenderType":
                // Only the three listed render types are passed on; anything else sets the
                // tracking type to an empty string.
                if ("playable_portrait".equals(value) || "playable_landscape".equals(value) || "mraid".equals(value)) {
                    webView.setPlayableTrackingRenderType(value);
                } else {
                    webView.setPlayableTrackingRenderType("");
                }
                break;
            case "playableHtmlUrl":
                if (!TextUtils.isEmpty(value)) {
                    // Reloads only when the URL changes, so repeating the same URL keeps the page.
                    // An empty value loads about:blank only if a page had been set.
                    if (!TextUtils.equals(binding.htmlUrl, value)) {
                        binding.htmlUrl = value;
                        binding.pageLoaded = false;
                        webView.loadUrl(value);
                    }
                } else {
                    // 空 URL：卸载当前页面
                    if (!TextUtils.isEmpty(binding.htmlUrl)) {
                        binding.htmlUrl = null;
                        binding.pageLoaded = false;
                        webView.loadUrl("about:blank");
                    }
                }
                break;
            case "playableMuted":
                binding.muted = "1".equals(value) || "true".equalsIgnoreCase(value);
                // The flag is set at once, and the script call is posted to run after the current
                // message on the view's queue.
                webView.post(() -> syncMutedState(binding, webView));
                break;
        }
    }

    /**
     * The binding lives in a view tag. The first call also makes it the game lifecycle interface
     * and hooks page-finished to syncMuted, so each finished page load reapplies the last muted
     * flag. Later calls only refresh the webView field.
     */
    public static PlayableBinding bindPlayable(MRAIDWebView webView) {
        Object tag = webView.getTag(R.id.tapad_dirichlet_playable_webview_binding_tag);
        PlayableBinding binding;
        if (tag instanceof PlayableBinding) {
            binding = (PlayableBinding) tag;
            binding.webView = webView;
        } else {
            binding = new PlayableBinding();
            binding.webView = webView;
            webView.setTag(R.id.tapad_dirichlet_playable_webview_binding_tag, binding);
            webView.setGameLifeCircleInterface(binding);
            webView.setOnPageFinishedListener(() -> syncMuted(binding, webView));
        }
        return binding;
    }

    /** 将 PlayableBinding 的静音状态同步到 WebView */
    public static void syncMuted(PlayableBinding binding, MRAIDWebView webView) {
        // Sends the stored flag to the page as window.forceMuted(true) or (false); a null view is
        // ignored.
        if (webView == null) return;
        if (binding.muted) {
            webView.evaluateJavascript("window.forceMuted(true);", null);
        } else {
            webView.evaluateJavascript("window.forceMuted(false);", null);
        }
    }

    /** 将 PlayableBinding 的静音状态同步到 WebView */
    public static void syncMutedState(PlayableBinding binding, MRAIDWebView webView) {
        // Sends the same script as syncMuted; it is the variant posted by the playableMuted
        // property.
        if (webView == null) return;
        if (binding.muted) {
            webView.evaluateJavascript("window.forceMuted(true);", null);
        } else {
            webView.evaluateJavascript("window.forceMuted(false);", null);
        }
    }

    /**
     * Rebuilds the whole background from the style on each call. A gradient wins over the solid
     * colour, per-corner radii win over the uniform radius, and a border is added when both its
     * width and colour are non-zero.
     */
    public final void applyBackground(View view, ViewStyle style) {
        // 基础色/渐变背景
        GradientDrawable bgDrawable = new GradientDrawable();
        if (style.gradientColors != null && style.gradientColors.length >= 2) {
            bgDrawable.setColors(style.gradientColors);
            int orientation = style.gradientOrientation;
            switch (orientation) {
                case 1:
                    bgDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    break;
                case 2:
                    bgDrawable.setOrientation(GradientDrawable.Orientation.BL_TR);
                    break;
                case 0:
                default:
                    bgDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                    break;
            }
        } else {
            bgDrawable.setColor(style.backgroundColor);
        }

        // 按角分别设置圆角半径（优先级：各角属性 > borderRadius 统一半径）
        boolean cornerSpecified = false;
        float tl = 0, tr = 0, br = 0, bl = 0;
        int outlineMode = 0; // 1=统一圆角

        // Per-corner mode: setCornerRadii takes x,y pairs for top-left, top-right, bottom-right,
        // bottom-left. Example: top corners 8 dp with the bottom ones unset, at density 2, give
        // {16,16,16,16,0,0,0,0}; the corners differ, so outline clipping is turned off.
        if (style.borderRadiusTopLeft >= 0 || style.borderRadiusTopRight >= 0
                || style.borderRadiusBottomRight >= 0 || style.borderRadiusBottomLeft >= 0) {
            cornerSpecified = true;
            tl = style.borderRadiusTopLeft >= 0 ? dpToPx(style.borderRadiusTopLeft) : 0;
            tr = style.borderRadiusTopRight >= 0 ? dpToPx(style.borderRadiusTopRight) : 0;
            br = style.borderRadiusBottomRight >= 0 ? dpToPx(style.borderRadiusBottomRight) : 0;
            bl = style.borderRadiusBottomLeft >= 0 ? dpToPx(style.borderRadiusBottomLeft) : 0;
            bgDrawable.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});

            boolean allSame = (tl == tr && tr == br && br == bl);
            outlineMode = allSame ? 1 : 0;
        } else if (style.radius > 0) {
            float rad = dpToPx(style.radius);
            bgDrawable.setCornerRadius(rad);
            cornerSpecified = true;
            tl = tr = br = bl = rad;
            outlineMode = 1;
        }

        // A uniform non-zero radius clips the view and its content to a rounded outline. Unequal
        // corners turn clipping off and let the outline follow the background. If no radius is set
        // at all, outline settings from earlier calls stay as they were.
        if (outlineMode == 1 && tl > 0) {
            // 所有角一致：用 RoundedOutlineProvider 做圆角裁剪
            view.setClipToOutline(true);
            view.setOutlineProvider(new RoundedOutlineProvider(tl));
        } else if (outlineMode == 0 && cornerSpecified) {
            // 各角不同：关闭裁剪，使用背景轮廓，由 GradientDrawable 绘制圆角
            view.setClipToOutline(false);
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }

        // 边框
        if (style.borderWidth > 0 && style.borderColor != 0) {
            // The stroke width is converted from dp to px; 1 dp at density 3 gives 3 px.
            bgDrawable.setStroke(dpToPx(style.borderWidth), style.borderColor);
        }

        view.setBackground(bgDrawable);
    }

    public final int dpToPx(float dp) {
        // Rounds half up for positive values: 10.5 dp at density 1.5 is 15.75 + 0.5, giving 16.
        // Negative values are truncated toward zero instead, so -10.5 dp gives -15.
        return (int) (dp * density + 0.5f);
    }

    public final int pxToDp(int px) {
        // Rounds to the nearest whole dp: 45 px at density 2 gives 22.5, rounded to 23.
        return Math.round(px / density);
    }

    public static void refreshTextLayout(TextView view) {
        // 尺寸变更后，强制重算文字布局（换行 + 测量 + 绘制）
        view.post(() -> {
            // Runs on the next message, after the new layout params have been set, so that setting
            // the same text again makes the text be wrapped and measured once more.
            view.setText(view.getText());
            view.requestLayout();
            view.invalidate();
        });
    }

    // 空串或无法解析时返回 0
    private static int parseColor(String value) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of colour names; anything else
        // falls to the 0 below.
        if (value != null && !value.isEmpty()) {
            try {
                return Color.parseColor(value);
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Used for callback handles, where -1 means none, so text that is not a number turns the
     * callback off.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    // ── View 类型释放 ──

    /**
     * 按 viewType 释放 view 持有的资源。
     */
    public final void releaseView(View view, int handle) {
        // Returns early for an unknown type or null view, so it must run before removeView clears
        // viewTypes. For a web view it stops loading, clears history and children, unhooks the
        // page and lifecycle listeners and calls release, ignoring any error thrown along the way.
        Integer type = viewTypes.get(handle);
        if (type == null || view == null) return;

        if (view instanceof MRAIDWebView) {
            MRAIDWebView webView = (MRAIDWebView) view;
            try {
                webView.stopLoading();
                webView.clearHistory();
                webView.removeAllViews();
                webView.setOnPageFinishedListener(null);
                webView.setGameLifeCircleInterface(null);
                webView.release();
            } catch (Throwable ignored) {
            }
            return;
        }

        ViewFactory<?, ?> factory = ViewFactoryRegistry.getInstance().getFactory(type);
    }

    /**
     * The outline is recomputed from the view's current size each time the platform asks for it,
     * so the rounded clip follows resizes. The radius is in px.
     */
    private static class RoundedOutlineProvider extends ViewOutlineProvider {
        private final float radius;

        RoundedOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }

    // ── inner classes ──

    public static final class ViewStyle {
        /**
         * Uniform radius in dp; 0 means no rounding.
         */
        public float radius = 0;
        /**
         * -1 means the corner is unset. Any value of zero or more switches applyBackground to
         * per-corner radii.
         */
        public float borderRadiusTopLeft = -1, borderRadiusTopRight = -1, borderRadiusBottomRight = -1, borderRadiusBottomLeft = -1;
        public int backgroundColor = 0;
        public int borderColor = 0;
        public float borderWidth = 0;
        public int[] gradientColors = null;   // [startColor, endColor]
        public int gradientOrientation = 0;   // 0=vertical, 1=horizontal, 2=diagonal
        public float blurRadiusValue = 0;
        public String scaleType = null;
        /**
         * Holds the last clipChildren value written; it starts true.
         */
        public boolean clipChildren = true;
    }

    /**
     * view is detached from its parent and loses its listeners on unbind. clickable is written
     * back to the handle's view when restoreClickable is true.
     */
    public static final class ClickBinding {
        public int handle;
        public View view;
        public Runnable onDismiss;
        public boolean restoreClickable;
        public boolean clickable;
    }

}
