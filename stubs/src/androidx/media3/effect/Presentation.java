package androidx.media3.effect;

/** Stands in for media3's Presentation effect (an AAR): the output height asked for. */
public final class Presentation {
    public final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
