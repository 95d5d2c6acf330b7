/*
 * Keeps every piece of analytics state in this object only: track builds each event from the
 * super, dynamic and given properties, appends it to the queue, and flush logs and empties that
 * queue. The user_* calls change a local JSON object, and their time argument is used only in the
 * log line.
 */
package cn.belnoro.android;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): a small
 * in-memory replacement with only the members the project calls. It keeps the super and user
 * properties, the distinct and account ids, a device id and a queue of tracked events, and logs
 * each event (tag "GravityEngine"); it sends nothing. The real SDK's preset event and property
 * names are not known: the events of trackPayEvent/trackRegisterEvent and the keys the stand-in
 * adds are named after the calls and their parameters.
 */
public class GravityEngineSDK {
    private static final String TAG = "GravityEngine";

    public enum GETrackStatus {
        PAUSE, STOP, SAVE_ONLY, NORMAL
    }

    public enum AutoTrackEventType {
        APP_START, APP_END, APP_INSTALL, APP_CRASH
    }

    public enum GravityEngineNetworkType {
        NETWORK_TYPE_DEFAULT, NETWORK_TYPE_WIFI, NETWORK_TYPE_ALL
    }

    public interface AutoTrackEventListener {
        JSONObject eventCallback(AutoTrackEventType eventType, JSONObject properties);
    }

    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    private static final Map<String, GravityEngineSDK> INSTANCES = new HashMap<>();
    private static volatile boolean trackLog = true;
    private static volatile long timeOffset;
    private static String libType;
    private static String libVersion;

    private final GEConfig config;
    private final String deviceId = UUID.randomUUID().toString();
    private String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private String clientId;
    private String nickname;
    private String channel;
    private JSONObject superProperties = new JSONObject();
    private JSONObject userProperties = new JSONObject();
    private DynamicSuperPropertiesTracker dynamicTracker;
    private final Map<String, Long> eventStarts = new HashMap<>();
    private final List<JSONObject> queue = new ArrayList<>();
    private GETrackStatus trackStatus = GETrackStatus.NORMAL;
    private GravityEngineNetworkType networkType = GravityEngineNetworkType.NETWORK_TYPE_DEFAULT;
    private final Set<AutoTrackEventType> autoTrack = EnumSet.noneOf(AutoTrackEventType.class);
    private final Map<AutoTrackEventType, JSONObject> autoTrackProperties = new HashMap<>();
    private AutoTrackEventListener autoTrackListener;

    private GravityEngineSDK(GEConfig config) {
        this.config = config;
    }

