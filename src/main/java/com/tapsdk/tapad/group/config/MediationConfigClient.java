/*
 * Sends the two config exchanges: media config at init, and space config when a space's code bits
 * are needed. Both go through one shared OkHttp client, copied into two variants that differ only
 * in their sealing interceptor. Both calls are enqueued and run on OkHttp's threads. Results and
 * errors are posted through a main-looper Handler, so callers receive them on the main thread. The
 * media id given at construction goes into every request.
 */
package com.tapsdk.tapad.group.config;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.MessageLite;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.HttpClientHolder;
import com.tapsdk.tapad.SessionToken;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.MediaConfigEncryptionInterceptor;
import com.tapsdk.tapad.group.http.MediaConfigRequestCallback;
import com.tapsdk.tapad.group.http.SpaceConfigEncryptionInterceptor;
import com.tapsdk.tapad.group.http.exceptions.ServerException;
import com.tapsdk.tapad.group.http.infos.AppInfo;
import com.tapsdk.tapad.group.http.infos.DeviceInfo;
import com.tapsdk.tapad.group.model.AdCodeBitConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the mediation config server (at the address of the setting {@link #SERVER_SETTING}) which
 * networks serve this media and which code bits serve a space, in waterfall order: protobuf
 * requests that the config interceptors seal in the envelope of the media key's first half
 * ({@link SessionToken}), protobuf answers. Answers reach their listeners on the main thread.
 */
public class MediationConfigClient {
    public static final String SERVER_SETTING = "dirichlet.configUrl";
    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

    /**
     * Read once, when the client is constructed; each request URL is this value followed by the
     * path.
     */
    private final String baseUrl = System.getProperty(SERVER_SETTING, "");
    private final long mediaId;
    private final OkHttpClient mediaClient;
    private final OkHttpClient spaceClient;
    /**
     * Bound to the main looper, which can be fetched from any thread, so the client itself may be
     * built off the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public MediationConfigClient(DirichletAdConfig config) {
        mediaId = config.mMediaId;
        // Precondition: the media key has at least 32 characters, or substring throws
        // StringIndexOutOfBoundsException.
        SessionToken token = new SessionToken(config.mMediaId, config.mMediaKey.substring(0, 32), "1");
        OkHttpClient base = HttpClientHolder.getInstance().client;
        // newBuilder shares the base client's connection pool and dispatcher and adds one
        // interceptor to each copy.
        mediaClient = base.newBuilder().addInterceptor(new MediaConfigEncryptionInterceptor(token)).build();
        spaceClient = base.newBuilder().addInterceptor(new SpaceConfigEncryptionInterceptor(token)).build();
    }

    private Request post(String path, MessageLite body) {
        // Serializes the proto with toByteArray and posts it with the application/x-protobuf
        // content type.
        return new Request.Builder().url(baseUrl + path).post(RequestBody.create(body.toByteArray(), PROTOBUF)).build();
    }

    public void mediaConfigs(MediaConfigRequestCallback.MediaConfigListener listener) {
        // Carries the SDK version along with the app and device descriptions.
        DirichletSdk.MediaConfigRequest request = DirichletSdk.MediaConfigRequest.newBuilder().setMediaId(mediaId)
                .setSdkVersion(com.tapsdk.tapad.group.DirichletSdk.getVersion())
                .setApp(AppInfo.newInstance().toProto()).setDevice(DeviceInfo.newInstance().toProto()).build();
        mediaClient.newCall(post("/media_config", request)).enqueue(new MediaConfigRequestCallback(new MediaConfigRequestCallback.MediaConfigListener() {
            @Override
            public void onSuccess(DirichletSdk.MediaConfigResponse configData) {
                // Re-posted to the main thread, so DirichletSdkImpl starts its network managers
                // there.
                main.post(() -> listener.onSuccess(configData));
            }

            @Override
            public void onFail(Exception exception, int code, String message) {
                main.post(() -> listener.onFail(exception, code, message));
            }
        }));
    }

    /** The code bits of a space to onBits, or what went wrong (a ServerException for an HTTP error) to onFail. */
    public void codeBits(String spaceId, AdType adType, Consumer<List<AdCodeBitConfig>> onBits, Consumer<Exception> onFail) {
        // adType.getName() is what the server receives as the ad type.
        DirichletSdk.SpaceConfigRequest request = DirichletSdk.SpaceConfigRequest.newBuilder().setMediaId(mediaId)
                .setSpaceId(spaceId).setAdType(adType.getName()).build();
        spaceClient.newCall(post("/space_config", request)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> onFail.accept(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                List<AdCodeBitConfig> bits = new ArrayList<>();
                // try-with-resources closes the response on every path, including the throws
                // below.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // Non-2xx answers become a ServerException with the HTTP code and message
                        // and an empty detail. They reach onFail like transport errors.
                        throw new ServerException(r.code(), r.message(), "");
                    }
                    // Code bits are converted in the order the server lists them, which is the
                    // waterfall order. A body that does not parse throws and also lands in onFail.
                    for (DirichletSdk.CodeBit bit : DirichletSdk.SpaceConfigResponse.parseFrom(r.body().bytes()).getCodeBitsList()) {
                        bits.add(new AdCodeBitConfig(bit));
                    }
                } catch (Exception e) {
                    main.post(() -> onFail.accept(e));
                    return;
                }
                // Posted only after the whole list is built, so onBits never sees a partial list.
                // Because onFail returns early, a request never reaches both callbacks.
                main.post(() -> onBits.accept(bits));
            }
        });
    }
}
