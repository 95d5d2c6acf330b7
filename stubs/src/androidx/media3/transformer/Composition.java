package androidx.media3.transformer;

/** Stands in for media3's Composition (an AAR): the item that was exported. */
public final class Composition {
    public final EditedMediaItem item;

    Composition(EditedMediaItem item) {
        this.item = item;
    }
}
