/*
 * Reads an animated layer transform from Lottie-format JSON into a ShapeContentFactory. It covers
 * the anchor point, position, scale, rotation, the so and eo values (stored as rotationX and
 * rotationY) and opacity, and skips unknown keys. Anchor, scale and opacity fall back to defaults
 * when absent, while position and the rotations stay null.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public final class LayerParser {

  public static ShapeContentFactory parse(JsonReader reader, AnimationComposition composition) throws IOException {
    // The reader may already be inside the transform object. The object is opened here, and closed
    // at the end, only when the next token starts one, which keeps the begin and end calls paired.
    boolean isObject = reader.peek() == JsonToken.BEGIN_OBJECT;
    if (isObject) {
      reader.beginObject();
    }

    AnchorPointValue anchorPoint = null;
    AnimatedValue<PointF, PointF> position = null;
    ScaleValue scale = null;
    FloatAnimatable rotationX = null;
    FloatAnimatable rotationY = null;
    FloatAnimatable rotation = null;
    OpacityAnimatable opacity = null;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        // The anchor is wrapped in its own object, and only its k member is read.
        case "a":
          reader.beginObject();
          while (reader.hasNext()) {
            switch (reader.nextName()) {
              case "k":
                anchorPoint = PointParsers.parseAnchor(reader, composition);
                break;
              default:
                reader.skipValue();
            }
          }
          reader.endObject();
          break;
        case "p":
          position = PointParsers.parsePosition(reader, composition);
          break;
        case "s":
          // Scale values are parsed with a factor of 1.0, so they keep their JSON magnitude; when
          // absent, they default to 1 on both axes.
          scale = new ScaleValue(AnimatableParser.parse(
                  1.0F,
                  reader,
                  composition,
                  ParserConstants.INSTANCE));
          break;
        // A 3D z rotation adds a warning and then falls through, so it is parsed and stored as the
        // ordinary rotation.
        case "rz":
          composition.warnings.add("Lottie doesn't support 3D layers.");
          // fall through
        case "r":
          rotation = AnimatableParsers.parseScale(reader, composition, false);
          break;
        case "so":
          rotationX = AnimatableParsers.parseScale(reader, composition, false);
          break;
        case "eo":
          rotationY = AnimatableParsers.parseScale(reader, composition, false);
          break;
        case "o":
          opacity = AnimatableParsers.parseOpacity(reader, composition);
          break;
        default:
          reader.skipValue();
      }
    }
    if (isObject) {
      reader.endObject();
    }

    if (anchorPoint == null) {
      anchorPoint = new AnchorPointValue();
    }

    if (scale == null) {
      scale = new ScaleValue(new ScaleVector(1.0F, 1.0F));
    }

    if (opacity == null) {
      opacity = new OpacityAnimatable();
    }

    return new ShapeContentFactory(anchorPoint, position, scale, rotation, opacity, rotationX, rotationY);
  }
}
