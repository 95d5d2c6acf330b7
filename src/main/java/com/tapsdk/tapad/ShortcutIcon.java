/*
 * Models the two icon sources a pinned shortcut can take; ShortcutSupport builds a bitmap Icon
 * from a BitmapIcon and reads any other subclass as a ResourceIcon.
 */
package com.tapsdk.tapad;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public abstract class ShortcutIcon {


  public ShortcutIcon() {
  }

  /**
   * A no-op here; only ResourceIcon overrides it.
   */
  public void validate() {
  }

  public static final class BitmapIcon extends ShortcutIcon {
    @NonNull
    public final Bitmap iconBitmap;

    public BitmapIcon(@NonNull Bitmap iconBitmap) {
      this.iconBitmap = Objects.requireNonNull(
          iconBitmap,
          "Shortcut icon bitmap must not be null."
      );
    }
  }

  public static final class ResourceIcon extends ShortcutIcon {
    @Nullable
    public final String shortLabel;
    @DrawableRes
    public final int iconRes;

    public ResourceIcon(
        @Nullable String shortLabel,
        @DrawableRes int iconRes) {
      // Id 0 fails at construction, before any pin request is made.
      if (iconRes == 0) {
        throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
      }
      // An empty label is stored as null, so readers test only one case.
      this.shortLabel = TextUtils.isEmpty(shortLabel) ? null : shortLabel;
      this.iconRes = iconRes;
    }

    @Override
    public final void validate() {
      // Same rule and message as the constructor.
      if (iconRes == 0) {
        throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
      }
    }
  }
}
