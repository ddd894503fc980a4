/*
 * Stand-in for the project's cloud REST server, on 127.0.0.1 (JDK HttpServer). It serves the
 * CloudSettings endpoints of the sign-in:
 *  - POST shaver/v1/qrcode/ {"Id"} with the X-Api-Key header: the credentials of a QR code it knows
 *    {"username", "password" = 32 hex salt + 32 hex IV + base64 AES-CBC ciphertext, the key derived
 *    from the encryption key string and the salt with PBKDF2-HMAC-SHA256, 10000 rounds, 256 bits};
 *    404 for a QR code it does not know, 403 for a wrong API key;
 *  - POST shaver/v1/sessions/ {"QRCodeId"} with Basic auth: a new session {"id", "timestamp",
 *    "questionnaire_before"}; 401 when the credentials are not those of that QR code;
 *  - GET shaver/v2/dashboard_info/ with Basic auth: {"url"} of the squad portal page; 401 for
 *    credentials of no account;
 *  - GET portal/: the squad portal, a plain page with the app's links (settings, start session).
 * And, with Basic auth (else 401), the questionnaires:
 *  - GET shaver/v1/questionnaire/before/ and .../after/: a small HTML form posting to the same URL
 *    with a one-time token of the account in its query (a WebView sends no auth header with a form);
 *    the POST keeps the answers and redirects (302) to .../finished/, a thank-you page open to all;
 *    sending the before form marks the account's current session "questionnaire_before";
 *  - GET shaver/v1/questionnaire/before/check/: the account's current session as the sessions
 *    endpoint gave it, with "questionnaire_before" as it is now; 404 while it has none.
 */
