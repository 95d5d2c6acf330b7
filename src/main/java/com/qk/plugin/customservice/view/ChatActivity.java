/*
 * Hosts the chat page in a single WebView held by CustomServiceManager and acts as its native
 * side, answering numbered ValuePair events from EventBus and sending JSON objects with an
 * "action" key back through AppCacheUtils.sendToJs. onMessage handles events on the main thread;
 * onMsg handles them on an EventBus background thread and moves UI work onto the UI thread with
 * runOnUiThread. For sending media, event 175 stores the upload api and media type and opens the
 * picker. The picker posts 179, and each picked image is compressed and returned as base64, while
 * each video gets a thumbnail, compression and a multipart upload with progress. Event 186 saves
 * media by writing a base64 image or an OkHttp download into a folder under external storage. The
 * static pageLoaded flag is set by event 161 and cleared by reconnect, and a check 30 seconds
 * after loadChatUrl reads it to show or hide the error page.
 */
package com.qk.plugin.customservice.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.qk.plugin.customservice.customview.ScrollWebView;

import app.chat.CustomServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import sdk.ui.LoadingDialog;

import sdk.util.AppCacheUtils;
import util.AppStateUtils;
import sdk.util.BitmapUtils;
import sdk.util.ScreenUtils;
import sdk.util.Md5Utils;
import util.MediaUtils;
import sdk.util.NotificationUtils;
import sdk.util.ResourceUtils;
import sdk.util.SoftKeyboardListener;
import util.UrlUtils;
import sdk.util.ValuePair;
import sdk.util.VideoCompressor;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the close button and the reconnect text through onClick, and takes
 * ScrollWebView scroll callbacks, which it leaves empty.
 */
public class ChatActivity extends ComponentActivity implements View.OnClickListener, ScrollWebView.ScrollListener {
    private String tag = this.getClass().getSimpleName();
    private ImageView noSingleImage;
    private TextView reconnectText;
    private ImageView loadMoreImage;
    private LinearLayout chatContainer;
    private RelativeLayout loadPage;
    private RelativeLayout errorPage;
    private ImageView closeImage;
    private RelativeLayout closeContainer;
    public int pendingCount = 0;
    private InputMethodManager inputMethodManager;
    /**
     * Folder name under the external storage root; getOrCreateDir turns it into an absolute path
     * for both downloads and base64 image saves.
     */
    private String saveFolder = "customsdk";

    /**
     * Registered as a field initializer, so registration happens before the activity starts, which
     * ActivityResultLauncher requires. PickMultipleVisualMedia(9) lets the user pick at most 9
     * items.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(9),
            new ActivityResultCallback<List<Uri>>() {
                @Override
                public void onActivityResult(List<Uri> uris) {
                    // The list is empty when the user leaves the picker without choosing anything.
                    if (!uris.isEmpty()) {
                        Log.d("ChatActivity", "Number of items selected: " + uris.size());
                        // Reposts the URIs as event 179 so that onMsg handles them on a background
                        // thread instead of this UI-thread callback; onMessage also receives the
                        // event but has no branch for 179.
                        EventBus.getDefault().post(new ValuePair(uris, 179));
                    } else {
                        Log.d("ChatActivity", "No media selected");
                    }
                }
            });
    /**
     * Upload endpoint for compressed videos. It stays empty until event 175 carries an "api" key
     * and keeps its previous value when a later 175 has none.
     */
    private String apiPath = "";
    /**
     * Copied into the "type" field of every selectImage result built in compressImage.
     */
    private String mediaType = "";
    /**
     * Replaced on each event 175; it is set to an empty array when the event has no "fileType"
     * array, so it is never left null.
     */
    private JSONArray fileTypes = new JSONArray();

