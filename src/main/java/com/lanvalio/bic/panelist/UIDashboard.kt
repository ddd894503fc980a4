/*
 * Hosts a WebView that shows the dashboard page from the cloud settings and turns two special page
 * URLs into app navigation: one opens settings, the other starts a session through the loading
 * screen. When a main-frame load fails, the view switches to a bundled loading page and polls the
 * network every five seconds until it is back, then replays the last main-frame request. That
 * request is recorded in lastResourceReq by the WebViewClient and read by the network check, both
 * on the UI thread. onCreate must obtain the models and managers before onViewCreated reads
 * settings, and the binding from onCreateView must exist before the back callback touches ui.
 */
package com.lanvalio.bic.panelist

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment

import com.lanvalio.appkit.core.Log
import com.lanvalio.appkit.NetworkController
import com.lanvalio.appkit.UIBase
import com.lanvalio.bic.panelist.cloud.CloudManager
import com.lanvalio.bic.panelist.cloud.CloudSettings
import com.lanvalio.bic.panelist.constants.Urls
import com.lanvalio.bic.panelist.databinding.DashboardBinding
import com.lanvalio.bic.panelist.model.LoadingModel
import com.lanvalio.bic.panelist.model.ShavingSession
import com.lanvalio.bic.panelist.model.UIErrorModel
import com.lanvalio.bic.panelist.util.UIUtil

/**
 * The dashboard show a static loading web page until it can load the online website. It also
 * register redirection used to control the application (open settings or to start session)
 */
class UIDashboard: UIBase() {
    private lateinit var ui: DashboardBinding
    private lateinit var session : ShavingSession
    private lateinit var loadingModel : LoadingModel
    private lateinit var errorModel : UIErrorModel
    private lateinit var networkCtl: NetworkController

    private lateinit var cloudManager: CloudManager
    private lateinit var settings : CloudSettings

    private var lastResourceReq: WebResourceRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("UIDashboard", "onCreate()")
        // These models come from the activity's ViewModelProvider, so other fragments of the same
        // activity asking it get these same instances; this is how the loading and error screens
        // see what is set here.
        session = ViewModelProvider(requireActivity()).get(ShavingSession::class.java)
        errorModel = ViewModelProvider(requireActivity()).get(UIErrorModel::class.java)
        loadingModel = ViewModelProvider(requireActivity()).get(LoadingModel::class.java)
        cloudManager = CloudManager.getInstance(context)
        networkCtl = NetworkController.getInstance(context)
        settings = cloudManager.settings

