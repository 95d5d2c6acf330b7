package com.tapsdk.tapad;

import org.json.JSONObject;

/** A JSON reply of the ad server, as read by a ResponseType. */
public final class GenericHolder {
    public final JSONObject json;

    public GenericHolder(JSONObject json) {
        this.json = json;
    }
}
