package androidx.activity.result;

/** Stands in for androidx.activity's ActivityResultCallback (an AAR). */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
