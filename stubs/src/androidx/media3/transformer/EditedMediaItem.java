package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/** Stands in for media3's EditedMediaItem (an AAR): a MediaItem with the edits to make. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    boolean removeAudio;
    boolean flattenForSlowMotion;
    Effects effects;

    private EditedMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public static final class Builder {
        private final EditedMediaItem item;

        public Builder(MediaItem mediaItem) {
            item = new EditedMediaItem(mediaItem);
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            item.removeAudio = removeAudio;
            return this;
        }

        public Builder setFlattenForSlowMotion(boolean flatten) {
            item.flattenForSlowMotion = flatten;
            return this;
        }

        public Builder setEffects(Effects effects) {
            item.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            // Returns the builder's single item, so later setters still change it, while media3
            // builds a new one.
            return item;
        }
    }
}
