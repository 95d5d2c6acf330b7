package cn.belnoro.android;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): the answer to
 * {@link GravityEngineSDK#getDistinctId}.
 */
public interface DistinctIdCallback {
    void onComplete(String distinctId);
}
