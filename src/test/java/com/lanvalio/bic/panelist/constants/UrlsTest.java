/*
 * Checks how Urls.directionOf classifies page addresses. An https address on portal.example whose
 * path is exactly settings_app/ or start_session/ maps to that constant, and everything else gives
 * URL_UNKNOWN.
 */
package com.lanvalio.bic.panelist.constants;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlsTest {

    @Test
    public void directionOfEachUrlForm() {
        assertEquals(Urls.URL_APP_SETTINGS, Urls.directionOf("https://portal.example/settings_app/"));
        assertEquals(Urls.URL_APP_SESSION_START, Urls.directionOf("https://portal.example/start_session/"));
        // query and fragment are not compared
        assertEquals(Urls.URL_APP_SESSION_START, Urls.directionOf("https://portal.example/start_session/?squad=7#top"));
        // anything else stays in the page
        assertEquals(Urls.URL_UNKNOWN, Urls.directionOf("https://portal.example/settings_app"));
        // Scheme, host and path must all match. The http scheme, another host, the root path, the
        // loading value and a bare relative path each give URL_UNKNOWN.
        assertEquals(Urls.URL_UNKNOWN, Urls.directionOf("http://portal.example/settings_app/"));
        assertEquals(Urls.URL_UNKNOWN, Urls.directionOf("https://other.example/settings_app/"));
        assertEquals(Urls.URL_UNKNOWN, Urls.directionOf("https://portal.example/"));
        assertEquals(Urls.URL_UNKNOWN, Urls.directionOf(Urls.URL_LOADING_VALUE));
        assertEquals(Urls.URL_UNKNOWN, Urls.directionOf("settings_app/"));
    }
}
