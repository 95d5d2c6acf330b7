package com.tapsdk.tapad;

import java.util.UUID;

/**
 * One ad request of the media: the space to fill and, for reward ads, the reward and user. Each
 * load runs on its own snapshot, which carries a new request id.
 */
public final class AdRequest implements android.os.Parcelable {
    public final String requestId;
    public final long spaceId;
    public final long minaId;
    public final String query;
    public final String userId;
    public final String rewardName;
    public final int rewardAmount;
    public final String extra1;
    /** A change-ad request (RewardVideoAdController's onChangeAd) and how many changes came before it. */
    public final boolean fromChangeAd;
    public final int changeAdTimes;
    public final int expressViewAcceptedWidth;
    public final int expressViewAcceptedHeight;

    AdRequest(Builder b, String requestId) {
        this.requestId = requestId;
        this.spaceId = b.spaceId;
        this.minaId = b.minaId;
        this.query = b.query;
        this.userId = b.userId;
        this.rewardName = b.rewardName;
        this.rewardAmount = b.rewardAmount;
        this.extra1 = b.extra1;
        this.fromChangeAd = b.fromChangeAd;
        this.changeAdTimes = b.changeAdTimes;
        this.expressViewAcceptedWidth = b.expressViewAcceptedWidth;
        this.expressViewAcceptedHeight = b.expressViewAcceptedHeight;
    }

    /** The same request under a new request id, for one load attempt. */
    public AdRequest snapshotForLoadAttempt() {
        Builder b = new Builder().withSpaceId(spaceId).withMinaId(minaId).withQuery(query).withUserId(userId)
                .withRewardName(rewardName).withRewardAmount(rewardAmount).withExtra1(extra1)
                .withFromChangeAd(fromChangeAd).withChangeAdTimes(changeAdTimes)
                .withExpressViewAcceptedSize(expressViewAcceptedWidth, expressViewAcceptedHeight);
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
        boolean fromChangeAd;
        int changeAdTimes;
        int expressViewAcceptedWidth;
        int expressViewAcceptedHeight;

        public Builder withSpaceId(long spaceId) { this.spaceId = spaceId; return this; }

        public Builder withMinaId(long minaId) { this.minaId = minaId; return this; }

        public Builder withQuery(String query) { this.query = query; return this; }

        public Builder withUserId(String userId) { this.userId = userId; return this; }

        public Builder withRewardName(String rewardName) { this.rewardName = rewardName; return this; }

        public Builder withRewardAmount(int rewardAmount) { this.rewardAmount = rewardAmount; return this; }

        public Builder withExtra1(String extra1) { this.extra1 = extra1; return this; }

        public Builder withFromChangeAd(boolean fromChangeAd) { this.fromChangeAd = fromChangeAd; return this; }

        public Builder withChangeAdTimes(int changeAdTimes) { this.changeAdTimes = changeAdTimes; return this; }

        public Builder withExpressViewAcceptedSize(int width, int height) { this.expressViewAcceptedWidth = width; this.expressViewAcceptedHeight = height; return this; }

        public AdRequest build() {
            return new AdRequest(this, UUID.randomUUID().toString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        out.writeString(requestId);
        out.writeLong(spaceId);
        out.writeLong(minaId);
        out.writeString(query);
        out.writeString(userId);
        out.writeString(rewardName);
        out.writeInt(rewardAmount);
        out.writeString(extra1);
        out.writeInt(fromChangeAd ? 1 : 0);
        out.writeInt(changeAdTimes);
        out.writeInt(expressViewAcceptedWidth);
        out.writeInt(expressViewAcceptedHeight);
    }

    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(android.os.Parcel in) {
            String requestId = in.readString();
            Builder b = new Builder().withSpaceId(in.readLong()).withMinaId(in.readLong()).withQuery(in.readString()).withUserId(in.readString())
                    .withRewardName(in.readString()).withRewardAmount(in.readInt()).withExtra1(in.readString())
                    .withFromChangeAd(in.readInt() != 0).withChangeAdTimes(in.readInt())
                    .withExpressViewAcceptedSize(in.readInt(), in.readInt());
            return new AdRequest(b, requestId);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
