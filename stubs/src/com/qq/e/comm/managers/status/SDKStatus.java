package com.qq.e.comm.managers.status;

/** Stand-in for the GDT SDK's status: the version built in, 4.690.1560. */
public class SDKStatus {
    public static String getIntegrationSDKVersion() {
        return "4.690.1560";
    }
}
