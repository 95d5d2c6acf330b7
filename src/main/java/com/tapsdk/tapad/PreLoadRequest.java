package com.tapsdk.tapad;

import org.json.JSONObject;

/** Reads the reply of the splash preload path (/ad-config/pre_load). */
public final class PreLoadRequest implements ResponseType {
    @Override
    public Object fromJson(JSONObject json) {
        return new GenericHolder(json);
    }
}
