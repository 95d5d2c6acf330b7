package com.tapsdk.tapad;

import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;

/** The TapTap account signed in to the game, as JSON with its "openid" ("" when none). */
public final class AccountStore {
    public static String getAccountJson() {
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            return account == null ? "" : new JSONObject().put("openid", account.getOpenId()).toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
