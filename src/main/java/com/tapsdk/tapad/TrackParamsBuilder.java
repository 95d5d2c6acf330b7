/*
 * Collects tracking event parameters. toMap passes five keys to requireKeys before delegating. The
 * setter overrides and the with-prefixed methods call the same parent setters; the with-prefixed
 * ones return this builder's own type so chains can continue.
 */
package com.tapsdk.tapad;

import java.util.HashMap;

public final class TrackParamsBuilder extends EventBuilder {
    @Override
    public HashMap toMap() {
        requireKeys("request_id", "track_id", "ad_type", "space_id", "timestamp");
        return super.toMap();
    }

    public TrackParamsBuilder setSpaceId(long spaceId) {
        // Stored as a boxed long under "space_id", one of the keys toMap checks.
        this.params.put("space_id", spaceId);
        return this;
    }

    @Override
    public EventBuilder setRequestId(String requestId) {
        super.setRequestId(requestId);
        return this;
    }

    @Override
    public EventBuilder setTrackId(String trackId) {
        super.setTrackId(trackId);
        return this;
    }

    @Override
    public EventBuilder putAdInfo(AdType adType) {
        super.putAdInfo(adType);
        return this;
    }

    /**
     * Same effect as setRequestId, but it returns TrackParamsBuilder, so setSpaceId can follow in
     * a chain without a cast.
     */
    public TrackParamsBuilder withRequestId(String requestId) {
        super.setRequestId(requestId);
        return this;
    }

    public TrackParamsBuilder withTrackId(String trackId) {
        super.setTrackId(trackId);
        return this;
    }

    public TrackParamsBuilder withAdInfo(AdType adType) {
        super.putAdInfo(adType);
        return this;
    }
}
