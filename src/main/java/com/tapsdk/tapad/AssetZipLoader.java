/*
 * Loads an animation composition from an app asset as a Callable task. Paths ending in .zip are
 * read as a zip stream, and all other paths as JSON.
 */
package com.tapsdk.tapad;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

public final class AssetZipLoader implements Callable {
    public final Context appContext;
    public final String assetPath;

    public AssetZipLoader(Context context, String assetPath) {
        this.appContext = context;
        this.assetPath = assetPath;
    }

    @Override
    public Object call() {
        LoadResult<Composition> result;
        try {
            Context context = this.appContext;
            String path = this.assetPath;
            // The cache key is asset_ plus the path, so anim/a.zip is cached as asset_anim/a.zip.
            String cacheKey = "asset_" + path;
            if (path.endsWith(".zip")) {
                ZipInputStream inputStream = new ZipInputStream(context.getAssets().open(path));
                try {
                    result = CompositionFactory.fromZipStream(inputStream, cacheKey);
                } finally {
                    // Close quietly, but let runtime exceptions through
                    try {
                        inputStream.close();
                    } catch (RuntimeException rethrown) {
                        throw rethrown;
                    } catch (Exception ignored) {
                    }
                }
            } else {
                result = CompositionFactory.fromJsonStream(context.getAssets().open(path), cacheKey, true);
            }
        } catch (IOException e) {
            // Only an IOException becomes a failed LoadResult. Runtime exceptions still propagate
            // to whoever runs the task.
            result = new LoadResult<>(e);
        }
        return result;
    }
}
