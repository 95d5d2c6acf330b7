package cn.belnoro.android;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): the answer to
 * {@link GravityEngineSDK#logout}.
 */
public interface LogoutCallback {
    void onFinish();
}
