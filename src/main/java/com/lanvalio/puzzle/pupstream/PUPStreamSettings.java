/*
 * Singleton that holds the shared HTTP client and builds update URLs by appending a mac query
 * parameter.
 */
package com.lanvalio.puzzle.pupstream;

import okhttp3.HttpUrl;

class PUPStreamSettings {
    private final XHttpClient client;
    private static PUPStreamSettings instance;

    private PUPStreamSettings() {
        client = XHttpClient.getInstance();
    }

    static synchronized PUPStreamSettings getInstance() {
        if (instance == null) {
            instance = new PUPStreamSettings();
        }
        return instance;
    }

    String getUpdateUrl(String url, String mac) {
        // mac is taken as already percent-encoded, unlike the plain addQueryParameter used in
        // PUPStream; an unparsable url throws NullPointerException.
        return HttpUrl.parse(url).newBuilder().addEncodedQueryParameter(
                "mac", mac).build().toString();
    }

    XHttpClient getClient() {
        return client;
    }
}
