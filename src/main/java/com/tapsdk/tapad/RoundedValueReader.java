/*
 * Reads a float from JSON, multiplies it by the scale and rounds it to an int, so 1.25 with scale
 * 2 gives 2.5, which rounds to 3.
 */
package com.tapsdk.tapad;

import android.util.JsonReader;

import java.io.IOException;

public final class RoundedValueReader implements ValueParser {
    public static final RoundedValueReader instance = new RoundedValueReader();

    @Override
    public Object readRounded(JsonReader reader, float scale) throws IOException {
        return Math.round(JsonUtils.readFloat(reader) * scale);
    }
}
