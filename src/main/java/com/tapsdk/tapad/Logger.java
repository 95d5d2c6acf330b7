/*
 * Computes a SHA-1 fingerprint of the app's first signing certificate, and returns empty text on
 * any failure.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** The app's signing certificate as the bid request reports it: SHA-1, lower-case hex ("" when unreadable). */
public final class Logger {
    public static String getSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; a missing or empty array gives empty text rather
            // than an error.
            if (signatures == null || signatures.length == 0) return "";
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lower-case hex digits, so a result is 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
