/*
 * Immutable video settings built through the nested Builder, which carries a single autoplay
 * policy into each built option.
 */
package com.tapsdk.tapad.feed;

/** How a TapADN feed ad's video plays (TapFeedAd.setVideoOption). */
public final class VideoOption {
    public enum AutoPlayPolicy { WIFI, ALWAYS }

    public final AutoPlayPolicy autoPlayPolicy;

    VideoOption(Builder builder) {
        this.autoPlayPolicy = builder.autoPlayPolicy;
    }

    public static final class Builder {
        /**
         * WIFI is the policy when the builder is not told otherwise.
         */
        AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.WIFI;

        public Builder autoPlayPolicy(AutoPlayPolicy policy) {
            this.autoPlayPolicy = policy;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
