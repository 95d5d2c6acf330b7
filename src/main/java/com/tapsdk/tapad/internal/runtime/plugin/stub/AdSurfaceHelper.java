/*
 * Turns a JSON options string into a BaseAdActivity.AdState and registers it with DirichletRuntime
 * as a surface session under a surface id. createSurface stores the orientation as a name through
 * OrientationParser.toName. launchSurfaceActivity later finds the session by id, reads that name
 * back with fromName and picks one of four activity classes. A surface must be created before it
 * is launched: launchSurfaceActivity returns false when no session is found. The option getters
 * coerce loosely typed JSON values and fall back to a default instead of throwing.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.AdSurfaceListener;
import com.tapsdk.tapad.DownloadStateChecker;
import com.tapsdk.tapad.OrientationParser;
import com.tapsdk.tapad.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONObject;

/**
 * Option parsing and activity launching helpers for ad surfaces.
 */
public final class AdSurfaceHelper {

    /**
     * Key order sets priority: the first key that is present wins, even if its value is JSON null.
     * An empty key list always returns null.
     */
    public static Object getFirstValue(JSONObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    /**
     * A JSON null value becomes the text "null", matches nothing and yields defaultValue. Numbers
     * are truncated first, so 2.7 gives true and 0.5 gives false. Text such as " TRUE " is trimmed
     * and compared ignoring case.
     */
    public static boolean getBooleanOption(JSONObject object, boolean defaultValue, String... keys) {
        Object value = getFirstValue(object, keys);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value != null) {
            String text = String.valueOf(value).trim();
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3. Text that fails to parse is caught and
     * gives defaultValue.
     */
    public static int getIntOption(JSONObject object, int defaultValue, String... keys) {
        Object value = getFirstValue(object, keys);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            String text = String.valueOf(value).trim();
            if (!TextUtils.isEmpty(text)) {
                try {
                    if (text.startsWith("") || text.startsWith("")) {
                        return (int) Long.parseLong(text.substring(2), 16);
                    }
                    return Color.parseColor(text);
                } catch (Exception ignored) {
                }
            }
        }
        return defaultValue;
    }

    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        // Both finishing and destroyed activities are rejected, so a launch never starts from an
        // activity that is shutting down.
        return !activity.isDestroyed();
    }

    /**
     * Launch an AdSurface activity for the given surface.
     *
     * @param surfaceId the surface ID
     * @param context   the host Context
     * @return true if activity was launched
     */
    public static boolean launchSurfaceActivity(int surfaceId, Context context) {
        if (context == null || surfaceId < 0) {
            return false;
        }
        if (context instanceof Activity && !isActivityAlive((Activity) context)) {
            return false;
        }
        SurfaceSession session = DirichletRuntime.getInstance().surfaceSessions().find(surfaceId);
        if (session == null) {
            return false;
        }

        // Falls back to 1 (portrait) when the stored name is empty or fromName rejects it with
        // IllegalArgumentException.
        int orientation = 1;
        String orientStr = session.adState.screenOrientation;
        if (!TextUtils.isEmpty(orientStr)) {
            try {
                orientation = OrientationParser.fromName(orientStr);
            } catch (IllegalArgumentException ignored) {
            }
        }

        Class<?> activityClass;
        switch (orientation) {
            case 2:
                activityClass = LandscapeActivity.class;
                break;
            case 3:
                activityClass = PortraitTranslucentActivity.class;
                break;
            case 4:
                activityClass = LandscapeTranslucentActivity.class;
                break;
            default:
                activityClass = PortraitActivity.class;
                break;
        }
        Intent intent = new Intent(context, activityClass);
        // Only needed for a non-Activity context. An Activity context keeps the new screen in its
        // own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The session's instance id and the surface id travel as extras alongside the chosen
        // activity class.
        intent.putExtra("instance_id", session.instanceId);
        intent.putExtra("surface_id", surfaceId);
        context.startActivity(intent);
        return true;
    }

