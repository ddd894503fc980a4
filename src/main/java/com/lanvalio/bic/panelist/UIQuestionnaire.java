/*
 * Base fragment that shows a remote questionnaire page in a WebView, loaded from the URL a
 * subclass returns from getUrl with the cloud settings' auth header. Page progress goes to the
 * subclass through onLoadingUrl, and a back press walks the web history before calling the
 * subclass's onBackPressed. When a main-frame load fails, the page is replaced by a bundled
 * loading page and the network is polled every NETWORK_CHECK_DELAY. Once the network is available,
 * the last main-frame request recorded by shouldInterceptRequest is reloaded with its headers.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.panelist.cloud.CloudManager;
import com.lanvalio.bic.panelist.cloud.CloudSettings;
import com.lanvalio.bic.panelist.util.UIUtil;

import java.util.Map;

import javax.annotation.Nonnull;

abstract public class UIQuestionnaire
    extends UIBase {

    private static final String DTAG = "UIQuestionnaire";
    /**
     * Milliseconds between network polls, and before the first poll after an error.
     */
    private static final long NETWORK_CHECK_DELAY = 5000;

    private CloudSettings mSettings = null;
    private NetworkController mNetworkCtl = null;

    private View mView = null;
    private WebView mWebView = null;

    /**
     * Last main-frame request other than the local loading page; written on the main thread
     * through post and read by startNetworkChecking to retry.
     */
    private WebResourceRequest lastResourceReq = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        final Context context = requireContext();

        mSettings = CloudManager.getInstance(context).getSettings();
        mNetworkCtl = NetworkController.getInstance(context);

        final OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when it is destroyed.
        dispatcher.addCallback(this, mBackPressedCallback);
    }

    @Override
    public final View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(DTAG, "onCreateView()");

        // Because the view is cached, the top-margin increase below happens only once.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.questionnaire, container, false);

        Context context = mView.getContext();

        final int statusBarHeight = UIUtils.getStatusBarHeight(context);

        View webview = mView.findViewById(R.id.questionnaire_webview);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webview.getLayoutParams();
        // Pushes the WebView below the status bar by its height.
        params.topMargin += statusBarHeight;
        webview.setLayoutParams(params);

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");

        // Subclasses may read getSettings() here, since onCreate has already filled it.
        String url = getUrl();

        mWebView = view.findViewById(R.id.questionnaire_webview);
        mWebView.setLongClickable(false);
        mWebView.setWebChromeClient(mChromeWebClient);
        mWebView.setWebViewClient(mWebViewClient);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Every load goes to the network, so an offline device reaches onReceivedError rather than
        // showing a cached page.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        // Only this first load passes the auth header explicitly; retries reuse the recorded
        // request's headers.
        mWebView.loadUrl(url, mSettings.getAuthHeader());
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(DTAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");

        super.onDestroy();
    }

    private void handleLoadError(WebView view) {
        // Nothing happens for a null view.
        if (view != null) {
            final Context context = view.getContext();
            view.stopLoading();

            // inform user network problem occurs
            final Toast networkToast = UIUtil.showToastCheckNetwork(context);
            // The toast is kept in the view's tag so the next poll can cancel it.
            view.setTag(R.id.WEBVIEW_TOAST, networkToast);
            // After 100 ms the stopped page is replaced by the bundled loading page, which
            // shouldInterceptRequest does not record.
            view.postDelayed(() -> {
                // load local loading page from assets
                view.loadUrl("file:///android_asset/www/loading.html");
            }, 100);

            // plan next network availability checking
            view.postDelayed(() -> {
                startNetworkChecking(view);
            }, NETWORK_CHECK_DELAY);
        }
    }

    private void startNetworkChecking(WebView view) {
        // Cancels the toast from the previous step before retrying or showing a new one.
        Toast toast = (Toast) view.getTag(R.id.WEBVIEW_TOAST);
        if (toast != null) {
            toast.cancel();
        }

        final Context context = view.getContext();
        if (mNetworkCtl.networkAvailable()) {
            // Steps back in the history, off the loading page.
            if (view.canGoBack()) {
                view.goBack();
            }
            // reload previous ResourceRequest
            if (lastResourceReq != null) {
                Map<String, String> requestHeaders = lastResourceReq.getRequestHeaders();
                final String url = lastResourceReq.getUrl().toString();
                // The reload runs 1 s later, after the goBack navigation has started; the URL and
                // headers are copied into locals before posting.
                view.postDelayed(() -> {
                    view.loadUrl(url, requestHeaders);
                }, 1000);
            }
        } else {
            // Still offline: the toast is shown again and polling repeats after
            // NETWORK_CHECK_DELAY, with no retry limit.
            final Toast networkToast = UIUtil.showToastCheckNetwork(context);
            view.setTag(R.id.WEBVIEW_TOAST, networkToast);
            view.postDelayed(() -> {
                startNetworkChecking(view);
            }, NETWORK_CHECK_DELAY);
        }
    }

    /**
     * Consumes every back press while enabled; the subclass decides what happens once the web
     * history is empty.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true /* enabled by default */) {
        @Override
        public void handleOnBackPressed() {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return;
            }
            UIQuestionnaire.this.onBackPressed();
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.i(DTAG, "Should Override Loading: " + request.getUrl().toString());
            // Returning false lets the WebView load every navigation itself.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (view != null) {
                // shouldInterceptRequest runs off the main thread, so the field update is posted
                // to the main thread, where it is read.
                view.post(() -> {
                    if (request != null && request.isForMainFrame()) {
                        if (!request.getUrl().toString().equals("file:///android_asset/www/loading.html")) {
                            lastResourceReq = request;
                        }
                    }

                });
            }
            // The default returns null, so the WebView fetches the resource normally.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.i(DTAG, "Received Error Description -> " + (error != null ? error.getDescription() : "Unknown"));
            Log.i(DTAG, "Received Error Code        -> " + (error != null ? error.getErrorCode() : "Unknown"));
            Log.i(DTAG, "Received Error Url         -> " + (request != null ? request.getUrl() : "Unknown"));

            // Subresource errors are only logged; a null request is treated as a main-frame error.
            if (request == null || request.isForMainFrame()) {
                handleLoadError(view);
            }
        }
    };

    private final WebChromeClient mChromeWebClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The view's current URL, not the request URL, is passed on; subclasses check it at
            // progress 100.
            final String url = view.getUrl();
            onLoadingUrl(url, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(DTAG, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            // Returning true marks the message handled, so this log line is its only record.
            return true;
        }
    };

    /**
     * The cached root view, null before onCreateView.
     */
    final View getContainer() {
        return mView;
    }
    final CloudSettings getSettings() {
        return mSettings;
    }
    /**
     * Called from onViewCreated to get the page to load.
     */
    abstract String getUrl();
    /**
     * Called on each progress change, with progress from 0 to 100.
     */
    abstract void onLoadingUrl(String url, int progress);
    /**
     * Called when back is pressed and the WebView has no history to go back to.
     */
    abstract void onBackPressed();
}
