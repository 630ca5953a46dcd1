/*
 * Each request under /api/v1/ is routed by method and path while holding the instance lock. Ping
 * answers 200. Authentication checks Basic credentials against backend.json, or else a refresh
 * token, and answers with freshly issued tokens. Listing devices needs a live x-ntx-jwt-token. A
 * configuration PUT stores the JSON body, giving 401 without a live token and 404 for a device the
 * user does not own. A token maps to its user and an expiry in epoch seconds (now plus
 * tokenLifetimeSeconds), and it counts only while that expiry is later than the current second. A
 * JSON error answers 400 with an empty object. The server and accounts persist, while start clears
 * tokens, refresh tokens, configurations and the lifetime between runs.
 */
package com.selvitra.deeplog.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the DeepLog backend, which cannot be had here: an HTTP server on 127.0.0.1 that
 * answers the requests the app's ApiManager builds. It reads its accounts (users and their devices)
 * from backend.json beside it, issues and checks its own tokens and keeps the device configurations
 * it is sent. One server per process; the app is pointed at it by the system property
 * deeplog.api.url.
 */
public class BackendStandIn {

    private static BackendStandIn running;

    private final HttpServer server;
    private final JSONObject accounts;
    /** Lifetime of the tokens it issues, in seconds. */
    public volatile long tokenLifetimeSeconds;
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    /** Configurations received, by device id. */
    public final Map<Long, JSONObject> configurations = new HashMap<>();

    private static class Session {
        final JSONObject user;
        final long expire;

        Session(JSONObject user, long expire) {
            this.user = user;
            this.expire = expire;
        }
    }

    /** Starts the server once per process, points the app at it and returns it with fresh state. */
    public static synchronized BackendStandIn start() {
        try {
            if (running == null) {
                running = new BackendStandIn();
                System.setProperty("deeplog.api.url", running.baseUrl());
            }
            running.reset();
            return running;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private BackendStandIn() throws IOException, JSONException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("backend.json")) {
            accounts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    private synchronized void reset() {
        tokenLifetimeSeconds = accounts.optLong("token_lifetime_seconds", 3600);
        tokens.clear();
        refreshTokens.clear();
        configurations.clear();
    }

    /** Signs a user in as the authentication request would; returns what it answers. */
    public synchronized JSONObject issueTokens(String username) throws JSONException {
        return issue(user(username));
    }

    private JSONObject user(String username) throws JSONException {
        JSONArray users = accounts.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject issue(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        long expire = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds;
        tokens.put(token, new Session(user, expire));
        refreshTokens.put(refreshToken, user);
        return new JSONObject()
                .put("token", token)
                .put("refresh_token", refreshToken)
                .put("token_expire", expire)
                .put("type", user.getInt("type"))
                .put("level", user.getInt("level"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject body;
        try {
            synchronized (this) {
                String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
                String method = exchange.getRequestMethod();
                body = new JSONObject();
                if (method.equals("GET") && path.equals("ping")) {
                    status = 200;
                } else if (method.equals("GET") && path.equals("authentication")) {
                    JSONObject user = authenticate(exchange);
                    status = user == null ? 401 : 200;
                    if (user != null) {
                        body = issue(user);
                    }
                } else if (method.equals("GET") && path.equals("device")) {
                    JSONObject user = sessionUser(exchange);
                    status = user == null ? 401 : 200;
                    if (user != null) {
                        body.put("devices", user.getJSONArray("devices"));
                    }
                } else if (method.equals("PUT") && path.matches("device/\\d+/configuration")) {
                    JSONObject user = sessionUser(exchange);
                    long deviceId = Long.parseLong(path.split("/")[1]);
                    if (user == null) {
                        status = 401;
                    } else if (!ownsDevice(user, deviceId)) {
                        status = 404;
                    } else {
                        configurations.put(deviceId, new JSONObject(read(exchange.getRequestBody())));
                        status = 200;
                    }
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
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

    /** Basic credentials, or else a refresh token that it issued (it stays valid after a refresh). */
    private JSONObject authenticate(HttpExchange exchange) throws JSONException {
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null) {
            if (!basic.startsWith("Basic ")) {
                return null;
            }
            String[] credentials = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8)
                    .split(":", 2);
            JSONObject user = user(credentials[0]);
            boolean valid = credentials.length == 2 && user != null && user.getString("password").equals(credentials[1]);
            return valid ? user : null;
        }
        String refreshToken = exchange.getRequestHeaders().getFirst("x-ntx-refresh-token");
        return refreshToken == null ? null : refreshTokens.get(refreshToken);
    }

    private JSONObject sessionUser(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("x-ntx-jwt-token");
        Session session = token == null ? null : tokens.get(token);
        if (session == null || session.expire <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return session.user;
    }

    private static boolean ownsDevice(JSONObject user, long deviceId) throws JSONException {
        JSONArray devices = user.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getLong("id") == deviceId) {
                return true;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
