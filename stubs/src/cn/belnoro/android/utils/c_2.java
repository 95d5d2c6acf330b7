package cn.belnoro.android.utils;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had). This class is
 * obfuscated and what {@link #a} really does is not known; it is not decoded or guessed here, so
 * the stand-in returns its input unchanged.
 */
public class c_2 {
    public static String a(String s) {
        return s;
    }
}
