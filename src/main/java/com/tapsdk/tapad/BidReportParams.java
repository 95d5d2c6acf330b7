/*
 * Static helpers that build raw parameter maps for bid reporting: one holds the expected cost and
 * highest losing price, the other holds the win price, a low-price loss reason and an adn_id.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.constants.Constants;

import java.util.HashMap;
import java.util.Objects;

public final class BidReportParams {
    

    
    public static HashMap buildCostParams(long resolvedLossFloorPrice, long expectedCostPrice) {
        HashMap params = new HashMap<>();
        params.put("expect_cost_price", expectedCostPrice);
        params.put("highest_loss_price", resolvedLossFloorPrice);
        return params;
    }

    
    public static HashMap buildWinParams(long expectedCostPrice, String adNetworkName) {
        HashMap params = new HashMap<>();
        params.put("win_price", expectedCostPrice);
        params.put("lose_reason", Constants.BiddingLossReason.LOW_PRICE);

        int adnId;
        // adn_id is 1 only when the name equals the TAP network's name; any other name, including
        // null, gives 2.
        if (Objects.equals(adNetworkName, AdNetworkType.AD_TAP.getName())) {
            adnId = 1;
        } else {
            adnId = 2;
        }
        params.put("adn_id", adnId);
        return params;
    }
}
