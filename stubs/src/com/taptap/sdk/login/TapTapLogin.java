package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import org.json.JSONObject;

/**
 * Stand-in for the TapTap login SDK. Sign-in takes the account from the system property
 * {@code taptap.account} (JSON with openId, unionId, name, avatar, accessToken) and cancels when it
 * is unset or empty. The signed-in account stays current until logout.
 */
public class TapTapLogin {
    public static final String ACCOUNT_SETTING = "taptap.account";
    private static TapTapAccount current;

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        String setting = System.getProperty(ACCOUNT_SETTING, "");
        if (setting.isEmpty()) {
            callback.onCancel();
            return;
        }
        try {
            JSONObject a = new JSONObject(setting);
            current = new TapTapAccount(a.optString("openId"), a.optString("unionId"), a.optString("name"),
                    a.optString("avatar"), a.optString("accessToken"));
        } catch (Exception e) {
            callback.onFail(new com.taptap.sdk.kit.internal.exception.TapTapException(-1, e.toString()));
            return;
        }
        callback.onSuccess(current);
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void logout() {
        current = null;
    }
}
