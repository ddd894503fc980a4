package com.lanvalio.bic.panelist.constants

import android.net.Uri
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

class Urls {

    companion object {
        /**
         * A constant for unknown direction of paths
         */
        const val URL_UNKNOWN = 0

        /**
         * A constant for settings path in the webpage
         */
        const val URL_APP_SETTINGS = 1

        /**
         * A constant for start session path in the webpage
         */
        const val URL_APP_SESSION_START = 2

        /**
         * The url value for the loading HTML page
         */
        const val URL_LOADING_VALUE = "file:///android_asset/www/loading.html"

        // INTERNAL
        private val map: Map<String, Int> = mapOf(
            "https://portal.example/settings_app/" to URL_APP_SETTINGS,
            "https://portal.example/start_session/" to URL_APP_SESSION_START
        )

        @JvmStatic
        fun directionOf(url: String): Int {
            val uri = Uri.parse(url)
            // A null scheme, host or path is concatenated as "null", so such URLs never match and
            // fall back to URL_UNKNOWN.
            val s = uri.scheme + "://" + uri.host + uri.path
            return map[s] ?: URL_UNKNOWN
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @MustBeDocumented
    annotation class UrlDirection

}
