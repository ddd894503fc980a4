package com.lanvalio.appkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanvalio.appkit.GsonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * Class used to specify requests with Generic parameters and a type for de/serialization by gson.
 *
 * @param <T> the object to be deserialized from the network response
 */
public class GsonCollectionHttpRequest<T> extends GenericHttpRequest<T> {
    /**
     * Shared Gson falls back to GsonUtils.mGson when none is given.
     */
    private final Gson mGson;
    private final Type type;

    /**
     * Creates a new request with the given method.
     *  @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param type the type of the expected response object
     * @param gson GSon object to use (null to use the default)
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
*            no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonCollectionHttpRequest(Object tag, RequestQueue requestQueue, Type type, Gson gson, int method, String url,
                                     String requestBody, Response.Listener<T> listener,
                                     Response.ErrorListener errorListener) {
        super(tag, requestQueue, method, url, requestBody, listener, errorListener);
        // A null gson selects the shared default instance.
        this.mGson = (gson == null)?GsonUtils.mGson:gson;
        this.type = type;
    }

    /**
     * Creates a new request with the given method, using the default Gson object
     *  @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
*            no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonCollectionHttpRequest(Object tag, RequestQueue requestQueue, Type type, int method, String url,
                                     String requestBody, Response.Listener<T> listener,
                                     Response.ErrorListener errorListener) {
        // Passes a null gson, so the default instance is used.
        this(tag, requestQueue, type, null, method, url, requestBody, listener, errorListener);
    }

    /**
     * Make a GET request (or a POST request if a body is given) and return a parsed object from JSON.
     *  @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param type the type of the expected response object
     * @param url URL of the request to make
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
*            no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonCollectionHttpRequest(Object tag, RequestQueue requestQueue, Type type, String url, String requestBody,
                                     Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Only a null body gives GET. Any non-null body, even an empty string, gives POST, which
        // also gets the POST retry policy set in the parent.
        this(tag, requestQueue, type, (requestBody == null) ? Method.GET : Method.POST, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // PROTOCOL_CHARSET is used when the response headers name no charset.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The cache entry comes from the response headers. The parsed value is passed as is,
            // so a body that Gson maps to null is delivered as a successful null.
            return Response.success(
                    mGson.<T>fromJson(json, this.type), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // An unsupported charset becomes a ParseError here, whereas GsonHttpRequest falls back
            // to the platform default charset.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Malformed JSON reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Gets the GSon object used by the request
     * @return the Gson object
     */
    public Gson getGson() {
        return this.mGson;
    }
}
