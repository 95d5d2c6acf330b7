/*
 * Turns a Throwable into its printed stack trace as a string, capped in length, and falls back to
 * toString if printing fails.
 */
package com.tapsdk.tapad;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtils {
    /**
     * Limit in characters: 16 × 1024 = 16,384.
     */
    private static final int MAX_TEXT_LENGTH = 16 * 1024;
    public static String toStackTraceString(Throwable throwable) {
        // A null throwable gives an empty string rather than an exception.
        if (throwable == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        try {
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
            String stackTraceString = stringWriter.toString();
            // Example: a 20,000-character trace keeps its first 16,384 characters plus a newline
            // and a marker, so the result is slightly longer than the cap.
            if (stackTraceString.length() > MAX_TEXT_LENGTH) {
                stackTraceString = stackTraceString.substring(0, MAX_TEXT_LENGTH) + "\n... stack trace truncated";
            }
            return stackTraceString;
        } catch (Throwable ignored) {
            return throwable.toString();
        } finally {
            try {
                printWriter.close();
            } catch (Throwable ignored) {
            }
            try {
                stringWriter.close();
            } catch (Throwable ignored) {
            }
        }
    }

}
