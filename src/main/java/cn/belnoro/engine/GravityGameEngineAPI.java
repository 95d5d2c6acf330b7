/*
 * Bridges calls that each carry a JSON text message onto one GravityEngineSDK object kept in a
 * static field. setupAndStart must run first: it reads the access token and options, builds a
 * GEConfig and stores the started SDK, which the other instance calls fetch through
 * getCurrentInstance. Most methods parse the message with org.json, look for one key and forward
 * its value to the matching SDK call. When the key is absent or the SDK is null they do nothing,
 * and when parsing or the call throws they only print the stack trace; getters then return null.
 * enableTrackLog, setCustomerLibInfo and both time calibration calls go straight to static
 * GravityEngineSDK methods without the stored object.
 */
package cn.belnoro.engine;

import android.content.Context;
import android.text.TextUtils;

import cn.belnoro.android.DistinctIdCallback;
import cn.belnoro.android.GEConfig;
import cn.belnoro.android.GravityEngineSDK;
import cn.belnoro.android.LogoutCallback;
import cn.belnoro.android.encrypt.GESecreteKey;
import cn.belnoro.android.utils.GELog;
import cn.belnoro.android.utils.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GravityGameEngineAPI {

    private static final String TAG = "GravityGameEngineAPI";

    /**
     * Shared by every GravityGameEngineAPI object and assigned only in setupAndStart. It stays
     * null until a setupAndStart call gets as far as GravityEngineSDK.setupAndStart, so the
     * null-guarded methods below are no-ops until then. A later successful setupAndStart replaces
     * the stored object.
     */
    private static GravityEngineSDK instance;

    /**
     * The message is not read. The result is the SDK's device id, or null when no SDK is stored or
     * the call throws.
     */
    public String getDeviceId(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                return engineSDK.getDeviceId();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The message is not read. The id is requested through a DistinctIdCallback, and the value
     * this method returns is null.
     */
    public String getDistinctId(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                // 主动获取自定义或自动生成得 ID
                engineSDK.getDistinctId(new DistinctIdCallback() {
                    @Override
                    public void onComplete(String s) {

                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Expects a message such as {"properties":{...}}. optJSONObject yields null when "properties"
     * holds something other than an object, and that null is what gets forwarded.
     */
    public void setSuperProperties(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                // Malformed JSON throws JSONException here; the catch below absorbs it, so nothing
                // is registered.
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    // 注册公共属性
                    engineSDK.setSuperProperties(jsonObject.optJSONObject("properties"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The message is not read. The super properties are returned as JSON text, and null comes back
     * when no SDK is stored or anything in the chain throws.
     */
    public String getSuperProperties(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                // 获取公共属性
                return engineSDK.getSuperProperties().toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    public void clearSuperProperties(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                // 清空公共属性
                engineSDK.clearSuperProperties();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads a single name from the "property" key. optString turns a non-string value such as a
     * number into its text form before it is forwarded.
     */
    public void unsetSuperProperty(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("property")){
                    // 删除单个公共属性
                    engineSDK.unsetSuperProperty(jsonObject.optString("property"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Forwards the "distinctId" value as the visitor id; a message without that key changes
     * nothing.
     */
    public void identify(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("distinctId")){
                    // 自定义访客ID
                    engineSDK.identify(jsonObject.optString("distinctId"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Forwards the "loginId" value as the account id; a message without that key changes nothing.
     */
    public void login(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("loginId")){
                    // 登录时调用，设置用户 账户 ID
                    engineSDK.login(jsonObject.optString("loginId") );
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * The message is not read. The LogoutCallback's onFinish has no body, so nothing here reacts
     * when logout completes.
     */
    public void logout(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                engineSDK.logout(new LogoutCallback() {
                    @Override
                    public void onFinish() {
                        // 退出成功回调
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Maps the text in "status" to a GETrackStatus value. Only the exact strings "pause", "stop",
     * "saveOnly" and "normal" match, because TextUtils.equals is case-sensitive. For example,
     * {"status":"Pause"} falls to the else branch and returns before setTrackStatus is called, so
     * the current status is left as it is.
     */
    public void setTrackStatus(String message) {
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("status")){
                    GravityEngineSDK.GETrackStatus statusEnum = null;
                    String status = jsonObject.optString("status");
                    if(TextUtils.equals(status,"pause")){
                        statusEnum = GravityEngineSDK.GETrackStatus.PAUSE;
                    }else if(TextUtils.equals(status,"stop")){
                        statusEnum = GravityEngineSDK.GETrackStatus.STOP;
                    }else if(TextUtils.equals(status,"saveOnly")){
                        statusEnum = GravityEngineSDK.GETrackStatus.SAVE_ONLY;
                    }else if(TextUtils.equals(status,"normal")){
                        statusEnum = GravityEngineSDK.GETrackStatus.NORMAL;
                    }else{
                        return;
                    }
                    engineSDK.setTrackStatus(statusEnum);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Nothing checks for null here. If setupAndStart has not stored an SDK, getCurrentInstance
     * returns null, and the NullPointerException reaches the caller because this method has no
     * catch. The fifth SDK argument is always passed as null.
     */
    public void initialize(String accessToken, String clientId,String userNickName,String channel,boolean isGenAttribution){
        GELog.d(TAG,"clientId "+clientId+"userNickName "+userNickName
                +" channel "+channel+" needReturnAttribution "+isGenAttribution);
        this.getCurrentInstance().initialize(accessToken,clientId,userNickName,channel,null,isGenAttribution);
    }

    /**
     * Initialization here is asynchronous. It waits for the SDK's distinct id, then builds
     * clientId and the nickname from it. The parameters are final so the anonymous callback can
     * capture them. As with the other overload, a missing SDK makes this call throw.
     */
    public void initialize(final String accessToken, final String channel, final boolean isGenAttribution){

        GELog.d(TAG,"channel "+channel+" needReturnAttribution "+isGenAttribution);
        this.getCurrentInstance().getDistinctId(new DistinctIdCallback(){

            @Override
            public void onComplete(String s) {
                // clientId is whatever c_2.a returns for the distinct id. The nickname is the
                // fixed prefix followed by that clientId.
                String clientId = c_2.a(s);
                String userNickName = "游客_"+clientId;
                GELog.d(TAG,"complete "+s+" "+clientId+" "+userNickName);
                // getCurrentInstance is called again when the callback runs, so the initialize
                // call goes to whatever SDK is stored at that moment.
                getCurrentInstance().initialize(accessToken,clientId,userNickName,channel,null,isGenAttribution);
            }
        });

    }

    /**
     * Static call, so it works before setupAndStart has stored an SDK.
     */
    public void enableTrackLog(boolean enable){
        GravityEngineSDK.enableTrackLog(enable);
    }
    /**
     * Expects {"autoTrack":[names...],"properties":{...}}, where "properties" is optional and
     * becomes null when absent. Names that match none of the four known strings are skipped by
     * continue, and duplicates are added once per occurrence. For example,
     * ["appStart","foo","appEnd"] gives [APP_START, APP_END].
     */
    public void setAutoTrackProperties(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("autoTrack")){
                    JSONArray enabledEvents = jsonObject.optJSONArray("autoTrack");
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    if(enabledEvents != null){
                        List<GravityEngineSDK.AutoTrackEventType> eventsList = new ArrayList<>();
                        for (int i=0;i<enabledEvents.length();i++) {
                            GravityEngineSDK.AutoTrackEventType autoTrackEventType = null;
                            if(TextUtils.equals(enabledEvents.getString(i),"appStart")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_START;
                            }else if(TextUtils.equals(enabledEvents.getString(i),"appEnd")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_END;
                            }else if(TextUtils.equals(enabledEvents.getString(i),"appInstall")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_INSTALL;
                            }else if(TextUtils.equals(enabledEvents.getString(i),"appCrash")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_CRASH;
                            }else{
                                continue;
                            }
                            eventsList.add(autoTrackEventType);
                        }
                        // The SDK is called only when at least one name was recognised.
                        // enableAutoTrack below differs here: it forwards an empty list too.
                        if(eventsList.size()>0){
                            engineSDK.setAutoTrackProperties(eventsList,properties);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the type and version straight to the static SDK setter; no stored SDK is needed.
     */
    public void setCustomerLibInfo(String type,String version){
        GravityEngineSDK.setCustomerLibInfo(type,version);
    }

    /**
     * Reads the configuration JSON and starts the SDK. Every failure, including the empty-token
     * exception thrown on purpose, lands in the catch at the end. In that case the static field
     * keeps its previous value and only a stack trace is printed.
     */
    public void setupAndStart(Context context, String message){
        GELog.d(TAG,"setupAndStart");
        try{
            JSONObject jsonObject = new JSONObject(message);
            String accessToken = jsonObject.optString("accessToken");
            // optString returns an empty string for a missing key, so a message without
            // "accessToken" also fails this check.
            if(TextUtils.isEmpty(accessToken)){
                throw new IllegalArgumentException("access token is empty!!");
            }
            GEConfig config = GEConfig.getInstance(context, accessToken);
            if(jsonObject.has("mode")){
                int mode = jsonObject.optInt("mode");
                // The number is used as an index into ModeEnum.values(), so 0 picks the first
                // constant in declaration order. optInt gives 0 for a non-numeric value. An index
                // past the last constant throws ArrayIndexOutOfBoundsException, which skips the
                // start entirely.
                config.setMode(GEConfig.ModeEnum.values()[mode]);
            }
            if(jsonObject.has("timeZone")){
                // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a
                // misspelled zone is accepted without error.
                config.setDefaultTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone")));
            }
            if(jsonObject.has("enableEncrypt")){
                config.enableEncrypt(jsonObject.optBoolean("enableEncrypt"));
            }
            // The key is used only when its value is a JSON object. Fields missing inside it
            // become empty strings, or 0 for version, through the opt getters.
            if(jsonObject.has("secretKey")){
                JSONObject secretKeyJson = jsonObject.optJSONObject("secretKey");
                if(secretKeyJson != null){
                    GESecreteKey secreteKey = new GESecreteKey();
                    secreteKey.publicKey = secretKeyJson.optString("publicKey");
                    secreteKey.version = secretKeyJson.optInt("version");
                    secreteKey.symmetricEncryption = secretKeyJson.optString("symmetricEncryption");
                    secreteKey.asymmetricEncryption = secretKeyJson.optString("asymmetricEncryption");
                    config.setSecretKey(secreteKey);
                }
            }
            // Runs only after every option has been applied to config. The started SDK it returns
            // becomes the object every guarded method uses.
            instance = GravityEngineSDK.setupAndStart(config);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts timing the event named in "eventName"; a message without that key does nothing.
     */
    public void timeEvent(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("eventName")){
                    // 事件时长统计
                    engineSDK.timeEvent(jsonObject.optString("eventName"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Expects "eventName" and optionally "properties", "time" and "timeZone". "time" is read as
     * milliseconds since the epoch, which is what Date(long) takes.
     */
    public void track(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("eventName")){
                    String eventName = jsonObject.optString("eventName");
                    JSONObject properties = null;
                    if(jsonObject.has("properties")){
                        properties = jsonObject.optJSONObject("properties");
                    }
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        // A time of 0, or a non-numeric value that optLong turns into 0, counts as
                        // no time given.
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    TimeZone timeZone = null;
                    if(jsonObject.has("timeZone")){
                        timeZone = TimeZone.getTimeZone(jsonObject.optString("timeZone"));
                    }
                    // The time zone is used only together with an explicit time. For example,
                    // {"eventName":"x","time":0,"timeZone":"UTC"} ends in the two-argument track,
                    // and the parsed zone is dropped.
                    if(eventTime != null){
                        engineSDK.track(eventName,properties,eventTime,timeZone);
                    }else{
                        engineSDK.track(eventName,properties);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The message is not read. The preset properties are returned as JSON text, or null when no
     * SDK is stored or the call throws.
     */
    public String getPresetProperties(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                return engineSDK.getCurrentPresetProperties().toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The string goes to the static SDK call unchanged and is not parsed as JSON.
     */
    public void calibrateTimeWithNtp(String message){
        GravityEngineSDK.calibrateTimeWithNtp(message);
    }
    /**
     * The long goes straight to the static SDK call; no stored SDK is needed.
     */
    public void calibrateTime(long message){
        GravityEngineSDK.calibrateTime(message);
    }
    /**
     * Needs "properties"; "time" is optional. A missing time, or a time of 0, is passed to
     * user_set as a null Date.
     */
    public void userSet(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_set(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parsing as userSet, but the properties go to user_setOnce.
     */
    public void userSetOnce(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_setOnce(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parsing as userSet, but the properties go to user_increment.
     */
    public void userAdd(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_increment(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Expects "properties" to be an array of property names. A non-array value makes optJSONArray
     * return null, and nothing is sent.
     */
    public void userUnset(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONArray propertiesArray = jsonObject.optJSONArray("properties");
                    if(propertiesArray != null){
                        String[] values = new String[propertiesArray.length()];
                        for (int i=0; i < propertiesArray.length(); i++) {
                            values[i] = propertiesArray.getString(i);
                        }
                        // Turns the names into an object with each name mapped to 0, which is the
                        // shape user_unset receives. For example, ["level","coins"] becomes
                        // {"level":0,"coins":0}. A repeated name collapses into one key because
                        // put overwrites.
                        JSONObject properties = new JSONObject();
                        for(String param: values) {
                            try {
                                properties.put(param,0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Date eventTime = null;
                        if(jsonObject.has("time")) {
                            long time = jsonObject.optLong("time");
                            if(time != 0){
                                eventTime = new Date(time);
                            }
                        }
                        engineSDK.user_unset(properties,eventTime);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Needs no "properties" key, only an optional "time". The message is still parsed, though, so
     * malformed JSON stops the delete.
     */
    public void userDel(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                Date eventTime = null;
                if(jsonObject.has("time")) {
                    long time = jsonObject.optLong("time");
                    if(time != 0){
                        eventTime = new Date(time);
                    }
                }
                engineSDK.user_delete(eventTime);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parsing as userSet, but the properties go to user_append.
     */
    public void userAppend(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_append(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parsing as userSet, but the properties go to user_uniqAppend.
     */
    public void userUniqAppend(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_uniqAppend(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parsing as userSet, but the properties go to user_max.
     */
    public void userNumberMax(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_max(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same parsing as userSet, but the properties go to user_min.
     */
    public void userNumberMin(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("properties")){
                    JSONObject properties = jsonObject.optJSONObject("properties");
                    Date eventTime = null;
                    if(jsonObject.has("time")) {
                        long time = jsonObject.optLong("time");
                        if(time != 0){
                            eventTime = new Date(time);
                        }
                    }
                    engineSDK.user_min(properties,eventTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Uses the same name-to-type mapping as setAutoTrackProperties but takes no properties.
     * optString reads elements, giving an empty string for non-string entries, and that empty
     * string is then skipped.
     */
    public void enableAutoTrack(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                JSONObject jsonObject = new JSONObject(message);
                if(jsonObject.has("autoTrack")){
                    JSONArray propertiesArray = jsonObject.optJSONArray("autoTrack");
                    if(propertiesArray != null){
                        List<GravityEngineSDK.AutoTrackEventType> eventsList = new ArrayList<>();
                        for (int i=0;i<propertiesArray.length();i++) {
                            GravityEngineSDK.AutoTrackEventType autoTrackEventType = null;
                            if(TextUtils.equals(propertiesArray.optString(i),"appStart")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_START;
                            }else if(TextUtils.equals(propertiesArray.optString(i),"appEnd")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_END;
                            }else if(TextUtils.equals(propertiesArray.optString(i),"appCrash")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_CRASH;
                            }else if(TextUtils.equals(propertiesArray.optString(i),"appInstall")){
                                autoTrackEventType = GravityEngineSDK.AutoTrackEventType.APP_INSTALL;
                            }else{
                                continue;
                            }
                            eventsList.add(autoTrackEventType);
                        }
                        // Called even when the list is empty, for example when no names matched.
                        engineSDK.enableAutoTrack(eventsList);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The message is not read. Asks the SDK to send its pending data, if an SDK is stored.
     */
    public void flush(String message){
        try{
            GravityEngineSDK engineSDK = getCurrentInstance();
            if(engineSDK != null){
                engineSDK.flush();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns the static field. It is null until setupAndStart has stored an SDK, which is why the
     * other methods check it before use.
     */
    public GravityEngineSDK getCurrentInstance() {
        return instance;
    }

}
