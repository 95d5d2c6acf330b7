package com.qk.server;

import android.app.ActivityThread;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdk.util.ConfigUtils;

/**
 * Stand-in for the customer-service chat server: a loopback HTTP server on the port of the
 * address that the manifest meta-data CS_URL names (read through ConfigUtils, as the chat does).
 * It answers the chat page (/service/im) with a plain page; takes ChatActivity's multipart upload
 * at /upload (the page's "api"), keeps the file part under its file name and answers
 * {"data":{"url":"<CS_URL>/media/<file name>"}}; serves the kept files under /media/. Other paths
 * answer 404.
 */
public class ChatServer {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String address;

    public static synchronized String start() throws IOException {
        if (server == null) {
            address = ConfigUtils.getString(ActivityThread.currentApplication(), "CS_URL");
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(address).getPort()), 0);
            server.createContext("/", ChatServer::handle);
            server.start();
        }
        return address;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        String type = "application/json";
        int status = 200;
        if (path.equals("/service/im")) {
            body = "<html><body>Customer service</body></html>".getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
            String name = keep(exchange);
            if (name == null) {
                status = 400;
            } else {
                body = ("{\"data\":{\"url\":" + JSONObject.quote(address + "/media/" + name) + "}}").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
            body = media.get(path.substring(7));
            type = URLConnection.guessContentTypeFromName(path);
        } else {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Keeps the multipart body's file part; its file name, or null when it has none. */
    private static String keep(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + contentType.substring(at + 9)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FILE_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find() && part.endsWith("\r\n")) {
                media.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                return name.group(1);
            }
        }
        return null;
    }
}
