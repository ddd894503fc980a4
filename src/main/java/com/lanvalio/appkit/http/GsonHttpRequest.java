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
 * Class used to specify requests with generic parameters and a class for de/serialization by gson.
 *
 * @param <T> the object to be deserialized from the network response
 */
public class GsonHttpRequest<T> extends GenericHttpRequest<T> {
    /**
     * The public constructors set exactly one of type and clazz; the other stays null. Parsing
     * uses type when it is set, otherwise clazz.
     */
    private final Gson mGson;
    private final Type type;
    private final Class<T> clazz;

    /**
     * Creates a new request using a the class and a custom GSon object, with the given method.
     * Prefer the usage of this constructor if you need to change some of the GSon settings
     *
     * @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param clazz the class of the expected response object
     * @param gson GSon object to use (null to use the default)
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
     * no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    private GsonHttpRequest(Object tag, RequestQueue requestQueue, Class<T> clazz, Type type, Gson gson, int method, String url,
                            String requestBody, Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {
        // All public constructors end here. A null gson selects GsonUtils.mGson.
        super(tag, requestQueue, method, url, requestBody, listener, errorListener);
        this.type = type;
        this.clazz = clazz;
        this.mGson = (gson == null)?GsonUtils.mGson:gson;
    }

    /**
     * Creates a new request using a the class and a custom GSon object, with the given method.
     * Prefer the usage of this constructor if you need to change some of the GSon settings
     *
     * @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param clazz the class of the expected response object
     * @param gson GSon object to use
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
     * no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Class<T> clazz, Gson gson, int method, String url,
                            String requestBody, Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {
        // The type is null, so parsing goes through clazz.
        this(tag, requestQueue, clazz, null, gson, method, url, requestBody, listener, errorListener);
    }

    /**
     * Creates a new request using a the type and a custom GSon object, with the given method.
     * Prefer the usage of this constructor if you need handle generics or if you need to change some of the
     * GSon settings
     *
     * @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param type the type of the expected response object
     * @param gson GSon object to use (null to use the default)
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
     * no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Type type, Gson gson, int method, String url,
                           String requestBody, Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        // The clazz is null, so parsing goes through type, which allows generic types.
        this(tag, requestQueue, null, type, gson, method, url, requestBody, listener, errorListener);
    }

    /**
     * Make a parameterised request using a class and return a parsed object from JSON.
     *
     * @param requestQueue the volley request queue to add the request to
     * @param clazz the class of the expected response object
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
     * no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Class<T> clazz, int method, String url,
                           String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Resolves to the Class and Gson constructor with a null gson, so the default instance is
        // used.
        this(tag, requestQueue, clazz, null, method, url, requestBody, listener, errorListener);
    }

    /**
     * Make a parameterised request using a type and return a parsed object from JSON.
     *  @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param type the type of the expected response object
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
*            no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Type type, int method, String url,
                           String requestBody, Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        // Passes a null gson, so the default instance is used.
        this(tag, requestQueue, null, type, null, method, url, requestBody, listener, errorListener);
    }

    /**
     * Make a GET request (or a POST request if a body is given) using a class and return a parsed object from JSON.
     *  @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param clazz the class of the expected response object
     * @param url URL of the request to make
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
*            no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Class<T> clazz, String url, String requestBody,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Only a null body gives GET. Any non-null body, even an empty string, gives POST and the
        // POST retry policy.
        this(tag, requestQueue, clazz, (requestBody == null) ? Method.GET : Method.POST, url, requestBody, listener, errorListener);
    }

    /**
     * Make a GET request (or a POST request if a body is given) using a type and return a parsed object from JSON.
     *  @param tag server tag
     * @param requestQueue the volley request queue to add the request to
     * @param type the type of the expected response object
     * @param url URL of the request to make
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
*            no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Type type, String url, String requestBody,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Only a null body gives GET. Any non-null body, even an empty string, gives POST and the
        // POST retry policy.
        this(tag, requestQueue, type, (requestBody == null) ? Method.GET : Method.POST, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json;
        try {
            // The charset comes from the Content-Type header, or PROTOCOL_CHARSET when none is
            // given.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is not an error here; the body is decoded with the platform
            // default charset.
            json = new String(response.data);
        }

        T expectedObject;
        try {
            // When both are set, type is used.
            if(type != null) {
                expectedObject = mGson.fromJson(json, this.type);
            } else {
                expectedObject = mGson.fromJson(json, this.clazz);
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }

        // The cache entry comes from the response headers. A body that Gson maps to null is still
        // delivered as a success.
        return Response.success(expectedObject, HttpHeaderParser.parseCacheHeaders(response));
    }
}
