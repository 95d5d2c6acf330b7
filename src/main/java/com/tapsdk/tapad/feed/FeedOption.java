/*
 * Immutable render settings built through the nested Builder. Each build copies the builder's
 * current video option and express width and height into a new FeedOption.
 */
package com.tapsdk.tapad.feed;

/** How a TapADN feed ad renders its template view (TapFeedAd.render). */
public final class FeedOption {
    public final VideoOption videoOption;
    public final int expressWidth;
    public final int expressHeight;

    /**
     * Package-private, so options come only from Builder.build.
     */
    FeedOption(Builder builder) {
        this.videoOption = builder.videoOption;
        this.expressWidth = builder.expressWidth;
        this.expressHeight = builder.expressHeight;
    }

    public static final class Builder {
        /**
         * Unless replaced, the video option is a default one whose autoplay policy is WIFI. Width
         * and height stay 0 when not set.
         */
        VideoOption videoOption = new VideoOption.Builder().build();
        int expressWidth;
        int expressHeight;

        public Builder videoOption(VideoOption videoOption) {
            this.videoOption = videoOption;
            return this;
        }

        public Builder expressWidth(int width) {
            this.expressWidth = width;
            return this;
        }

        public Builder expressHeight(int height) {
            this.expressHeight = height;
            return this;
        }

        /**
         * Each call makes a new option from the current values, so one builder can yield several
         * options.
         */
        public FeedOption build() {
            return new FeedOption(this);
        }
    }
}
