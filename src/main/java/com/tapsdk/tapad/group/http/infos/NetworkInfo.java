/*
 * Reports the device's connection type for request payloads through one shared instance. The type
 * is read once when the instance is built, as a numeric string from NetworkUtils. toProto maps
 * that number onto the proto enum each time it is called.
 */
package com.tapsdk.tapad.group.http.infos;

import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.utils.NetworkUtils;
import com.tapsdk.tapad.AppContextHolder;

/**
 * @Description 网络信息：类型
 */
public class NetworkInfo {
    private static volatile NetworkInfo networkInfo;

    int type = 0;

    private NetworkInfo() {
        initNetworkType();
    }

    /**
     * Codes 0 to 7 map in order: unknown, ethernet, wifi, mobile, 2G, 3G, 4G and 5G. Any other
     * value falls back to unknown, so an unexpected code such as 9 is reported as unknown.
     */
    private DirichletSdk.ConnectType getType(int connectType) {
        switch (connectType) {
            case 0:
                return DirichletSdk.ConnectType.ConnectType_unknown;
            case 1:
                return DirichletSdk.ConnectType.ConnectType_ethernet;
            case 2:
                return DirichletSdk.ConnectType.ConnectType_wifi;
            case 3:
                return DirichletSdk.ConnectType.ConnectType_mobile;
            case 4:
                return DirichletSdk.ConnectType.ConnectType_2G;
            case 5:
                return DirichletSdk.ConnectType.ConnectType_3G;
            case 6:
                return DirichletSdk.ConnectType.ConnectType_4G;
            case 7:
                return DirichletSdk.ConnectType.ConnectType_5G;
            default:
                return DirichletSdk.ConnectType.ConnectType_unknown;
        }
    }

    private void initNetworkType() {
        try {
            String networkTypeStr = NetworkUtils.getNetworkType(AppContextHolder.appContext);
            // A string that is not a number, or any other failure, leaves the type at 0, which
            // getType maps to unknown; a string of "6" becomes 4G.
            type = Integer.parseInt(networkTypeStr);
        } catch (Exception exception) {
            type = 0;
        }
    }

    /**
     * Built once and not refreshed here, so a later network change is not reflected in the stored
     * type.
     */
    public static synchronized NetworkInfo newInstance() {
        if (networkInfo == null) {
            synchronized (NetworkInfo.class) {
                if (networkInfo == null) {
                    networkInfo = new NetworkInfo();
                }
            }
        }
        return networkInfo;
    }

    public DirichletSdk.NetworkObject toProto() {
        return DirichletSdk.NetworkObject.newBuilder()
                .setConnectType(getType(type))
                .build();
    }
}
