package mediation.server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.SessionToken;
import com.tapsdk.tapad.group.entities.DirichletSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the mediation config server: a loopback HTTP server. {@link #start} sets
 * dirichlet.configUrl, the setting the mediation layer's config client calls. Requests
 * (/media_config, /space_config) are protobuf sealed in the envelope of the media key's first half;
 * it opens each (logging path, media id and space id) and answers protobuf; a request it cannot open
 * gets 400, another path 404. Its answers come from its settings, system properties read at request time:
 * - mediation.key: the media's key it shares with the media (default: a placeholder key of 64 characters);
 * - mediation.networks: the networks serving the media, comma-separated (default AD_TAP);
 * - mediation.NETWORK.media_id / .media_key / .space_id: that network's ids (defaults: 1000, the
 *   placeholder key, 1001);
 * - mediation.space.SPACE: the code bits of a space in waterfall order, "NETWORK:networkSpaceId,..."
 *   (default: each network of mediation.networks with its space_id).
 */
public class MediationConfigServer {
    public static final String URL_SETTING = "dirichlet.configUrl";
    private static final String TAG = "MediationConfigServer";
    private static final String PLACEHOLDER_KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static HttpServer server;

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", MediationConfigServer::handle);
            server.start();
            System.setProperty(URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty(URL_SETTING);
    }

    /** Stops the server; the setting keeps its address, so requests then find nothing there. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String setting(String key, String fallback) {
        return System.getProperty("mediation." + key, fallback);
    }

    private static String[] networks() {
        return setting("networks", "AD_TAP").split(",");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] plain = new SessionToken(0, setting("key", PLACEHOLDER_KEY).substring(0, 32), "1")
                    .decodeResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/media_config")) {
                DirichletSdk.MediaConfigRequest request = DirichletSdk.MediaConfigRequest.parseFrom(plain);
                Log.i(TAG, path + " media " + request.getMediaId());
                DirichletSdk.MediaConfigResponse.Builder reply = DirichletSdk.MediaConfigResponse.newBuilder();
                for (String network : networks()) {
                    reply.addNetworks(DirichletSdk.NetworkConfig.newBuilder().setNetwork(network)
                            .setMediaId(setting(network + ".media_id", "1000"))
                            .setMediaName(setting(network + ".media_name", "media " + request.getMediaId()))
                            .setMediaKey(setting(network + ".media_key", PLACEHOLDER_KEY))
                            .setDebug(true).setCanUseAndroidId(true).setCanUseWifiState(true)
                            .setCanUseWriteExternal(true).setCanUsePhoneState(true));
                }
                body = reply.build().toByteArray();
            } else if (path.equals("/space_config")) {
                DirichletSdk.SpaceConfigRequest request = DirichletSdk.SpaceConfigRequest.parseFrom(plain);
                Log.i(TAG, path + " media " + request.getMediaId() + " space " + request.getSpaceId());
                StringBuilder fallback = new StringBuilder();
                for (String network : networks()) {
                    fallback.append(network).append(':').append(setting(network + ".space_id", "1001")).append(',');
                }
                DirichletSdk.SpaceConfigResponse.Builder reply = DirichletSdk.SpaceConfigResponse.newBuilder();
                for (String bit : setting("space." + request.getSpaceId(), fallback.toString()).split(",")) {
                    if (!bit.isEmpty()) {
                        String[] parts = bit.split(":", 2);
                        reply.addCodeBits(DirichletSdk.CodeBit.newBuilder().setNetwork(parts[0]).setNetworkSpaceId(parts[1]));
                    }
                }
                body = reply.build().toByteArray();
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            Log.i(TAG, path + ": cannot open the request: " + e);
            status = 400;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
