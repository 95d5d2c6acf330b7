/*
 * Bridges a Cocos game's JavaScript layer to the TapTap SDK for login, anti-addiction compliance,
 * payment checks, events and game updates, and adds a customer-service chat launcher and an
 * in-game toast. Everything hangs off a lazily created singleton whose _context activity is set by
 * init, which then runs initSdk, and most static methods read that activity, so init has to run
 * before them. Results go back to the script through callJsTapSdkScript, which evaluates a call to
 * window._jsNativeCallbackTapSdk on the game thread. curAccount holds the signed-in account: login
 * or getCurrentTapAccount set it, cancel or logout clear it, and checkCompliance reads it to start
 * compliance.
 */
package com.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.qk.plugin.customservice.CustomServiceBean;
import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.compilance.TapTapComplianceCallback;
import com.taptap.sdk.compilance.bean.CheckPaymentResult;
import com.taptap.sdk.compilance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.update.TapTapUpdate;
import com.taptap.sdk.update.TapTapUpdateCallback;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;

import app.chat.CustomServiceManager;

import sdk.util.SdkReflection;

import org.json.JSONException;

public class TapSdk {
    /**
     * Read once by initSdk through the singleton and passed to TapTapSdkOptions along with
     * clientToken.
     */
    String clientId = "YOUR_TAPTAP_CLIENT_ID";
    String clientToken = "YOUR_TAPTAP_CLIENT_TOKEN";
    private static final String TAG = "TapSdkLog";
    /**
     * Passed to setEnableLog in initSdk.
     */
    boolean enableLog = false;
    /**
     * Sent to the script as isTapPlay in the onInited payload built by initPackageInfo.
     */
    static boolean isTapPlay = false;

    /**
     * Activity handed over by init, and null until then; the static entry points read it through
     * getInstance() or s_self.
     */
    AppActivity _context = null;

    /**
     * Set by a successful login or by getCurrentTapAccount, and cleared on login cancel, logout or
     * when no current account exists; checkCompliance needs it to take the unionId.
     */
    public TapTapAccount curAccount = null;
    /**
     * The toast now on screen, if any; showGameToast keeps this to at most one, and the delayed
     * dismiss clears it only while it still points to its own popup.
     */
    private static PopupWindow gameToastPopup;

    static TapSdk s_self = null;

    /**
     * Creates the instance on its first call and returns that same instance afterwards;
     * checkPaymentLimit reads s_self directly, so it relies on this having run first.
     */
    public static TapSdk getInstance(){
        if (null ==s_self){
            s_self = new TapSdk();
        }
        return s_self;
    }


    /**
     * Expects a JSON string holding an eventName field, and the whole object, eventName included,
     * goes out as the event properties, e.g. {"eventName":"level_up","level":3} logs level_up with
     * both fields; bad JSON or a missing eventName is caught and printed, so no event is logged.
     */
    public static void logEvent(String data) {
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            TapTapEvent.logEvent(jsonObject.getString("eventName"),jsonObject);
            Log.d(TAG,jsonObject.getString("eventName"));
            Log.d(TAG,"eventData::" + jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards amount, orderId, an empty string and paymentType to GESdk, then reports the amount
     * to TapTapCompliance; all three callback outcomes are empty, so the script never hears back.
     */
    public static void submitPayment(int amount,String orderId,String currency,String paymentType){
        Log.d(TAG,"submitPayment: "+amount);
        GESdk.getInstance().pay(amount, orderId, "", paymentType);
        TapTapCompliance.submitPayment(amount, new TapTapCallback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(@NonNull TapTapException exception) {

            }
        });
    }

    /**
     * Only a true status reaches the script, as checkPaymentLimitCanPayCb with an empty object; a
     * false status, cancel or failure just logs, so the script gets no reply in those cases.
     */
    public static void checkPaymentLimit(int amount){
        Log.d(TAG,"checkPaymentLimit: "+amount);
        TapTapCompliance.checkPaymentLimit(s_self._context, amount, new TapTapCallback<CheckPaymentResult>() {
            @Override
            public void onSuccess(CheckPaymentResult checkPaymentResult) {
                boolean status = checkPaymentResult.getStatus();
                Log.d(TAG,"status::" + status);
                if (status) {
                    JSONObject json = new JSONObject();
                    TapSdk.getInstance().callJsTapSdkScript("checkPaymentLimitCanPayCb", json);
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG,"onCancel");
            }

            @Override
            public void onFail(@NonNull TapTapException exception) {
                Log.d(TAG,"checkPaymentLimit, onFail");
            }
        });
    }

    /**
     * Checks the activity before posting and again on the UI thread, because it can start
     * finishing between the two checks; only then does it set the service bean and open the chat.
     */
    public static void openConversation(String title, String name, String role, String description) {
        final AppActivity activity = TapSdk.getInstance()._context;

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "无法打开客服：游戏界面未初始化或已销毁");
            return;
        }

        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            CustomServiceManager.getInstance().setServiceBean(getCustomService(title,name,role,description));

