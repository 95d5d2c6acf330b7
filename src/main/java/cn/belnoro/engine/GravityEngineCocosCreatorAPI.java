/*
 * Finds the Android context of a Cocos Creator game through reflection and passes it, with the
 * caller's config string, to the shared setupAndStart of GravityGameEngineAPI. The lookup prints
 * reflective failures and returns null rather than throwing, so setup can receive a null context.
 */
package cn.belnoro.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.cocos.service.SDKWrapper;

import java.lang.reflect.InvocationTargetException;

public class GravityEngineCocosCreatorAPI extends GravityGameEngineAPI {
  private String TAG = "GravityEngineCocosCreatorAPI";

  /**
   * 采用 Java 反射获取 cocosContext
   *
   * @return context，若失败则返回 null
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static Context getCocosContext() {
    Class sdk = null;
    try {
      sdk = SDKWrapper.class;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // 1. SDKWrapper 不可用时，通过 org.cocos2dx.lib.Cocos2dxActivity 获取 context
    if (sdk == null) {
      Class openGLActivity = null;
      try {
        // This is the fallback path for hosts without SDKWrapper: the static getContext of the
        // Cocos2dxActivity class is used instead.
        openGLActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
      } catch (Exception e) {
        e.printStackTrace();
      }
      // If the fallback class cannot be loaded, the lookup ends with null.
      if (openGLActivity == null) return null;
      try {
        return (Context) openGLActivity.getMethod("getContext").invoke(null);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
        return null;
      }
    }
    // 2. 通过 SDKWrapper.shared().getActivity() 获取 context
    else {
      try {
        // shared() is static, so it is invoked with a null receiver. A null instance falls through
        // to the final null return.
        Object sdkInstance = sdk.getMethod("shared").invoke(null);
        if (sdkInstance != null) {
          // An Activity is a Context, so the game's current activity serves directly as the
          // result.
          return (Activity) sdk.getMethod("getActivity").invoke(sdkInstance);
        }
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  public void setupAndStart(String config) {
    // The context is forwarded exactly as found, including null when every lookup step failed.
    super.setupAndStart(getCocosContext(), config);
  }
}
