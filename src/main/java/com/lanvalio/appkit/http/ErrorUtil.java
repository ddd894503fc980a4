package com.lanvalio.appkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

/**
 * Readable dumps of the server's answer carried by a Volley error, for the log.
 */
public final class ErrorUtil {

    private ErrorUtil() {
    }

    /**
     * @return the status code and headers of the answer, or "no response"
     */
    public static String dumpServerErrorHeader(final VolleyError error) {
        final NetworkResponse response = error.networkResponse;
        if (response == null) {
            return "no response";
        }
        return response.statusCode + " " + response.headers;
    }

    /**
     * @return the body of the answer as UTF-8 text, or "no response"
     */
    public static String dumpServerErrorBody(final VolleyError error) {
        final NetworkResponse response = error.networkResponse;
        if (response == null || response.data == null) {
            return "no response";
        }
        return new String(response.data, StandardCharsets.UTF_8);
    }
}
