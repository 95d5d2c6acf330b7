/*
 * Holds one lazily created shared instance that owns a chat WebView, builds a signed chat page URL
 * from a CustomServiceBean and starts ChatActivity to show it. openChat creates and configures the
 * WebView on first use, then returns early if no bean was set; otherwise it calls buildUrl, saves
 * the bean and launches the activity. buildUrl keeps the finished URL in the static lastUrl and
 * sets pageFinished only when the URL repeats, while the WebViewClient sets it after each
 * completed load. Construction registers with EventBus, so onMessage receives numbered ValuePair
 * messages on the main thread. destroyWebView clears the WebView and this state.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.view.ChatActivity;
import com.qk.plugin.customservice.view.QKNotification;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import sdk.bridge.JsBridge;
import sdk.util.ActivityUtils;
import sdk.util.AppCacheUtils;
import sdk.util.BitmapUtils;
import sdk.util.ConfigUtils;
import sdk.util.DeviceInfo;
import sdk.util.Md5Utils;
import sdk.util.NotificationUtils;
import sdk.util.ResourceUtils;
import sdk.util.ScreenUtils;
import sdk.util.SdkReflection;
import sdk.util.SharedPrefsStore;
import sdk.util.ValuePair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CustomServiceManager {
    /**
     * Log tag used by the WebView console and page-load callbacks through getTag.
     */
    private static String tag = "QKCustomService";
    /**
     * Read only by buildUrl, where true adds connectDebug=1 right after channelCode in the query.
     */
    private boolean debugMode = false;
    /**
     * Default host for the chat page; buildUrl replaces it with the CS_URL config value unless
     * that value is "0", and the replacement stays for later calls.
     */
    private String baseUrl = "https://cs-api.example";
    /**
     * Overwritten by buildUrl with the id from DeviceInfo; it is also the last fallback for the
     * uid parameter.
     */
    private String deviceId = "deviceId";
    private String platform = "android";
    private CustomServiceBean serviceBean;
    private ScrollWebView webView;
    private Activity activity;
    /**
     * Guards initWebView so openChat builds the WebView only once until destroyWebView clears the
     * flag.
     */
    private boolean initialized = false;

    /**
     * Set true by the WebViewClient when a load completes, and by buildUrl to whether the new URL
     * equals lastUrl; destroyWebView clears it.
     */
    public boolean pageFinished = false;
    /**
     * Static, so it is shared by every instance; buildUrl compares each new URL against it before
     * replacing it.
     */
    public static String lastUrl = "";
    /**
     * This and the following fields are working values that each buildUrl call overwrites.
     */
    private StringBuilder urlBuilder;
    private String channelCode; // 渠道号
    private String encodedRoleInfo;
    private String sessionId;
    private String deviceName;
    private String deviceOs;

    /**
     * 内部类实现单例模式，延迟加载的方式
     */
    private static abstract class InstanceHolder {
        /**
         * Created when InstanceHolder is first touched by getInstance, so the EventBus
         * registration in the constructor also happens at that point.
         */
        private static final CustomServiceManager instance = new CustomServiceManager();

        static CustomServiceManager getInstance() {
            return instance;
        }
    }

    /**
     * 构造时注册消息接收
     */
    public CustomServiceManager() {
        Log.e("qk.cs", "register ");
        // Subscribes onMessage to ValuePair events on the default bus; each constructed instance
        // registers on its own.
        EventBus.getDefault().register(this);
    }

    /**
     * 获取单例对象
     * @return 单例对象
     */
    public static final CustomServiceManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 设置当前活动对象
     * @param activity 当前的 UI Activity 对象
     */
    public void setActivity(Activity activity) {
        // 初始化存储库
        SharedPrefsStore.init(activity);
        // The store is initialized from the given activity before it is kept; getContext later
        // returns this same activity.
        this.activity = activity;
    }

    /**
     * 获取上下文对象，即为当前的活动对象
     */
    public Context getContext() {
        return this.activity;
    }

    /**
     * 设置服务实体类对象
     * @param serviceBean 实体类对象
     */
    public void setServiceBean(CustomServiceBean serviceBean) {
        this.serviceBean = serviceBean;
    }

    /**
     * 获取服务实体类对象
     * @return 服务实体类对象
     */
    public CustomServiceBean getServiceBean() {
        return this.serviceBean;
    }

    /**
     * 获取 WebView 对象实体类
     * @return WebView 对象
     */
    public ScrollWebView getWebView() {
        return this.webView;
    }

    /**
     * 获取会话信息，当前始终返回 null
     */
    public SessionInfo getSessionInfo() {
        return null;
    }

    /**
     * 私有方法，初始化 WebView
     * @param activity 当前的客户端 UI Activity 对象
     */
    @SuppressLint("AddJavascriptInterface")
    private void initWebView(Activity activity) {
        // A new WebView each call; openChat calls this only while initialized is false, so the old
        // one is replaced only after destroyWebView.
        this.webView = new ScrollWebView(activity);
        //设置WebView属性，能够执行Javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        //自动加载图片
        webView.getSettings().setLoadsImagesAutomatically(true);
        // 在原UA后追加 ,QuickBrowserAndroid 标识
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ",QuickBrowserAndroid");
        // 不支持缩放
        webView.getSettings().setSupportZoom(false);
        // 不显示缩放控件
        webView.getSettings().setBuiltInZoomControls(false);

        // Enables localStorage and sessionStorage for the chat page's scripts.
        webView.getSettings().setDomStorageEnabled(true);

        // The webcache folder sits under the app's external cache directory; mkdirs also creates
        // any missing parent folders.
        String appCachePath = activity.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/webcache";

        File file = new File(appCachePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setAllowFileAccess(true);

        // LOAD_DEFAULT uses cached resources while they are valid and the network otherwise.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示
        webView.setVerticalScrollBarEnabled(false); //垂直不显示

        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images, as a
        // typical browser does.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Forwards page console output to Logcat under the module tag, then lets the default
        // handler run.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e(getTag(), "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.e(getTag(), message + "(" + sourceID + ":" + lineNumber + ")");
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(getTag(), "onPageFinished: " + url);
                // Marks that a load finished; buildUrl sets it back to false when it produces a
                // different URL.
                pageFinished = true;
            }


            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {

                    String[] intWebSrc = AppCacheUtils.listAssets(activity,"localwebsource");
                    String[] strSource = url.split("[?#]")[0].split("/");
                    if (intWebSrc.length != 0){
                        for (int i = 0;i < intWebSrc.length; i++){
                            if (strSource[strSource.length -1].equalsIgnoreCase(intWebSrc[i])){
                                // The MIME type comes from the first substring check that matches,
                                // in the order png, jpg, css, js, gif; a matching name with none
                                // of these falls through to the network.
                                if (intWebSrc[i].contains(".png")){
                                    WebResourceResponse response = new WebResourceResponse("image/png", "utf-8",
                                            activity.getBaseContext().getAssets().open("localwebsource/"  + intWebSrc[i]));
                                    return response;
                                }else if (intWebSrc[i].contains(".jpg")){
                                    WebResourceResponse response = new WebResourceResponse("image/jpg", "utf-8",
                                            activity.getBaseContext().getAssets().open("localwebsource/"  + intWebSrc[i]));
                                    return response;
                                }else if (intWebSrc[i].contains(".css")){
                                    WebResourceResponse response = new WebResourceResponse("text/css", "utf-8",
                                            activity.getBaseContext().getAssets().open("localwebsource/"  + intWebSrc[i]));
                                    return response;
                                }else if (intWebSrc[i].contains(".js")){
                                    WebResourceResponse response = new WebResourceResponse("application/x-javascript", "utf-8",
                                            activity.getBaseContext().getAssets().open("localwebsource/"  + intWebSrc[i]));
                                    return response;
                                }else if (intWebSrc[i].contains(".gif")){
                                    WebResourceResponse response = new WebResourceResponse("image/gif", "utf-8",
                                            activity.getBaseContext().getAssets().open("localwebsource/"  + intWebSrc[i]));
                                    return response;
                                }
                            }
                        }
                    }else {
                        // An empty asset listing is only logged; the request then goes to the
                        // network below.
                        Log.e("gamebox", "未导入assets资源");
                    }

                } catch (Exception e) {
                    // A failure while listing or opening assets is printed and the request falls
                    // back to default handling.
                    e.printStackTrace();
                }

                // The base class returns null here, which makes the WebView fetch the URL itself.
                return super.shouldInterceptRequest(view, url);
            }
        });
        // Exposes the JsBridge to page scripts as window.JObject, registered before any URL is
        // loaded into this WebView.
        webView.addJavascriptInterface(new JsBridge(activity, webView), "JObject");
    }

    /**
     * 获取客服的模块名称
     * @return 当前客服的模块日志标签名称
     */
    static String getTag() {
        return tag;
    }

    /**
     * 打开聊天
     */
    @SuppressLint("ResourceType")
    public void openChat(Activity activity) {
        // The activity is replaced on every call, so getContext and later EventBus handling use
        // the most recent caller.
        this.activity = activity;
        if (!initialized) {
            initWebView(activity);
            initialized = true;
        }
        // The WebView is set up even when no bean is set, so a later call with a bean skips
        // initialization.
        if (getServiceBean() == null) {
            return;
        }
        // buildUrl reads the bean and this.activity (for the status bar height), then the bean is
        // saved before ChatActivity starts.
        buildUrl(activity, getServiceBean());
        CustomServiceBean.save(getContext(), getServiceBean());
        this.activity.startActivity(new Intent(this.activity, ChatActivity.class));
        // Enter and exit animations are looked up by resource name at run time.
        this.activity.overridePendingTransition(ResourceUtils.getAnimId(this.activity, "qk_cs_slide_in"),
                ResourceUtils.getAnimId(this.activity, "qk_cs_slide_out"));
    }

    /**
     * Assembles the chat page URL with its parameters in a fixed order, signs the query and
     * records the result in lastUrl. Most values go through encode, so a getter that returns null
     * appears as the literal text null in the URL.
     */
    public void buildUrl(Activity activity, CustomServiceBean customServiceBean) {
        urlBuilder = new StringBuilder();
        channelCode = customServiceBean.getChannelCode(); // 渠道号
        encodedRoleInfo = SdkReflection.resolveProductCode(customServiceBean.getProductCode());
        sessionId = getServiceBean().getSessionId();
        deviceName = getServiceBean().getDeviceName();
        deviceOs = BitmapUtils.getSdkVersion();
        deviceId = DeviceInfo.getInstance(activity).getDeviceId();
        platform = getServiceBean().getPlatform();
        // The icon URL is Base64-encoded and then URL-encoded, because Base64 DEFAULT output can
        // hold +, / and = and ends with a line break, which becomes %0A.
        String encodedIconUrl = Base64Utils.encodeBase64(customServiceBean.getIconUrl());
        // A config value of "0" means no override; any other value becomes the base URL.
        if (!ConfigUtils.getString(activity, "CS_URL").equals("0")) {
            baseUrl = ConfigUtils.getString(activity, "CS_URL");
        }
        // The order matters because the signature below is computed over this exact query text.
        // pushToken is sent empty, pushType is always 2, and lang is lowercased, so en-US is sent
        // as en-us.
        urlBuilder.append(baseUrl)
                .append("/service/im")
                .append("?channelCode=").append(encode(channelCode))
                .append(debugMode ? "&connectDebug=1" : "")
                .append("&deviceId=").append(encode(deviceId))
                .append("&deviceName=").append(encode(deviceName))
                .append("&deviceOs=").append(encode(deviceOs))
                .append("&lang=").append(encode(BitmapUtils.getLocale(activity).toLowerCase()))
                .append("&platform=").append(encode(platform))
                .append("&pushToken=")
                .append("&pushType=").append(2)
                .append("&sessionId=").append(encode(sessionId))
                .append("&userRoleBalance=").append(encode(customServiceBean.getUserRoleBalance()))
                .append("&userRoleId=").append(encode(customServiceBean.getUserRoleId()))
                .append("&userRoleName=").append(encode(customServiceBean.getUserRoleName()))
                .append("&userRoleParty=").append(encode(customServiceBean.getUserRoleParty()))
                .append("&userRoleServer=").append(encode(customServiceBean.getUserRoleServer()))
                .append("&userVipLevel=").append(encode(customServiceBean.getUserVipLevel()))
                .append("&username=").append(encode(customServiceBean.getUsername()))
                .append("&statusBarHeight=").append(ScreenUtils.getStatusBarHeight(this.activity))
                .append("&iconUrl=").append(encode(encodedIconUrl))
                .append("&title=").append(encode(getServiceBean().getTitle()));
        String productCode = "";
        // The game product code, uid and token come from SdkReflection; the three sdk values stay
        // empty here and are appended without encoding.
        String gameProductCode = SdkReflection.getQgProductCode();
        String gameUid = SdkReflection.getQgUid();
        String gameAuthToken = SdkReflection.getQgAuthToken();
        String sdkProductCode = "";
        String sdkUid = "";
        String sdkAuthToken = "";
        productCode = getServiceBean().getProductCode();

        // Locale is normalized before lookup: any en-* becomes en-us and any ja-* becomes ja-jp,
        // so en-GB maps to en-us; other locales are only lowercased, so zh-CN looks up zh-cn.
        String localLang = BitmapUtils.getLocale(getContext());
        Map<String, String> langMap = getServiceBean().getLangProductCodes();
        Log.e(tag,"localLang " + localLang);
        if (localLang.startsWith("en-")) {
            localLang = "en-us"; // 所有英语地区统一使用 en-us
        }
        else if (localLang.startsWith("ja-")) {
            localLang = "ja-jp"; // 所有日语地区统一使用 ja-jp
        }
        String productCode_temp = langMap.get(localLang.toLowerCase());
        Log.e(tag,"getCustomServiceBean().getProductCode() " + productCode + " localLang " + localLang + " langProductCode "+ productCode_temp);
        // A missing or empty entry for the locale keeps the bean's own product code.
        if (!TextUtils.isEmpty(productCode_temp)){ // 当前语言配置了 productCode 时使用它
            productCode = productCode_temp;
        }

        urlBuilder.append("&productCode=").append(encode(productCode))
                .append("&quickgameProductCode=").append(encode(gameProductCode))
                .append("&quickgameUid=").append(encode(gameUid))
                .append("&authToken=").append(encode(gameAuthToken))
                .append("&quicksdkProductCode=").append(sdkProductCode)
                .append("&quicksdkUid=").append(sdkUid)
                .append("&checkToken=").append(sdkAuthToken);

        // uid is chosen in priority order: game uid, then sdkUid, then the bean's custom uid, then
        // the device id. Example: with no game uid and no custom uid, uid is the device id.
        String customuid = "";
        if (!TextUtils.isEmpty(gameUid)) {
            customuid = gameUid;
        }
        else if (!TextUtils.isEmpty(sdkUid)) {
            customuid = sdkUid;
        }
        else {
            // 最后降级才使用自定义用户id
            if (TextUtils.isEmpty(customServiceBean.getCustomUid())){ // 没有为客服传入customuid，就用deviceId作为uid
                customuid = deviceId;
            }
            else customuid = customServiceBean.getCustomUid();  // 用户自定义用户id
        }
        urlBuilder.append("&uid=").append(encode(customuid));

        // The signature covers everything after the first ?, that is the whole query built so far,
        // with a fixed key suffix appended after &, hashed with MD5; the sign parameter itself
        // comes last and is not part of the hash.
        String md5String = urlBuilder.toString();
        md5String = md5String.substring(md5String.indexOf("?") + 1);
        Log.e("qk.cs", "md5String===" + md5String);
        md5String = md5String + "&YOUR_SIGN_SECRET";
        String sign = Md5Utils.md5(md5String);
        urlBuilder.append("&sign=").append(sign);
        // Stays true only when this URL is identical to the previous one; any difference sets it
        // to false until the next load completes.
        pageFinished = (urlBuilder.toString().equals(lastUrl));
        // lastUrl is assigned inside the log call, so removing the log would also remove the
        // update.
        Log.e("URL", lastUrl = urlBuilder.toString());
    }

    /**
     * 按 UTF-8 对查询参数的值做 URL 编码，空值写作 "null"
     * @param value 参数值
     * @return 编码后的参数值
     */
    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Clearing initialized and lastUrl makes the next openChat create a new WebView and treat its
     * URL as new.
     */
    public void destroyWebView(Activity activity) {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        initialized = false;
        pageFinished = false;
        lastUrl = "";
    }

    /**
     * Dispatches on the ValuePair number with separate checks; numbers that no branch handles are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ValuePair valuePair) {
        int what = valuePair.getNumber();
        if (what == 171) {
            // For 171 the value must be a JSONObject; missing keys give empty strings. A
            // notification is shown only when ChatActivity is not running and notifications are
            // enabled, otherwise it is just logged.
            JSONObject jsonObject = (JSONObject) valuePair.getValue();
            String title = jsonObject.optString("title");
            String content = jsonObject.optString("msg");
            String customserviceurl = jsonObject.optString("icon");
            String url = jsonObject.optString("id");
            if (!ActivityUtils.isActivityRunning(activity, "com.qk.plugin.customservice.view.ChatActivity")) {
                boolean enabled = NotificationUtils.checkNotificationsEnabled(activity);
                if (enabled) {
                    Log.e("custom ", "showNotify system ");
                    String pkg = activity.getPackageName();
                    QKNotification.show(activity, pkg, title, content, customserviceurl, url);
                } else {
                    Log.e("custom ", "showNotify");
                }
            }
        }
        if (what == 172) {
            // For 172 the chat is reopened from the stored activity only when ChatActivity is not
            // already running.
            if (!ActivityUtils.isActivityRunning(activity, "com.qk.plugin.customservice.view.ChatActivity")) {
                openChat(activity);
            }
        }
        if (what == 176) {
            JSONObject jsonObject = (JSONObject) valuePair.getValue();
            int xScale = jsonObject.optInt("x");
            int yScale = jsonObject.optInt("y");
            if(xScale < 0){
                xScale = 0;
            }
            if(yScale < 0){
                yScale = 0;
            }
            if(xScale > ScreenUtils.getScreenWidth(activity)){
                xScale = ScreenUtils.getScreenWidth(activity);
            }
            if(yScale > ScreenUtils.getScreenHeight(activity)){
                yScale = ScreenUtils.getScreenHeight(activity);
            }
        }
        if (what == 178) {
            boolean resultValue = (boolean) valuePair.getValue();
        }
        if (what == 180) {
            // For 180 the string value is parsed as a URI and opened with an ACTION_VIEW intent
            // from the stored activity.
            String urlVlue = (String) valuePair.getValue();
            Uri uri = Uri.parse(urlVlue);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        if (what == 181) {
            // For 181 only a short toast is shown.
            Toast.makeText(getContext(), "插件内移除扫码功能", Toast.LENGTH_SHORT).show();
        }
    }
}
