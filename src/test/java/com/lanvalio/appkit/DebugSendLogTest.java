package com.lanvalio.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DebugSendLogTest {

    private HttpServer server;
    private String url;
    private volatile int status;
    private volatile byte[] received;

    private final BlockingQueue<String> heard = new ArrayBlockingQueue<>(4);
    private final LogSenderListener listener = new LogSenderListener() {
        @Override public void onLogSendSuccess() { heard.add("success"); }
        @Override public void onLogSendError() { heard.add("error"); }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs", exchange -> {
            received = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logs";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void zipOfLogFolderIsPosted() throws Exception {
        status = 200;
        Debug debug = Debug.getInstance(RuntimeEnvironment.getApplication());
        Files.write(new File(GenericSettingsManager.LOGDIR, "shave.log").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        debug.sendLog(url, listener);
        assertEquals("success", heard.poll(10, TimeUnit.SECONDS));

        String body = new String(received, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"logfile\"; filename=\"logs.zip\""));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(received, body.indexOf("PK\u0003\u0004"), received.length));
        String content = null;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.getName().equals("shave.log")) content = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals("hello", content);
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        status = 500;
        Debug.getInstance(RuntimeEnvironment.getApplication()).sendLog(url, listener);
        assertEquals("error", heard.poll(10, TimeUnit.SECONDS));
    }
}