    /**
     * Throws for a missing context or module, or a negative id. Malformed optionsJson does not
     * fail and is treated as empty options. Returns the value from createSurfaceSession.
     */
    public static int createSurface(Context context,
                                    int surfaceId,
                                    WasmModule module,
                                    Object surfaceType,
                                    AdSurfaceListener listener,
                                    String optionsJson) {
        if (context == null || module == null || surfaceId < 0) {
            throw new IllegalArgumentException("invalid wasm ad surface request");
        }
        JSONObject options;
        if (TextUtils.isEmpty(optionsJson)) {
            options = new JSONObject();
        } else {
            try {
                options = new JSONObject(optionsJson);
            } catch (Exception ignored) {
                options = new JSONObject();
            }
        }
        // Orientation codes: 1 portrait, 2 landscape, 3 portrait translucent, 4 landscape translucent.
        Object orientationValue = getFirstValue(options, new String[]{});
        // Numeric codes other than 2, 3 and 4 become 1, so 7 gives portrait. Unrecognised text
        // also stays 1 but still counts as an explicit value, so the block below is skipped.
        int legacyOrientation = 1;
        if (orientationValue instanceof Number) {
            int rawOrientation = ((Number) orientationValue).intValue();
            legacyOrientation = rawOrientation == 2
                    ? 2
                    : (rawOrientation == 3
                    ? 3
                    : (rawOrientation == 4
                    ? 4
                    : 1));
        } else if (orientationValue != null) {
            String orientationText = String.valueOf(orientationValue).trim().toLowerCase();
            if ("portrait".equals(orientationText) || "portrait_opaque".equals(orientationText)) {
                legacyOrientation = 1;
            } else if ("landscape".equals(orientationText) || "landscape_opaque".equals(orientationText)) {
                legacyOrientation = 2;
            } else if ("portrait_translucent".equals(orientationText) || "portraittranslucent".equals(orientationText)) {
                legacyOrientation = 3;
            } else if ("landscape_translucent".equals(orientationText) || "landscapetranslucent".equals(orientationText)) {
                legacyOrientation = 4;
            }
        }

        // The boolean flag is only consulted when no explicit orientation was given.
        if (legacyOrientation == 1 && orientationValue == null) {
            boolean horizontal = getBooleanOption(options, false, new String[]{});
            String legacyOrientationStr = "";
            Object legacyOrientationObj = getFirstValue(options, new String[]{});
            if (legacyOrientationObj != null) {
                legacyOrientationStr = String.valueOf(legacyOrientationObj);
            }
            // Here "1" means landscape and "2" portrait, unlike the numeric codes above. With
            // horizontal true, "landscape" gives 4 and "portrait" gives 3. Any other value gives 3
            // when horizontal is true and stays 1 otherwise.
            if ("landscape".equalsIgnoreCase(legacyOrientationStr) || "1".equals(legacyOrientationStr)) {
                legacyOrientation = horizontal
                        ? 4
                        : 2;
            } else if ("portrait".equalsIgnoreCase(legacyOrientationStr) || "2".equals(legacyOrientationStr)) {
                legacyOrientation = horizontal
                        ? 3
                        : 1;
            } else if (horizontal) {
                legacyOrientation = 3;
            }
        }

        Object renderMethodValue = getFirstValue(options, new String[]{});
        // A missing or empty value falls back to "ad_render".
        String renderMethod = renderMethodValue == null ? "" : String.valueOf(renderMethodValue);
        if (TextUtils.isEmpty(renderMethod)) {
            renderMethod = "ad_render";
        }

        // These defaults apply before any option is read. Fields not set here keep the AdState
        // defaults and serve as the fallbacks for their getters.
        BaseAdActivity.AdState surfaceOptions = new BaseAdActivity.AdState();
        surfaceOptions.statusBarVisible = true;
        surfaceOptions.navigationBarVisible = true;
        surfaceOptions.backgroundColor = Color.BLACK;
        surfaceOptions.statusBarVisible = getBooleanOption(options, true,
                new String[]{});
        surfaceOptions.navigationBarVisible = getBooleanOption(options, surfaceOptions.navigationBarVisible,
                new String[]{});
        surfaceOptions.lightStatusBar = getBooleanOption(options, surfaceOptions.lightStatusBar,
                new String[]{});
        surfaceOptions.keepScreenOn = getBooleanOption(options, surfaceOptions.keepScreenOn,
                new String[]{});
        surfaceOptions.statusBarColor = getIntOption(options, surfaceOptions.statusBarColor,
                new String[]{});
        surfaceOptions.navigationBarColor = getIntOption(options, surfaceOptions.navigationBarColor,
                new String[]{});
        surfaceOptions.backgroundColor = getIntOption(options, surfaceOptions.backgroundColor,
                new String[]{});
        // Map the ad type string to the AdType enum
        Object adTypeObj = getFirstValue(options, new String[]{});
        String adTypeStr = adTypeObj == null ? "" : String.valueOf(adTypeObj);
        AdType parsedType = null;
        if (!TextUtils.isEmpty(adTypeStr)) {
            // Dashes and underscores are removed and case is lowered, so "Rewarded-Ad" becomes
            // "rewardedad" and maps to RewardedAd.
            String normalized = adTypeStr.trim().replace("-", "").replace("_", "").toLowerCase();
            if ("reward".equals(normalized) || "rewarded".equals(normalized)
                    || "rewardedad".equals(normalized) || "rewardvideo".equals(normalized)) {
                parsedType = AdType.RewardedAd;
            } else if ("interstitial".equals(normalized) || "interstitialad".equals(normalized)) {
                parsedType = AdType.InterstitialAd;
            } else if ("splash".equals(normalized) || "splashad".equals(normalized)) {
                parsedType = AdType.SplashAd;
            } else if ("nativefeed".equals(normalized) || "nativefeedad".equals(normalized)) {
                parsedType = AdType.NativeFeedAd;
            } else if ("expressfeed".equals(normalized) || "expressfeedad".equals(normalized)) {
                parsedType = AdType.ExpressFeedAd;
            } else if ("banner".equals(normalized)) {
                parsedType = AdType.Banner;
            } else {
                // The fallback uses the raw string, so only an exact enum constant name matches.
                // Anything else leaves adType null.
                try { parsedType = AdType.valueOf(adTypeStr); } catch (IllegalArgumentException ignored) {}
            }
        }
        surfaceOptions.adType = parsedType;

        // Saved as a name because launchSurfaceActivity converts it back with
        // OrientationParser.fromName to choose the activity.
        surfaceOptions.screenOrientation = OrientationParser.toName(legacyOrientation);
        return DirichletRuntime.getInstance().createSurfaceSession(
                surfaceId,
                module,
                surfaceType,
                renderMethod,
                surfaceOptions,
                listener);
    }
}
