/*
 * Robolectric tests of the customer-service chat. Before each test, the game activity hands a
 * service bean to CustomServiceManager, opens the chat, and ChatActivity is built from the intent
 * that call recorded. Tests act as the page through the JsBridge registered on the manager's
 * WebView, calling it from a separate thread and then idling the main looper. Replies to the page
 * are read from the last script the WebView evaluated, as base64 JSON. Uploads go to a loopback
 * HTTP server that each test stops in finally.
 */
package com.qk.plugin.customservice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import app.chat.CustomServiceManager;

import com.cocos.game.AppActivity;
import com.qk.plugin.customservice.CustomServiceBean;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import sdk.bridge.JsBridge;
import sdk.util.Md5Utils;
import sdk.util.SdkReflection;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private AppActivity game;
    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;
    private JsBridge page;

    /** Opens the chat the way TapSdk.openConversation does, and starts the screen it asks for. */
    @Before
    public void openChat() throws Exception {
        // pageLoaded is a static flag on ChatActivity; resetting it through reflection keeps one
        // test's pageLoaded call from hiding the loading page in the next.
        java.lang.reflect.Field loaded = ChatActivity.class.getDeclaredField("pageLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        CustomServiceManager.lastUrl = "";
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        CustomServiceBean bean = new CustomServiceBean();
        bean.T("客服");
        bean.setChannelCode("taptap");
        bean.L("r");
        bean.K("d");
        bean.I(Color.BLACK);
        bean.setTitle("客服中心");
        // The test on the signed URL expects this same generated id to appear as uid in the query.
        bean.setCustomUid(SdkReflection.generateRandomId());
        bean.setPlatform("android");
        bean.setProductCode("YOUR_CUSTOM_SERVICE_KEY");
        CustomServiceManager.getInstance().setServiceBean(bean);
        CustomServiceManager.getInstance().openChat(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        controller = Robolectric.buildActivity(ChatActivity.class, started).setup();
        chat = controller.get();
        page = (JsBridge) shadowOf(CustomServiceManager.getInstance().getWebView()).getJavascriptInterface("JObject");
    }

    @After
    public void closeChat() {
        // Runs after every test; in the reopen test, controller by then refers to the second
        // ChatActivity, so the first one is not destroyed twice.
        controller.pause().stop().destroy();
    }

    /** Calls the page's interface as the page's script does: from a thread of its own. */
    private void call(Runnable script) throws InterruptedException {
        // A separate thread matches how the WebView calls interface methods off the main thread;
        // join waits for the call, and idle then runs whatever it posted to the main looper.
        Thread thread = new Thread(script);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String name) {
        // Looks the id up by resource name in the chat's package; an unknown name gives 0, and
        // findViewById then returns null.
        return chat.findViewById(chat.getResources().getIdentifier(name, "id", chat.getPackageName()));
    }

    /** The JSON handed to the page's onNativeCallback, waiting up to 10 s for background work. */
    private JSONObject nativeCallback() throws Exception {
        ShadowWebView web = shadowOf(CustomServiceManager.getInstance().getWebView());
        // Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each round;
        // the loop stops as soon as any script has been evaluated.
        for (int i = 0; i < 1000 && web.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String script = web.getLastEvaluatedJavascript();
        // Takes the text between the first and the last single quote, so fn('ABC') yields ABC,
        // then base64-decodes it and parses it as UTF-8 JSON.
        String base64 = script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''));
        return new JSONObject(new String(Base64.decode(base64, Base64.NO_WRAP), "UTF-8"));
    }

    @Test
    public void opensOnTheSignedUrlWithLoadingPageThenErrorPageAfterTimeout() {
        String url = shadowOf(CustomServiceManager.getInstance().getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/service/im?channelCode=taptap&"));
        // The query is everything between '?' and "&sign=": for ?channelCode=taptap&uid=U&sign=S
        // it is channelCode=taptap&uid=U.
        String query = url.substring(url.indexOf('?') + 1, url.indexOf("&sign="));
        assertTrue(url.contains("&uid=" + SdkReflection.generateRandomId() + "&sign="));
        // The sign is the MD5 of that query with "&" and the signing secret appended, so any
        // change to parameter order or encoding changes it.
        assertTrue(url.endsWith("&sign=" + Md5Utils.md5(query + "&YOUR_SIGN_SECRET")));
        assertEquals(View.VISIBLE, view("load_page").getVisibility());
        assertEquals(View.GONE, view("error_page").getVisibility());
        // With no pageLoaded call, moving the main looper clock 30 s ahead lets the load timeout
        // fire and show the error page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, view("error_page").getVisibility());
    }

    @Test
    public void queryValueWithSpacesAmpersandAndPlusReachesTheServerIntact() {
        CustomServiceBean bean = CustomServiceManager.getInstance().getServiceBean();
        // An unescaped & would end the value, and getQueryParameter reads an unescaped + as a
        // space, so the value comes back intact only when buildUrl percent-encodes these
        // characters.
        bean.setTitle("常见问题 & 反馈+");
        CustomServiceManager.getInstance().buildUrl(game, bean);
        assertEquals("常见问题 & 反馈+", Uri.parse(CustomServiceManager.lastUrl).getQueryParameter("title"));
    }

    @Test
    public void pageLoadedInTimeHidesLoadingAndKeepsErrorPageAway() throws Exception {
        // The page reports its load first, so the 30 s that follow must not bring up the error
        // page.
        call(page::pageLoaded);
        assertEquals(View.GONE, view("load_page").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, view("error_page").getVisibility());
    }

    @Test
    public void closeFinishesTheChat() throws Exception {
        call(page::close);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void chatReopensOnANewWebViewAfterTheOldOneWasDestroyed() throws Exception {
        // Destroys the chat and the manager's WebView, then opens again; the new WebView must load
        // exactly the URL the manager last built.
        controller.pause().stop().destroy();
        CustomServiceManager.getInstance().destroyWebView(game);
        CustomServiceManager.getInstance().openChat(game);
        controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        String url = shadowOf(CustomServiceManager.getInstance().getWebView()).getLastLoadedUrl();
        assertEquals(CustomServiceManager.lastUrl, url);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        // copy takes JSON text, and its data.text field is what lands on the clipboard.
        call(() -> page.copy("{\"data\":{\"text\":\"order 42\"}}"));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("order 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void messageInTheBackgroundShowsANotification() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                chat.getPackageName(), 1, new String[0]);
        // A cached importance makes the app's process read as not in the foreground, the case
        // where a message raises a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        call(() -> page.showNotification("{\"title\":\"客服\",\"msg\":\"hi\",\"icon\":\"\",\"id\":\"7\"}"));
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("hi", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWhileTheChatIsInFrontShowsNoNotification() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Putting ChatActivity at the top of a task marks the chat as open, so no notification is
        // expected.
        task.topActivity = chat.getComponentName();
        ActivityManager am = (ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        call(() -> page.showNotification("{\"title\":\"客服\",\"msg\":\"hi\",\"icon\":\"\",\"id\":\"7\"}"));
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void navigationBarTakesThePagesColour() throws Exception {
        // The page sends a, r, g and b as separate numbers, which combine through Color.argb: 255,
        // 239, 239, 244 gives 0xFFEFEFF4.
        call(() -> page.setNavigationBarColor("{\"a\":255,\"r\":239,\"g\":239,\"b\":244}"));
        assertEquals(Color.argb(255, 239, 239, 244), chat.getWindow().getNavigationBarColor());
    }

    @Test
    public void pickedImageGoesBackToThePageCompressed() throws Exception {
        // An image request must open the system photo picker; no test server listens on port 1.
        call(() -> page.selectMedia("{\"type\":\"image\",\"api\":\"http://127.0.0.1:1/up\"}"));
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // A 64 by 48 PNG written to the cache is returned to the chat as the picker's result, as a
        // file URI.
        File picked = new File(chat.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject reply = nativeCallback();
        assertEquals("selectImage", reply.getString("action"));
        assertEquals("image", reply.getJSONObject("params").getString("type"));
        assertEquals(1, reply.getJSONObject("params").getJSONArray("path").length());
    }

    /** A loopback upload server that answers every request to /up with the status and body. */
    private static HttpServer uploadServer(int status, String reply) throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", exchange -> {
            // Drains the uploaded body before replying with the given status and a body of known
            // length.
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void pickedVideoIsCompressedWithPercentProgressThenUploaded() throws Exception {
        HttpServer server = uploadServer(200, "{\"data\":{\"url\":\"http://127.0.0.1/v.mp4\"}}");
        try {
            String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
            call(() -> page.selectMedia("{\"type\":\"video\",\"api\":\"" + api + "\"}"));
            File video = new File(chat.getCacheDir(), "clip.mp4");
            // 20,000 zero bytes make up the file, and the metadata shadow supplies a single frame
            // at time 1 for its URI.
            Files.write(video.toPath(), new byte[20_000]);
            Uri uri = Uri.fromFile(video);
            ShadowMediaMetadataRetriever.addFrame(chat, uri, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            // processVideo is called directly with the file URI, so no picker result is needed.
            chat.processVideo(chat, uri);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // After 200 ms of looper time, the first progress message carries the 10 percent rate
            // text.
            assertEquals("压缩中10%", nativeCallback().getJSONObject("params").getString("rate"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            JSONObject reply = nativeCallback();
            // The last evaluated script may still be a progress message, so the test polls up to
            // 500 times at 10 ms, about 5 s, until the success action arrives.
            for (int i = 0; i < 500 && !"uploadVideoSuccess".equals(reply.getString("action")); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                reply = nativeCallback();
            }
            assertEquals("http://127.0.0.1/v.mp4", reply.getJSONObject("params").getString("url"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void videoUploadTheServerRefusesEndsInAFailure() throws Exception {
        HttpServer server = uploadServer(500, "{\"code\":500,\"msg\":\"upload failed\"}");
        try {
            File video = new File(chat.getCacheDir(), "clip.mp4");
            Files.write(video.toPath(), new byte[20_000]);
            // Calls the upload directly with message key k1; the server's 500 status must end in
            // uploadVideoFail carrying k1 back to the page.
            ChatActivity.callUploadVideo(chat, "http://127.0.0.1:" + server.getAddress().getPort() + "/up", video, "k1", false);
            JSONObject reply = nativeCallback();
            for (int i = 0; i < 500 && !"uploadVideoFail".equals(reply.optString("action")); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                reply = nativeCallback();
            }
            assertEquals("uploadVideoFail", reply.getString("action"));
            assertEquals("k1", reply.getJSONObject("params").getString("messageKey"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void inlineImageIsSavedToStorage() throws Exception {
        // With the legacy write permission granted, the type 1 data URL must be written as exactly
        // one file under customsdk in external storage.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        call(() -> page.saveMedia("{\"type\":\"1\",\"src\":\"data:image/png;base64," + png + "\"}"));
        assertEquals("setMediaSuccess", nativeCallback().getString("action"));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "customsdk").listFiles();
        assertEquals(1, saved.length);
    }

    @Test
    public void inlineImageIsSavedWithoutTheLegacyStoragePermissionOnCurrentAndroid() throws Exception {
        // The same save runs with no permission granted and must still succeed and leave one file
        // in customsdk.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        call(() -> page.saveMedia("{\"type\":\"1\",\"src\":\"data:image/png;base64," + png + "\"}"));
        assertEquals("setMediaSuccess", nativeCallback().getString("action"));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "customsdk").listFiles().length);
    }
}
