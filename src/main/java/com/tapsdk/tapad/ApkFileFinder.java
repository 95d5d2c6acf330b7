package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApkFileFinder {

    public static File resolveDirectory(Context context, String dirType) {
        if ("cache".equals(dirType)) {
            return context.getCacheDir();
        }
        if ("files".equals(dirType)) {
            return context.getFilesDir();
        }
        if ("external_cache".equals(dirType)) {
            return context.getExternalCacheDir();
        }
        if ("external_files".equals(dirType)) {
            return context.getExternalFilesDir(null);
        }
        if ("download_cache".equals(dirType)) {
            return CacheFiles.primaryDir(context);
        }
        return null;
    }

    public static File resolveChildFile(File baseDir, String relativePath) throws IOException {
        if (baseDir == null || TextUtils.isEmpty(relativePath) || new File(relativePath).isAbsolute()) {
            return null;
        }

        File canonicalBase = baseDir.getCanonicalFile();
        File canonicalFile = new File(canonicalBase, relativePath).getCanonicalFile();
        String basePath = canonicalBase.getPath();
        String filePath = canonicalFile.getPath();
        if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
            return canonicalFile;
        }
        return null;
    }

    public static void addSafeFileName(String fileName, LinkedHashSet<String> output) {
        if (TextUtils.isEmpty(fileName)
                || fileName.contains("/")
                || fileName.contains("\\")
                || fileName.contains("\u0000")
                || ".".equals(fileName)
                || "..".equals(fileName)) {
            return;
        }
        output.add(fileName);
    }

    public static LinkedHashSet<String> collectFileNames(JSONObject apkInfo) {
        LinkedHashSet<String> fileNames = new LinkedHashSet<>();
        addSafeFileName(apkInfo.optString("path", ""), fileNames);

        JSONArray legacyFileNames = apkInfo.optJSONArray("legacyFileNames");
        if (legacyFileNames != null) {
            for (int i = 0; i < legacyFileNames.length(); i++) {
                addSafeFileName(legacyFileNames.optString(i, ""), fileNames);
            }
        }

        JSONArray cacheUrls = apkInfo.optJSONArray("cacheUrls");
        if (cacheUrls != null) {
            for (int i = 0; i < cacheUrls.length(); i++) {
                String cacheUrl = cacheUrls.optString(i, "");
                if (!TextUtils.isEmpty(cacheUrl)) {
                    addSafeFileName(CacheFiles.toCacheFileName(cacheUrl), fileNames);
                }
            }
        }

        JSONArray urls = apkInfo.optJSONArray("urls");
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optString(i, "");
                if (!TextUtils.isEmpty(url)) {
                    addSafeFileName(CacheFiles.toCacheFileName(url), fileNames);
                }
            }
        }

        String url = apkInfo.optString("url", "");
        if (!TextUtils.isEmpty(url)) {
            addSafeFileName(CacheFiles.toCacheFileName(url), fileNames);
        }
        return fileNames;
    }

    public static boolean isUsableApkFile(Context context, File file, JSONObject apkInfo) {
        if (file == null || !file.isFile()
                || !file.getName().toLowerCase(Locale.US).endsWith(".apk")) {
            return false;
        }

        String packageName = apkInfo.optString("packageName", "");
        if (!TextUtils.isEmpty(packageName)
                && !file.getName().startsWith(packageName + "_")) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (packageInfo == null || !packageName.equals(packageInfo.packageName)) {
                    return false;
                }
            } catch (Throwable throwable) {
                return false;
            }
        }

        int apkVerifyType = apkInfo.optInt("apkVerifyType", 0);
        if (apkVerifyType == 1) {
            return true;
        }

        long expectedSize = apkInfo.optLong("expectedSize", -1L);
        if (expectedSize < 0) {
            return false;
        }
        long sizeDiff = file.length() - expectedSize;
        if (sizeDiff < 0) {
            sizeDiff = -sizeDiff;
        }
        if (sizeDiff >= 10) {
            return false;
        }

        String md5 = apkInfo.optString("md5", "");
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        return CacheFiles.verifyFileMd5(file, md5);
    }

    public static File findCachedApk(Context context, JSONObject apkInfo) {
        if (context == null) {
            return null;
        }
        try {
            List<File> searchDirs = new ArrayList<>();
            Set<String> searchedPaths = new LinkedHashSet<>();

            File preferredDir = CacheFiles.primaryDir(context).getCanonicalFile();
            if (searchedPaths.add(preferredDir.getPath())) {
                searchDirs.add(preferredDir);
            }
            for (File searchDir : CacheFiles.extraDirs(context)) {
                if (searchDir == null) {
                    continue;
                }
                File canonicalDir = searchDir.getCanonicalFile();
                if (searchedPaths.add(canonicalDir.getPath())) {
                    searchDirs.add(canonicalDir);
                }
            }

            LinkedHashSet<String> expectedFileNames = collectFileNames(apkInfo);
            for (File searchDir : searchDirs) {
                for (String expectedFileName : expectedFileNames) {
                    File candidate = resolveChildFile(searchDir, expectedFileName);
                    if (isUsableApkFile(context, candidate, apkInfo)) {
                        return candidate;
                    }
                }
            }

            String packageName = apkInfo.optString("packageName", "");
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            for (File searchDir : searchDirs) {
                File[] files = searchDir != null ? searchDir.listFiles(file ->
                        file != null
                                && file.isFile()
                                && file.getName().toLowerCase(Locale.US).endsWith(".apk")) : null;
                if (files == null || files.length == 0) {
                    continue;
                }
                // Newest files first
                Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (File candidate : files) {
                    if (isUsableApkFile(context, candidate, apkInfo)) {
                        return candidate;
                    }
                }
            }
        } catch (Throwable throwable) {
        }
        return null;
    }
}
