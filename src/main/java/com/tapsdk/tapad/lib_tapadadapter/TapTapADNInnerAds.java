package com.tapsdk.tapad.lib_tapadadapter;

import java.util.HashMap;
import java.util.Map;

/** The bid figures the TapADN ads take in their win and loss notices, and their price from the media extra info. */
final class TapTapADNInnerAds {
    static Map<String, Object> winMap(long lossEcpm, long secondPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("expect_cost_price", secondPrice);
        map.put("highest_loss_price", lossEcpm);
        return map;
    }

    static Map<String, Object> lossMap(long winEcpm, String winAdnId) {
        Map<String, Object> map = new HashMap<>();
        map.put("win_price", winEcpm);
        map.put("adn_id", winAdnId);
        return map;
    }

    static long price(Map<String, Object> extra) {
        Object price = extra == null ? null : extra.get("bid_price");
        return price instanceof Number ? ((Number) price).longValue() : 0L;
    }
}
