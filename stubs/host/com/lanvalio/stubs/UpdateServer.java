/*
 * Stand-in for the firmware update servers of UIShaverUpdate and UIShaverBaseUpdate: a local
 * server on 127.0.0.1 (APPSettings.setUpdateServerUrl points the screens at it). It serves the
 * .pup files a run made, one per path: a GET with checkcmd=get_infos answers the JSON list of the
 * .pup's version and firmware id, any other GET the .pup itself; setStatus makes it answer an
 * HTTP error instead. pup() writes the container form said at the top of
 * stubs/app/com/lanvalio/puzzle/pupstream/pupstream-nvx.c.
 */
package com.lanvalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer implements AutoCloseable {
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private volatile int mStatus = 200;

    public UpdateServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The value for APPSettings.setUpdateServerUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public UpdateServer put(String path, byte[] pup) {
        mFiles.put(path, pup);
        return this;
    }

    public UpdateServer setStatus(int status) {
        mStatus = status;
        return this;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** A .pup holding the given nodes (path, bytes, path, bytes ...) for one firmware id. */
    public static byte[] pup(int firmwareId, String version, Object... nodes) {
        final ByteBuffer header = ByteBuffer.allocate(44 + 36 * nodes.length / 2).order(ByteOrder.LITTLE_ENDIAN);
        header.put("PUP1".getBytes(StandardCharsets.US_ASCII)).putInt(firmwareId)
              .put(Arrays.copyOf(version.getBytes(StandardCharsets.UTF_8), 32)).putInt(nodes.length / 2);
        for (int i = 0; i < nodes.length; i += 2) {
            header.put(Arrays.copyOf(((String) nodes[i]).getBytes(StandardCharsets.UTF_8), 32))
                  .putInt(((byte[]) nodes[i + 1]).length);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        for (int i = 1; i < nodes.length; i += 2) {
            out.writeBytes((byte[]) nodes[i]);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final byte[] pup = mFiles.get(exchange.getRequestURI().getPath());
        final String query = exchange.getRequestURI().getQuery();
        byte[] body = new byte[0];
        int status = mStatus;
        if (status == 200 && pup == null) {
            status = 404;
        } else if (status == 200 && query != null && query.contains("checkcmd=get_infos")) {
            final ByteBuffer in = ByteBuffer.wrap(pup).order(ByteOrder.LITTLE_ENDIAN);
            final String version = new String(pup, 8, 32, StandardCharsets.UTF_8).replace("\0", "");
            body = String.format("[{\"version/complete\":\"%s\",\"version/FWID\":\"%08X\"}]", version, in.getInt(4))
                         .getBytes(StandardCharsets.UTF_8);
        } else if (status == 200) {
            body = pup;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