package com.lanvalio.stubs;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudServer implements AutoCloseable {

    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final String mApiKey;
    private final String mEncryptionKey;
    /** QR code id -> {username, password} */
    private final Map<String, String[]> mAccounts = new ConcurrentHashMap<>();
    private final HttpServer mServer;
    /** username -> its current session */
    private final Map<String, JsonObject> mSessions = new ConcurrentHashMap<>();
    /** form token -> username */
    private final Map<String, String> mForms = new ConcurrentHashMap<>();
    /** The questionnaire answers sent, one "username before|after: form body" each. */
    public final java.util.List<String> answers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public CloudServer(String apiKey, String encryptionKey) throws IOException {
        mApiKey = apiKey;
        mEncryptionKey = encryptionKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/shaver/v1/qrcode/", this::onCredentials);
        mServer.createContext("/shaver/v1/sessions/", this::onSessionCreate);
        mServer.createContext("/shaver/v2/dashboard_info/", this::onDashboardInfo);
        mServer.createContext("/portal/", this::onPortal);
        mServer.createContext("/shaver/v1/questionnaire/", this::onQuestionnaire);
        mServer.start();
    }

    /** The base URL to give the app's cloudUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** A QR code the server knows, with the panel account it belongs to. */
    public CloudServer addQrCode(String qrCodeId, String username, String password) {
        mAccounts.put(qrCodeId, new String[] {username, password});
        return this;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void onCredentials(HttpExchange exchange) throws IOException {
        if (!mApiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            answer(exchange, 403, error("Invalid API key"));
            return;
        }
        final String[] account = mAccounts.get(field(exchange, "Id"));
        if (account == null) {
            answer(exchange, 404, error("Unknown QR code"));
            return;
        }
        final JsonObject body = new JsonObject();
        body.addProperty("username", account[0]);
        body.addProperty("password", encrypt(account[1]));
        answer(exchange, 200, body);
    }

    private void onSessionCreate(HttpExchange exchange) throws IOException {
        final String[] account = mAccounts.get(field(exchange, "QRCodeId"));
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (account == null || auth == null || !auth.equals("Basic " + BaseEncoding.base64().encode(
                (account[0] + ":" + account[1]).getBytes(StandardCharsets.UTF_8)))) {
            answer(exchange, 401, error("Not authenticated"));
            return;
        }
        final JsonObject session = new JsonObject();
        session.addProperty("id", UUID.randomUUID().toString());
        session.addProperty("timestamp", System.currentTimeMillis());
        session.addProperty("questionnaire_before", false);
        mSessions.put(account[0], session);
        answer(exchange, 201, session);
    }

    private void onDashboardInfo(HttpExchange exchange) throws IOException {
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        for (String[] account : mAccounts.values()) {
            if (basic(account).equals(auth)) {
                final JsonObject info = new JsonObject();
                info.addProperty("url", url() + "portal/");
                answer(exchange, 200, info);
                return;
            }
        }
        answer(exchange, 401, error("Not authenticated"));
    }

    private void onPortal(HttpExchange exchange) throws IOException {
        final byte[] page = ("<!DOCTYPE html><html><body><h1>Squad</h1>"
                + "<p><a href=\"https://portal.example/start_session/\">Start a session</a></p>"
                + "<p><a href=\"https://portal.example/settings_app/\">Settings</a></p>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private static String basic(String[] account) {
        return "Basic " + BaseEncoding.base64().encode((account[0] + ":" + account[1]).getBytes(StandardCharsets.UTF_8));
    }

    private void onQuestionnaire(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String which = path.substring("/shaver/v1/questionnaire/".length());
        if (which.matches("(before|after)/finished/")) {
            page(exchange, 200, "<p>Thank you, your answers are saved.</p>");
            return;
        }
        if (exchange.getRequestMethod().equals("POST") && which.matches("(before|after)/")) {
            final String query = exchange.getRequestURI().getQuery();
            final String username = query == null ? null : mForms.remove(query.replace("form=", ""));
            if (username == null) {
                answer(exchange, 401, error("Not authenticated"));
                return;
            }
            final String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answers.add(username + " " + which.substring(0, which.length() - 1) + ": " + form);
            final JsonObject session = mSessions.get(username);
            if (which.equals("before/") && session != null) {
                session.addProperty("questionnaire_before", true);
            }
            exchange.getResponseHeaders().set("Location", path + "finished/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String username = null;
        for (String[] account : mAccounts.values()) {
            if (basic(account).equals(auth)) {
                username = account[0];
            }
        }
        if (username == null) {
            answer(exchange, 401, error("Not authenticated"));
        } else if (which.equals("before/check/")) {
            final JsonObject session = mSessions.get(username);
            if (session == null) {
                answer(exchange, 404, error("No session"));
            } else {
                answer(exchange, 200, session);
            }
        } else if (which.matches("(before|after)/")) {
            final String token = UUID.randomUUID().toString();
            mForms.put(token, username);
            page(exchange, 200, "<form method=\"post\" action=\"" + path + "?form=" + token + "\">"
                    + "<label>How does your skin feel today (1-5)? <input name=\"skin\"></label>"
                    + "<button type=\"submit\">Send</button></form>");
        } else {
            answer(exchange, 404, error("Not found"));
        }
    }

    private static void page(HttpExchange exchange, int code, String body) throws IOException {
        final byte[] bytes = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String field(HttpExchange exchange, String name) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            final JsonObject body = mGson.fromJson(reader, JsonObject.class);
            return body != null && body.has(name) ? body.get(name).getAsString() : null;
        }
    }

    private String encrypt(String password) {
        try {
            final byte[] salt = new byte[16];
            final byte[] iv = new byte[16];
            mRandom.nextBytes(salt);
            mRandom.nextBytes(iv);
            final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(mEncryptionKey.toCharArray(), salt, 10000, 256)).getEncoded();
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return BaseEncoding.base16().lowerCase().encode(salt) + BaseEncoding.base16().lowerCase().encode(iv)
                    + BaseEncoding.base64().encode(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String detail) {
        final JsonObject body = new JsonObject();
        body.addProperty("detail", detail);
        return body;
    }

    private void answer(HttpExchange exchange, int code, JsonObject body) throws IOException {
        final byte[] bytes = mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
