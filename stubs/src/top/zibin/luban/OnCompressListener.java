package top.zibin.luban;

import java.io.File;

/** Stands in for Luban's OnCompressListener (not served as a jar): one compression's outcome. */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
