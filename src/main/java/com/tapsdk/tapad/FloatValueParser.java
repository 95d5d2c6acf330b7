/*
 * Stateless JSON value parser that reads one float and multiplies it by the given scale; INSTANCE
 * is the shared copy.
 */
package com.tapsdk.tapad;

import android.util.JsonReader;

import java.io.IOException;

public final class FloatValueParser implements JsonValueParser {
  public static final FloatValueParser INSTANCE = new FloatValueParser();

  @Override
  public final Object parse(JsonReader reader, float scale) throws IOException {
    return JsonReaderUtils.parseFloat(reader) * scale;
  }
}