        // The callback is tied to this fragment's lifecycle and enabled from the start. It never
        // passes the press on, so system back only walks the WebView history and cannot leave the
        // dashboard.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i("UIDashboard", "onCreateView()...")
        ui = DashboardBinding.inflate(inflater, container, false)
        offsetStatusBar(ui.webview)
        return ui
                .root
    }


    /**
     * Initialize widget used in the layout. Should register events management.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.i("UIDashboard", "onViewCreated()...")

        val webView     = ui.webview
        val webSettings = webView.settings
        webView.isLongClickable = false
        webView.setWebChromeClient(chromeWebClient)
        webView.webViewClient = webViewClient
        webSettings.javaScriptEnabled = true
        // With LOAD_NO_CACHE every load goes to the network, so losing the connection surfaces as
        // an error handled by handleLoadError instead of a stale page.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        // The clients are attached before this first load, so its redirects and errors already go
        // through them.
        webView.loadUrl(settings.getDashboardUrl())
    }


    override fun onResume() {
        super.onResume()
        Log.i("UIDashboard", "onResume()")
    }


    override fun onDestroy() {
        Log.i("UIDashboard", "onDestroy()")
        super.onDestroy()
    }


    /**
     * The loading model is filled before navigating: a message, the current and next screens, and
     * a failure runnable that fills the error model and opens the error screen. The state is set
     * to STARTED before the session request is sent.
     */
    private fun onStartSession() {
        Log.i("UIDashboard", "Request to start session")

        val qrCode  = session.qrCode;
        val UIHere  = R.id.UIDashboard
        val UINext  = R.id.UIShaverHeadChoose

        // Update loading model & move to Loading UI
        loadingModel.reset()
                .setMeta(R.string.SHAVER_QR_CODE_CHECK, UIHere, UINext, Runnable {
                    errorModel.reset()
                            .withTitle(R.string.SHAVER_ERROR_TITLE)
                            .withMessage(R.string.SHAVER_ERROR_NETWORK_MESSAGE)
                            .withPrevUI(R.id.UILoading)
                            .withNextUI(R.id.UILoading)
                            .withRetryRunnable(Runnable {
                                // The retry reuses the qrCode captured when onStartSession ran,
                                // not a newer scan.
                                loadingModel.setState(LoadingModel.State.STARTED)
                                cloudManager.sendSessionCreate(qrCode.getQrCodeId())
                            });
                    NavHostFragment.findNavController(this@UIDashboard).navigate(R.id.UIError)
                })
                .setState(LoadingModel.State.STARTED);
        val navCtl  = NavHostFragment.findNavController(this);
        val navOpts = UIMainNavigator.getNavOptionsBuilder()
                .setPopExitAnim(com.lanvalio.appkit.R.anim.slide_out_left)
                .build()
        navCtl.navigate(R.id.UILoading, null, navOpts)

        // Request session create for the scan qr code!
        cloudManager.sendSessionCreate(qrCode.getQrCodeId())
    }


    private fun onStartSettings() {
        Log.i("UIDashboard", "Request to start settings")
        NavHostFragment.findNavController(this@UIDashboard).navigate(R.id.UISettingsMain)
    }


    //--------------------------------------------------------------------------
    //
    // WebView management
    //
    //--------------------------------------------------------------------------

    /**
     * Manage any webview errors. Display a toast showing that the network connection should be checked, then
     * load the local page loading.html in the webview
     *
     * While the page loading.html is being loaded, wait 5seconds and check the network is available
     */
    private fun handleLoadError(webview: WebView?) {
        // A null WebView makes this a no-op. The toast is kept in the view's tag so the next
        // network check can cancel it. The bundled page loads 100 ms later, and the first check
        // runs after NETWORK_CHECK_DELAY.
        webview?.let {
            it.stopLoading()
            val toastCheck = UIUtil.showToastCheckNetwork(it.context);
            it.setTag(R.id.WEBVIEW_TOAST, toastCheck)

            // Load loading.html (in background) and wait 5 seconds before checking network connectivity
            it.postDelayed({
                it.loadUrl("file:///android_asset/www/loading.html");
            }, 100);
            it.postDelayed({
                startNetworkChecking(it);
            }, NETWORK_CHECK_DELAY);
        }
    }


    /**
     * Network checking can be done until the network is available again.
     */
    private fun startNetworkChecking(v: WebView) {
        (v.getTag(R.id.WEBVIEW_TOAST) as Toast?)?.cancel();

        // When the network is back, history is stepped back and, if a main-frame request was
        // recorded, its URL is reloaded one second later with its original headers. With no
        // recorded request, only the goBack happens.
        if (networkCtl.networkAvailable()) {
            if (v.canGoBack()) {
                v.goBack();
            }
            lastResourceReq?.let {
                val urlHeaders = it.getRequestHeaders();
                val url = it.getUrl().toString()
                // wait 1s to go back to previous page
                v.postDelayed({
                    // reload the last main-frame request
                    v.loadUrl(url, urlHeaders)
                }, 1000);
            }
        }
        else {
            // While offline, a fresh toast replaces the cancelled one and the check reschedules
            // itself. The loop keeps running every 5000 ms until networkAvailable() returns true.
            val toastCheck = UIUtil.showToastCheckNetwork(v.context);
            v.setTag(R.id.WEBVIEW_TOAST, toastCheck)

            v.postDelayed({
                startNetworkChecking(v);
            }, NETWORK_CHECK_DELAY);
        }
    }



    //--------------------------------------------------------------------------
    //
    // BackPress implementation
    //
    //--------------------------------------------------------------------------
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When web application clicks on back button, we can go on previous webpage
            if (ui.webview.canGoBack()) {
                ui.webview.goBack();
            }
            else {
                // Swallowing the press here keeps the user on the dashboard once there is no web
                // history left.
                Log.i(DTAG, "back pressed")  // catch it
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // WebChomeClient implementation
    //
    //--------------------------------------------------------------------------
    private val chromeWebClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            Log.i(DTAG,"Loading  ->  " + view.getUrl())
            Log.i(DTAG,"Progress -> " + progress)
        }

        override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
            Log.d(DTAG, msg.message() + " -- From line "
                    + msg.lineNumber() + " of "
                    + msg.sourceId() );
            // Returning true tells the WebView the message has been handled, so it goes only to
            // this log.
            return true;
        }
    }
    //--------------------------------------------------------------------------
    //
    // WebViewClient implementation
    //
    //--------------------------------------------------------------------------
    private val webViewClient = object : WebViewClient() {
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url   = request.url.toString();
            Log.i(DTAG, "Should Override Loading: " + url)

            // Redirections used to control the application: settings, or the start of a session
            return when (Urls.directionOf(url)) {
                Urls.URL_APP_SETTINGS -> {
                    onStartSettings()
                    true
                }
                Urls.URL_APP_SESSION_START -> {
                    onStartSession()
                    true
                }
                else -> false
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // This callback also fires for subresource errors, so only a main-frame failure
            // switches the page to the loading fallback.
            Log.i(DTAG, "Received Error -> " + (error?.description ?: "Unknown"))
            if (request?.isForMainFrame == true) {
                handleLoadError(view)
            }
        }

        // This callback runs off the UI thread, so reading the view's current URL and writing
        // lastResourceReq are posted to the view's thread. The URL is read when the post runs, not
        // when the request was made. Requests made while the bundled loading page is showing are
        // skipped, so the last real main-frame request survives for the replay in
        // startNetworkChecking.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            view?.let {
                it.post {
                    if ("file:///android_asset/www/loading.html" != it.url && request != null && request.isForMainFrame) {
                        lastResourceReq = request;
                    }
                }
            }
            // The request is only observed here, never answered; the default response lets the
            // WebView load it itself.
            return super.shouldInterceptRequest(view, request);
        }
    }

    companion object {
        private const val DTAG = "UIDashboard";
        /**
         * Milliseconds between network checks while the fallback page is shown: 5000 means one
         * check every five seconds.
         */
        private const val NETWORK_CHECK_DELAY = 5000L;
    }
}
