package com.tapsdk.tapad.model.entities;

/** Which request an ad or an error belongs to: its space, the server's request id and the impression (request) uuid. */
public class TrackBackData {
    public long spaceId;
    public String requestId;
    public String requestUuid;

    public TrackBackData(long spaceId, String requestId, String requestUuid) {
        this.spaceId = spaceId;
        this.requestId = requestId;
        this.requestUuid = requestUuid;
    }
}
