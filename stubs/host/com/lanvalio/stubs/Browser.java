/*
 * Stand-in for the WebView's browser engine under Robolectric, which loads no page: it fetches the
 * page a WebView was last told to load (from a local server on 127.0.0.1 only) and taps a link of it
 * as a person would: the WebView's client may take the link (shouldOverrideUrlLoading), else the
 * WebView loads it.
 */
package com.lanvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {

    private Browser() {
    }

    /** The page the WebView shows now. */
    public static String page(WebView view) throws IOException {
        final URL url = new URL(shadowOf(view).getLastLoadedUrl());
        if (!"127.0.0.1".equals(url.getHost())) {
            throw new IOException("Only pages of this machine are fetched: " + url);
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A tap on the link with this text in the page the WebView shows; returns true if the app took it. */
    public static boolean tapLink(WebView view, String text) throws IOException {
        final Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page(view));
        if (!link.find()) {
            throw new IllegalArgumentException("No link \"" + text + "\" in " + shadowOf(view).getLastLoadedUrl());
        }
        return open(view, link.group(1));
    }

    /** The WebView is sent to this URL by the page (a link or a script); returns true if the app took it. */
    public static boolean open(WebView view, String href) {
        final Uri uri = Uri.parse(href);
        final WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) {
            return true;
        }
        view.loadUrl(href);
        return false;
    }
}
