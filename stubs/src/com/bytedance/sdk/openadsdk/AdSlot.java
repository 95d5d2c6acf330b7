package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ SDK's ad request. */
public class AdSlot {
    public final String codeId;
    public final int orientation;
    public final int adCount;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        orientation = b.orientation;
        adCount = b.adCount;
    }

    public static class Builder {
        private String codeId;
        private int orientation;
        private int adCount = 1;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        /**
         * This stub drops the image size and the load type, which the real CSJ AdSlot builder
         * keeps in the request it builds.
         */
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public Builder setAdLoadType(TTAdLoadType type) { return this; }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