            CustomServiceManager.getInstance().openChat(activity);
        });
    }

    /**
     * Null arguments become empty strings through safeText; the title argument goes to T while
     * setTitle gets a fixed text, and setCustomUid takes a fresh value from
     * SdkReflection.generateRandomId on each call.
     */
    private static CustomServiceBean getCustomService(String title, String name, String role, String description) {
        CustomServiceBean bean = new CustomServiceBean();
        bean.T(safeText(title));
        bean.setChannelCode("taptap");
        bean.L(safeText(role));
        bean.K(safeText(description));
        bean.I(Color.BLACK);
        bean.setTitle("客服中心");
        bean.setCustomUid(SdkReflection.generateRandomId());
        bean.setPlatform("android");
        bean.setProductCode("YOUR_CUSTOM_SERVICE_KEY");
        return bean;
    }

    private static String safeText(String value) {
        return value == null ? "" : value;
    }

    /**
     * Shows a 225 by 48 dp popup that takes no touches, centered horizontally and 80 dp down from
     * the top of the decor view, and dismisses it after 1500 ms; it returns quietly if the
     * activity is missing or finishing.
     */
    public static void showGameToast(String message) {
        final AppActivity activity = TapSdk.getInstance()._context;

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            // Removes any earlier toast first, so a new message replaces the old one instead of
            // stacking on it.
            dismissGameToast();

            TextView toastView = new TextView(activity);
            toastView.setText(message);
            toastView.setTextColor(Color.WHITE);
            toastView.setTextSize(18);
            toastView.setGravity(Gravity.CENTER);

            GradientDrawable toastBackground = new GradientDrawable();
            // An alpha of 191 out of 255 gives a grey that is about 75 percent opaque.
            toastBackground.setColor(Color.argb(191, 80, 80, 80));
            toastBackground.setCornerRadius(dp(activity, 8));
            toastView.setBackground(toastBackground);

            PopupWindow popupWindow = new PopupWindow(
                toastView,
                dp(activity, 225),
                dp(activity, 48),
                false
            );
            // A transparent popup background leaves only the rounded GradientDrawable visible.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setTouchable(false);
            popupWindow.setOutsideTouchable(false);

            View parent = activity.getWindow().getDecorView();
            popupWindow.showAtLocation(parent, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, dp(activity, 80));
            gameToastPopup = popupWindow;

            // The identity check keeps an older timer from wiping a newer toast; e.g. toast A
            // shows, toast B replaces it 1 s later, and when A's timer fires at 1.5 s it dismisses
            // A again but leaves gameToastPopup pointing at B.
            parent.postDelayed(() -> {
                popupWindow.dismiss();
                if (gameToastPopup == popupWindow) {
                    gameToastPopup = null;
                }
            }, 1500);
        });
    }

    /**
     * Touches the popup, so it must run on the UI thread; its only caller is inside the
     * runOnUiThread lambda.
     */
    private static void dismissGameToast() {
        if (gameToastPopup != null) {
            gameToastPopup.dismiss();
            gameToastPopup = null;
        }
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel, e.g. 225 dp
     * at density 2.0 gives 450 px and 8 dp at 1.5 gives 12 px.
     */
    private static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Starts compliance with the unionId only when curAccount was set earlier by login or
     * getCurrentTapAccount; GESdk.register runs either way.
     */
    public static void checkCompliance(){
        TapTapAccount currentTapAccount = TapSdk.getInstance().curAccount;
        if(currentTapAccount != null){
            String unionId = currentTapAccount.getUnionId();
            Log.d(TAG,"合规： Startup");
            TapTapCompliance.startup(TapSdk.getInstance()._context, unionId);
        }else{
            Log.d(TAG,"合规： currentTapAccount = null");
        }
        GESdk.getInstance().register();
    }

    /**
     * Returns the current account serialized by fastjson and then parsed and serialized again, or
     * an empty string when there is no account, in which case curAccount is cleared too; with an
     * account it also passes it to GESdk and sets the Bugly user id to the openId.
     */
    public static String getCurrentTapAccount(){
        Log.d(TAG,"getCurrentTapAccount: ");

        String ret = "";
        TapTapAccount currentTapAccount = TapTapLogin.getCurrentTapAccount();
        if(currentTapAccount != null){
            TapSdk.getInstance().curAccount = currentTapAccount;
            GESdk.getInstance().init(currentTapAccount.getOpenId(), currentTapAccount.getName(), "taptap");

            String userInfoJsonString = JSON.toJSONString(currentTapAccount);
            Log.d(TAG,"loginWithScopes: currentTapAccount exist:"+currentTapAccount.getOpenId());
            ret = JSON.parseObject(userInfoJsonString).toJSONString();

            com.tencent.bugly.crashreport.CrashReport.setUserId(TapSdk.getInstance()._context, currentTapAccount.getOpenId());

        }else{
            TapSdk.getInstance().curAccount = null;
        }

        return ret;
    }

    /**
     * Requests the public_profile and basic_info scopes; on success it stores the account, starts
     * compliance with the unionId, sends loginCallback, and sets the event user id to the unionId
     * and the Bugly user id to the openId.
     */
    public static void loginWithScopes() throws JSONException {
        Log.d(TAG,"loginWithScopes: ");
        String[] scopes = new String[] {"public_profile", "basic_info"};
        TapTapLogin.loginWithScopes(TapSdk.getInstance()._context, scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount tapTapAccount) {
                TapSdk.getInstance().curAccount = tapTapAccount;
                GESdk.getInstance().init(tapTapAccount.getOpenId(), tapTapAccount.getName(), "taptap");
                // The fastjson JSONObject type, which is what callJsTapSdkScript accepts; the
                // payload carries accessToken, openId, avatar, name and unionId.
                JSONObject json = new JSONObject();
                json.put("accessToken", tapTapAccount.getAccessToken());
                json.put("openId", tapTapAccount.getOpenId());
                json.put("avatar", tapTapAccount.getAvatar());
                json.put("name", tapTapAccount.getName());
                json.put("unionId", tapTapAccount.getUnionId());
                String unionId = tapTapAccount.getUnionId();
                TapTapCompliance.startup(TapSdk.getInstance()._context, unionId);
                Log.d(TAG,"TapTapLoginOnSuccess: "+tapTapAccount.getOpenId());
                TapSdk.getInstance().callJsTapSdkScript("loginCallback",json);
                TapSdk.getInstance().setUserId(tapTapAccount.getUnionId());
                com.tencent.bugly.crashreport.CrashReport.setUserId(TapSdk.getInstance()._context, tapTapAccount.getOpenId());
            }

            @Override
            public void onCancel() {
                // Cancel clears the account but sends nothing to the script.
                TapSdk.getInstance().curAccount = null;
                Log.d(TAG,"TapTapLoginOnCancel: ");
            }

            @Override
            public void onFail(TapTapException exception) {
                // Failure only logs and leaves curAccount as it was.
                Log.d(TAG,"TapTapLoginonFail: ");
            }
        });
    }

    /**
     * Signs out of TapTap, forgets the local account, then exits compliance.
     */
    public static void logout(){
        TapTapLogin.logout();
        TapSdk.getInstance().curAccount = null;
        TapTapCompliance.exit();
    }

    /**
     * Asks for confirmation in a dialog on the UI thread, and only the positive button finishes
     * the activity; the negative button has no listener, so it just closes the dialog.
     */
    public static void apkFinish() {
        final AppActivity context = TapSdk.getInstance()._context;
        context.runOnUiThread(() -> new AlertDialog.Builder(context).setTitle("退出").setMessage("是否退出游戏?")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.finish();
                }
            }).setNegativeButton("取消", null).show());
    }

    /**
     * Ends the process at once, with no confirmation dialog and no activity finish.
     */
    public static void exitGame(){
        System.exit(0);
    }

    /**
     * Posts the update call to the activity's main looper; only a cancel reaches the script, as
     * forceUpdateCancel with an empty object.
     */
    public static void forceUpdate(){
        Handler handler = new Handler(TapSdk.getInstance()._context.getMainLooper());
        final AppActivity context = TapSdk.getInstance()._context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TapTapUpdate.updateGame(context, new TapTapUpdateCallback() {
                    @Override
                    public void onCancel() {
                        JSONObject json = new JSONObject();
                        TapSdk.getInstance().callJsTapSdkScript("forceUpdateCancel", json);
                    }
                });
            }
        });
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode() {

        Context mContext = TapSdk.getInstance()._context.getApplicationContext();
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Returns an empty string if the lookup fails, and appending "" turns a null versionName into
     * the text "null".
     */
    public static String getVersionName() {
        Context mContext = TapSdk.getInstance()._context.getApplicationContext();
        String versionName = "";
        try {
            versionName = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionName + "";
    }

    /**
     * Sends onInited with the version info, e.g.
     * {"versionName":"1.2.0","versionCode":12,"isTapPlay":false}.
     */
    public static void initPackageInfo() {
        final String versionName = getVersionName();
        final int versionCode = getVersionCode();
        JSONObject json = new JSONObject();
        json.put("versionName", versionName);
        json.put("versionCode", versionCode);
        json.put("isTapPlay", isTapPlay);
        TapSdk.getInstance().callJsTapSdkScript("onInited", json);
    }

    /**
     * Posts the work to the Cocos game thread, where the JavaScript engine runs, so callers on any
     * thread can use it; the callback name goes in unescaped, so it must not contain quotes, and a
     * null obj becomes the text null.
     */
    public void callJsTapSdkScript(String callback,JSONObject obj) {

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                final String tempJsbridgeStr = "window._jsNativeCallbackTapSdk('%s','%s')";
                // Escape the payload so it stays inside the single-quoted JS string literal
                final String escapedParam = String.valueOf(obj).replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again; e.g. onCompliance with {"type":"EXITED"} evaluates
                // window._jsNativeCallbackTapSdk('onCompliance','{"type":"EXITED"}').
                final String jsParameteriseStr = String.format(tempJsbridgeStr, callback, escapedParam);
                Log.d("-----------------------", "Start Java2Js" + callback);
                CocosJavascriptJavaBridge.evalString(jsParameteriseStr);
                Log.d("----------------------", "End Java2Js");
            }
        });
    }

    /**
     * initSdk reads the activity back through getInstance(), so init is meant to be called on the
     * singleton; calling it on another instance would leave the singleton's _context null.
     */
    public void init(AppActivity context) {
        this._context = context;
        this.initSdk();
    }

    /**
     * Builds the options from the singleton's fields, initializes the SDK together with the
     * compliance options, and registers one compliance listener that reports results to the
     * script.
     */
    public void initSdk() {
        final AppActivity context = TapSdk.getInstance()._context;
        TapTapSdkOptions tapTapSdkOptions = new TapTapSdkOptions(
            TapSdk.getInstance().clientId,
            TapSdk.getInstance().clientToken,
            0
        );
        tapTapSdkOptions.setEnableLog(TapSdk.getInstance().enableLog);
        TapTapSdk.init(context, tapTapSdkOptions, new TapTapComplianceOptions(false, true));

        // 注册防沉迷监听回调
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                // A new object for each callback, so no type carries over from an earlier result.
                JSONObject complianceJson = new JSONObject();
                Log.d(TAG, "退出防沉迷认证及检查" + code);
                switch (code) {
                    case 1000:
                        complianceJson.put("type", "EXITED");
                        Log.d(TAG, "退出防沉迷认证及检查");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;
                    case 1001:
                        complianceJson.put("type", "SWITCH_ACCOUNT");
                        Log.d(TAG, "点击切换账号");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;

                    case 1200:
                        complianceJson.put("type", "INVALID_CLIENT_OR_NETWORK_ERROR");
                        Log.d(TAG, "数据请求失败");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;
                    case 9002:
                        complianceJson.put("type", "REAL_NAME_STOP");
                        Log.d(TAG, "实名过程中点击了关闭实名窗，游戏可重新开始防沉迷认证");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;
                    case 1050:
                        complianceJson.put("type", "DURATION_LIMIT");
                        Log.d(TAG, "用户无可玩时长");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;
                    case 1100:
                        complianceJson.put("type", "AGE_LIMIT");
                        Log.d(TAG, "触发应用设置的年龄限制");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;
                    case 1030:
                        complianceJson.put("type", "PERIOD_RESTRICT");
                        Log.d(TAG, "用户当前时间无法进行游戏");
                        TapSdk.getInstance().callJsTapSdkScript("onCompliance", complianceJson);
                        break;
                    default:
                        break;
                }
            }
        });
        Log.e(TAG, "xxxxxxxxXxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
    }

    /**
     * Sets the event user id with an empty properties object; loginWithScopes passes the unionId
     * here.
     */
    public void setUserId(String userId) {
        TapTapEvent.setUserId(userId, new org.json.JSONObject());
    }
}
