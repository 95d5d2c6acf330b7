/*
 * Sends HTTP requests through one OkHttp client against a fixed base URL. requestBid posts a
 * protobuf bid request through postProtobuf and turns a non-zero code or an error message into
 * ApiException. It then calls SdkInitializer.requestEnrich with the impression id. request sends a
 * string body and returns the response text, choosing the User-Agent from remote config, a cached
 * browser UA and the caller's header. postJson wraps request and parses the text with JsonParser,
 * and Builder carries the three settings into the constructor.
 */
package com.tapsdk.tapad;

import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class  HttpClient {
    /**
     * Prefixed to every path before HeaderUtils.buildUrl adds the query parameters.
     */
    public final String baseUrl;
    /**
     * A suffix joined after a space to a base User-Agent in request, and not used by postProtobuf.
     */
    public final String userAgent;
    public final OkHttpClient httpClient;

    public final TapAdResp.BidResponse requestBid(HashMap queryParams, HashMap headers, TapAdReq.BidRequest clientRequest) {
        String impressionId = "";
        TapAdReq.ImpressionObject impression;
        long adId;
        // The first impression's space id becomes the ad id for TrackBackData, and
        // short-circuiting means getImpressions(0) runs only when an impression exists; e.g. space
        // id 1234 gives 1234, while no impression or a negative id gives -1.
        if (clientRequest.getImpressionsCount() > 0 && (impression = clientRequest.getImpressions(0)).getSpaceId() >= 0L) {
            adId = impression.getSpaceId();
        } else {
            adId = -1L;
        }

        SdkInitializer sdkInitializer = SdkInitializer.INSTANCE;
        TapAdResp.BidResponse bidResponse;
        try {
            bidResponse = this.postProtobuf("/bid/adn_sdk/api_v2", queryParams, headers, clientRequest,
                    TapAdResp.BidResponse.parser());
        } catch (IOException e) {
            // A transport failure has no response, so the request and impression ids are empty and
            // the error carries NETWORK_ERROR with a fixed user-facing text.
            throw new ApiException(ErrorCode.NETWORK_ERROR.code, e.getMessage(), "\u7f51\u7edc\u5f02\u5e38", new TrackBackData(adId, "", ""));
        }

        if (bidResponse != null) {
            // A non-zero server code is thrown as is, using the server message for both texts, or
            // a fixed default text when that message is empty.
            if (bidResponse.getCode() != 0) {
                String message = TextUtils.isEmpty(bidResponse.getErrorMessage())
                        ? "\u672a\u83b7\u53d6\u5230\u5e7f\u544a\u7d20\u6750:\u672a\u77e5\u9519\u8bef"
                        : bidResponse.getErrorMessage();
                throw new ApiException(bidResponse.getCode(), message, message,
                        new TrackBackData(adId, bidResponse.getRequestId(), bidResponse.getImpressionId()));
            }

            // Even with code 0, a non-empty error message is treated as a failure and reported as
            // SERVER_ERROR.
            if (!TextUtils.isEmpty(bidResponse.getErrorMessage())) {
                throw new ApiException(ErrorCode.SERVER_ERROR.code, bidResponse.getErrorMessage(), bidResponse.getErrorMessage(),
                        new TrackBackData(adId, bidResponse.getRequestId(), bidResponse.getImpressionId()));
            }
        }

        // A null response, which postProtobuf returns when there is no body, skips the checks
        // above; impressionId stays "" and null is returned to the caller.
        if (bidResponse != null) {
            String it = bidResponse.getImpressionId();
            if (it != null) {
                impressionId = it;
            }
        }

        // Reached only when no exception was thrown, so enrichment is requested after every
        // accepted or null bid response, never after a failure.
        sdkInitializer.requestEnrich(impressionId, false);

        return bidResponse;
    }

    public final String request(String path, HashMap queryParams, HashMap headers, String method, String clientRequest) throws IOException {
        String requestUrl = HeaderUtils.buildUrl(this.baseUrl + path, queryParams);
        // 构建请求
        Request.Builder builder = new Request.Builder().url(requestUrl);
        String ua = "";
        if (headers != null) {
            for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                // The caller's User-Agent is held back rather than added, so it can be merged
                // below; the key comparison is case-sensitive, so "user-agent" would be added
                // unchanged.
                if (((String) entry.getKey()).equals("User-Agent")) {
                    ua = (String) entry.getValue();
                } else {
                    builder.addHeader((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }

        // A cached browser UA takes priority over the caller's. When "browser_ua_enable" is 1, the
        // SDK suffix is appended only for URLs matching the monitor check; otherwise it is always
        // appended. Example: cached "Mozilla/5.0" gives "Mozilla/5.0" for an unmatched URL with
        // the flag at 1, and "Mozilla/5.0 " plus the suffix with any other flag value.
        String cachedUa = UserAgentHelper.Holder.INSTANCE.ua;
        if (RemoteConfig.get("browser_ua_enable", Integer.class, -1).intValue() == 1) {
            if (cachedUa == null || cachedUa.length() <= 0) {
                if (ua != null && ua.length() > 0) {
                    // only monitored hosts get the SDK suffix
                    if (UserAgentHelper.matchesMonitorUrl(requestUrl)) {
                        ua = ua + " " + this.userAgent;
                    }
                } else {
                    ua = "";
                }
            } else if (!UserAgentHelper.matchesMonitorUrl(requestUrl)) {
                ua = cachedUa;
            } else {
                ua = cachedUa + " " + this.userAgent;
            }
        } else if (cachedUa == null || cachedUa.length() <= 0) {
            if (ua != null && ua.length() > 0) {
                ua = ua + " " + this.userAgent;
            } else {
                ua = "";
            }
        } else {
            ua = cachedUa + " " + this.userAgent;
        }
        // An empty result sends no User-Agent header; otherwise exactly one is set.
        if (ua.length() > 0) {
            builder.removeHeader("User-Agent");
            builder.addHeader("User-Agent", ua);
        }

        if (clientRequest == null) {
            builder.method(method, (RequestBody)null);
        } else {
            String ct;
            // A caller Content-Type was also added as a header in the loop above; here it sets the
            // body media type, defaulting to application/json when missing or empty.
            if (headers != null && headers.containsKey("Content-Type") && headers.get("Content-Type") != null) {
                ct = (String) headers.get("Content-Type");
            } else {
                ct = null;
            }

            builder.method(method, RequestBody.create(MediaType.parse(ct == null || ct.length() == 0 ? "application/json" : ct), clientRequest));
        }

        Response response =null;

        try {
            response = this.httpClient.newCall(builder.build()).execute();
            // A non-2xx status becomes an ApiException with the HTTP code, the status message and
            // the error body text, with no track data.
            if (!response.isSuccessful()) {
                String errRes = response.body() != null ? response.body().string() : "";
                throw new ApiException(response.code(), response.message(), errRes, null);
            }
            // An exact match, so "application/octet-stream" with a charset parameter would not
            // take this early return; the body is not read on this path.
            if ("application/octet-stream".equals(response.headers().get("Content-Type"))) {
                return "";
            }
            if (response.body() == null) {
                return "";
            }
            return response.body().string();
        } catch (Throwable e) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception closeError) {
            }

            // Anything other than ApiException, such as an IOException from execute, is rethrown
            // as ApiException code 9999 with the original message.
            if (!(e instanceof ApiException)) {
                throw new ApiException(9999, e.getMessage(), "", null);
            } else {
                throw e;
            }
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception closeError) {
            }

        }
    }

    public HttpClient(Builder builder) {
        this.baseUrl = Builder.getBaseUrl(builder);
        this.userAgent = Builder.getUserAgent(builder);
        this.httpClient = Builder.getHttpClient(builder);
    }

    /**
     * The JSON body is sent as a POST string. Any exception, checked or not, escapes through
     * sneakyThrow even though the method declares none.
     */
    public final Object postJson(ResponseType responseType, String path, HashMap queryParams, HashMap headers, JSONObject body) {
        try {
            String responseText = this.request(path, queryParams, headers, "POST", body.toString());
            try {
                return JsonParser.parse(responseText, responseType);
            } catch (Exception e) {
                if (e instanceof JSONException) {
                    throw (JSONException) e;
                }
                // Parse failures that are not JSONException are wrapped with the raw text; e.g.
                // text "{}" and cause "bad type" give "{} (caused by: bad type)".
                Throwable wrapped = new JSONException(responseText + " (caused by: " + e.getMessage() + ")");
                wrapped.initCause(e);
                throw wrapped;
            }
        } catch (Throwable e) {
            // sneakyThrow always throws, so this outer throw never executes and only satisfies the
            // compiler.
            throw sneakyThrow(e);
        }
    }

    public final <T> T postProtobuf(String path, Map queryParams, Map headers, com.google.protobuf.MessageLite clientRequest, com.google.protobuf.Parser<T> parser) throws IOException {
        // 拼接请求URL
        String requestUrl = HeaderUtils.buildUrl(this.baseUrl + path, queryParams);

        // 构建请求
        Request.Builder builder = new Request.Builder().url(requestUrl);
        // headers must be non-null here, unlike in request. addHeader appends, so a caller
        // Content-Type would travel alongside the protobuf one added below.
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
        }
        // The User-Agent is derived from the base URL by UserAgentHelper and ignores any
        // User-Agent in the caller's headers.
        String ua = UserAgentHelper.Holder.INSTANCE.buildUserAgent(this.baseUrl);
        if (!TextUtils.isEmpty(ua)) {
            builder.addHeader("User-Agent", ua);
        }
        // 设置协议缓冲区内容类型
        builder.addHeader("Content-Type", "application/x-protobuf");

        // 获取请求体
        RequestBody requestBody;
        if (clientRequest == null) {
            requestBody = null;
        } else {
            requestBody = RequestBody.create(MediaTypes.PROTOBUF_TYPE, clientRequest.toByteArray());
        }
        // 应用请求体并获得响应
        builder.method("POST", requestBody);
        // An IOException from execute escapes before the try, with no response to close;
        // requestBid maps it to NETWORK_ERROR.
        Response response = this.httpClient.newCall(builder.build()).execute();

        T result;
        try {
            if (!response.isSuccessful()) {
                String debugInfo = "";
                if (response.body() != null) {
                    try {
                        debugInfo = response.body().string();
                    } catch (Throwable ignored) {
                    }
                }
                throw new ApiException(response.code(), response.message(), debugInfo, null);
            }
            ResponseBody body = response.body();
            // The whole body is read into memory before parsing; a missing body yields null rather
            // than an error.
            result = body != null ? parser.parseFrom(body.bytes()) : null;
        } catch (Throwable e) {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable suppressed) {
                    // Close failures are attached as suppressed exceptions so the original cause
                    // is the one rethrown.
                    e.addSuppressed(suppressed);
                }
            }

            throw e;
        }
        // On success the body has already been fully read, so closing here only releases the
        // connection.
        response.close();
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the generic type is erased, so a checked exception leaves without being
        // declared; the RuntimeException return type lets callers write "throw".
        throw (T) thrown;
    }

    /**
     * A mutable holder whose public fields are set directly and read through static getters by the
     * HttpClient constructor.
     */
    public static final class Builder {
        public static String getBaseUrl(Builder builder) {
            return builder.baseUrl;
        }
        public static String getUserAgent(Builder builder) {
            return builder.userAgent;
        }
        public static OkHttpClient getHttpClient(Builder builder) {
            return builder.httpClient;
        }

        public String baseUrl;
        public String userAgent;
        public OkHttpClient httpClient;


    }




}
