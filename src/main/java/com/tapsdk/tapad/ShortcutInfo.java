/*
 * Builds a validated shortcut description from a Builder and rejects it at construction if
 * required data is blank. A caller first creates a Builder with the four required values, may then
 * set the optional long label and disabled message on it, and passes it to the ShortcutInfo
 * constructor. The constructor reads each value through the Builder's static accessors, copies the
 * launch intent, and then runs validate, so a ShortcutInfo that constructs without throwing has
 * passed every check.
 */
package com.tapsdk.tapad;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Objects;

public final class ShortcutInfo {
    @NonNull
    public final String id;
    @NonNull
    public final CharSequence shortLabel;
    @NonNull
    public final Intent intent;
    @NonNull
    public final ShortcutIcon icon;
    @Nullable
    public final CharSequence longLabel;
    @Nullable
    public final CharSequence disabledMessage;
    @Nullable
    public final HashSet categories;

    public ShortcutInfo(Builder builder) {
        this.id = Builder.getId(builder);
        this.shortLabel = Builder.getShortLabel(builder);
        // The Intent copy constructor gives this object its own intent, so later edits to the
        // Builder's intent do not reach it.
        this.intent = Builder.getIntent(builder) == null ? null : new Intent(Builder.getIntent(builder));
        this.icon = Builder.getIcon(builder);
        this.longLabel = Builder.getLongLabel(builder);
        this.disabledMessage = Builder.getDisabledMessage(builder);
        this.categories = null ;

        // Runs only after every field is assigned, because validate reads those fields.
        this.validate();
    }


    /**
     * Checks run in a fixed order and the first failure wins, e.g. an empty id with an empty short
     * label throws only the id message; the icon's own validate runs last.
     */
    public final void validate() {
        if (TextUtils.isEmpty(this.id)) {
            throw new IllegalArgumentException("Shortcut id must not be blank.");
        } else if (TextUtils.isEmpty(this.shortLabel)) {
            throw new IllegalArgumentException("Shortcut short label must not be blank.");
        } else if (this.intent == null) {
            throw new IllegalArgumentException("Shortcut launch intent must not be null.");
        } else if (TextUtils.isEmpty(this.intent.getAction())) {
            throw new IllegalArgumentException("Shortcut launch intent must have a non-empty action.");
        } else if (this.icon == null) {
            throw new IllegalArgumentException("Shortcut icon must not be null.");
        } else {
            this.icon.validate();
        }
    }

    public final static class Builder {
        @NonNull
        public final String id;
        @NonNull
        public final CharSequence shortLabel;
        @NonNull
        public final Intent intent;
        @NonNull
        public final ShortcutIcon icon;
        /**
         * Left non-final so callers can set them on the Builder before construction; the
         * constructor reads them once, so later changes are not seen.
         */
        @Nullable
        public CharSequence longLabel;
        @Nullable
        public CharSequence disabledMessage;

        /**
         * Null arguments fail here with NullPointerException. Empty strings are accepted and only
         * rejected later by ShortcutInfo.validate.
         */
        public Builder(@NonNull String id, @NonNull String shortLabel, @NonNull Intent intent, @NonNull ShortcutIcon icon) {
            java.util.Objects.requireNonNull(id, "Shortcut id must not be null.");
            this.id = id;
            java.util.Objects.requireNonNull(shortLabel, "Shortcut short label must not be null.");
            this.shortLabel = shortLabel;
            java.util.Objects.requireNonNull(intent, "Shortcut launch intent must not be null.");
            this.intent = intent;
            java.util.Objects.requireNonNull(icon, "Shortcut icon must not be null.");
            this.icon = icon;
        }

        /**
         * These static accessors are how the ShortcutInfo constructor reads each Builder value.
         */
        public static String getId(Builder builder) {
            return builder.id;
        }

        public static CharSequence getShortLabel(Builder builder) {
            return builder.shortLabel;
        }

        public static Intent getIntent(Builder builder) {
            return builder.intent;
        }

        public static ShortcutIcon getIcon(Builder builder) {
            return builder.icon;
        }

        public static CharSequence getLongLabel(Builder builder) {
            return builder.longLabel;
        }

        public static CharSequence getDisabledMessage(Builder builder) {
            return builder.disabledMessage;
        }
    }
}
