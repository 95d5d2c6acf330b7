package com.tapsdk.tapad;

import java.util.UUID;

/**
 * One ad request of the media: the space to fill and, for reward ads, the reward and user. Each
 * load runs on its own snapshot, which carries a new request id.
 */
public final class AdRequest {
    public final String requestId;
    public final long spaceId;
    public final long minaId;
    public final String query;
    public final String userId;
    public final String rewardName;
    public final int rewardAmount;
    public final String extra1;

    AdRequest(Builder b, String requestId) {
        this.requestId = requestId;
        this.spaceId = b.spaceId;
        this.minaId = b.minaId;
        this.query = b.query;
        this.userId = b.userId;
        this.rewardName = b.rewardName;
        this.rewardAmount = b.rewardAmount;
        this.extra1 = b.extra1;
    }

    /** The same request under a new request id, for one load attempt. */
    public AdRequest snapshotForLoadAttempt() {
        Builder b = new Builder().withSpaceId(spaceId).withMinaId(minaId).withQuery(query).withUserId(userId)
                .withRewardName(rewardName).withRewardAmount(rewardAmount).withExtra1(extra1);
        return b.build();
    }

    public static final class Builder {
        long spaceId;
        long minaId;
        String query;
        String userId;
        String rewardName;
        int rewardAmount;
        String extra1;

        public Builder withSpaceId(long spaceId) { this.spaceId = spaceId; return this; }

        public Builder withMinaId(long minaId) { this.minaId = minaId; return this; }

        public Builder withQuery(String query) { this.query = query; return this; }

        public Builder withUserId(String userId) { this.userId = userId; return this; }

        public Builder withRewardName(String rewardName) { this.rewardName = rewardName; return this; }

        public Builder withRewardAmount(int rewardAmount) { this.rewardAmount = rewardAmount; return this; }

        public Builder withExtra1(String extra1) { this.extra1 = extra1; return this; }

        public AdRequest build() {
            return new AdRequest(this, UUID.randomUUID().toString());
        }
    }
}
