package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

/** Stands in for androidx.activity's PickVisualMediaRequest (an AAR): which media to offer. */
public final class PickVisualMediaRequest {
    private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
            ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    public static final class Builder {
        private final PickVisualMediaRequest request = new PickVisualMediaRequest();

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            request.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            // Returns one shared request that later setters still change, unlike androidx's new
            // copy.
            return request;
        }
    }
}
