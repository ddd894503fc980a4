/*
 * Wraps one process-wide OkHttp client with a 30-second write timeout that follows plain and HTTPS
 * redirects. Two application interceptors run in the order they are added: LoggingInterceptor logs
 * and times the call, and its proceed passes control to AuthInterceptor, which adds the version
 * header and, when credentials exist, a Basic Authorization header. The request headers
 * LoggingInterceptor logs therefore lack both headers. Calls made through add run asynchronously,
 * and their results go to the given Callback.
 */
package com.lanvalio.appkit.http;

import android.content.Context;

import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.core.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class XHttpRequestManager {

    private static final String DTAG = "XHttpRequestManager";
    private static XHttpRequestManager instance;

    private final OkHttpClient client;

    private XHttpRequestManager(Context context) {
        final GenericSettings settings = GenericSettingsManager.getGenericInstance(context).getSettings();
        client = new OkHttpClient.Builder()
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new AuthInterceptor(settings))
                .build();
    }

    /**
     * The context is read only on the first call, to fetch settings; later calls return the
     * existing client regardless.
     */
    public synchronized static XHttpRequestManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new XHttpRequestManager(ctx);
        }
        return instance;
    }

    public void add(Request request, Callback cb) {
        // enqueue returns at once, and OkHttp invokes the callback on its own dispatcher thread,
        // not the caller's.
        client.newCall(request).enqueue(cb);
    }

    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The elapsed nanoseconds are divided by 1e6 to give milliseconds: 12,345,678 ns is
            // logged as 12.3ms.
            long t1 = System.nanoTime();
            Log.i(DTAG, String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            Log.i(DTAG, String.format(Locale.US, "Received response for %s In %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }
    }

    private final static class AuthInterceptor implements Interceptor {
        private static final String X_CLIENT_HEADER = "X-Client-Version";
        private final GenericSettings settings;
        private final String xClientVersion;

        private AuthInterceptor(GenericSettings settings) {
            this.settings = settings;
            // The version string is fixed here, while credentials are fetched from settings again
            // on every request.
            xClientVersion = String.format("android-%s", settings.getVersion());
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request.Builder requestBuilder = originalRequest.newBuilder()
                    .addHeader(X_CLIENT_HEADER, xClientVersion);
            if (settings.haveCloudCredentials()) {
                // Credentials.basic encodes "username:password" in Base64 behind the "Basic "
                // scheme.
                requestBuilder.addHeader("Authorization", Credentials.basic(
                        settings.getCloudUsername(),
                        settings.getCloudPassword()));
            }
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    }

}
