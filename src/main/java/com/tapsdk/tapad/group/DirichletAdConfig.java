/*
 * Holds the media's id, name, key, debug flag and custom controller, fixed at build time from a
 * Builder. Only gameChannel stays writable afterwards.
 */
package com.tapsdk.tapad.group;

/** The media's settings for DirichletSdk.init. */
public class DirichletAdConfig {
    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final DirichletAdCustomController mCustomController;
    /**
     * Not set by the builder: it starts as null and is assigned directly on a built config.
     */
    public String gameChannel;

    /**
     * Private, so a config comes only from Builder.build. Builder fields that were never set
     * arrive as 0, null or false.
     */
    private DirichletAdConfig(Builder b) {
        mMediaId = b.mediaId;
        mMediaName = b.mediaName;
        mMediaKey = b.mediaKey;
        mIsDebug = b.debug;
        mCustomController = b.customController;
    }

    public static class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private boolean debug;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can yield
         * several configs.
         */
        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
