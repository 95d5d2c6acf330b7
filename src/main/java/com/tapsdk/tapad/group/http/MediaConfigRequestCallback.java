/*
 * Turns OkHttp callback results into calls on one of two listener interfaces. Each constructor
 * sets exactly one of the two fields, and `onResponse` and `onFailure` route to whichever is set.
 * A 2xx response with a body is parsed into a `MediaConfigResponse` or `LuaScriptResponse`
 * protobuf and passed to `onSuccess`. A non-2xx code becomes a `ServerException` carrying the HTTP
 * code. Read, parse and transport errors are reported with code -1.
 */
package com.tapsdk.tapad.group.http;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.exceptions.ServerException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MediaConfigRequestCallback implements Callback {

    private MediaConfigListener listener;
    private LuaConfigListener luaListener;

    public MediaConfigRequestCallback(LuaConfigListener listener) {
        this.luaListener = listener;
    }

    public MediaConfigRequestCallback(MediaConfigListener listener) {
        this.listener = listener;
    }

    /**
     * `isSuccessful` is true only for codes 200–299. Unlike the media path, an empty body is not
     * rejected; parsing zero bytes yields a default `LuaScriptResponse`, which is then passed to
     * `onSuccess`.
     */
    private void onLuaResponse(Call call, Response response) {
        try {
            if (response.isSuccessful() && response.body() != null) {
                DirichletSdk.LuaScriptResponse responseData = DirichletSdk.LuaScriptResponse.parseFrom(response.body().bytes());
                luaListener.onSuccess(responseData);
            } else {
                luaListener.onFail(new ServerException(response.code(), response.message(), ""), response.code(), response.message());
            }
        } catch (Exception e) {
            // This also catches exceptions thrown from `luaListener.onSuccess`, so a listener that
            // throws is then called again through `onFail` with code -1.
            luaListener.onFail(e, -1, e.getMessage());
        } finally {
            if (response != null && response.body() != null)
                response.body().close();
        }
    }

    private void onMediaResponse(Call call, Response response) {
        byte[] data;
        try {
            if (response.isSuccessful() && response.body() != null) {
                data = response.body().bytes();
                // A zero-length 2xx body is reported through `onFail` with the real HTTP code
                // (e.g. 200). The `return` still runs the `finally` block, so the body is closed.
                if (data == null || data.length==0) {
                    listener.onFail(new ServerException(response.code(), "empty response body", ""), response.code(), "empty response body");
                    return;
                }

                DirichletSdk.MediaConfigResponse responseData = DirichletSdk.MediaConfigResponse.parseFrom(data);
                listener.onSuccess(responseData);
            } else {
                listener.onFail(new ServerException(response.code(), response.message(), ""), response.code(), response.message());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As on the Lua path, an exception thrown by `listener.onSuccess` lands here, so one
            // response can reach both `onSuccess` and `onFail`. `e.getMessage()` may be null.
            listener.onFail(e, -1, e.getMessage());
        } finally {
            if (response != null && response.body() != null)
                response.body().close();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Receives transport errors and any `IOException` thrown by interceptors, such as the
        // "encrypt fail:" and "No encryption strategy" errors. The media listener is checked
        // first.
        if (null != listener) {
            listener.onFail(e, -1, e.getMessage());
        } else if (null != luaListener) {
            luaListener.onFail(e, -1, e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // These two checks are independent rather than else-if. Since each constructor sets only
        // one field, at most one branch runs.
        if (null != listener) {
            onMediaResponse(call, response);
        }
        if (null != luaListener) {
            onLuaResponse(call, response);
        }
    }

    public interface MediaConfigListener {
        void onSuccess(@NonNull DirichletSdk.MediaConfigResponse configData);

        void onFail(Exception exception, int code, String message);
    }

    public interface LuaConfigListener {
        void onSuccess(@NonNull DirichletSdk.LuaScriptResponse configData);

        void onFail(Exception exception, int code, String message);
    }
}
