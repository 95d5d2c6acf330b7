/*
 * Turns one server code bit into fixed values, all read once in the constructor: the network enum,
 * the network's own space id, the insert style, and a SpaceConfig holding the preload flag and the
 * ad count.
 */
package com.tapsdk.tapad.group.model;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.entities.DirichletSdk;

/** One code bit of a space, as the config server answers it: which network serves it, with which of its spaces. */
public class AdCodeBitConfig {
    public final AdNetworkType networkType;
    private final String networkSpaceId;
    private final int insertStyle;
    private final SpaceConfig spaceConfig;

    public AdCodeBitConfig(DirichletSdk.CodeBit bit) {
        // valueOf throws IllegalArgumentException when the network name matches no AdNetworkType
        // constant, so an unknown network makes construction fail.
        networkType = AdNetworkType.valueOf(bit.getNetwork());
        networkSpaceId = bit.getNetworkSpaceId();
        insertStyle = bit.getInsertStyle();
        // A code bit without an ads count asks for one ad; with a count of 3 set, getAdsCount
        // returns 3.
        spaceConfig = new SpaceConfig(bit.getPreLoad(), bit.hasAdsCount() ? bit.getAdsCount() : 1);
    }

    public String getNetworkSpaceId() {
        return networkSpaceId;
    }

    public int getInsertStyle() {
        return insertStyle;
    }

    public SpaceConfig getSpaceConfig() {
        return spaceConfig;
    }

    public static class SpaceConfig {
        private final boolean preLoad;
        private final int adsCount;

        SpaceConfig(boolean preLoad, int adsCount) {
            this.preLoad = preLoad;
            this.adsCount = adsCount;
        }

        public boolean isPreLoad() {
            return preLoad;
        }

        public int getAdsCount() {
            return adsCount;
        }
    }
}
