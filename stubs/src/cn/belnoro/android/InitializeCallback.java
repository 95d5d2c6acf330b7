package cn.belnoro.android;

import org.json.JSONObject;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): the answer to
 * {@link GravityEngineSDK#initialize}.
 */
public interface InitializeCallback {
    void onSuccess(JSONObject data, JSONObject optionalInfo);

    void onFailed(String msg, JSONObject data);
}
