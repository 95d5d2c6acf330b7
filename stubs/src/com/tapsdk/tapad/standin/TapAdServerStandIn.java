package com.tapsdk.tapad.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.SessionToken;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the TapADN servers on this machine (loopback): the SDK config
 * (/sdk-config/global_config_v2) and the bid (/bid/adn_sdk/api_v2), both protobuf in the
 * media-key envelope; the telemetry sink (/events, JSON); the ads' placeholder material
 * (/material/image.png) and their monitor, win and loss pings (/monitor/...). Point
 * AppConfig.apiBaseUrl and DefaultDomain.host at baseUrl. Its answers come from its settings: the
 * media key it shares with the media, the config it hands out, the spaces it fills, the spaces it
 * fails (HTTP 500) and the spaces whose reply it seals with a wrong key. Other paths answer 404.
 */
public final class TapAdServerStandIn {
    public final String mediaKey;
    public final String baseUrl;
    /** The config's dynamic parameters, sync version, report hosts and experiments. */
    public final Map<String, String> params = new LinkedHashMap<>();
    public long syncVersion = 1;
    public final List<String> reportDomains = new CopyOnWriteArrayList<>();
    public int reportInterval = 60;
    public final Map<String, String> experiments = new LinkedHashMap<>();
    /** What arrived: config requests (opened) and telemetry events (JSON text of each). */
    public final List<TapAdReq.GlobalConfigRequest> configRequests = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final java.util.Set<Long> filledSpaces = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public final java.util.Set<Long> failingSpaces = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public final java.util.Set<Long> garbledSpaces = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Filled spaces whose ad is a download ad (downloadAd). */
    public final java.util.Set<Long> downloadSpaces = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public final List<TapAdReq.BidRequest> bidRequests = new CopyOnWriteArrayList<>();
    public final List<String> pings = new CopyOnWriteArrayList<>();
    /** A 1x1 grey PNG, the placeholder image of every ad. */
    static final byte[] IMAGE = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
    private int served;
    private final HttpServer server;

    private TapAdServerStandIn(String mediaKey) throws IOException {
        this.mediaKey = mediaKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // each exchange on its own thread, so a slow APK reply doesn't hold up the requests after it
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        reportDomains.add(baseUrl);
    }

    /** The server started last (the one the host's SDK talks to). */
    public static volatile TapAdServerStandIn last;

