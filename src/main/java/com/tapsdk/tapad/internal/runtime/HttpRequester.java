/*
 * Sends HTTP requests through one shared OkHttp client and delivers each outcome on the Android
 * main thread, recording per-phase timings along the way. enqueue builds a Request, tags it with a
 * new RequestTiming and hands it to OkHttp with a RequestCallback. The client's event listener
 * factory reads that tag back, so TimingEventListener fills in the same RequestTiming as the call
 * moves through DNS, connect, TLS, request and response phases. RequestCallback then routes the
 * result to postResponse or postFailure, which hop to the main looper. There reportResponse or
 * reportFailure records queueing and dispatch delays and passes a status code and text to the
 * host; failures reach the host as codes, never as exceptions.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.TextUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class HttpRequester {

    /**
     * Fallback type for POST bodies when the header JSON has no Content-Type entry, or an empty
     * one.
     */
    private static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully
     * constructed object to other threads.
     */
    public static volatile HttpRequester instance;

    public final OkHttpClient client;
    /**
     * Bound to the main looper, so every listener dispatch runs on the UI thread whichever OkHttp
     * worker finished the call.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResponseListener {}

    /**
     * Read fresh at every completion, and while it is null results are dropped without a report.
     * reportResponse and reportFailure cast it to HostAPIImpl.HttpListener, so any listener set
     * here must be of that type or the cast throws ClassCastException on the main thread.
     */
    public ResponseListener responseListener;

    /**
     * Timeouts are 12 s to connect, 25 s per read or write, and 35 s for the whole call including
     * redirects and retries, so a slow but steady download can still be cut off by the call
     * timeout. The pool keeps up to 5 idle connections for 5 minutes. The timing listener factory
     * needs every request on this client to carry a RequestTiming tag, which enqueue sets before
     * making the call.
     */
    public HttpRequester() {
        client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .eventListenerFactory(new TimingListenerFactory())
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .callTimeout(35, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * The unsynchronized first read skips the lock once the instance exists; the second check
     * inside the lock stops two racing threads from both constructing one.
     */
    public static HttpRequester getInstance() {
        if (instance == null) {
            synchronized (HttpRequester.class) {
                if (instance == null) {
                    instance = new HttpRequester();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once and reports later on the main thread. method 0 is GET, 1 is POST, and any
     * other value fails with 100002. A requestId of zero or below makes the request
     * fire-and-forget: neither success nor any failure, including the early validation failures
     * here, is reported for it.
     */
    public final void enqueue(
            final int requestId,
            final String url,
            final String requestHeaderJson,
            final byte[] body,
            final int method) {

        // Created before URL validation so the early failure paths also have a timing object to
        // report with.
        final RequestTiming timing = new RequestTiming(requestId, url);
        final Request.Builder builder;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL or one
            // without an http or https scheme; that becomes status 100002 instead of propagating
            // to the caller.
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            // Copied to a local so the null check and the post use the same listener even if the
            // field changes on another thread.
            final ResponseListener listener = responseListener;
            if (requestId > 0 && listener != null) {
                postFailure(listener, requestId, 100002, "Invalid URL: " + url, timing);
            }
            return;
        }
        // The tag is how TimingListenerFactory finds this RequestTiming when OkHttp creates the
        // call's event listener.
        builder.tag(timing);

        switch (method) {
            case 0:
                builder.get();
                break;

            case 1:
                // RequestBody needs a MediaType, so the type is taken from the header JSON; for
                // example {"content-type":"application/json"} matches case-insensitively and gives
                // application/json. MediaType.parse returns null for an unparseable value, and the
                // body is then created without a content type.
                final String contentType = resolveContentType(requestHeaderJson);
                final MediaType mediaType = contentType == null || contentType.isEmpty()
                        ? OCTET_STREAM_MEDIA_TYPE
                        : MediaType.parse(contentType);
                // A null body becomes an empty array, so a POST always carries a body, possibly of
                // length zero.
                builder.post(RequestBody.create(mediaType, body == null ? new byte[0] : body));
                break;

            default:
                final ResponseListener listener = responseListener;
                if (requestId > 0 && listener != null) {
                    postFailure(
                            listener,
                            requestId,
                            100002,
                            TextUtil.appendInt("Unsupported HTTP method: ", method),
                            timing);
                }
                return;
        }

        // Malformed header JSON only loses headers; the request is still built and sent.
        applyHeaders(builder, requestHeaderJson);

        final Request request = builder.build();
        // Starting point of queueMs; callStart subtracts it, so it has to be stamped before
        // enqueue lets the dispatcher start the call.
        timing.enqueueAt = System.nanoTime();
        client.newCall(request)
                .enqueue(new RequestCallback(this, request, requestId, timing));
    }

    /**
     * Stamps the hand-off time on the calling worker thread; reportResponse later turns the gap
     * until the main looper runs the task into postDelayMs.
     */
    public final void postResponse(
            final ResponseListener listener,
            final int callbackId,
            final int statusCode,
            final String data,
            final RequestTiming timing) {

        final long postNanos = System.nanoTime();
        mainHandler.post(
                () -> reportResponse(
                        timing,
                        postNanos,
                        listener,
                        callbackId,
                        statusCode,
                        data));
    }

    /**
     * Same main-thread hop as postResponse; the detail text is sent to the host as data and also
     * handed to logTimings as the error text.
     */
    public final void postFailure(
            final ResponseListener listener,
            final int callbackId,
            final int status,
            final String detail,
            final RequestTiming timing) {

        final long postNanos = System.nanoTime();
        mainHandler.post(
                () -> reportFailure(
                        timing,
                        postNanos,
                        listener,
                        callbackId,
                        status,
                        detail));
    }

    /**
     * Walks the cause chain from the outermost exception inward and returns the code of the first
     * match, so wrapped causes are classified too. An SSLException wrapping a
     * SocketTimeoutException gives 102005, because the outer exception matches first; a bare
     * SocketTimeoutException gives 102002. A chain with no match, or a null error, falls back to
     * 102001.
     */
    public static int classifyError(final IOException error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SocketTimeoutException) {
                return 102002;
            }
            // SocketTimeoutException is itself an InterruptedIOException and was handled above;
            // this branch catches other interrupted I/O, such as OkHttp's call timeout, only when
            // the message mentions a timeout. Locale.US keeps the lowercasing independent of the
            // device locale.
            if (current instanceof InterruptedIOException) {
                final String msg = current.getMessage();
                if (msg != null && msg.toLowerCase(Locale.US).contains("timeout")) {
                    return 102002;
                }
            }
            if (current instanceof UnknownHostException) {
                return 102004;
            }
            if (current instanceof SSLException) {
                return 102005;
            }
        }
        return 102001;
    }

    /**
     * Each top-level key becomes a header through addHeader, which appends rather than replaces. A
     * parse error, or a name or value OkHttp rejects, ends the loop and is swallowed, so headers
     * added before the failure stay on the request and the rest are skipped.
     */
    private static void applyHeaders(final Request.Builder builder, final String requestHeaderJson) {
        if (requestHeaderJson == null || requestHeaderJson.isEmpty()) {
            return;
        }
        try {
            final JSONObject headers = new JSONObject(requestHeaderJson);
            final Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                builder.addHeader(key, headers.getString(key));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the value of the first key equal to Content-Type ignoring case, or null when the
     * JSON is empty, unparseable or has no such key, in which case enqueue falls back to
     * application/octet-stream.
     */
    private static String resolveContentType(final String requestHeaderJson) {
        if (requestHeaderJson == null || requestHeaderJson.isEmpty()) {
            return null;
        }
        try {
            final JSONObject headers = new JSONObject(requestHeaderJson);
            final Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (key.equalsIgnoreCase("Content-Type")) {
                    return headers.optString(key, null);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static void logElapsed(final long valueMs) {
        if (valueMs >= 0) {
            final String value = Long.toString(valueMs);
        }
    }

    /**
     * Timestamp fields start at 0, so a value of 0 or less means the phase never began and the
     * result is -1, as it is when end comes before start. The conversion truncates: 1,999,999 ns
     * gives 1 ms.
     */
    public static long elapsedMillis(final long startNanos, final long endNanos) {
        if (startNanos <= 0 || endNanos <= 0 || endNanos < startNanos) {
            return -1L;
        }
        return TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
    }

    /**
     * Runs on the main thread. postDelayMs covers the wait between posting and running, and
     * dispatchMs covers only the host's dispatchHttpResponse call, so the two together show where
     * main-thread time went.
     */
    public static void reportResponse(
            final RequestTiming timing, final long postNanos,
            final ResponseListener listener,
            final int callbackId,
            final int statusCode,
            final String data) {

        final long dispatchNanos = System.nanoTime();
        timing.postDelayMs = elapsedMillis(postNanos, dispatchNanos);
        final HostAPIImpl.HttpListener host = (HostAPIImpl.HttpListener) listener;
        host.host.dispatchHttpResponse(callbackId, statusCode, data);
        timing.dispatchMs = elapsedMillis(dispatchNanos, System.nanoTime());
        timing.logTimings(null);
    }

    /**
     * Mirrors reportResponse, sending the failure code through the same dispatchHttpResponse call,
     * so the host can tell failures from responses only by the code and data it receives.
     */
    public static void reportFailure(
            final RequestTiming timing,
            final long postNanos,
            final ResponseListener listener,
            final int callbackId,
            final int status,
            final String data) {

        final long dispatchNanos = System.nanoTime();
        timing.postDelayMs = elapsedMillis(postNanos, dispatchNanos);
        final HostAPIImpl.HttpListener host = (HostAPIImpl.HttpListener) listener;
        host.host.dispatchHttpResponse(callbackId, status, data);
        timing.dispatchMs = elapsedMillis(dispatchNanos, System.nanoTime());
        timing.logTimings(data);
    }

    /**
     * One instance per request, written by the enqueuing thread, OkHttp's event thread and the
     * main thread; volatile fields make each thread see the others' writes. Fields ending in At
     * hold System.nanoTime stamps, 0 until set, and fields ending in Ms hold derived durations, -1
     * until computed.
     */
    public static final class RequestTiming {

        public volatile long enqueueAt;
        public volatile long callStartAt;
        public volatile long dnsStartAt;
        public volatile long connectStartAt;
        public volatile long secureStartAt;
        public volatile long headersStartAt;
        public volatile long headersEndAt;
        public volatile long bodyStartAt;
        public volatile long bodyEndAt;
        public volatile long responseHeadersStartAt;
        public volatile long responseBodyStartAt;

        public volatile long queueMs = -1L;
        public volatile long dnsMs = -1L;
        public volatile long connectMs = -1L;
        public volatile long secureConnectMs = -1L;
        public volatile long requestHeadersMs = -1L;
        public volatile long requestBodyMs = -1L;
        public volatile long firstByteMs = -1L;
        public volatile long responseHeadersMs = -1L;
        public volatile long responseBodyMs = -1L;
        public volatile long responseReadMs = -1L;
        public volatile long postDelayMs = -1L;
        public volatile long dispatchMs = -1L;
        public volatile long callMs = -1L;

        public RequestTiming(final int requestId, final String url) {}

        /**
         * callMs is filled here only if callEnd or callFailed has not set it yet, measured from
         * callStart to now; when the call never started, as with an invalid URL, callStartAt is 0
         * and callMs stays -1.
         */
        public final void logTimings(final String errorData) {
            if (callMs < 0) {
                callMs = elapsedMillis(callStartAt, System.nanoTime());
            }
            logElapsed(callMs);
            logElapsed(queueMs);
            logElapsed(dnsMs);
            logElapsed(connectMs);
            logElapsed(secureConnectMs);
            logElapsed(requestHeadersMs);
            logElapsed(requestBodyMs);
            logElapsed(firstByteMs);
            logElapsed(responseHeadersMs);
            logElapsed(responseBodyMs);
            logElapsed(responseReadMs);
            logElapsed(postDelayMs);
            logElapsed(dispatchMs);
            final String errorSuffix = errorData == null ? "" : " error=" + errorData;
        }
    }

    /**
     * OkHttp asks for one listener per Call, so each call gets a listener bound to the
     * RequestTiming tagged on its own request.
     */
    private static final class TimingListenerFactory implements EventListener.Factory {

        @Override
        public EventListener create(final Call call) {
            return new TimingEventListener((RequestTiming) call.request().tag());
        }
    }

    /**
     * Turns OkHttp's paired start and end events into durations: each start stores a nanoTime
     * stamp and the matching end subtracts it. When a pooled connection is reused, DNS and connect
     * events do not fire, so those durations stay -1.
     */
    public static final class TimingEventListener extends EventListener {

        public final RequestTiming timing;

        public TimingEventListener(final RequestTiming timing) {
            this.timing = timing;
        }

        @Override
        public void callStart(final Call call) {
            final long now = System.nanoTime();
            timing.callStartAt = now;
            // queueMs is the time the call waited in OkHttp's dispatcher between enqueue and the
            // start of execution.
            timing.queueMs = elapsedMillis(timing.enqueueAt, now);
        }

        @Override
        public void callFailed(final Call call, final IOException ioe) {
            // Either terminal event stops the call timer; logTimings only computes callMs itself
            // if neither has run yet.
            timing.callMs = elapsedMillis(timing.callStartAt, System.nanoTime());
        }

        @Override
        public void callEnd(final Call call) {
            timing.callMs = elapsedMillis(timing.callStartAt, System.nanoTime());
        }

        @Override
        public void dnsStart(final Call call, final String domainName) {
            timing.dnsStartAt = System.nanoTime();
        }

        @Override
        public void dnsEnd(
                final Call call,
                final String domainName,
                final List<InetAddress> inetAddressList) {
            timing.dnsMs = elapsedMillis(timing.dnsStartAt, System.nanoTime());
        }

        @Override
        public void connectStart(
                final Call call,
                final InetSocketAddress inetSocketAddress,
                final Proxy proxy) {
            timing.connectStartAt = System.nanoTime();
        }

        @Override
        public void secureConnectStart(final Call call) {
            timing.secureStartAt = System.nanoTime();
        }

        @Override
        public void secureConnectEnd(final Call call, final Handshake handshake) {
            // TLS time is also counted inside connectMs, because the secure connect events fire
            // between connectStart and connectEnd.
            timing.secureConnectMs = elapsedMillis(timing.secureStartAt, System.nanoTime());
        }

        @Override
        public void connectEnd(
                final Call call,
                final InetSocketAddress inetSocketAddress,
                final Proxy proxy,
                final Protocol protocol) {
            timing.connectMs = elapsedMillis(timing.connectStartAt, System.nanoTime());
        }

        @Override
        public void connectFailed(
                final Call call,
                final InetSocketAddress inetSocketAddress,
                final Proxy proxy,
                final Protocol protocol,
                final IOException ioe) {
            // A failed attempt still records connectMs; if OkHttp then tries another route, the
            // next connectStart overwrites the stamp, so connectMs ends up holding only the last
            // attempt.
            timing.connectMs = elapsedMillis(timing.connectStartAt, System.nanoTime());
        }

        @Override
        public void connectionAcquired(final Call call, final Connection connection) {
            timing.getClass();
        }

        @Override
        public void requestHeadersStart(final Call call) {
            timing.headersStartAt = System.nanoTime();
        }

        @Override
        public void requestHeadersEnd(final Call call, final Request request) {
            final long now = System.nanoTime();
            timing.headersEndAt = now;
            timing.requestHeadersMs = elapsedMillis(timing.headersStartAt, now);
        }

        @Override
        public void requestBodyStart(final Call call) {
            timing.bodyStartAt = System.nanoTime();
        }

        @Override
        public void requestBodyEnd(final Call call, final long byteCount) {
            final long now = System.nanoTime();
            timing.bodyEndAt = now;
            timing.requestBodyMs = elapsedMillis(timing.bodyStartAt, now);
        }

        @Override
        public void responseHeadersStart(final Call call) {
            timing.responseHeadersStartAt = System.nanoTime();
        }

        @Override
        public void responseHeadersEnd(final Call call, final Response response) {
            final long now = System.nanoTime();
            // Time to first byte counts from the end of the request: from the body end when a body
            // was sent, otherwise from the header end. For a GET whose headers finished at 10 ms
            // and whose response headers arrived at 60 ms, firstByteMs is 50.
            final long firstByteStart = timing.bodyEndAt > 0L
                    ? timing.bodyEndAt
                    : timing.headersEndAt;
            timing.firstByteMs = elapsedMillis(firstByteStart, now);
            timing.responseHeadersMs = elapsedMillis(timing.responseHeadersStartAt, now);
        }

        @Override
        public void responseBodyStart(final Call call) {
            timing.responseBodyStartAt = System.nanoTime();
        }

        @Override
        public void responseBodyEnd(final Call call, final long byteCount) {
            timing.responseBodyMs = elapsedMillis(timing.responseBodyStartAt, System.nanoTime());
        }
    }
}