    /** One instance per access token. */
    public static GravityEngineSDK setupAndStart(GEConfig config) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(config.token, t -> new GravityEngineSDK(config));
        }
    }

    public static void enableTrackLog(boolean enable) {
        trackLog = enable;
    }

    public static void setCustomerLibInfo(String type, String version) {
        libType = type;
        libVersion = version;
    }

    /** The stand-in makes no network call, so NTP calibration is only logged. */
    public static void calibrateTimeWithNtp(String address) {
        Log.d(TAG, "calibrateTimeWithNtp " + address + ": no network in the stand-in, time unchanged");
    }

    /** Event times from now on are taken relative to this timestamp (ms). */
    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
    }

    // ---- setup and events

    /** Stores the arguments and answers onSuccess at once (there is no server to ask). */
    public void initialize(String accessToken, String clientId, String nickname, String channel,
                           InitializeCallback callback, boolean genAttribution) {
        synchronized (this) {
            this.clientId = clientId;
            this.nickname = nickname;
            this.channel = channel;
        }
        log("initialize clientId=" + clientId + " nickname=" + nickname + " channel=" + channel
                + " attribution=" + genAttribution);
        if (callback != null) {
            callback.onSuccess(new JSONObject(), new JSONObject());
        }
    }

    public void trackPayEvent(int amount, String currency, String orderId, String reason, String method) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("amount", amount).put("currency", currency).put("orderId", orderId)
                    .put("reason", reason).put("method", method);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        track("pay", properties);
    }

    public void trackRegisterEvent() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("clientId", clientId).put("nickname", nickname).put("channel", channel);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        track("register", properties);
    }

    public void track(String eventName, JSONObject properties) {
        track(eventName, properties, null, null);
    }

    public synchronized void track(String eventName, JSONObject properties, Date time, TimeZone timeZone) {
        if (trackStatus == GETrackStatus.PAUSE || trackStatus == GETrackStatus.STOP) {
            log("track " + eventName + " dropped, status " + trackStatus);
            return;
        }
        try {
            JSONObject props = new JSONObject();
            merge(props, superProperties);
            if (dynamicTracker != null) {
                merge(props, dynamicTracker.getDynamicSuperProperties());
            }
            merge(props, properties);
            Long start = eventStarts.remove(eventName);
            if (start != null) {
                props.put("duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            JSONObject event = new JSONObject()
                    .put("event", eventName)
                    .put("time", time != null ? time.getTime() : System.currentTimeMillis() + timeOffset)
                    .put("timeZone", (timeZone != null ? timeZone : config.timeZone).getID())
                    .put("distinctId", distinctId)
                    .put("accountId", accountId)
                    .put("properties", props);
            queue.add(event);
            log("track " + event);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void timeEvent(String eventName) {
        eventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    /** Logs and clears the queue; with SAVE_ONLY the events stay queued. */
    public synchronized void flush() {
        if (trackStatus == GETrackStatus.SAVE_ONLY) {
            log("flush: status SAVE_ONLY, " + queue.size() + " event(s) kept");
            return;
        }
        log("flush " + queue.size() + " event(s) over " + networkType + ": " + queue);
        queue.clear();
    }

    // ---- identity and properties

    public String getDeviceId() {
        return deviceId;
    }

    public void getDistinctId(DistinctIdCallback callback) {
        String id;
        synchronized (this) {
            id = distinctId;
        }
        callback.onComplete(id);
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    public void logout(LogoutCallback callback) {
        synchronized (this) {
            accountId = null;
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    public synchronized void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        this.dynamicTracker = tracker;
    }

    public JSONObject getCurrentPresetProperties() {
        try {
            return new JSONObject()
                    .put("deviceId", deviceId)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("model", Build.MODEL)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("timeZone", config.timeZone.getID())
                    .put("lib", libType)
                    .put("libVersion", libVersion);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tracking control

    public synchronized void setTrackStatus(GETrackStatus status) {
        trackStatus = status;
        if (status == GETrackStatus.STOP) {
            queue.clear();
            eventStarts.clear();
        }
        log("track status " + status);
    }

    public synchronized void setNetworkType(GravityEngineNetworkType type) {
        networkType = type;
    }

    public synchronized void setAutoTrackProperties(List<AutoTrackEventType> types, JSONObject properties) {
        for (AutoTrackEventType type : types) {
            autoTrackProperties.put(type, copy(properties));
        }
    }

    public void enableAutoTrack(List<AutoTrackEventType> types) {
        enableAutoTrack(types, null);
    }

    /** Records the types; the app is running when this is called, so APP_START is tracked at once. */
    public void enableAutoTrack(List<AutoTrackEventType> types, AutoTrackEventListener listener) {
        JSONObject properties;
        synchronized (this) {
            autoTrack.addAll(types);
            autoTrackListener = listener;
            if (!types.contains(AutoTrackEventType.APP_START)) {
                return;
            }
            properties = copy(autoTrackProperties.get(AutoTrackEventType.APP_START));
        }
        if (listener != null) {
            merge(properties, listener.eventCallback(AutoTrackEventType.APP_START, copy(properties)));
        }
        track(AutoTrackEventType.APP_START.name(), properties);
    }

    // ---- user properties

    public void user_set(JSONObject properties, Date time) {
        userOp("user_set", properties, time, (key, value) -> userProperties.put(key, value));
    }

    public void user_setOnce(JSONObject properties, Date time) {
        userOp("user_setOnce", properties, time, (key, value) -> {
            if (!userProperties.has(key)) userProperties.put(key, value);
        });
    }

    public void user_increment(JSONObject properties, Date time) {
        userOp("user_increment", properties, time, (key, value) -> {
            Number old = (Number) userProperties.opt(key);
            Number add = (Number) value;
            boolean whole = (old == null || isWhole(old)) && isWhole(add);
            long base = old == null ? 0 : old.longValue();
            userProperties.put(key, whole ? (Object) (base + add.longValue())
                    : (Object) ((old == null ? 0 : old.doubleValue()) + add.doubleValue()));
        });
    }

    public void user_unset(JSONObject properties, Date time) {
        userOp("user_unset", properties, time, (key, value) -> userProperties.remove(key));
    }

    public void user_append(JSONObject properties, Date time) {
        userOp("user_append", properties, time, (key, value) -> append(key, value, false));
    }

    public void user_uniqAppend(JSONObject properties, Date time) {
        userOp("user_uniqAppend", properties, time, (key, value) -> append(key, value, true));
    }

    public void user_max(JSONObject properties, Date time) {
        userOp("user_max", properties, time, (key, value) -> {
            Number old = (Number) userProperties.opt(key);
            if (old == null || ((Number) value).doubleValue() > old.doubleValue()) userProperties.put(key, value);
        });
    }

    public void user_min(JSONObject properties, Date time) {
        userOp("user_min", properties, time, (key, value) -> {
            Number old = (Number) userProperties.opt(key);
            if (old == null || ((Number) value).doubleValue() < old.doubleValue()) userProperties.put(key, value);
        });
    }

    public synchronized void user_delete(Date time) {
        userProperties = new JSONObject();
        log("user_delete at " + (time != null ? time.getTime() : "now"));
    }

    // ---- dry run

    /** The callback's members are not known (the project never calls them), so nothing answers. */
    public void queryDryRunInfo(DryRunBody body, QueryDryRunInfoCallback callback) {
        log("queryDryRunInfo " + body + ": no server in the stand-in");
    }

    /** The callback's members are not known (the project never calls them), so nothing answers. */
    public void sendDryRunResult(DryRunBody body, SendDryRunResultCallback callback) {
        log("sendDryRunResult " + body + ": no server in the stand-in");
    }

    // ---- helpers

    private interface UserOp {
        void apply(String key, Object value) throws JSONException;
    }

    private synchronized void userOp(String name, JSONObject properties, Date time, UserOp op) {
        if (properties == null) {
            return;
        }
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                op.apply(key, properties.get(key));
            }
        } catch (JSONException | ClassCastException e) {
            Log.e(TAG, name + " " + properties + ": " + e);
        }
        log(name + " " + properties + " at " + (time != null ? time.getTime() : "now") + " -> " + userProperties);
    }

    private void append(String key, Object value, boolean unique) throws JSONException {
        JSONArray list = userProperties.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            userProperties.put(key, list);
        }
        JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int i = 0; i < items.length(); i++) {
            Object item = items.get(i);
            if (unique && contains(list, item)) continue;
            list.put(item);
        }
    }

    private static boolean contains(JSONArray list, Object item) {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.opt(i)).equals(String.valueOf(item))) return true;
        }
        return false;
    }

    private static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        try {
            for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                String key = it.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject from) {
        JSONObject out = new JSONObject();
        merge(out, from);
        return out;
    }

    private static void log(String msg) {
        if (trackLog) {
            Log.i(TAG, msg);
        }
    }
}