    public static TapAdServerStandIn start(String mediaKey) throws IOException {
        return last = new TapAdServerStandIn(mediaKey);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        try {
            if ("/sdk-config/global_config_v2".equals(path)) {
                TapAdReq.GlobalConfigRequest request = TapAdReq.GlobalConfigRequest.parseFrom(open(body));
                configRequests.add(request);
                TapAdResp.GlobalConfigResponse.Builder reply = TapAdResp.GlobalConfigResponse.newBuilder()
                        .putAllParams(params).setSyncVersion(syncVersion).addAllReportDomains(reportDomains)
                        .setReportStrategy(reportInterval);
                for (Map.Entry<String, String> e : experiments.entrySet()) {
                    reply.addExperiments(TapAdResp.ExperimentEntry.newBuilder().setName(e.getKey()).setValue(e.getValue()));
                }
                sealed(ex, reply.build().toByteArray());
            } else if ("/bid/adn_sdk/api_v2".equals(path)) {
                TapAdReq.BidRequest request = TapAdReq.BidRequest.parseFrom(open(body));
                bidRequests.add(request);
                long space = request.getImpressionsCount() > 0 ? request.getImpressions(0).getSpaceId() : -1;
                if (failingSpaces.contains(space)) {
                    send(ex, 500, "space fails".getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
                TapAdResp.BidResponse.Builder reply = TapAdResp.BidResponse.newBuilder().setCode(0)
                        .setRequestId(request.getRequestId()).setReqUuid("uuid-" + request.getRequestId());
                if (filledSpaces.contains(space) || garbledSpaces.contains(space)) {
                    reply.setStatusCode(1).addAds(downloadSpaces.contains(space) ? downloadAd(ad(space)) : ad(space));
                }
                if (garbledSpaces.contains(space)) {
                    String text = new SessionToken(0, mediaKey.substring(0, 32), "1").encodeRequest(reply.build().toByteArray());
                    send(ex, 200, text.getBytes(StandardCharsets.UTF_8), "tap_cryptor");
                } else {
                    sealed(ex, reply.build().toByteArray());
                }
            } else if ("/material/video.mp4".equals(path)) {
                ex.getResponseHeaders().set("Content-Type", "video/mp4");
                ex.sendResponseHeaders(200, VIDEO.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(VIDEO);
                }
            } else if ("/material/image.png".equals(path)) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, IMAGE.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(IMAGE);
                }
            } else if ("/material/app.apk".equals(path)) {
                serveApk(ex);
            } else if (path.startsWith("/monitor/")) {
                pings.add(ex.getRequestURI().toString());
                send(ex, 200, new byte[0], null);
            } else if ("/events".equals(path)) {
                JSONArray batch = new JSONArray(new String(body, StandardCharsets.UTF_8));
                for (int i = 0; i < batch.length(); i++) events.add(batch.get(i).toString());
                send(ex, 200, new byte[0], null);
            } else {
                send(ex, 404, new byte[0], null);
            }
        } catch (Exception e) {
            send(ex, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** The APK of download ads (/material/app.apk): placeholder bytes, ranges honoured, sent in 4 KB parts apkPartDelayMs apart. */
    public byte[] apk = placeholderApk(64 * 1024);
    public volatile int apkPartDelayMs;
    /** Serve the APK as plain HTTP/1.1 without ranges or length (chunked), like a server that tells neither. */
    public volatile boolean apkPlain;
    /** The Range header of each APK request ("" for none). */
    public final List<String> apkRequests = new CopyOnWriteArrayList<>();

    static byte[] placeholderApk(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    private void serveApk(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        apkRequests.add(range == null ? "" : range);
        if (apkPlain) range = null;
        int from = 0, to = apk.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split("-", -1);
            from = Integer.parseInt(p[0]);
            if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(range != null ? 206 : 200, apkPlain ? 0 : to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = from; i <= to; i += 4096) {
                out.write(apk, i, Math.min(4096, to - i + 1));
                out.flush();
                if (apkPartDelayMs > 0) Thread.sleep(apkPartDelayMs);
            }
        } catch (InterruptedException ignored) {
        } catch (IOException ignored) {
            // the client stopped reading (pause or cancel)
        }
    }

    /** One image ad for the space, its pings pointing back here. */
    private synchronized TapAdResp.AdObject ad(long space) {
        String track = "track-" + (++served);
        if (videoSpaces.contains(space)) return videoAd(space, track);
        return TapAdResp.AdObject.newBuilder().setTrackId(track).setSpaceId(space)
                .setExpireTime(System.currentTimeMillis() / 1000 + 3600).setBtnName("Open")
                .setMaterialInfo(TapAdResp.MaterialInfo.newBuilder().setTitle("Placeholder ad")
                        .addImages(TapAdResp.ImageInfo.newBuilder().setUrl(baseUrl + "/material/image.png").setWidth(1).setHeight(1)))
                .setRenderStyles(TapAdResp.RenderStyles.newBuilder())
                .setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder().setInteractionType(3).setTargetUrl(baseUrl + "/landing?track=" + track))
                .setClickMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/click?track=" + track))
                .setViewMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/view?track=" + track))
                .addWinNoticeUrls(baseUrl + "/monitor/win?track=" + track)
                .build();
    }

    /** The ad as a download ad: the placeholder APK (/material/app.apk) of a placeholder app, with download and install pings. */
    public TapAdResp.AdObject downloadAd(TapAdResp.AdObject ad) {
        String track = ad.getTrackId();
        return ad.toBuilder().setAppInfo(TapAdResp.AppInfo.newBuilder().setPackageName("com.example.placeholder")
                        .setAppName("Placeholder app").setVersionName("1.0").setAppId("1").setApkSize(apk.length).setFileSize(apk.length)
                        .addApkUrls(TapAdResp.ApkUrl.newBuilder().setUrl(baseUrl + "/material/app.apk").setExpireTime(ad.getExpireTime())))
                .setBtnName("Download").setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder().setInteractionType(1))
                .setDownloadFinishMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/downloaded?track=" + track))
                .setInstalledMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/installed?track=" + track))
                .build();
    }

    /** A request body sealed with the first half of the media key. */
    private byte[] open(byte[] body) {
        return new SessionToken(0, mediaKey.substring(0, 32), "1").decodeResponse(new String(body, StandardCharsets.UTF_8));
    }

    /** A reply sealed with the second half of the media key. */
    private void sealed(HttpExchange ex, byte[] reply) throws IOException {
        String text = new SessionToken(0, mediaKey.substring(32), "1").encodeRequest(reply);
        send(ex, 200, text.getBytes(StandardCharsets.UTF_8), "tap_cryptor");
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String encoding) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        if (encoding != null) ex.getResponseHeaders().set("Content-Encoding", encoding);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Spaces whose ads are reward videos (video material, app info with version, developer, privacy and permission pages, incentiveSeconds to watch). */
    public final java.util.Set<Long> videoSpaces = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public int incentiveSeconds = 5;
    /** The placeholder video: an MP4 file-type box with no media (nothing here decodes it). */
    static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    /** One portrait reward video ad for the space. */
    private TapAdResp.AdObject videoAd(long space, String track) {
        TapAdResp.ImageInfo image = TapAdResp.ImageInfo.newBuilder().setUrl(baseUrl + "/material/image.png").setWidth(1).setHeight(1).build();
        return TapAdResp.AdObject.newBuilder().setTrackId(track).setSpaceId(space)
                .setExpireTime(System.currentTimeMillis() / 1000 + 3600).setBtnName("Open").setIncentiveTime(incentiveSeconds)
                .setAppInfo(TapAdResp.AppInfo.newBuilder().setAppName("Placeholder app").setPackageName("com.example.placeholder").setIconUrl(baseUrl + "/material/image.png")
                        .setVersionName("1.0").setDeveloperName("Placeholder developer")
                        .setPrivacyUrl(baseUrl + "/privacy?track=" + track).setPermissionUrl(baseUrl + "/permissions?track=" + track))
                .setMaterialInfo(TapAdResp.MaterialInfo.newBuilder().setTitle("Placeholder ad").setDescription("A placeholder reward video")
                        .setMaterialType(2).setImageMode(2).setIcon(image)
                        .setVideo(TapAdResp.VideoInfo.newBuilder().setUrl(baseUrl + "/material/video.mp4").setDuration(incentiveSeconds).setWidth(720).setHeight(1280).setCover(image)))
                .setRenderStyles(TapAdResp.RenderStyles.newBuilder())
                .setBtnInteractionInfo(TapAdResp.InteractionInfo.newBuilder().setInteractionType(3).setTargetUrl(baseUrl + "/landing?track=" + track))
                .setClickMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/click?track=" + track))
                .setViewMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/view?track=" + track))
                .setVideoViewMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(baseUrl + "/monitor/video?track=" + track))
                .addWinNoticeUrls(baseUrl + "/monitor/win?track=" + track)
                .build();
    }

    /**
     * For the host's input: starts a stand-in with the media's key, fills the given spaces (comma-separated) with
     * reward videos and points the SDK's settings (AppConfig base URL, DefaultDomain report host) at it.
     */
    public static synchronized TapAdServerStandIn serve(String mediaKey, String rewardSpaces) throws IOException {
        TapAdServerStandIn s = start(mediaKey);
        for (String space : rewardSpaces.split(",")) {
            if (!space.trim().isEmpty()) {
                s.filledSpaces.add(Long.parseLong(space.trim()));
                s.videoSpaces.add(Long.parseLong(space.trim()));
            }
        }
        System.setProperty("tapad.apiBaseUrl", s.baseUrl);
        System.setProperty("tapad.reportDomain", s.baseUrl);
        com.tapsdk.tapad.AppConfig.apiBaseUrl = s.baseUrl;
        com.tapsdk.tapad.AppConfig.monitorUrl = s.baseUrl;
        com.tapsdk.tapad.DefaultDomain.host = s.baseUrl;
        return s;
    }
}
