/*
 * Built through Builder, which holds only the space and user ids. The remaining fields are public
 * and are filled in afterwards by assignment.
 */
package com.tapsdk.tapad.group;

/** One ad request: the media's space and user, and what the loaders pass on to their networks. */
public class DirichletAdRequest {
    public final String spaceId;
    public final String userId;
    public int slideInternal;
    public int rewardAmount;
    public String rewardName;
    public String query;
    public String extra1;
    public long minaId;
    public int expressViewAcceptedWidth;
    public int expressViewAcceptedHeight;
    public int expressImageAcceptedWidth;
    public int expressImageAcceptedHeight;

    /**
     * Only the two ids come from the builder. Every other field keeps its Java default (0 or null)
     * until it is assigned.
     */
    private DirichletAdRequest(Builder b) {
        spaceId = b.spaceId;
        userId = b.userId;
    }

    public static class Builder {
        private String spaceId;
        private String userId;

        public Builder withSpaceId(long spaceId) {
            // The numeric space id is kept as its decimal string, so 1024 becomes "1024". If
            // withSpaceId is never called, spaceId stays null.
            this.spaceId = String.valueOf(spaceId);
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
