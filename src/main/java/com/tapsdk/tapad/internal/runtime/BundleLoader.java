/*
 * Tries bundle sources in a fixed order and stops at the first the sink accepts: the downloaded
 * file under the staged version, the same file under the active version, then the asset copy at
 * version 0. The sink decides acceptance; BundleLoader only records the outcome of a staged try in
 * VersionStore. For example, if staged 5 fails and active 3 loads, install returns true and
 * version 5 is marked failed.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.VersionStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands one bundle's bytes to the runtime: the bundle PluginBundleManager downloaded
 * ({@code files/dirichlet/bundles/<id>.drch}) at VersionStore's staged, then active version, else the
 * copy shipped in the assets. A staged version that loads becomes active, one that fails is marked failed.
 */
public final class BundleLoader {
    /**
     * Tells the sink whether the bytes came from the downloaded file or from the assets.
     */
    public static final int FLAG_DOWNLOADED = 0;
    public static final int FLAG_EMBEDDED = 1;

    public final Context context;
    public final String bundleId;

    public interface Sink {
        boolean load(byte[] data, long version, int flags);
    }

    public BundleLoader(Context context, String bundleId) {
        this.context = context;
        this.bundleId = bundleId;
    }

    public boolean install(Sink sink, boolean forceEmbedded) {
        if (!forceEmbedded) {
            VersionStore store = VersionStore.getInstance(context);
            File file = new File(new File(context.getFilesDir(), "dirichlet/bundles"), bundleId + ".drch");
            // A missing or unreadable file skips both downloaded tries and goes straight to the
            // assets.
            byte[] data = file.isFile() ? read(file) : null;
            if (data != null) {
                long staged = store.getStagedVersion(bundleId);
                // Zero or below means there is no staged version, so the staged try is skipped.
                if (staged > 0) {
                    if (sink.load(data, staged, FLAG_DOWNLOADED)) {
                        store.activateVersion(staged, bundleId);
                        return true;
                    }
                    // After a failed staged try, the same bytes are offered under the active
                    // version below.
                    store.markFailed(staged, bundleId);
                }
                long active = store.getActiveVersion(bundleId);
                if (active > 0 && sink.load(data, active, FLAG_DOWNLOADED)) return true;
            }
        }
        byte[] embedded;
        // Reached when forceEmbedded is set or every downloaded try fails; a missing asset returns
        // false without calling the sink.
        try (InputStream in = context.getAssets().open("dirichlet/bundles/" + bundleId + ".drch")) {
            embedded = readAll(in);
        } catch (IOException e) {
            return false;
        }
        return sink.load(embedded, 0L, FLAG_EMBEDDED);
    }

    private static byte[] read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until the end of the stream, so the whole bundle is held in
        // memory.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
