/*
 * Shows a banner ad in a transparent, full-screen, frameless dialog fragment over the current
 * activity. onViewCreated reads the ad info from the "extra_ad_info" argument, keeps only the
 * portrait or landscape banner view to match the activity's orientation, and calls showBanner,
 * which renders that banner with adController and wires the close button. adController, listener
 * and dismissCallback are public fields that must be set before the view is created, or showBanner
 * dismisses at once. On each close path the code captures dismissCallback, clears the fragment's
 * references through releaseResources where that applies, and then invokes the captured callback.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomLandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomPortraitBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 浮层广告容器弹窗：在当前 Activity 上方以全屏 DialogFragment 展示底部横幅广告。
 */
public final class FloatingAdDialog extends BaseDialogFragment {

    /**
     * 弹窗关闭回调，关闭时重置弹窗状态
     */
    public interface DismissCallback {
        void onDismiss();
    }

    public static final int INITIAL_STATE = 0;
    public RelativeLayout bottomFrame;
    public FloatBottomLandscapeBannerView landscapeBanner;
    public FloatBottomPortraitBannerView portraitBanner;

    public ImageView closeButton;
    public DismissCallback dismissCallback;
    /**
     * A reused buffer that is filled with the display size only in landscape, to size the bottom
     * frame.
     */
    public final DisplayMetrics metrics = new DisplayMetrics();
    public InstallAdController adController;
    public HostBannerListener listener;

    public AdInfo adInfo;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog frame; the alert theme serves only as the base theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                // After the dialog handles back, the fragment is dismissed as well, so the
                // fragment is removed and not just its dialog.
                FloatingAdDialog.this.dismiss();
            }
        };
        // Window features must be requested before the dialog's content is set; they cannot be
        // added afterwards.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tapad_floating_dialog, container, false);
    }

    /**
     * 释放资源，断开监听器和控制器的引用
     */
    public void releaseResources() {
        // The listener is removed from the controller's list only when both are set, and removal
        // errors are ignored so that the remaining fields are still cleared.
        if (adController != null && listener != null) {
            try {
                adController.listeners.remove(listener);
            } catch (Throwable ignored) {
            }
        }
        listener = null;
        adController = null;
        adInfo = null;
        dismissCallback = null;
        portraitBanner = null;
        landscapeBanner = null;
        bottomFrame = null;
        closeButton = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Dialog dialog = getDialog();
        // Window setup is skipped when the activity is unavailable or the dialog has no window,
        // which leaves the default dialog size.
        if (ContextUtil.isUnavailable(activity) || dialog == null || dialog.getWindow() == null) return;
        
        // The window is stretched to match the screen and given a transparent background, so only
        // the banner layout is visible over the activity.
        WindowManager.LayoutParams layoutParam = dialog.getWindow().getAttributes();
        layoutParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParam.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This is set only on API 28 and later, where the cutout mode field exists.
                layoutParam.layoutInDisplayCutoutMode = 1;
                window.setAttributes(layoutParam);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //add ,for full screen
        dialog.getWindow().setAttributes(layoutParam);
        // FLAG_FULLSCREEN hides the status bar while the dialog is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // 隐藏标题分割线
        try {
            // Looks up the platform title divider by name; if no view is found it is left alone,
            // and any exception is ignored.
            int divierId = dialog.getContext().getResources().
                    getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(divierId);
            if (divider != null) {
                divider.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Bundle argument = getArguments();
        if (argument != null) {
            // Ad info comes only from the fragment arguments; without arguments it stays null and
            // reaches render as null.
            adInfo = argument.getParcelable("extra_ad_info");
        }
        // 检查Activity是否可用，避免崩溃
        // 安全检查当前Activity是否可用
        Activity activity = getActivity();
        // With no activity, the dialog is dismissed and the callback run; showBanner then also
        // finds no activity and goes through its own dismiss path.
        if (activity == null) {
            DismissCallback callback = this.dismissCallback;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable ignored) {
            }
            if (callback != null) {
                callback.onDismiss();
            }
            showBanner();
            return;
        }
        
        bottomFrame = (RelativeLayout) view.findViewById(R.id.bottomFrameLayout);
        portraitBanner = view.findViewById(R.id.bottomBannerView);
        landscapeBanner = view.findViewById(R.id.landscapeBottomBannerView);
        closeButton = view.findViewById(R.id.closeButton);


        // Only the banner for the current orientation is kept: the other is hidden, removed from
        // the layout and its field nulled, so showBanner must pick the banner by the same
        // orientation check.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscapeBanner.setVisibility(View.GONE);
            ((ViewGroup) view).removeViewInLayout(landscapeBanner);
            landscapeBanner = null;
            portraitBanner.setVisibility(View.VISIBLE);
            portraitBanner.setGravity(Gravity.BOTTOM);
        } else {
            portraitBanner.setVisibility(View.GONE);
            ((ViewGroup) view).removeViewInLayout(portraitBanner);
            portraitBanner = null;
            landscapeBanner.setVisibility(View.VISIBLE);
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // In landscape the bottom frame gets the full display height in pixels.
            bottomFrame.getLayoutParams().height = metrics.heightPixels;
        }
        showBanner();
    }

    /**
     * This relies on onViewCreated having bound the views and chosen the banner for the current
     * orientation.
     */
    public void showBanner() {
        Activity activity = getActivity();
        if (activity == null) {
            // Activity已销毁，关闭对话框
            DismissCallback callback = this.dismissCallback;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable ignored) {
            }
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        // 没有控制器时直接关闭对话框
        if (adController == null) {
            DismissCallback callback = this.dismissCallback;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable ignored) {
            }
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitBanner.render(activity, adInfo, adController);
        } else {
            landscapeBanner.render(activity, adInfo, adController);
        }

        // The close listener is attached only after the banner has rendered.
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    public void onDestroyView() {
        // 清理视图引用
        portraitBanner = null;
        // Only views are dropped here; ad info, controller and callback remain until onDismiss or
        // onDestroy.
        landscapeBanner = null;
        bottomFrame = null;
        closeButton = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The callback is captured before releaseResources clears it, then invoked after the
        // fragment is destroyed.
        DismissCallback callback = this.dismissCallback;
        releaseResources();
        super.onDestroy();
        if (callback != null) {
            callback.onDismiss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Same capture-then-release order as onDestroy, except that here the callback runs after
        // super.onDismiss.
        DismissCallback callback = this.dismissCallback;
        releaseResources();
        if (callback != null) {
            callback.onDismiss();
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * 用户点击关闭按钮时触发
     */
    private void onCloseClicked(View view) {
        DismissCallback callback = this.dismissCallback;
        try {
            // Errors from dismissing are ignored so that the callback still runs.
            dismissAllowingStateLoss();
        } catch (Throwable ignored) {
        }
        if (callback != null) {
            callback.onDismiss();
        }
    }

}
