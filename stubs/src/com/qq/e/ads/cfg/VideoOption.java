/*
 * Keeps only auto-play policy; GDT's builder also has setAutoPlayMuted.
 */
package com.qq.e.ads.cfg;

/** Stand-in for the GDT SDK's video settings of an ad. */
public class VideoOption {
    public final int autoPlayPolicy;

    public static final class AutoPlayPolicy {
        public static final int NEVER = 2;
    }

    private VideoOption(int autoPlayPolicy) {
        this.autoPlayPolicy = autoPlayPolicy;
    }

    public static class Builder {
        private int autoPlayPolicy;

        public Builder setAutoPlayPolicy(int policy) {
            autoPlayPolicy = policy;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(autoPlayPolicy);
        }
    }
}
