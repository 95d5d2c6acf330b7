package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos engine's JS bridge: there is no JS engine here, so each script handed to
 * {@link #evalString} is kept in order for the host (or a test) to read.
 */
public class CocosJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<>();

    public static void evalString(String script) {
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    /** The scripts evaluated since the last call, oldest first. */
    public static List<String> drain() {
        synchronized (scripts) {
            List<String> out = new ArrayList<>(scripts);
            scripts.clear();
            return out;
        }
    }
}
