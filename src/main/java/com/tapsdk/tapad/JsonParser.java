package com.tapsdk.tapad;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a JSON reply into the type the caller names. */
public final class JsonParser {
    public static Object parse(String text, ResponseType type) throws JSONException {
        return type.fromJson(new JSONObject(text));
    }
}
