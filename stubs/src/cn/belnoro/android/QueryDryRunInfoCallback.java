package cn.belnoro.android;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had). The project only
 * passes it through to {@link GravityEngineSDK#queryDryRunInfo}; its methods are never called or
 * implemented there, so the stand-in declares none.
 */
public interface QueryDryRunInfoCallback {
}
