package com.cocos.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.standin.TapAdServerStandIn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * The host launcher: it plays the Cocos engine's part and no more. It starts AppActivity under
 * Robolectric, then reads one call a line from standard input as the game's JS makes them
 * ({@code com/sdk/TapSdk showGameToast "hello"}: class with slashes, method, arguments as JSON
 * literals), makes each call on the game thread, and prints what it returns and each script that
 * reached {@code CocosJavascriptJavaBridge.evalString}. Host commands: {@code tap TEXT},
 * {@code back}, {@code wait MS}, {@code screenshot FILE.png}, and {@code page NAME METHOD ARGS...}
 * (the page's part: calls METHOD of the JavaScript interface NAME of the front window's WebView).
 * Activities that the app starts are started and shown; those that finish are destroyed; scripts
 * run in a WebView are printed ({@code web: ...}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.WebScripts.class)
public class Host {
    private static final PrintStream out = System.out;
    private static final List<String> webScripts = new ArrayList<>();
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private AppActivity activity;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Host.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = out;
        started.add(Robolectric.buildActivity(AppActivity.class).setup());
        activity = (AppActivity) started.get(0).get();
        // The device's storage: room for downloads in the app's external cache (Robolectric's StatFs reports none).
        org.robolectric.shadows.ShadowStatFs.registerStats(activity.getExternalCacheDir(), 100000, 100000, 100000);
        out.println("started " + activity.getClass().getName());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if (TapAdServerStandIn.last != null) {
                line = line.replace("$TAPADN", TapAdServerStandIn.last.baseUrl);
            }
            try {
                command(line);
            } catch (Throwable t) {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                out.println("error: " + cause);
            }
            settle();
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                View view = findText(frontWindow(), rest);
                if (view == null) {
                    throw new IllegalStateException("no view shows " + rest);
                }
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            case "back":
                View front = frontWindow();
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "installed":
                // the system has installed a package
                activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + rest.trim())));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest.trim())));
                break;
            case "screenshot":
                screenshot(rest.trim());
                break;
            case "page":
                page(rest);
                break;
            case "link":
                // the user taps a download link of the page in front
                WebView web = findWebView(frontWindow());
                ((ShadowWebView) Shadow.extract(web)).getDownloadListener().onDownloadStart(rest.trim(), "", "",
                        "application/vnd.android.package-archive", -1);
                break;
            case "engine":
                engine(rest);
                break;
            case "notification":
                notification(rest.trim());
                break;
            case "pick":
                pick(rest.trim().split("\\s+"));
                break;
            case "grant":
                // the user allows a runtime permission
                shadowOf(activity.getApplication()).grantPermissions(rest.trim());
                break;
            case "background":
            case "foreground":
                // the user leaves the app or comes back to it: the importance of its process
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                        activity.getPackageName(), android.os.Process.myPid(), new String[]{activity.getPackageName()});
                process.importance = parts[0].equals("background") ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(List.of(process));
                break;
            default:
                call(parts[0].replace('/', '.'), rest);
        }
    }

    /** Calls a method as the engine's JS bridge does: on the game thread, arguments from JSON literals. */
    private void call(String line, String rest) throws Exception {
        // Unlike Cocos's jsb.reflection.callStaticMethod, which takes a JNI signature and calls
        // only static methods, this picks a method by name and argument count alone. When
        // overloads tie, the last one getMethods lists wins. For a non-static method it makes one
        // instance per class with the no-argument constructor and reuses it.
        String[] names = (line + " " + rest).trim().split("\\s+", 3);
        Class<?> cls = Class.forName(names[0]);
        List<Object> args = parseArgs(names.length > 2 ? names[2] : "");
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(names[1]) && m.getParameterCount() == args.size()) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(names[0] + "." + names[1] + " with " + args.size() + " arguments");
        }
        Object[] values = convertAll(args, method);
        Object target = Modifier.isStatic(method.getModifiers()) ? null
                : instances.computeIfAbsent(cls, this::newInstance);
        Method chosen = method;
        FutureTask<Object> task = new FutureTask<>(() -> chosen.invoke(target, values));
        CocosHelper.runOnGameThread(task);
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Object value = task.get();
        if (method.getReturnType() != void.class) {
            out.println("= " + value);
        }
    }

    /** Calls a method of the TapADN runtime's host (HostAPIImpl) as its engine does, arguments from JSON literals. */
    private void engine(String rest) throws Exception {
        String[] names = rest.trim().split("\\s+", 2);
        java.lang.reflect.Field field = DirichletRuntime.class.getDeclaredField("mHostAPI");
        field.setAccessible(true);
        Object host = field.get(DirichletRuntime.getInstance());
        if (host == null) {
            throw new IllegalStateException("the runtime has no host yet (a TapADN reward load makes it)");
        }
        List<Object> args = parseArgs(names.length > 1 ? names[1] : "");
        for (Method m : host.getClass().getMethods()) {
            if (m.getName().equals(names[0]) && m.getParameterCount() == args.size()) {
                out.println("= " + m.invoke(host, convertAll(args, m)));
                return;
            }
        }
        throw new NoSuchMethodException("HostAPIImpl." + names[0] + " with " + args.size() + " arguments");
    }

    /**
     * Without text, prints what each notification shows; with "dismiss", swipes the latest away; else taps the
     * latest one's button that shows the text.
     */
    private void notification(String text) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) {
            throw new IllegalStateException("no notification");
        }
        Notification latest = all.get(all.size() - 1);
        if (text.isEmpty()) {
            for (Notification n : all) {
                StringBuilder shows = new StringBuilder("notification:");
                texts(shows(n).apply(activity, null), shows);
                out.println(shows);
            }
        } else if (text.equals("dismiss")) {
            if (latest.deleteIntent == null) {
                throw new IllegalStateException("the notification can't be swiped away");
            }
            latest.deleteIntent.send();
        } else {
            View button = findText(shows(latest).apply(activity, null), text);
            if (button == null) {
                throw new IllegalStateException("the notification shows no " + text);
            }
            button.performClick();
        }
    }

    /** The notification's own view, or the one the system builds from its title and text. */
    private RemoteViews shows(Notification n) {
        return n.contentView != null ? n.contentView : Notification.Builder.recoverBuilder(activity, n).createContentView();
    }

    private static void texts(View view, StringBuilder shows) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shows.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shows);
            }
        }
    }

    /**
     * The system photo picker's answer to the pending request for a result (of the front activity): the files as
     * content Uris that give their MIME type, in a ClipData.
     */
    private void pick(String[] files) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException("no activity waits for a result");
        }
        if (Picked.types.isEmpty()) {
            Robolectric.setupContentProvider(Picked.class, "media");
        }
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (String file : files) {
            Uri uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/"
                    + (1000000001 + Picked.types.size()));
            String type = URLConnection.guessContentTypeFromName(file);
            Picked.types.put(uri, type);
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            if (String.valueOf(type).startsWith("video/")) {
                // the system's video decoder: a placeholder first frame (Robolectric decodes no video)
                ShadowMediaMetadataRetriever.addFrame(activity, uri, 1, Bitmap.createBitmap(new int[]{Color.GRAY}, 1, 1, Bitmap.Config.ARGB_8888));
            }
            if (data.getClipData() == null) {
                data.setClipData(new ClipData("picked", new String[]{"image/*", "video/*"}, new ClipData.Item(uri)));
            } else {
                data.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        Activity front = started.get(started.size() - 1).get();
        shadowOf(front).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** The media provider's part for the picked files: their MIME type, from their name (their content is registered). */
    public static class Picked extends ContentProvider {
        static final Map<Uri, String> types = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(uri);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Calls a method of the front WebView's JavaScript interface as the page's script does, off the UI thread. */
    private void page(String rest) throws Exception {
        String[] names = rest.trim().split("\\s+", 3);
        WebView web = findWebView(frontWindow());
        Object bridge = web == null ? null : ((ShadowWebView) Shadow.extract(web)).getJavascriptInterface(names[0]);
        if (bridge == null) {
            throw new IllegalStateException("no WebView in front holds " + names[0]);
        }
        List<Object> args = parseArgs(names.length > 2 ? names[2] : "");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(names[1]) && m.getParameterCount() == args.size()
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = convertAll(args, m);
                FutureTask<Object> task = new FutureTask<>(() -> m.invoke(bridge, values));
                Thread thread = new Thread(task, "JavaBridge");
                thread.start();
                thread.join();
                task.get();
                return;
            }
        }
        throw new NoSuchMethodException(names[0] + "." + names[1] + " with " + args.size() + " arguments");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Records the scripts that the app runs in a WebView. */
    @Implements(WebView.class)
    public static class WebScripts extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (webScripts) {
                webScripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    private TapAdServerStandIn server;
    private int pingsSeen;
    private int apkRequestsSeen;

    /** Prints what reached the TapADN server stand-in since the last look: monitor pings and APK requests. */
    private boolean serverLog() {
        TapAdServerStandIn last = TapAdServerStandIn.last;
        if (last != server) {
            server = last;
            pingsSeen = 0;
            apkRequestsSeen = 0;
        }
        if (server == null) {
            return false;
        }
        int before = pingsSeen + apkRequestsSeen;
        for (; pingsSeen < server.pings.size(); pingsSeen++) {
            out.println("tapadn server: " + server.pings.get(pingsSeen));
        }
        for (; apkRequestsSeen < server.apkRequests.size(); apkRequestsSeen++) {
            out.println("tapadn server: APK requested " + server.apkRequests.get(apkRequestsSeen));
        }
        return pingsSeen + apkRequestsSeen != before;
    }

    /** Starts the activities that the app asked for; destroys those that finished. */
    private boolean activities() {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            changed = true;
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                started.add(Robolectric.buildActivity(cls, intent).setup());
                out.println("started " + cls.getName());
            } catch (RuntimeException | ClassNotFoundException e) {
                out.println("intent: " + intent);
            }
        }
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing()) {
                started.remove(controller);
                controller.pause().stop().destroy();
                out.println("finished " + controller.get().getClass().getName());
                changed = true;
            }
        }
        return changed;
    }

    private Object newInstance(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The arguments of a line: JSON literals one after another. */
    private static List<Object> parseArgs(String text) throws JSONException {
        List<Object> args = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(text);
        while (tokener.more()) {
            args.add(tokener.nextValue());
        }
        return args;
    }

    private static Object[] convertAll(List<Object> args, Method method) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), method.getParameterTypes()[i]);
        }
        return values;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        if (type == String.class && value != null) {
            return value.toString();
        }
        return value;
    }

    /** Lets the main looper and the game thread run until both are quiet, then prints the scripts. */
    private void settle() throws InterruptedException {
        Looper game = CocosHelper.getGameHandler().getLooper();
        for (int quiet = 0; quiet < 4; ) {
            shadowOf(game).idle();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = CocosJavascriptJavaBridge.drain();
            for (String script : scripts) {
                out.println("js: " + script);
            }
            List<String> web;
            synchronized (webScripts) {
                web = new ArrayList<>(webScripts);
                webScripts.clear();
            }
            for (String script : web) {
                if (script.startsWith("javascript:onNativeCallback('")) {
                    // the chat's message to its page, as the page reads it (JSON sent in base64)
                    script = "onNativeCallback " + new String(java.util.Base64.getDecoder().decode(
                            script.substring(29, script.lastIndexOf('\''))), StandardCharsets.UTF_8);
                }
                out.println("web: " + (script.length() > 200 ? script.substring(0, 200) + "...(" + script.length() + " chars)" : script));
            }
            boolean changed = activities() | serverLog();
            quiet = scripts.isEmpty() && web.isEmpty() && !changed && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() throws ReflectiveOperationException {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>();
        for (View view : (List<View>) views.get(instance)) {
            if (view.isShown()) {
                all.add(view);
            }
        }
        return all;
    }

    private View frontWindow() throws ReflectiveOperationException {
        List<View> all = windows();
        return all.isEmpty() ? activity.getWindow().getDecorView() : all.get(all.size() - 1);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws every shown window where it stands on the screen, the front one last. */
    private void screenshot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        View root = decor.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("screenshot " + file);
    }
}
