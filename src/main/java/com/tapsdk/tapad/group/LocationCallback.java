package com.tapsdk.tapad.group;

/** The answer of a location lookup (DeviceInfoUtil.getLocation): a Location, or why there is none. */
public interface LocationCallback {
    void onSuccess(Object result);

    void onFail(Exception e);
}
