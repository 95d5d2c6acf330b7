package com.tapsdk.tapad.lib_csjadapter.utils;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.tapsdk.tapad.AppContextHolder;

import java.util.Map;

/** The CSJ adapter's helpers: the app id of an earlier integration without the mediation, and an ad's price. */
public class Utils {
    /** Where an integration of CSJ without the mediation kept its app id. */
    public static final String OLD_APP_ID_PREFS = "dirichlet_csj";

    /** The app id an earlier integration without the mediation kept, or "" when there is none. */
    public static String getAppId() {
        Context context = AppContextHolder.appContext;
        return context == null ? "" : context.getSharedPreferences(OLD_APP_ID_PREFS, Context.MODE_PRIVATE).getString("app_id", "");
    }

    /** The ad's price as its extra info "price" gives it, 0 when it gives none. */
    public static long getCSJPrice(TTFullScreenVideoAd ad) {
        Map<String, Object> info = ad == null ? null : ad.getMediaExtraInfo();
        Object price = info == null ? null : info.get("price");
        try {
            return price == null ? 0 : (long) Double.parseDouble(price.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
