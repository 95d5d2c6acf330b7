/*
 * Starts the SDK for uni-app hosts without the caller passing a context. The current Application
 * is read through the hidden ActivityThread.currentApplication call, and its application context
 * goes to the shared setupAndStart.
 */
package cn.belnoro.engine;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

public class GravityEngineUniAppAPI extends GravityGameEngineAPI {
  private String TAG = "GravityEngineUniAppAPI";

  /**
   * 采用 Java 反射获取 context
   *
   * @return context，若失败则返回 null
   */
  protected Context getApplicationContext() {
    try {
      @SuppressLint("PrivateApi")
      Class<?> activityThread = Class.forName("android.app.ActivityThread");
      // currentApplication is static, so it is invoked with a null receiver. Any reflective or
      // cast failure is printed, and the method returns null.
      Method currentApplicationMethod = activityThread.getDeclaredMethod("currentApplication");
      Application application = (Application) currentApplicationMethod.invoke(null);
      return application != null ? application.getApplicationContext() : null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public void setupAndStart(String config) {
    super.setupAndStart(getApplicationContext(), config);
  }
}
