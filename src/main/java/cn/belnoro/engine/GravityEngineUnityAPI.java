/*
 * Turns Unity's JSON-string and integer arguments into typed GravityEngineSDK calls. Option
 * strings are parsed as JSON objects, and bit masks are decoded into AutoTrackEventType lists or
 * matched to a network type. Listeners that speak in strings are wrapped so the SDK still sees
 * JSONObjects. Most methods first fetch getCurrentInstance() and return quietly when it is null,
 * and most print parse errors instead of throwing.
 */
package cn.belnoro.engine;

import cn.belnoro.android.DryRunAction;
import cn.belnoro.android.DryRunBody;
import cn.belnoro.android.GravityEngineSDK;
import cn.belnoro.android.GravityEngineSDK.AutoTrackEventType;
import cn.belnoro.android.GravityEngineSDK.GravityEngineNetworkType;
import cn.belnoro.android.QueryDryRunInfoCallback;
import cn.belnoro.android.SendDryRunResultCallback;
import cn.belnoro.android.utils.GELog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GravityEngineUnityAPI extends GravityGameEngineAPI {
  // 自动埋点的类型
  private final static int APP_START = 1 << 0;
  /**
   * These are the bit values of the autoTrackType mask: 1 start, 2 end, 32 install, 16 crash. For
   * example, a mask of 33 enables start and install, while bits 4 and 8 select nothing.
   */
  private final static int APP_END = 1 << 1;
  private final static int APP_INSTALL = 1 << 5;
  private final static int APP_CRASH = 1 << 4;

  @Override
  public void enableAutoTrack(String options) {
    // options must be a JSON object with an integer autoTrackType. If the instance is missing, the
    // key is missing, or the decoded list is empty, no SDK call is made. For example, a mask of 3
    // gives [APP_START, APP_END].
    try {
      GravityEngineSDK gravityEngineSDK = getCurrentInstance();
      if (gravityEngineSDK == null) return;
      JSONObject opts = new JSONObject(options);
      if (!opts.has("autoTrackType")) return;
      int autoTrackTypeBit = opts.optInt("autoTrackType");
      List<AutoTrackEventType> enableList = new ArrayList<>();
      if ((autoTrackTypeBit & APP_START) > 0) {
        enableList.add(AutoTrackEventType.APP_START);
      }
      if ((autoTrackTypeBit & APP_END) > 0) {
        enableList.add(AutoTrackEventType.APP_END);
      }
      if ((autoTrackTypeBit & APP_INSTALL) > 0) {
        enableList.add(AutoTrackEventType.APP_INSTALL);
      }
      if ((autoTrackTypeBit & APP_CRASH) > 0) {
        enableList.add(AutoTrackEventType.APP_CRASH);
      }
      if (enableList.size() > 0) {
        gravityEngineSDK.enableAutoTrack(enableList);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Decodes the mask the same way as the single-argument overload. Each auto-tracked event is also
   * routed through the caller's listener, which sees the event as its bit value and its properties
   * as JSON text.
   */
  public void enableAutoTrack(String options, final AutoTrackEventTrackerListener listener) {
    try {
      GravityEngineSDK gravityEngineSDK = getCurrentInstance();
      if (gravityEngineSDK == null) return;
      JSONObject opts = new JSONObject(options);
      if (!opts.has("autoTrackType")) return;
      int autoTrackTypeBit = opts.optInt("autoTrackType");
      List<AutoTrackEventType> enableList = new ArrayList<>();
      if ((autoTrackTypeBit & APP_START) > 0) {
        enableList.add(AutoTrackEventType.APP_START);
      }
      if ((autoTrackTypeBit & APP_END) > 0) {
        enableList.add(AutoTrackEventType.APP_END);
      }
      if ((autoTrackTypeBit & APP_INSTALL) > 0) {
        enableList.add(AutoTrackEventType.APP_INSTALL);
      }
      if ((autoTrackTypeBit & APP_CRASH) > 0) {
        enableList.add(AutoTrackEventType.APP_CRASH);
      }
      if (enableList.size() > 0) {
        gravityEngineSDK.enableAutoTrack(enableList, new GravityEngineSDK.AutoTrackEventListener() {
          @Override
          public JSONObject eventCallback(AutoTrackEventType eventType, JSONObject properties) {
            // Maps the SDK enum back to the bit the caller used. An unmatched type stays 0.
            int eventTypeBit = 0;
            if (eventType == AutoTrackEventType.APP_START) {
              eventTypeBit = APP_START;
            } else if (eventType == AutoTrackEventType.APP_INSTALL) {
              eventTypeBit = APP_INSTALL;
            } else if (eventType == AutoTrackEventType.APP_END) {
              eventTypeBit = APP_END;
            } else if (eventType == AutoTrackEventType.APP_CRASH) {
              eventTypeBit = APP_CRASH;
            }
            try {
              // The listener's returned text becomes the event's properties object. Text that
              // fails to parse is printed, and an empty object is returned instead.
              return new JSONObject(listener.eventCallback(eventTypeBit, properties.toString()));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            return new JSONObject();
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void calibrateTimeWithNtp(String address) {
    // This is a static call and does not check getCurrentInstance().
    GravityEngineSDK.calibrateTimeWithNtp(address);
  }

  /**
   * Wraps appId and accountId in a DryRunBody and hands the callback to the SDK. With no current
   * instance, the callback is never passed on.
   */
  public void queryDryRunInfo(String appId, String accountId, QueryDryRunInfoCallback callback) {
    GravityEngineSDK gravityEngineSDK = getCurrentInstance();
    if (gravityEngineSDK == null) return;
    DryRunBody dryRunBody = new DryRunBody(appId, accountId);
    gravityEngineSDK.queryDryRunInfo(dryRunBody, callback);
  }

  public void sendDryRunResult(String appId, String accountId, String type, SendDryRunResultCallback callback) {
    DryRunBody dryRunBody = new DryRunBody(appId, accountId);
    // 目前仅支持付费数据的回传
    if (type.equalsIgnoreCase("pay")) {
      GravityEngineSDK gravityEngineSDK = getCurrentInstance();
      if (gravityEngineSDK == null) return;
      dryRunBody.setAction(DryRunAction.PAY);
      gravityEngineSDK.sendDryRunResult(dryRunBody, callback);
    } else {
      GELog.e("Gravity Dry Run Error", "演练模式目前只支持付费事件");
    }
  }

  @Override
  public void setAutoTrackProperties(String options) {
    // Uses the same mask decoding as enableAutoTrack. The properties value is forwarded for every
    // selected type, and it is null when the key is missing or does not hold an object.
    try {
      GravityEngineSDK gravityEngineSDK = getCurrentInstance();
      if (gravityEngineSDK == null) return;
      JSONObject opts = new JSONObject(options);
      if (!opts.has("autoTrackType")) return;
      int autoTrackTypeBit = opts.optInt("autoTrackType");
      JSONObject properties = opts.optJSONObject("properties");
      List<AutoTrackEventType> enableList = new ArrayList<>();
      if ((autoTrackTypeBit & APP_START) > 0) {
        enableList.add(AutoTrackEventType.APP_START);
      }
      if ((autoTrackTypeBit & APP_END) > 0) {
        enableList.add(AutoTrackEventType.APP_END);
      }
      if ((autoTrackTypeBit & APP_INSTALL) > 0) {
        enableList.add(AutoTrackEventType.APP_INSTALL);
      }
      if ((autoTrackTypeBit & APP_CRASH) > 0) {
        enableList.add(AutoTrackEventType.APP_CRASH);
      }
      if (enableList.size() > 0) {
        gravityEngineSDK.setAutoTrackProperties(enableList, properties);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 动态超级属性回调
   */
  public interface DynamicSuperPropertiesTrackerListener {
    /**
     * 回调并返回设置的超级属性
     *
     * @return 返回超级属性的 json 字符串
     */
    String getDynamicSuperPropertiesString();
  }

  /**
   * Wraps the string-returning listener in the SDK's tracker. Whenever the SDK asks for dynamic
   * properties, the listener's text is parsed, and an unparsable string yields an empty object.
   */
  public void setDynamicSuperPropertiesTrackerListener(final DynamicSuperPropertiesTrackerListener listener) {
    GravityEngineSDK gravityEngineSDK = getCurrentInstance();
    if (gravityEngineSDK == null) return;
    gravityEngineSDK.setDynamicSuperPropertiesTracker(new GravityEngineSDK.DynamicSuperPropertiesTracker() {
      @Override
      public JSONObject getDynamicSuperProperties() {
        try {
          return new JSONObject(listener.getDynamicSuperPropertiesString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        return new JSONObject();
      }
    });
  }

  /**
   * eventType is 1, 2, 16 or 32, or 0 for an unmatched event. properties is JSON text, and the
   * returned JSON text replaces the event's properties.
   */
  public interface AutoTrackEventTrackerListener {
    String eventCallback(int eventType, String properties);
  }

  // 网络类型
  private final static int NETWORK_TYPE_DEFAULT = 0;
  /**
   * network_type values are matched exactly, not as a mask: 0 default, 1 Wi-Fi, 2 all. A value
   * such as 3 matches no case.
   */
  private final static int NETWORK_TYPE_WIFI = 1 << 0;
  private final static int NETWORK_TYPE_ALL = 1 << 1;

  public void setNetworkType(String options) {
    try {
      GravityEngineSDK gravityEngineSDK = getCurrentInstance();
      if (gravityEngineSDK == null) return;
      JSONObject opts = new JSONObject(options);
      // If the key is missing, no call is made and the SDK's current setting is left as it is.
      if (!opts.has("network_type")) return;
      int networkTypeBit = opts.optInt("network_type");
      GravityEngineNetworkType networkType = null;
      switch (networkTypeBit) {
        case NETWORK_TYPE_DEFAULT:
          networkType = GravityEngineNetworkType.NETWORK_TYPE_DEFAULT;
          break;
        case NETWORK_TYPE_WIFI:
          networkType = GravityEngineNetworkType.NETWORK_TYPE_WIFI;
          break;
        case NETWORK_TYPE_ALL:
          networkType = GravityEngineNetworkType.NETWORK_TYPE_ALL;
          break;
        default:
          break;
      }
      // Unknown values leave networkType null, so nothing is sent to the SDK.
      if (networkType != null) {
        gravityEngineSDK.setNetworkType(networkType);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
