/*
 * Computes lower-case hex MD5 digests of text and file contents, and copies files. Files are read
 * in 8 KB chunks through try-with-resources, so streams close on every path.
 */
package com.tapsdk.tapad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** MD5 of text and files, and a plain file copy. */
public final class Md5Utils {
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // If MD5 is unavailable, the text's hashCode is returned in decimal, so the result is
            // not always hex.
            return String.valueOf(text.hashCode());
        }
    }

    public static boolean verify(File file, String expectedMd5) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
            // The comparison ignores case, so an upper-case expected digest also matches; any open
            // or read failure gives false.
            return hex(digest.digest()).equalsIgnoreCase(expectedMd5);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copyFile(File from, File to) {
        // The target is created or overwritten, and a copy that fails partway returns false and
        // can leave a partial file.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
