/*
 * Downloads, checks and installs plugin bundles described by BundleEntry records. syncBundles
 * filters each entry through a force-embedded set, host compatibility, an SDK version range and
 * the VersionStore. It then enqueues a download into a staging directory and registers a
 * BundleDownloadListener under a per-bundle key. The listener verifies the finished file's
 * SHA-256, size and embedded version code, moves it into the bundles directory and stages the
 * version in the store, reporting each outcome as a tracking event. pendingBundles, guarded by
 * this object's monitor, stops the same bundle version from downloading twice at once until its
 * listener releases the key.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class PluginBundleManager {

    public static volatile PluginBundleManager instance;

    public final VersionStore bundleStore;

    public final Context context;

    /**
     * Holds keys of the form plugin_bundle:<id>:<versionCode> for downloads in progress.
     * syncBundles adds them, and removes them on early exits; otherwise the listener's release
     * removes them.
     */
    public final HashSet<String> pendingBundles = new HashSet<>();

    /**
     * Copies extras so the caller's map is left untouched, then adds the bundle id and version
     * code (as a double) and sends the event. Any Throwable, including one from a null bundle, is
     * caught, so reporting never interrupts the caller.
     */
    public static void reportEvent(PluginBundleEvent event, BundleEntry bundle, HashMap extras) {
        try {
            HashMap params;
            if (extras != null) {
                params = new HashMap(extras);
            } else {
                params = new HashMap();
            }

            params.put("bundle_id", bundle.bundleId);
            params.put("bundle_version_code", (double) bundle.versionCode);
            AdTracker.getInstance().trackEvent(event.eventName, params);
        } catch (Throwable e) {
            Objects.toString(event);
            e.toString();
        }

    }

    /**
     * Synchronized so the check-and-add on pendingBundles cannot interleave with release, which
     * locks the same object. A null forceEmbeddedIds is treated as an empty set.
     */
    public final synchronized void syncBundles(@NonNull List<BundleEntry> bundles, Set<String> forceEmbeddedIds) {
        if (forceEmbeddedIds == null) {
            forceEmbeddedIds = Collections.emptySet();
        }

        for (BundleEntry bundle : bundles) {
            if (forceEmbeddedIds.contains(bundle.bundleId)) {
                this.reportSkipped(bundle, "force_embedded");
                continue;
            }

            // The bundle must be built for this host and cover the current SDK version code
            String reason;
            // The checks run in order. The built-in compatibility value must match the pattern,
            // and the bundle's hostCompatibility must equal it exactly. The built-in version code
            // 50102003 must then lie within the bundle's inclusive range; a range of 50100000 to
            // 50199999 passes.
            if (!BundleEntry.HOST_COMPATIBILITY_PATTERN.matcher("54e08ca27b528d446c05a38f981a8d7d72e35cf063740fe998b9c5ca9d2288cf").matches()) {
                reason = "local_host_compatibility_unavailable";
            } else if (!"54e08ca27b528d446c05a38f981a8d7d72e35cf063740fe998b9c5ca9d2288cf".equals(bundle.hostCompatibility)) {
                reason = "host_compatibility_mismatch";
            } else if (50102003 >= bundle.minSdkVersion && 50102003 <= bundle.maxSdkVersion) {
                reason = null;
            } else {
                reason = "sdk_version_out_of_verified_range";
            }

            // The store's checkVersion is consulted only when the static checks pass. A non-null
            // reason from either step is reported as a skip.
            if (reason == null && (reason = this.bundleStore.checkVersion(bundle)) == null) {
                String bundleKey = "plugin_bundle:" + bundle.bundleId + ":" + bundle.versionCode;
                // HashSet.add returns false for a key already present, so a second request for the
                // same id and version is skipped as in_flight.
                if (!this.pendingBundles.add(bundleKey)) {
                    this.reportSkipped(bundle, "in_flight");
                    continue;
                }

                File stagingDir = new File(this.context.getFilesDir(), "plugin-bundles-staging");
                // If mkdirs fails, the key is removed again so a later sync can retry.
                if (!stagingDir.exists() && !stagingDir.mkdirs()) {
                    stagingDir.toString();
                    this.pendingBundles.remove(bundleKey);
                    continue;
                }

                String prefix = StringConcatUtil.concat(bundle.bundleId, "-");
                String fileName = StringConcatUtil.concat(prefix, String.valueOf(bundle.versionCode));
                fileName = StringConcatUtil.concat(fileName, ".drch.part");
                // The file name is built from the bundle id, and this check keeps the resolved
                // staging file inside the staging directory. Bundles that fail it are dropped
                // without a report.
                if (!isInsideDirectory(stagingDir, new File(stagingDir, fileName))) {
                    this.pendingBundles.remove(bundleKey);
                    continue;
                }
                // The download is resumable, with maxRetries 2. It replaces any existing file, may
                // use mobile data, and shows no notification.
                DownloadRequest.Builder builder = new DownloadRequest.Builder().withUrl(Long.MAX_VALUE, bundle.downloadUrl);
                builder.fileName = fileName;
                builder.directory = stagingDir.getAbsolutePath();
                builder.expectedSize = bundle.size;
                builder.replaceExisting = true;
                builder.showNotification = false;
                builder.allowMobileNetwork = true;
                builder.resumable = true;
                builder.maxRetries = 2;
                DownloadRequest request = builder.build();
                // The listener is registered under bundleKey before the download is enqueued, so
                // it is already in place for any update posted for that key.
                EventBus.getInstance().register(bundleKey, new BundleDownloadListener(bundle, bundleKey));
                reportEvent(PluginBundleEvent.PLUGIN_BUNDLE_DOWNLOAD_STARTED, bundle, null);
                DownloadManager.getInstance(this.context).enqueue(bundleKey, request, stagingDir);
            } else {
                this.reportSkipped(bundle, reason);
            }
        }
    }

    /**
     * Reports the skip together with the store's active, staged and floor versions for this bundle
     * id.
     */
    public final void reportSkipped(BundleEntry bundle, String reason) {
        long activeVersion = this.bundleStore.getActiveVersion(bundle.bundleId);
        long stagedVersion = this.bundleStore.getStagedVersion(bundle.bundleId);
        long floor = this.bundleStore.getFloor(bundle.bundleId);
        DeviceInfoCollector.reportBundleStatus(this.context, bundle.bundleId, bundle.versionCode, reason, null, activeVersion, stagedVersion, floor);
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks and returns lowercase hex, two digits per
     * byte, so byte 0xA3 becomes "a3". Returns null on an I/O error or if the algorithm is
     * unavailable.
     */
    public static String computeSha256(File file) {
        try {
            try (InputStream input = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[16384];

                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    digest.update(buffer, 0, read);
                }

                byte[] hash = digest.digest();
                StringBuilder builder = new StringBuilder(hash.length * 2);

                for (byte value : hash) {
                    // Masking after the shift drops the sign bits a negative byte carries, so each
                    // half stays in 0..15.
                    builder.append(Character.forDigit(value >> 4 & 15, 16));
                    builder.append(Character.forDigit(value & 15, 16));
                }

                return builder.toString();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            Objects.toString(file);
            e.toString();
            return null;
        }
    }

    // Copies source into target and deletes source once both streams are closed
    public static boolean copyFile(File source, File target) {
        try {
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];

                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    output.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Objects.toString(source);
            Objects.toString(target);
            e.toString();
            // A failed copy deletes the partial target and leaves the source in place.
            target.delete();
            return false;
        }

        // The source is deleted only after both streams have closed without error.
        source.delete();
        return true;
    }

    /**
     * Canonical paths resolve .. segments and links before the comparison. The trailing separator
     * stops a sibling such as bundles2 from passing as inside bundles. An I/O error counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public PluginBundleManager(Context context) {
        this.context = context;
        this.bundleStore = VersionStore.getInstance(context);
    }

    /**
     * State 5 is handled as completion and states 6 and 7 as failure. Any other state is ignored
     * and leaves the listener registered. Every completion or failure path ends in release.
     */
    public final class BundleDownloadListener implements EventBus.Listener {
        public final BundleEntry bundle;
        public final String bundleKey;

        /**
         * Unregisters first, then removes the key under the manager's lock, after which
         * syncBundles can start that version again.
         */
        public final void release() {
            EventBus.getInstance().unregister(this.bundleKey, this);
            synchronized (PluginBundleManager.this) {
                PluginBundleManager.this.pendingBundles.remove(this.bundleKey);
            }
        }

        @Override
        public final void onDownloadUpdate(@NonNull DownloadResult result) {
            int state = DownloadStateChecker.fromCode(result.code);
            if (state != 5) {
                if (state != 6 && state != 7) {
                    return;
                }

                HashMap params = new HashMap();
                params.put("error_code", result.errorCode);
                String errorMessage = result.errorMessage;
                if (errorMessage != null) {
                    params.put("error_message", errorMessage);
                }

                reportEvent(PluginBundleEvent.PLUGIN_BUNDLE_DOWNLOAD_FAILED, this.bundle, params);
                this.release();
                return;
            }

            File file = result.file;
            if (file != null && file.exists()) {
                {
                    String expectedHash = this.bundle.sha256;
                    // An empty or missing expected hash skips hashing, and the resulting null
                    // fails the check. A bundle without a sha256 is therefore never installed.
                    String actualHash = TextUtils.isEmpty(expectedHash) ? null : computeSha256(file);
                    if (actualHash == null || !actualHash.equalsIgnoreCase(expectedHash)) {
                        // Each verification failure deletes the file and marks the version failed
                        // in the store before reporting.
                        file.delete();
                        PluginBundleManager.this.bundleStore.markFailed(this.bundle.versionCode, this.bundle.bundleId);
                        HashMap params = new HashMap();
                        params.put("expected_sha256", expectedHash);
                        if (actualHash != null) {
                            params.put("actual_sha256", actualHash);
                        }

                        reportEvent(PluginBundleEvent.PLUGIN_BUNDLE_DOWNLOAD_INVALID_HASH, this.bundle, params);
                        this.release();
                        return;
                    }
                }

                // A size of 0 or less skips the length check.
                if (this.bundle.size > 0L) {
                    long length = file.length();
                    long expectedSize = this.bundle.size;
                    if (length != expectedSize) {
                        long actualLength = file.length();
                        file.delete();
                        PluginBundleManager.this.bundleStore.markFailed(this.bundle.versionCode, this.bundle.bundleId);
                        HashMap params = new HashMap();
                        params.put("reason", "size_mismatch");
                        params.put("expected", (double) expectedSize);
                        params.put("actual", (double) actualLength);
                        reportEvent(PluginBundleEvent.PLUGIN_BUNDLE_DOWNLOAD_FAILED, this.bundle, params);
                        this.release();
                        return;
                    }
                }

                // The version code read from the file itself must equal the entry's; an entry for
                // 12 whose file reports 11 is rejected.
                long actualVersion = BundleVersionReader.readVersionCode(file);
                long expectedVersion = this.bundle.versionCode;
                if (actualVersion != expectedVersion) {
                    file.delete();
                    PluginBundleManager.this.bundleStore.markFailed(this.bundle.versionCode, this.bundle.bundleId);
                    HashMap params = new HashMap();
                    params.put("reason", "version_mismatch");
                    params.put("expected", (double) expectedVersion);
                    params.put("actual", (double) actualVersion);
                    reportEvent(PluginBundleEvent.PLUGIN_BUNDLE_DOWNLOAD_FAILED, this.bundle, params);
                } else {
                    // Installed bundles live at files/dirichlet/bundles/<id>.drch, one path per id
                    // whatever the version.
                    File bundlesDir = new File(PluginBundleManager.this.context.getFilesDir(), "dirichlet/bundles");
                    File bundleFile = new File(bundlesDir, StringConcatUtil.concat(this.bundle.bundleId, ".drch"));
                    File parentDir = bundleFile.getParentFile();
                    // A failed path check or directory creation deletes the download, but sends no
                    // event and does not mark the version failed.
                    if (!isInsideDirectory(bundlesDir, bundleFile)) {
                        file.delete();
                    } else if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                        parentDir.toString();
                        file.delete();
                    } else {
                        // Renaming is tried first. If it fails, for example across file systems,
                        // the bytes are copied and the staging file is deleted.
                        if (!file.renameTo(bundleFile) && !copyFile(file, bundleFile)) {
                            this.release();
                            return;
                        }

                        // The version is staged in the store only after the file sits at its final
                        // path.
                        PluginBundleManager.this.bundleStore.stageVersion(this.bundle.versionCode, this.bundle.bundleId);
                        bundleFile.length();
                        reportEvent(PluginBundleEvent.PLUGIN_BUNDLE_DOWNLOAD_SUCCEEDED, this.bundle, null);
                    }
                }
            }

            // Reached after success, a version mismatch, a failed path or directory step, or a
            // completion that has no file.
            this.release();
        }

        public BundleDownloadListener(BundleEntry bundle, String bundleKey) {
            this.bundle = bundle;
            this.bundleKey = bundleKey;
        }
    }
}
