/*
 * Stand-in for the S3 bucket the journals are uploaded to, on 127.0.0.1 (JDK HttpServer), addressed
 * path-style (PUT /<bucket>/<key>). It checks the signature version 2 Authorization header,
 * "AWS <access key>:<base64 HMAC-SHA1 of the string to sign>", against the access key and secret
 * it was given, the string to sign being "PUT\n<Content-MD5>\n<Content-Type>\n<Date>\n" followed
 * by the x-amz-* headers and the resource path; then it stores the body under the path. A request
 * whose key or signature does not match gets 403 with S3's error codes.
 */
package com.lanvalio.stubs;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class S3Server implements AutoCloseable {

    private final String mAccessKey;
    private final String mSecretKey;
    private final HttpServer mServer;
    /** Path (/bucket/key) -> the bytes stored there. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public S3Server(String accessKey, String secretKey) throws IOException {
        mAccessKey = accessKey;
        mSecretKey = secretKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::onRequest);
        mServer.start();
    }

    /** The endpoint to give the app's awsUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** The string a signature version 2 request signs. */
    private static String stringToSign(String method, String md5, String type, String date, String amzHeaders, String path) {
        return method + "\n" + md5 + "\n" + type + "\n" + date + "\n" + amzHeaders + path;
    }

    private void onRequest(HttpExchange exchange) throws IOException {
        final byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, error("MethodNotAllowed"));
            return;
        }
        final String path = exchange.getRequestURI().getRawPath();
        final Map<String, String> amz = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            final String name = header.getKey().toLowerCase(Locale.US);
            if (name.startsWith("x-amz-")) amz.put(name, String.join(",", header.getValue()));
        }
        final StringBuilder amzHeaders = new StringBuilder();
        amz.forEach((name, value) -> amzHeaders.append(name).append(':').append(value.trim()).append('\n'));
        final String toSign = stringToSign("PUT", header(exchange, "Content-MD5"), header(exchange, "Content-Type"),
                header(exchange, "Date"), amzHeaders.toString(), path);

        final String authorization = header(exchange, "Authorization");
        if (!authorization.startsWith("AWS " + mAccessKey + ":")) {
            answer(exchange, 403, error("InvalidAccessKeyId"));
            return;
        }
        final String signature = authorization.substring(("AWS " + mAccessKey + ":").length());
        if (!MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), sign(toSign).getBytes(StandardCharsets.UTF_8))) {
            answer(exchange, 403, error("SignatureDoesNotMatch"));
            return;
        }
        objects.put(path, body);
        try {
            exchange.getResponseHeaders().set("ETag", "\"" + BaseEncoding.base16().lowerCase()
                    .encode(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        } catch (Exception e) {
            throw new IOException(e);
        }
        answer(exchange, 200, new byte[0]);
    }

    private String sign(String toSign) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return BaseEncoding.base64().encode(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        final String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
