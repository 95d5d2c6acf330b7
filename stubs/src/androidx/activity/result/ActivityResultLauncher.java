package androidx.activity.result;

/** Stands in for androidx.activity's ActivityResultLauncher (an AAR). */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
