package com.cocos.lib;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the Cocos engine's CocosHelper: the engine's game thread, on which the game's JS
 * calls the bridge and on which {@link #runOnGameThread} runs its tasks.
 */
public class CocosHelper {
    private static Handler gameHandler;

    public static synchronized Handler getGameHandler() {
        if (gameHandler == null) {
            HandlerThread thread = new HandlerThread("GameThread");
            thread.start();
            gameHandler = new Handler(thread.getLooper());
        }
        return gameHandler;
    }

    public static void runOnGameThread(Runnable runnable) {
        getGameHandler().post(runnable);
    }
}
