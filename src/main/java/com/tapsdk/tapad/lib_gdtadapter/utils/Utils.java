package com.tapsdk.tapad.lib_gdtadapter.utils;

import android.content.Context;

import com.tapsdk.tapad.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

/** The GDT adapter's helpers: the app id of an earlier integration without the mediation, and the bidding notices. */
public class Utils {
    /** Where an integration of GDT without the mediation kept its app id. */
    public static final String OLD_APP_ID_PREFS = "dirichlet_gdt";

    /** The app id an earlier integration without the mediation kept, or "" when there is none. */
    public static String getOldAppId() {
        Context context = AppContextHolder.appContext;
        return context == null ? "" : context.getSharedPreferences(OLD_APP_ID_PREFS, Context.MODE_PRIVATE).getString("app_id", "");
    }

    /** The notice of a lost bid: the winning price, the winner and the bidders. */
    public static Map<String, Object> getLossMap(long winPrice, String winAdnId, String adnIdList) {
        Map<String, Object> map = new HashMap<>();
        map.put("win_price", winPrice);
        map.put("win_adn_id", winAdnId);
        map.put("adn_id_list", adnIdList);
        return map;
    }

    /** The notice of a won bid: its price and the next highest. */
    public static Map<String, Object> getWinMap(long price, long secondPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("price", price);
        map.put("second_price", secondPrice);
        return map;
    }
}
