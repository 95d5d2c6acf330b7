package com.tapsdk.tapad;

import org.json.JSONException;
import org.json.JSONObject;

/** What a JSON reply of HttpClient.postJson is read into. */
public interface ResponseType {
    Object fromJson(JSONObject json) throws JSONException;
}
