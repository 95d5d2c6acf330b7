package com.velrilio.sdk.base;

/** Stand-in for what WindMill hears from a custom adapter of a native ad. */
public interface WMAdNativeConnector extends WMAdBaseConnector {
}
