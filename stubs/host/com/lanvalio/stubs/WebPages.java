/*
 * Drives a WebView under Robolectric as its engine would: Robolectric's WebView records loadUrl but
 * fetches, renders and runs nothing. open() fetches the page last loaded, with the headers given to
 * loadUrl, and tells the clients what a WebView tells them (shouldInterceptRequest, then
 * onReceivedError when the server can't be reached, else onPageFinished and progress 100);
 * submit() sends the page's form to its action URL (no auth header, as a WebView's form) and
 * follows the redirect; tapLink() follows a link of the page as a person's tap: the WebView's
 * client may take the URL (shouldOverrideUrlLoading), else the WebView loads it.
 */
package com.lanvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebPages {

    private WebPages() {
    }

    /** Fetches the page the WebView was last told to load; null when its server can't be reached. */
    public static String open(WebView view) {
        final String url = shadowOf(view).getLastLoadedUrl();
        final Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders() == null
                ? Collections.emptyMap() : shadowOf(view).getLastAdditionalHttpHeaders();
        final WebResourceRequest request = request(url, headers, false);
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
        final String page;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            headers.forEach(connection::setRequestProperty);
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            shadowOf(view).getWebViewClient().onReceivedError(view, request, new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return -2; // WebViewClient.ERROR_HOST_LOOKUP
                }

                @Override
                public CharSequence getDescription() {
                    return e.toString();
                }
            });
            return null;
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        return page;
    }

    /** Sends the page's form with the fields (url-encoded), then follows its redirect; returns the new page. */
    public static String submit(WebView view, String page, String fields) throws IOException {
        final Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        if (!action.find()) {
            throw new IOException("No form in the page");
        }
        final URL target = new URL(new URL(view.getUrl()), action.group(1));
        final HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        final String location = connection.getHeaderField("Location");
        connection.getResponseCode();
        if (location == null) {
            throw new IOException("The form was not taken: " + connection.getResponseCode());
        }
        return follow(view, new URL(target, location).toString(), true) ? null : open(view);
    }

    /** A tap on the link with this text in the page the WebView shows; returns true if the app took it. */
    public static boolean tapLink(WebView view, String text) {
        final Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(open(view));
        if (!link.find()) {
            throw new IllegalArgumentException("No link \"" + text + "\" in " + shadowOf(view).getLastLoadedUrl());
        }
        return follow(view, link.group(1), false);
    }

    /** The page sends the WebView to this URL (a link, a script or a redirect); returns true if the app took it. */
    public static boolean follow(WebView view, String url, boolean redirect) {
        if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, Collections.emptyMap(), redirect))) {
            return true;
        }
        view.loadUrl(url);
        return false;
    }

    private static WebResourceRequest request(String url, Map<String, String> headers, boolean redirect) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }
}
