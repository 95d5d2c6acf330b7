package com.taptap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TapTap compliance (anti-addiction) server: a loopback HTTP server. {@link #start}
 * sets {@code taptap.compliance.url}, the setting the compliance module calls. Every answer comes
 * from system properties read at request time: {@code compliance.ageLimit} (18),
 * {@code compliance.ageAllowed} (true), {@code compliance.policyActive} (time_range),
 * {@code compliance.policyModel} (server; "local" checks the time range on the device),
 * {@code compliance.timeStart}/{@code timeEnd} (20:00/21:00), {@code compliance.holidays}
 * (yyyy-MM-dd, comma-separated), {@code compliance.remainTime} (play seconds left, 86400),
 * {@code compliance.paymentLimit} (largest single payment, -1 for none).
 */
public class ComplianceServer {
    public static final String URL_SETTING = "taptap.compliance.url";
    private static HttpServer server;

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ComplianceServer::handle);
            server.start();
            System.setProperty(URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty(URL_SETTING);
    }

    private static String setting(String name, String def) {
        return System.getProperty("compliance." + name, def);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject body = new JSONObject();
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/config":
                    JSONObject text = new JSONObject()
                            .put("allow", new JSONObject().put("title", "健康游戏提示")
                                    .put("description", "您今日还可游戏 # ${remaining} # 分钟"))
                            .put("reject", new JSONObject().put("title", "健康游戏提示")
                                    .put("description", "当前时间无法进行游戏"));
                    JSONArray holidays = new JSONArray();
                    for (String day : setting("holidays", "").split(",")) {
                        if (!day.isEmpty()) holidays.put(day);
                    }
                    // The token is just "token-" plus the user_id query value (user_id=abc gives
                    // token-abc), so every id is accepted, unlike the real service, which issues
                    // its own tokens.
                    body.put("access_token", "token-" + query.get("user_id"))
                            .put("age_limit", Integer.parseInt(setting("ageLimit", "18")))
                            .put("anti_addiction", new JSONObject().put("policy_active", setting("policyActive", "time_range"))
                                    .put("policy_model", setting("policyModel", "server")))
                            .put("content_rating_check", new JSONObject()
                                    .put("allow", Boolean.parseBoolean(setting("ageAllowed", "true"))))
                            .put("local", new JSONObject().put("time_range", new JSONObject()
                                    .put("time_start", setting("timeStart", "20:00")).put("time_end", setting("timeEnd", "21:00"))
                                    .put("holidays", holidays).put("text", text)));
                    break;
                case "/play":
                    // Every caller gets the same figure and no play time is counted between
                    // requests, so the remaining time never falls as it would from the real
                    // service.
                    body.put("remain_time", Integer.parseInt(setting("remainTime", "86400")));
                    break;
                case "/payment":
                    // Only this one amount is weighed against a fixed limit, with no regard for
                    // the user's age or earlier payments, both of which the real service takes
                    // into account.
                    long limit = Long.parseLong(setting("paymentLimit", "-1"));
                    long amount = Long.parseLong(query.get("amount"));
                    boolean allow = limit < 0 || amount <= limit;
                    body.put("allow", allow).put("title", allow ? "" : "健康消费提示")
                            .put("description", allow ? "" : "单笔充值不可超过 " + limit);
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 400;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
