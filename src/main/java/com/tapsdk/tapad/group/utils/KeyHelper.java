/*
 * Fingerprints the app's first signing certificate with SHA-1 and returns it as hex, or "" on any
 * failure.
 */
package com.tapsdk.tapad.group.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** The app's signing certificate as an upper-case SHA-1 hex text, "" when it can't be read. */
public final class KeyHelper {
    @SuppressWarnings("deprecation")
    public static String getSHA1(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // An app signed with several certificates is fingerprinted by the first one only.
            if (signatures == null || signatures.length == 0) return "";
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two upper-case hex digits, so the 20-byte SHA-1 gives 40
            // characters; a byte 0x0a prints as 0A.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
