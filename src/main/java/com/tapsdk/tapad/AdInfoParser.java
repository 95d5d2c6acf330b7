package com.tapsdk.tapad;

import android.util.Base64;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.json.JSONObject;

/**
 * The ad a runtime download request names for its tracking (HostAPIImpl.downloadStartAdvanced): the
 * request's own ad snapshot and identity, in the fields the download policy uses
 * (adObjectProtoBase64, requestId, requestUuid, spaceId).
 */
public final class AdInfoParser {

    public static final class ParseException extends Exception {
        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static AdInfo parse(JSONObject json) throws ParseException {
        try {
            String encoded = json.getString("adObjectProtoBase64");
            TapAdResp.AdObject ad = TapAdResp.AdObject.parseFrom(Base64.decode(encoded, Base64.NO_WRAP));
            return new AdInfo(ad, new TrackBackData(json.optLong("spaceId", 0L),
                    json.optString("requestId", ""), json.optString("requestUuid", "")));
        } catch (Exception e) {
            throw new ParseException("no ad for tracking", e);
        }
    }
}
