package com.tapsdk.tapad;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The ad module's own key-value files (HostAPIImpl.storage), kept under files/dirichlet/storage.
 * Ops: 0 reads the file into data (returns the bytes read, or the size needed when data is too
 * small), 1 writes data (returns the bytes written), 2 deletes (1 when removed). -1 for a path that
 * leaves the folder, a missing file or an I/O error.
 */
public final class StorageHelper {

    public static int write(Context context, int op, String path, byte[] data) {
        if (context == null || path == null || path.isEmpty()) return -1;
        try {
            File root = new File(context.getFilesDir(), "dirichlet/storage").getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) return -1;
            switch (op) {
                case 0: {
                    if (!file.isFile()) return -1;
                    long length = file.length();
                    if (data == null || data.length < length) return (int) length;
                    try (FileInputStream in = new FileInputStream(file)) {
                        int read = 0;
                        int n;
                        while (read < length && (n = in.read(data, read, (int) length - read)) > 0) read += n;
                        return read;
                    }
                }
                case 1: {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return -1;
                    byte[] bytes = data != null ? data : new byte[0];
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(bytes);
                    }
                    return bytes.length;
                }
                case 2:
                    return file.delete() ? 1 : 0;
                default:
                    return -1;
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
