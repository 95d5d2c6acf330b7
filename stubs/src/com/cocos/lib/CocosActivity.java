package com.cocos.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos engine's activity (the engine is a host program and is not rebuilt):
 * a plain Activity that the game's AppActivity extends.
 */
public class CocosActivity extends Activity {
}
