/*
 * Runs GsonHttpRequest and GsonCollectionHttpRequest against a local HTTP server that returns
 * whatever JSON the body field holds. Each request passes the same consumer as both its success
 * and error listener, writing into one AtomicReference. The await helper polls that reference
 * while idling the main looper. The reference is reset to null between requests so await waits for
 * the new answer rather than returning the old one.
 */
package com.lanvalio.appkit.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GsonHttpRequestTest {

    static class Item {
        String name;
        int count;
    }

    private HttpServer server;
    private String url;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it before
     * each request.
     */
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, read back after start to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The declared length is the byte count of the UTF-8 encoding, which can differ from
            // the string's length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Volley delivers on the main looper: idle it until the request answers (at most 10 s). */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give the 10-second limit; after that it returns whatever is
        // set, possibly null.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private RequestQueue queue() {
        return HttpRequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
    }

    @Test
    public void jsonIsParsedIntoClassAndList() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        body = "{\"name\":\"blade\",\"count\":3}";
        new GsonHttpRequest<>(this, queue(), Item.class, url + "/item", null, result::set, result::set).send();
        Item item = (Item) await(result);
        assertEquals("blade", item.name);
        assertEquals(3, item.count);

        result.set(null);
        body = "[{\"name\":\"a\"},{\"name\":\"b\"}]";
        // A generic list's full type comes from an anonymous TypeToken subclass, since List<Item>
        // has no class literal of its own.
        new GsonCollectionHttpRequest<List<Item>>(this, queue(), new TypeToken<List<Item>>() {}.getType(),
                url + "/items", null, result::set, result::set).send();
        @SuppressWarnings("unchecked") List<Item> items = (List<Item>) await(result);
        assertEquals(2, items.size());
        assertEquals("b", items.get(1).name);
    }

    @Test
    public void malformedBodyReachesErrorListener() throws Exception {
        // With unclosed JSON, both request kinds must hand a Volley ParseError to the error
        // listener; the success listener here does nothing.
        body = "{oops";
        AtomicReference<Object> error = new AtomicReference<>();
        new GsonHttpRequest<>(this, queue(), Item.class, url + "/item", null, r -> { }, error::set).send();
        assertTrue(await(error) instanceof ParseError);

        error.set(null);
        new GsonCollectionHttpRequest<List<Item>>(this, queue(), new TypeToken<List<Item>>() {}.getType(),
                url + "/items", null, r -> { }, error::set).send();
        assertTrue(await(error) instanceof ParseError);
    }
}
