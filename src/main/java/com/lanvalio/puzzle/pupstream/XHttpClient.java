/*
 * Process-wide OkHttp wrapper: add queues a request, and its callback runs later on an OkHttp
 * worker thread. A network interceptor logs each request and response along with the elapsed time.
 */
package com.lanvalio.puzzle.pupstream;

import com.lanvalio.appkit.core.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class XHttpClient {
    private static final String DTAG = XHttpClient.class.getSimpleName();
    private static XHttpClient instance;

    private final OkHttpClient client;

    private XHttpClient() {
        // Only the write timeout is changed, so connect and read use OkHttp defaults; redirects
        // are followed, including between HTTP and HTTPS.
        client = new OkHttpClient.Builder()
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addNetworkInterceptor(new LoggingInterceptor())
            .build();
    }

    public static synchronized XHttpClient getInstance() {
        if (instance == null) {
            instance = new XHttpClient();
        }
        return instance;
    }

    public void add(Request request, Callback callback) {
        // enqueue returns at once, and the callback runs later on an OkHttp dispatcher thread.
        client.newCall(request).enqueue(callback);
    }

    /**
     * As a network interceptor it runs once per network request, so each redirect hop is logged
     * separately, and chain.connection() is set.
     */
    private static class LoggingInterceptor implements Interceptor {
        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Log.i(DTAG, String.format("Sending request %s on %s%n%s", request.url(),
                chain.connection(), request.headers()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            Log.i(DTAG, String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }
    }
}
