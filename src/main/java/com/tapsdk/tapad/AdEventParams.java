/*
 * Builds the optional key-value maps attached to ad event reports from a view's on-screen
 * geometry, an InstallAdController's install status, and an AdInfo's app and interaction data.
 * Each method returns a new untyped HashMap and never returns null. buttonParams and installParams
 * merge in the maps from viewPositionParams and downloadStateParams with putAll. Failures while
 * reading are swallowed, so a field that could not be read is simply absent rather than reported
 * as an error.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.HashMap;

/**
 * 广告事件额外参数构建工具（纯函数，无状态）。
 * 从 View、InstallAdController 与 AdInfo 采集信息，构建上报参数 HashMap。
 * 所有字段均为可选，采集失败时对应字段缺省。
 */
public final class AdEventParams {

    // ─── 通用：View 位置信息 ─────────────────────────────────────────────────

    /**
     * 采集 View 的屏幕坐标和尺寸。
     */
    @NonNull
    public static HashMap viewPositionParams(@NonNull View v) {
        HashMap p = new HashMap();
        // If any call inside throws, the keys already put stay in the map and the remaining ones
        // are missing.
        try {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            int w = v.getWidth();
            int h = v.getHeight();
            // The click point is the view's centre in screen coordinates, and integer division
            // rounds down: a view at (100, 200) that is 301 wide and 50 high gives click_x 250 and
            // click_y 225.
            p.put("click_x", loc[0] + w / 2);
            p.put("click_y", loc[1] + h / 2);
            p.put("view_width_px", w);
            p.put("view_height_px", h);
            Context ctx = v.getContext();
            // Screen size is added only when the view has a context; the other four keys do not
            // depend on it.
            if (ctx != null) {
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                p.put("screen_width", dm.widthPixels);
                p.put("screen_height", dm.heightPixels);
            }
        } catch (Exception ignored) {
        }
        return p;
    }

    // ─── 下载状态 ────────────────────────────────────────────────────────────

    /**
     * 从 InstallAdController 读取当前安装状态和是否正在下载。
     */
    @NonNull
    public static HashMap downloadStateParams(@Nullable InstallAdController controller) {
        HashMap p = new HashMap();
        // A null controller, or one whose status read throws, yields no download keys.
        if (controller != null) {
            try {
                int state = controller.getInstallStatus();
                p.put("download_state", PlayStateNames.stateName(state).toLowerCase());
                // 状态 2 表示下载中
                if (state == 2) {
                    // is_downloading is only ever put as true; for any other state the key is
                    // absent rather than false.
                    p.put("is_downloading", true);
                }
            } catch (Exception ignored) {
            }
        }
        return p;
    }

    // ─── 按钮相关：被点击的是哪个按钮 ──────────────────────────────────────

    /**
     * 按钮点击事件的参数：
     * - 按钮文案和当前状态
     * - 按钮的屏幕位置和尺寸（如果传入了 titleView）
     * - 当前下载状态
     * - 包名、是否已安装、本地是否有可用 APK
     */
    @NonNull
    public static HashMap buttonParams(@Nullable TextView titleView,
                                       @Nullable ButtonStateInfo stateInfo,
                                       @Nullable InstallAdController controller,
                                       @Nullable AdInfo adInfo,
                                       @NonNull Context ctx) {
        HashMap p = new HashMap();

        // 按钮位置 + 文案
        if (titleView != null) {
            p.putAll(viewPositionParams(titleView));
            String text = titleView.getText() != null ? titleView.getText().toString() : "";
            // A null or empty label adds no button_text key, though the position keys are still
            // present.
            if (!text.isEmpty()) {
                p.put("button_text", text);
            }
        }

        // 按钮状态
        if (stateInfo != null) {
            try {
                if (stateInfo.state != null) {
                    p.put("button_state", stateInfo.state.name().toLowerCase());
                }
            } catch (Exception ignored) {
            }
        }

        // 下载状态
        if (controller != null) {
            p.putAll(downloadStateParams(controller));
        }

        // 已安装 / APK 可用性
        if (adInfo != null && adInfo.appInfo != null) {
            p.put("app_package", adInfo.appInfo.packageName);
            boolean installed = PackageChecker.isInstalled(ctx, adInfo.appInfo.packageName);
            p.put("app_installed", installed);
            // has_cached_apk is checked even when the package is installed, unlike
            // ApkActionDialogManager, which validates the file only when it is not installed.
            p.put("has_cached_apk", ApkFileValidator.isDownloadedApkValid(ctx, adInfo));
        }

        return p;
    }

    // ─── 交互类型 ────────────────────────────────────────────────────────────

    /**
     * 从 AdInfo 提取交互类型（download / deeplink / h5 / miniprogram）。
     */
    @NonNull
    public static HashMap interactionTypeParams(@Nullable AdInfo adInfo) {
        HashMap p = new HashMap();
        if (adInfo == null) {
            return p;
        }
        // The button's interaction info takes precedence over the view's; when both are null no
        // interaction_type is put.
        InteractionInfo info = adInfo.btnInteractionInfo != null
                ? adInfo.btnInteractionInfo
                : (adInfo.viewInteractionInfo != null ? adInfo.viewInteractionInfo : null);
        // Types 1 to 4 map to names, any other positive type becomes unknown, and zero or a
        // negative type leaves the key out.
        if (info != null && info.interactionType > 0) {
            String type;
            switch (info.interactionType) {
                case 1:
                    type = "download";
                    break;
                case 2:
                    type = "deeplink";
                    break;
                case 3:
                    type = "h5";
                    break;
                case 4:
                    type = "miniprogram";
                    break;
                default:
                    type = "unknown";
                    break;
            }
            p.put("interaction_type", type);
        }
        return p;
    }

    // ─── 安装相关 ────────────────────────────────────────────────────────────

    /**
     * 安装/打开流程的上下文信息：
     * - 点击位置（从 titleView）
     * - 包是否已安装
     */
    @NonNull
    public static HashMap installParams(@Nullable View titleView,
                                        @Nullable AdInfo adInfo,
                                        @NonNull Context ctx) {
        HashMap p = new HashMap();
        if (titleView != null) {
            p.putAll(viewPositionParams(titleView));
        }
        // Only position and install status are reported here, without the download state or cached
        // APK fields that buttonParams adds.
        if (adInfo != null && adInfo.appInfo != null) {
            p.put("app_installed", PackageChecker.isInstalled(ctx, adInfo.appInfo.packageName));
        }
        return p;
    }
}
