package sdk.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.ValuePair;

/**
 * The chat page's calls into the app (the "JObject" interface): each posts a ValuePair on the
 * bus, which ChatActivity and CustomServiceManager handle by its number. The method names are
 * inferred: they are set by the remote page, which is not at hand; the numbers and payloads are
 * those the handlers read. JSON arguments arrive as text; the handlers that read a JSONObject get
 * it parsed, and a call whose JSON does not parse is dropped.
 */
public class JsBridge {
    private final Activity activity;
    private final WebView webView;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private static void post(Object value, int number) {
        EventBus.getDefault().post(new ValuePair(value, number));
    }

    private static void postJson(String json, int number) {
        try {
            post(new JSONObject(json), number);
        } catch (JSONException e) {
            Log.e("JsBridge", "bad JSON for " + number + ": " + json);
        }
    }

    @JavascriptInterface public void pageLoaded() { post(null, 161); }
    @JavascriptInterface public void selectImage(String json) { postJson(json, 162); }
    @JavascriptInterface public void closeChat() { post(null, 163); }
    @JavascriptInterface public void showSoftInput() { post(null, 164); }
    @JavascriptInterface public void hideSoftInput() { post(null, 165); }
    @JavascriptInterface public void copy(String json) { postJson(json, 168); }
    @JavascriptInterface public void clearCache() { post(null, 169); }
    @JavascriptInterface public void setSessionInfo(String json) { postJson(json, 170); }
    @JavascriptInterface public void showNotification(String json) { postJson(json, 171); }
    @JavascriptInterface public void openChat() { post(null, 172); }
    @JavascriptInterface public void close() { post(null, 174); }
    @JavascriptInterface public void selectMedia(String json) { postJson(json, 175); }
    @JavascriptInterface public void setFloatPosition(String json) { postJson(json, 176); }
    @JavascriptInterface public void setFloatVisible(boolean visible) { post(visible, 178); }
    @JavascriptInterface public void openUrl(String url) { post(url, 180); }
    @JavascriptInterface public void scanCode() { post(null, 181); }
    @JavascriptInterface public void setNavigationBarColor(String json) { post(json, 183); }
    @JavascriptInterface public void newMessageRemind(String json) { post(json, 184); }
    @JavascriptInterface public void showLoading() { post(null, 185); }
    @JavascriptInterface public void saveMedia(String json) { post(json, 186); }
}