    /**
     * Reports soft keyboard changes to the page so the page can lay out its input area.
     */
    SoftKeyboardListener.KeyboardCallback keyboardCallback = new SoftKeyboardListener.KeyboardCallback() {

        // On hide, only the action keyboardHide is sent, without a height.
        @Override
        public void onKeyboardHidden(int height) {
            Log.e("keyBoardHide", height + "");
            JSONObject params = new JSONObject();
            try {
                params.put("action", "keyboardHide");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
        }

        @Override
        public void onKeyboardShown(int height) {
            Log.e("keyBoardShow", height + "");
            JSONObject params = new JSONObject();
            try {
                JSONObject params1 = new JSONObject();
                DisplayMetrics dm = ScreenUtils.getDisplayMetrics(ChatActivity.this);
                params.put("action", "setInputArea");
                // The height comes in pixels and is sent in dp, for example 840 px at density
                // 2.625 becomes 320.
                params1.put("height", (int) (height / dm.density));
                params.put("params", params1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(getTag(ChatActivity.this), "keyBoardShow " + params.toString());
            AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
        }
    };

    /**
     * Runs on the main looper and ignores msg.what. Any message it handles compares the static
     * flag with the page state, so the page loading after this message has run leaves the error
     * page showing until a later check or a reconnect.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isPageLoaded()) {
                getErrorPage(ChatActivity.this).setVisibility(View.GONE);
            } else {
                getErrorPage(ChatActivity.this).setVisibility(View.VISIBLE);
            }
        }
    };
    private Timer reloadTimer;
    /**
     * Static, so it keeps its value across ChatActivity instances in the same process; a new
     * activity whose page already loaded hides the loading page at once in loadChatUrl.
     */
    private static boolean pageLoaded = false;
    private boolean reloadEnabled = true;
    private ChatActivity.NetworkReceiver networkReceiver;
    public static final int[] BITRATES = new int[]{500_000, 800_000, 1_000_000, 1_200_000, 1_600_000, 2_000_000, 2_500_000, 4_000_000, 8_000_000};


    /**
     * These package-level static accessors read the instance's private fields and call its private
     * methods for the anonymous callbacks below.
     */
    static String getTag(ChatActivity chatActivity) {
        return chatActivity.tag;
    }

    static RelativeLayout getErrorPage(ChatActivity chatActivity) {
        return chatActivity.errorPage;
    }

    static RelativeLayout getLoadPage(ChatActivity chatActivity) {
        return chatActivity.loadPage;
    }

    static String getApiPath(ChatActivity chatActivity) {
        return chatActivity.apiPath;
    }

    static ImageView getLoadMoreImage(ChatActivity chatActivity) {
        return chatActivity.loadMoreImage;
    }

    static RelativeLayout getCloseContainer(ChatActivity chatActivity) {
        return chatActivity.closeContainer;
    }

    static String getMediaType(ChatActivity chatActivity) {
        return chatActivity.mediaType;
    }

    /**
     * Has the side effect of trying to create the folder, through getOrCreateDir, before returning
     * its path.
     */
    static String getSavePath(ChatActivity chatActivity, String saveFolder) {
        return chatActivity.getOrCreateDir(saveFolder);
    }

    static void callUploadVideo(ChatActivity chatActivity, String api, File file, String messagekey, boolean delete) {
        chatActivity.uploadVideo(api, file, messagekey, delete);
    }

    static boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
    }

    @Override
    public void onOverScrolled(int x, int y, int oldx, int oldy) {
    }

    @Override
    public void onScrollEnded(int x, int y, int oldx, int oldy) {

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The default back handling runs first, then the page's onBackButtonClick() is evaluated in
     * the WebView; the returned value is ignored.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.e("qk.cs", "2222");
        CustomServiceManager.getInstance().getWebView().evaluateJavascript("onBackButtonClick()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * Finds the views by resource name through ResourceUtils, so the layout must define ids with
     * exactly these names, and then moves the shared WebView into this activity's container.
     */
    private void initViews() {
        View container = findViewById(ResourceUtils.getViewId(this, "chat_content"));
        if (container != null) {
            ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
                // 获取系统栏（包括导航栏）的insets
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // 将导航栏的高度作为底部padding应用到Layout
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                        v.getPaddingRight(), systemBarsInsets.bottom);
                // 原样返回insets
                return insets;
            });
        }
        loadMoreImage = findViewById(ResourceUtils.getViewId(this, "img_load_more"));
        loadPage = findViewById(ResourceUtils.getViewId(this, "load_page"));
        closeImage = findViewById(ResourceUtils.getViewId(this, "image_close"));
        closeContainer = findViewById(ResourceUtils.getViewId(this, "close_container"));
        errorPage = findViewById(ResourceUtils.getViewId(this, "error_page"));
        noSingleImage = findViewById(ResourceUtils.getViewId(this, "no_single"));
        reconnectText = findViewById(ResourceUtils.getViewId(this, "tv_reconnect"));
        closeContainer.setOnClickListener(this);
        reconnectText.setOnClickListener(this);
        int screenWidth = ScreenUtils.getScreenWidth(this);
        // The no-signal image is a square of 40% of the screen width; a 1080-pixel-wide screen
        // gives 432 x 432.
        int width = (int) (screenWidth / 2.5);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // On a 2400-pixel-tall screen the image starts 400 pixels from the top.
        params.topMargin = ScreenUtils.getScreenHeight(this) / 6;
        noSingleImage.setLayoutParams(params);
        chatContainer = findViewById(ResourceUtils.getViewId(this, "rl_wb_chat"));
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // 处理webView被其他父容器持有的处理，先拿webView的父容器，然后移除掉再添加到本Activity上。

        View webView = CustomServiceManager.getInstance().getWebView();

        // A view can have only one parent and addView throws if the WebView is still attached
        // elsewhere, such as in an earlier ChatActivity, so it is detached from any other parent
        // first.
        ViewParent parent = webView.getParent();

        if (parent != null) {
            if (parent != chatContainer) {
                ((ViewGroup) parent).removeView(webView);
            }
        }
        // Added at MATCH_PARENT in both directions so the page fills the chat area.
        chatContainer.addView(CustomServiceManager.getInstance().getWebView(), linearLayoutParams);

    }

    /**
     * Ids are looked up by name each time because the layout is resolved through ResourceUtils
     * rather than compiled R fields.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getViewId(this, "tv_reconnect")) {
            reconnect();
        } else if (view.getId() == ResourceUtils.getViewId(this, "close_container")) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(tag, "onConfigurationChanged ");
    }

    /**
     * The order matters: EventBus is registered before the page can post events, setContentView
     * must run before initViews can find views, and initViews must run before the close button and
     * images below get their layout params.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.e("ChatActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Locks the chat to portrait, and onConfigurationChanged only logs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        EventBus.getDefault().register(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(ResourceUtils.getLayoutId(this, "qk_cs_activity_chat"));
        initViews();
        setupWindow();

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        float density = dm.density;

        // The close area is 60 x 45 dp. Its top margin multiplies the value from
        // ScreenUtils.getStatusBarHeight by density, for example 24 x 3.0 = 72 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (density * 60), (int) (density * 45));
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        lp.topMargin = (int) (statusBarHeight * density);
        closeContainer.setLayoutParams(lp);
        // At density 3.0 the close icon is 54 x 54 px with a 48 px left margin, centred vertically
        // in its container.
        int width = (int) (density * 18);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, width);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp2.leftMargin = (int) (density * 16);
        closeImage.setLayoutParams(lp2);
        closeImage.setImageResource(ResourceUtils.getDrawableId(this, "qk_image_close"));

        // Glide is given the Application, so this request follows the application's lifecycle
        // rather than the activity's.
        Glide.with(getApplication())
                .load(ResourceUtils.getDrawableId(this, "qk_load_more"))
                .into(loadMoreImage);
        // Needs errorPage, loadPage and closeContainer already bound, because it sets their
        // visibility, and it starts the 30-second load check.
        loadChatUrl();

        boolean b = NotificationUtils.checkNotificationsEnabled(this);
        Log.e(tag, "notificationEnabled " + b);

        // 初始化SoftKeyboard
        SoftKeyboardListener.attach(this, keyboardCallback);
        // The locale is only logged here.
        String localLang = BitmapUtils.getLocale(this);
        Log.e(tag, "localLang " + localLang);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 注册网络变化的广播接收器
        networkReceiver = new NetworkReceiver();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver also gets the current network
        // state right after it is registered. It is unregistered in onDestroy.
        registerReceiver(networkReceiver, filter, Context.RECEIVER_EXPORTED);

    }

    /**
     * Undoes what onCreate set up: the network receiver, the pending 30-second check that would
     * otherwise touch this activity's views later, and the EventBus subscription.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e("qk.cs", "onDestroy");
        unregisterReceiver(networkReceiver);
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Each event number has its own if, and the numbers differ, so one event runs at most one
     * block. Blocks that cast message.getValue() expect the type shown, a JSONObject or a String,
     * and any other type throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ValuePair message) {
        int number = message.getNumber();
        if (number == 174) {
            Log.e("root", "" + isTaskRoot());
            finish();
        }
        if (number == 175) {
            // Event 175 carries a JSONObject. mediaType is overwritten on every event, and apiPath
            // only when the key is present.
            JSONObject value = (JSONObject) message.getValue();
            String type = value.optString("type");
            mediaType = value.optString("type");
            String rate = value.optString("rate");
            String maxSelectNum = value.optString("maxSelectNum");
            if (value.has("api")) {
                apiPath = value.optString("api");
            }
            fileTypes = value.optJSONArray("fileType");
            if (fileTypes == null) {
                new JSONArray();
                fileTypes = new JSONArray();
            }
            Log.d("qk.test", "launchPhotoPicker");
            // The picker is always opened for both images and videos; the selection comes back
            // through photoPickerLauncher as event 179.
            photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        }
        if (number == 162) {
            JSONObject value = (JSONObject) message.getValue();
            String type = value.optString("type");
            String rate = value.optString("rate");
            String maxSelectNum = value.optString("maxSelectNum");
        }
        // Event 161 means the page has finished loading. It hides the spinner, the loading page
        // and the native close button, and sets the static flag that the 30-second check reads.
        if (number == 161) {
            Log.e(tag, "qkLoadMore MSG_PAGE_LOADED");
            loadMoreImage.setVisibility(View.GONE);
            loadPage.setVisibility(View.GONE);
            closeContainer.setVisibility(View.GONE);
            pageLoaded = true;
        }
        if (number == 163) {
            Log.e(tag, "chat end ");
            finish();
        }
        if (number == 164) {
            Log.d(tag, "chat MSG_SHOW_SOFT_INPUT ");
            // The WebView is passed as the target view, so the soft keyboard opens for the page's
            // focused input.
            inputMethodManager.showSoftInput(CustomServiceManager.getInstance().getWebView(), 0);
        }
        if (number == 165) {
            Log.d(tag, "chat MSG_HIDE_SOFT_INPUT ");
            // Uses the WebView's window token, so any keyboard shown for this window is closed.
            inputMethodManager.hideSoftInputFromWindow(CustomServiceManager.getInstance().getWebView().getWindowToken(), 0);
        }
        // Expects the value to hold a "data" object with a "text" string, which is copied to the
        // clipboard as a plain-text clip with no label.
        if (number == 168) {
            JSONObject value = (JSONObject) message.getValue();
            JSONObject data = value.optJSONObject("data");
            String text = data.optString("text");
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
// Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText(null, text);
// Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);
        }
        if (number == 169) {
            // Event 169 clears the WebView databases and two cache folders; deleteRecursive
            // removes each folder with its contents.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            //WebView 缓存文件
            File appCacheDir = new File(getExternalCacheDir().getAbsolutePath() + "/webcache");
            File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
            //删除webview 缓存目录
            if (webviewCacheDir.exists()) {
                deleteRecursive(webviewCacheDir);
            }
            //删除webview 缓存目录
            if (appCacheDir.exists()) {
                deleteRecursive(appCacheDir);
            }

        }
        if (number == 170) {
            JSONObject value = (JSONObject) message.getValue();
            String title = value.optString("title");
            String content = value.optString("content");
            String packageName = value.optString("package");
            CustomServiceManager.getInstance().getSessionInfo();
        }
        // Event 171 shows a system notification only while the app is in the background. The
        // value's "icon" is passed as the image url and its "id" as the last argument.
        if (number == 171) {
            JSONObject value = (JSONObject) message.getValue();
            String title = value.optString("title");
            String content = value.optString("msg");
            String url = value.optString("icon");
            String packageName = value.optString("id");
            Log.e("AABC ", "再来大哥1" + AppStateUtils.isInForeground(this));
            if (!AppStateUtils.isInForeground(this)) {
                QKNotification.show(this, getPackageName(), title, content, url, packageName);
            }
        }
        if (number == 186) {
            // 检查权限: only below Android 10, where the write needs it. From 10 on it no longer
            // governs this write (and from 13 on it is never granted), so the save goes ahead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Event 186 carries a JSON string with "type" and "src". Type "2" saves a video and
            // type "1" saves an image, either from a data URL or from a remote URL. Failures are
            // reported to the page as setMediaFail.
            String aa = (String) message.getValue();
            JSONObject params = null;
            try {
                params = new JSONObject(aa);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String type = params.optString("type");
            String src = params.optString("src");
            if ("2".equals(type)) {
                // The video is named after the "key" query parameter, so a src ending in
                // "?key=abc" is saved as abc.mp4.
                String key = UrlUtils.getQueryParam(src, "key");
                String fileName = key + ".mp4";
                if (TextUtils.isEmpty(src)) {
                    JSONObject params2 = new JSONObject();
                    try {
                        params2.put("action", "setMediaFail");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppCacheUtils.sendToJs(params2, CustomServiceManager.getInstance().getWebView(), this);
                    return;
                }
                downloadMedia(src, fileName);
            } else if ("1".equals(type)) {
                if (TextUtils.isEmpty(src)) {
                    JSONObject params2 = new JSONObject();
                    try {
                        params2.put("action", "setMediaFail");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppCacheUtils.sendToJs(params2, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
                    return;
                }
                if (src.startsWith("data:image/png;base64")) {
                    try {
                        // split(",")[1] is the base64 payload after "data:image/png;base64,".
                        // saveBase64ToFile does not make the folder, so it is made first.
                        getOrCreateDir(saveFolder);
                        BitmapUtils.saveBase64ToFile(src.split(",")[1], saveFolder, "qk_" + System.currentTimeMillis() + ".jpg");
                        JSONObject params2 = new JSONObject();
                        try {
                            params2.put("action", "setMediaSuccess");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        AppCacheUtils.sendToJs(params2, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
                    } catch (IOException e) {
                        JSONObject params2 = new JSONObject();
                        try {
                            params2.put("action", "setMediaFail");
                        } catch (Exception e2) {
                            e.printStackTrace();
                        }
                        AppCacheUtils.sendToJs(params2, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
                    }

                } else {
                    // For a remote image the saved file keeps the name that UrlUtils.getFileName
                    // takes from the URL. downloadFile rejects names that would resolve outside
                    // the save folder.
                    String fileName = UrlUtils.getFileName(src);
                    if (TextUtils.isEmpty(src)) {
                        JSONObject params2 = new JSONObject();
                        try {
                            params2.put("action", "setMediaFail");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AppCacheUtils.sendToJs(params2, CustomServiceManager.getInstance().getWebView(), this);
                        return;
                    }

                    downloadMedia(src, fileName);
                }

            }
        }

    }

    /**
     * EventBus BACKGROUND delivery runs on the posting thread when that is already a background
     * thread; otherwise it runs on one shared background thread. Anything that touches views here
     * is therefore wrapped in runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsg(ValuePair message) {
        int number = message.getNumber();
        Log.e("qk.cs", "onMsg " + number);
        if (number == 179) {
            // Shows one loading dialog for the whole batch, then handles each picked URI in order:
            // videos go to the UI thread through processVideo, and images are passed straight to
            // compressImage.
            List<Uri> uris = (List<Uri>) message.getValue();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.show(ChatActivity.this);
                }
            });
            for (Uri uri : uris) {
                Log.d("qk.cs", "onMsg " + uri);
                try {
                    if (MediaUtils.isVideo(this, uri)) {
                        Log.d("qk.cs", "处理视频 " + uri);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processVideo(ChatActivity.this, uri);
                            }
                        });

                    } else {
                        Log.d("qk.cs", "处理图片 " + uri);
                        compressImage(this, uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("qk.cs", " onMsg ex");
                }
            }
            // Queued on the UI thread after every processVideo runnable, so it runs once those
            // calls have returned. Work that they or compressImage started asynchronously may
            // still be running.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismiss();
                }
            });
        }
        // Event 183 sets the navigation bar colour from a, r, g and b channels of 0 to 255, and a
        // missing key counts as 0. For example a=255, r=239, g=239, b=244 gives 0xFFEFEFF4, the
        // colour set in setupWindow.
        if (number == 183) {
            String aa = (String) message.getValue();
            try {
                JSONObject jsonObject = new JSONObject(aa);
                int a = jsonObject.optInt("a");
                int r = jsonObject.optInt("r");
                int g = jsonObject.optInt("g");
                int b = jsonObject.optInt("b");
                int argb = Color.argb(a, r, g, b);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setNavigationBarColor(argb);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Event 184 alerts for a new message according to the ringer mode: silent does nothing,
        // vibrate mode vibrates for 500 ms, and normal mode vibrates and plays a sound. Setting
        // "stopVibration" or "stopVoice" to "1" turns that part off.
        if (number == 184) {
            String aa = (String) message.getValue();
            JSONObject params;
            try {
                params = new JSONObject(aa);

                //获取 铃声模式
                String data = params.optString("data");
                AudioManager mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = mAudioMgr.getRingerMode();
                boolean stopVibration = "1".equals(params.optString("stopVibration"));
                boolean stopVoice = "1".equals(params.optString("stopVoice"));
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    //静音模式
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    //震动模式
                    if (!stopVibration) {
                        // 震动
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(500);//设置震动时间

                    }
                } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    //正常模式
                    if (!stopVibration) {
                        // 震动
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(500);//设置震动时间
                    }
                    if (!stopVoice) {
                        int soundID = ResourceUtils.getRawId(this, data);
                        String packageName = getPackageName();
                        // 获取提示音资源的 Uri
                        Uri notification = Uri.parse("android.resource://" + packageName + "/" + soundID);
                        // 获取并播放提示音
                        Ringtone r = RingtoneManager.getRingtone(this, notification);
                        r.play();

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Event 185 shows the loading page and close button again. The null check skips this when
        // the views have not been bound.
        if (number == 185) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getLoadMoreImage(ChatActivity.this) != null) {
                        getLoadMoreImage(ChatActivity.this).setVisibility(View.VISIBLE);
                        getLoadPage(ChatActivity.this).setVisibility(View.VISIBLE);
                        getCloseContainer(ChatActivity.this).setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Only request codes 182 and 186 are handled, both with a toast. For 186 the toast appears
     * only when the first permission was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 182) {
            Toast.makeText(this, "插件内移除扫码功能", Toast.LENGTH_SHORT).show();
        }
        if (requestCode == 186) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "文件权限已被禁止,请在设置中打开", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // 递归删除文件夹及文件
    public void deleteRecursive(File fileOrDirectory) {
        // Deletes depth first: children go before their directory, because File.delete fails on a
        // directory that is not empty. A missing path is ignored.
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                fileOrDirectory.delete();
            } else if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }


    /**
     * Compresses one picked image with ImageCompressor and sends it to the page as a selectImage
     * action whose "path" array holds a single base64 string. Several picked images therefore
     * produce several separate messages.
     */
    public void compressImage(Activity activity, Uri originalUri) {
        top.zibin.luban.api.ImageCompressor.createCompat(this).load(originalUri).setCompressListener(new top.zibin.luban.OnCompressListener() {
            @Override
            public void onStart() {
                Log.d("qk.cs", "Luban onStart");
            }

            @Override
            public void onSuccess(File file) {
                Log.d("qk.cs", "    Luban onSuccess" + file.getAbsolutePath());
                // Glide's submit().get() blocks and may not be called on the main thread, so
                // decoding and encoding run on a new thread, and only the sendToJs call is posted
                // back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 使用Glide加载本地文件并获取Bitmap
                            Bitmap bitmap = Glide.with(ChatActivity.this)
                                    .asBitmap()
                                    .load(file.getAbsolutePath())
                                    .submit().get();
                            // 将bitmap转换为Base64编码的字符串
                            String base64Image = BitmapUtils.bitmapToBase64(bitmap, 1);
                            try {
                                Log.e("ChatActivity", "result 3");
                                // The result looks like
                                // {"action":"selectImage","params":{"type":<mediaType>,"path":[<base64>]}}.
                                JSONObject result = new JSONObject();
                                JSONArray array = new JSONArray();
                                array.put(base64Image);
                                JSONObject params = new JSONObject();
                                params.put("type", getMediaType(ChatActivity.this));
                                params.put("path", array);
                                Log.e("ChatActivity.params ", params.toString());
                                result.put("action", "selectImage");
                                result.put("params", params);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("ChatActivity", "result 4");
                                        AppCacheUtils.sendToJs(result, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("ChatActivity", "callJsFunc ex");
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            // 处理异常
                            e.printStackTrace();
                            Log.e("qk.cs", "Glide onError");
                        }
                    }


                }).start();

            }

            @Override
            public void onError(Throwable e) {
                // 处理错误
                e.printStackTrace();
                Log.e("qk.cs", "Luban onError");
            }
        }).launch();
    }

    /**
     * Sends a thumbnail first, then compresses the video and uploads the output to apiPath. The
     * same messageKey ties the thumbnail, the progress updates and the final success or failure
     * together on the page.
     */
    public void processVideo(Activity activity, Uri inputUri) {
        String ext = inputUri.toString().substring(inputUri.toString().length() - 4, inputUri.toString().length());
        Log.d("qk.cs", "doVideo file name: " + ext);
        // The key mixes those characters with the current time, so picking the same video twice
        // still gives two different message keys.
        String key = Md5Utils.md5(ext + System.currentTimeMillis());

        // Runs before compression starts, so the page can show the message at once with a preview
        // frame.
        sendVideoThumbnail(inputUri, key);

        VideoCompressor.compressVideo(activity, inputUri, ext + ".mp4", new VideoCompressor.CompressCallback() {
            long lastProgressTime = 0;

            @Override
            public void onCompleted(File outputFile) {
                Log.d("qk.cs", "压缩成功 ");

                callUploadVideo(ChatActivity.this, getApiPath(ChatActivity.this), outputFile, key, true);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Log.e("qk.cs", "compress err");
            }

            @Override
            public void onProgress(int progress) {
                Log.d("qk.cs", "进度: " + progress + "%");
                // The pattern "######0" prints a whole number with no grouping; progress 42 is
                // sent as "压缩中42%".
                NumberFormat numberFormat = new DecimalFormat("######0");
                JSONObject params = new JSONObject();
                try {
                    params.put("action", "uploadVideoRate");
                    JSONObject params2 = new JSONObject();
                    params2.put("messageKey", key);
                    params2.put("rate", "压缩中" + numberFormat.format(progress) + "%");
                    params.put("params", params2);
                    Log.d("QKCustomService", "onProgressUpdate:" + "压缩中" + numberFormat.format(progress) + "%");
                } catch (Exception e) {
                    Log.e("QKCustomService", "onProgressUpdate err");
                    e.printStackTrace();
                }
                AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);

            }
        });

    }

    /**
     * getFrameAtTime() with no arguments returns one representative frame. The retriever is
     * released in finally even when setDataSource throws, and that exception then propagates out
     * of this method.
     */
    private void sendVideoThumbnail(Uri inputUri, String key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(this, inputUri);
            bitmap = retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent as a sendVideo action with fileType "video" and the frame as base64 under "data".
        JSONObject params = new JSONObject();
        try {
            params.put("action", "sendVideo");
            JSONObject data = new JSONObject();
            data.put("messageKey", key);
            data.put("type", "sendImage");
            data.put("fileType", "video");
            data.put("data", BitmapUtils.bitmapToBase64(bitmap, 1));
            params.put("params", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), this);
    }

    /**
     * Uploads the compressed file. Progress is turned into uploadVideoRate messages, a response
     * with data.url becomes uploadVideoSuccess, and a failure becomes uploadVideoFail, all keyed
     * by messagekey.
     */
    private void uploadVideo(String api, File input, String messagekey, boolean delete) {
        Log.d("ChatActivity", "upLoadFile onProgress " + "messagekey： " + messagekey + " api " + api);
        uploadFile(api, input, new DownloadCallback() {
            long lastProgressUpdateTime = 0;

            @Override
            public void onProgress(long total, long remaining, boolean isDone) {
                // Sends at most one progress message every 500 ms, but always sends the final one
                // so the page sees completion.
                if (isDone || (System.currentTimeMillis() - lastProgressUpdateTime >= 500)) {
                    lastProgressUpdateTime = System.currentTimeMillis(); // 更新最后一次回调时间
                    NumberFormat numberFormat = new DecimalFormat("######0");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("action", "uploadVideoRate");
                        JSONObject params2 = new JSONObject();
                        params2.put("messageKey", messagekey);
                        params2.put("type", "sendImage");
                        // The label is read by name from string resources. The percentage is 100 -
                        // remaining*100/total, so 2,500,000 bytes left of 10,000,000 gives 75.
                        params2.put("rate", getResources().getString(getResources().getIdentifier("qk_cs_updating", "string", getPackageName())) + numberFormat.format(100.0 - remaining * 100.0 / total) + "%");
                        params.put("params", params2);
                    } catch (Exception e) {
                        Log.e("ChatActivity", "upLoadFile onProgress err");
                        e.printStackTrace();
                    }
                    AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);


                    // The compressed file is deleted after its last chunk has been read, when
                    // delete is true.
                    if (isDone && delete && input.exists()) {
                        input.delete();
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                JSONObject params = new JSONObject();
                try {
                    // A response without a "data" object makes data null. The next call then
                    // throws, the catch below handles it, and the page gets uploadVideoFail
                    // instead.
                    JSONObject responseJSON = new JSONObject(response);
                    JSONObject data = responseJSON.optJSONObject("data");
                    String url = data.optString("url");
                    params.put("action", "uploadVideoSuccess");
                    JSONObject params2 = new JSONObject();
                    params2.put("messageKey", messagekey);
                    params2.put("type", "sendImage");
                    params2.put("url", url);
                    params.put("params", params2);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(e);
                    return;
                }
                AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);

            }

            @Override
            public void onFailure(Exception e) {
                JSONObject params = new JSONObject();
                try {
                    params.put("action", "uploadVideoFail");
                    JSONObject params2 = new JSONObject();
                    params2.put("messageKey", messagekey);
                    params2.put("type", "sendImage");
                    params.put("params", params2);
                } catch (Exception e2) {
                    Log.e("QKCustomService", "onProgress onFailure");
                    e2.printStackTrace();
                }
                AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
            }
        });
    }


    /**
     * Downloads asynchronously with OkHttp, so every DownloadCallback method is called on an
     * OkHttp background thread. Progress is reported once per 2048-byte read.
     */
    public void downloadFile(String url, String dir, String fileName, DownloadCallback dcallback) {
        Request request = new Request.Builder().url(url).build();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                dcallback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                byte[] buffer = new byte[2048];
                InputStream is = null;
                FileOutputStream fos = null;
                int len;
                String savePath = getSavePath(ChatActivity.this, dir);
                Log.e(getTag(ChatActivity.this), "savePath " + savePath);
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(savePath, fileName);
                    String baseDir = new File(savePath).getCanonicalPath();
                    // The canonical path of the target must lie inside the canonical save folder,
                    // so a name like "../x" throws IOException and ends in onFailure instead of
                    // writing outside the folder.
                    if (!file.getCanonicalPath().startsWith(baseDir + File.separator)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    Log.e(getTag(ChatActivity.this), "savePath " + savePath + "total" + total);

                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        sum += len;
                        // done becomes true only when the bytes read equal contentLength. When the
                        // server sends no length, contentLength is -1, so done stays false.
                        dcallback.onProgress(total, total - sum, sum == total);

                    }
                    fos.flush();
                    dcallback.onSuccess("");
                } catch (Exception e) {
                    e.printStackTrace();
                    dcallback.onFailure(e);
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * mkdirs returns false both when the folder already exists and when it cannot be made, and
     * createNewFile is then tried. The absolute path is returned in every case.
     */
    private String getOrCreateDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + dirName);
        boolean mFolderStatus = dir.mkdirs();
        if (!mFolderStatus) {
            try {
                dir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dir.getAbsolutePath();
    }

    /**
     * Saves a file into saveFolder and reports its progress to the page as setMediaRate, then
     * reports setMediaSuccess or setMediaFail.
     */
    private void downloadMedia(String url, String fileName) {
        DecimalFormat numberFormat = new DecimalFormat("######0");
        // 下载文件并回传下载进度
        downloadFile(url, saveFolder, fileName, new DownloadCallback() {
            @Override
            public void onProgress(long total, long remaining, boolean done) {
                JSONObject params = new JSONObject();
                try {
                    params.put("action", "setMediaRate");
                    JSONObject params2 = new JSONObject();
                    // Unlike the video messages, no "%" is added; 512,000 bytes left of 2,048,000
                    // is sent as "下载75".
                    params2.put("rate", "下载" + numberFormat.format(100.0 - remaining * 100.0 / total));
                    params.put("params", params2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);

            }

            @Override
            public void onSuccess(String response) {
                JSONObject params = new JSONObject();
                try {
                    params.put("action", "setMediaSuccess");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);

            }

            @Override
            public void onFailure(Exception e) {
                JSONObject params = new JSONObject();
                try {
                    params.put("action", "setMediaFail");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);

            }
        });

    }


    /**
     * Shared by downloads and uploads. onProgress receives the total size, the bytes still to go,
     * and whether the transfer has finished.
     */
    interface DownloadCallback {
        void onProgress(long total, long remaining, boolean done);

        void onSuccess(String result);

        void onFailure(Exception e);

    }

    /**
     * Posts the file as one chunk of a multipart form. The fields are fileType "video", chunk "0",
     * chunks "1" and a timestamped fileName, and the file itself goes in the part named
     * "selectImage".
     */
    private void uploadFile(String url, File file, DownloadCallback dcallback) {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("fileType", "video");
        builder.addFormDataPart("chunk", "0");
        builder.addFormDataPart("chunks", "1");
        String fileName = file.getName();
        // For example "abc_quick_copy_.mp4" becomes "abc.mp4", and the fileName field is then sent
        // as "abc.mp4_<millis>".
        fileName = fileName.replace("_quick_copy_", "");
        builder.addFormDataPart("fileName", fileName + "_" + System.currentTimeMillis());
        // A custom body is used so the file is streamed in 4096-byte reads and each read can be
        // reported as progress.
        RequestBody fileBody = new RequestBody() {
            @Override
            public long contentLength() {
                return file.length();
            }

            @Nullable
            @Override
            public MediaType contentType() {
                return MultipartBody.FORM;
            }

            @Override
            public void writeTo(@NonNull BufferedSink sink) {
                try (Source source = Okio.source(file)) {
                    Buffer buffer = new Buffer();
                    long uploaded = 0;
                    long total = contentLength();
                    long remaining = total;
                    // source.read moves at most 4096 bytes into the buffer, and sink.write empties
                    // it again. remaining is lowered only after the callback, which is therefore
                    // given the post-read value; a 10,000-byte file reports 5904, 1808 and then 0
                    // with done set.
                    while ((uploaded = source.read(buffer, 4096)) != -1) {
                        sink.write(buffer, uploaded);
                        dcallback.onProgress(contentLength(), remaining - uploaded, remaining - uploaded == 0);
                        remaining -= uploaded;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        builder.addFormDataPart("selectImage", fileName, fileBody);
        RequestBody requestBody = builder.build();

        Request request = new Request.Builder().url(url).post(requestBody).build();

        // Both outcomes are called back on an OkHttp thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // handle failure
                Log.e(getTag(ChatActivity.this), "onFailure " + e.getMessage());
                if (dcallback != null) {
                    dcallback.onFailure(e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is passed to onSuccess whatever the HTTP status is, so an error
                // response also reaches uploadVideo's onSuccess, which turns a body without "data"
                // into a failure.
                byte[] bytes = response.body().bytes();
                String result = new String(bytes, "UTF-8");
                Log.e(getTag(ChatActivity.this), result);
                if (dcallback != null) {
                    dcallback.onSuccess(new String(bytes, "UTF-8"));
                }
            }
        });

    }


    /**
     * Inner class tied to this activity. On every connectivity broadcast it tells the page whether
     * an active network is available.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取当前活动的网络
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // No active network gives null, which counts as disconnected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // 检查网络是否可用
            boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
            JSONObject params = new JSONObject();
            try {
                if (isConnected) {

                    params.put("action", "networdenable");
                } else {
                    params.put("action", "networkdisable");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppCacheUtils.sendToJs(params, CustomServiceManager.getInstance().getWebView(), ChatActivity.this);
        }
    }


    /**
     * Shows the error page when there is no network and the loading page while the chat is not yet
     * loaded. It loads CustomServiceManager.lastUrl only when the shared WebView has not finished
     * a page, so a page that has already loaded is reused without reloading.
     */
    public void loadChatUrl() {
        boolean networkAvailable = BitmapUtils.isNetworkAvailable(this);
        if (networkAvailable) {
            errorPage.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
            errorPage.setVisibility(View.VISIBLE);
        }

        Log.e(tag, "isLoaded " + pageLoaded);
        if (!pageLoaded) {
            loadPage.setVisibility(View.VISIBLE);
        }
        Log.e("Chat URL", CustomServiceManager.lastUrl);
        Log.e("Chat URL isLoad ", " " + CustomServiceManager.getInstance().pageFinished);
        if (!CustomServiceManager.getInstance().pageFinished) {
            CustomServiceManager.getInstance().getWebView().loadUrl(CustomServiceManager.lastUrl);
            loadPage.setVisibility(View.VISIBLE);
            closeContainer.setVisibility(View.VISIBLE);
        } else {
            loadPage.setVisibility(View.GONE);
            closeContainer.setVisibility(View.GONE);
        }
        // 开始计时，30秒后检查页面加载状态
        handler.removeCallbacksAndMessages(null);
        // Any earlier check is removed first, so calling this again, for example from reconnect,
        // restarts the 30-second window instead of adding a second check.
        handler.sendEmptyMessageDelayed(1, 30 * 1000);

    }

    /**
     * Clears the static loaded flag so the loading state is shown again and the next 30-second
     * check shows the error page unless event 161 arrives first.
     */
    private void reconnect() {
        errorPage.setVisibility(View.GONE);
        pageLoaded = false;
        try {
            if (reloadTimer != null) {
                reloadTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The WebView is reloaded here only if CustomServiceManager reports that its page has not
        // finished.
        loadChatUrl();
    }


    /**
     * Lets the content extend under a transparent status bar with dark status bar icons and a
     * light grey navigation bar. The padding from the insets listener in initViews keeps the
     * content above the navigation bar.
     */
    public void setupWindow() {
        //取消全屏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        Window window = getWindow();
//        android 全面屏简单处理
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Without this flag the window ignores the status bar and navigation bar colours set
        // below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        getWindow().setNavigationBarColor(Color.parseColor("#EFEFF4"));
        window.setStatusBarColor(Color.TRANSPARENT);
        // 清除默认的半透明状态栏效果
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Display cutout mode exists only from Android 9 (API 28). Short-edges mode lets the
        // layout extend into a notch on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

    }

}
