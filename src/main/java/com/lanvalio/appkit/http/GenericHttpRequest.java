package com.lanvalio.appkit.http;

import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.common.collect.ImmutableMap;
import com.lanvalio.appkit.core.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

/**
 * Class used to specify requests with generic parameters. The user of this class must override the
 * parseNetworkResponse method.
 *
 * @param <T> the object to be deserialized from the network response
 */
@SuppressWarnings({"CallToStringConcatCanBeReplacedByOperator", "WeakerAccess", "unused"}) public
abstract class GenericHttpRequest<T> extends JsonRequest<T> {

    private static final String DTAG = "GenericHttpRequest";
    // Static, so it is shared by every request of every subclass. getHeaders() adds these before
    // the per-request headers. A key present in both maps makes the ImmutableMap builder throw, so
    // a per-request header must not reuse a permanent key.
    private static final Map<String, String> PERMANENT_HEADERS = new HashMap<>();

    // To transform the object body to a multipart
    private final MultipartBody.Builder mMultipartBuilder = new MultipartBody.Builder();
    // Built once, on the first call to getBodyContentType() or getBody(), then reused. Parts added
    // after that are not sent. Reusing the same instance keeps the boundary in the Content-Type
    // equal to the one written in the body.
    private MultipartBody mMultipartBody = null;
    // Once any part is added, both the body and its content type come from the multipart instead
    // of the JSON string body.
    private boolean hasMultipart = false;

    // State attributes
    private boolean mPending = false;
    private final Object mTag;
    private final Map<String, String> headers = new HashMap<>();

    // The shared queue to add the request in
    private final RequestQueue mRequestQueue;

    private final String mRequestBody;

    // Credentials
    private String mUsername = null;
    private String mPassword = null;

    /**
     * Creates a new request with the given method.
     *
     * @param tag server tag
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody A {@link String} to post with the request. Null is allowed and indicates
     * no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GenericHttpRequest(Object tag, RequestQueue requestQueue, int method, String url,
        String requestBody, Response.Listener<T> listener,
        Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.setTag(tag);

        if (method == Method.POST) {
            // POST only; other methods keep Volley's default policy. With a backoff multiplier of
            // 1f, the first attempt waits 7000 ms and the single retry waits 7000 + 7000 = 14000
            // ms.
            RetryPolicy retryPolicy = new DefaultRetryPolicy(7 * 1000, 1, 1f);
            this.setRetryPolicy(retryPolicy);
        }

        // Kept in its own field because getTag() returns mTag, and cancel() finds this request
        // through that tag.
        this.mTag = tag;
        this.mRequestQueue = requestQueue;
        this.mRequestBody = requestBody;
    }

    /**
     * Any headers added here will be present in every and all requests to the server
     *
     * @param key Header key
     * @param value Header value
     */
    @SuppressWarnings("unused") static void addPermanentHeader(String key, String value) {
        PERMANENT_HEADERS.put(key, value);
    }

    /**
     * Adds the request to the queue and mark it as pending
     */
    public synchronized void send() {
        // Pending is set before the request is queued, so a response delivered right away clears
        // it and is not overwritten afterwards.
        mPending = true;
        mRequestQueue.add(this);
    }

    /**
     * Cancels all the requests with the given tag
     */
    @Override public synchronized void cancel() {
        // A second cancel, or a cancel after delivery, is a no-op.
        if (!mPending) {
            return;
        }
        mPending = false;
        // cancelAll() cancels every queued request sharing this tag, not only this one.
        mRequestQueue.cancelAll(this.mTag);
    }

    /**
     * Sets basic authentication credentials
     *
     * @param username Username
     * @param password Password
     */
    public void setCredentials(String username, String password) {
        this.mUsername = username;
        this.mPassword = password;
        // The header value is "Basic " followed by the Base64 of "username:password", encoded with
        // the platform default charset. NO_WRAP keeps it on one header line, e.g. "u" and "p" give
        // "Basic dTpw". A null argument is formatted as the text "null".
        this.setHeader("Authorization", String.format("Basic %s", Base64.encodeToString(
            String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP)));
    }

    /**
     * Clears credentials set in setCredentials
     */
    public void clearCredentials() {
        this.mPassword = null;
        this.mUsername = null;
        // Also removes an Authorization header that was set directly through setHeader().
        this.headers.remove("Authorization");
    }

    /**
     * Sets an HTTP Header to be sent when the request is sent
     * @param header
     * @param value
     */
    public void setHeader(String header, String value) {
        // A null or empty name, or a null value, is ignored silently.
        if((header!= null) && (!header.isEmpty()) && (value != null))
            this.headers.put(header, value);
    }

    /**
     * Removes an HTTP Header set with setHeader()
     * @param header
     */
    public void clearHeader(String header) {
        if((header!= null) && (!header.isEmpty()))
            this.headers.remove(header);
    }


    /**
     * Parses the body of a NetworkResponse into a UTF-8 String
     * @param response The Volley network response
     * @return The parsed String
     */
    public static String parseNetworkResponseAsString(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header, or utf-8 when none is given. The
            // fallback decodes with the platform default charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // This should not happen
            parsed = new String(response.data);
        }

        return parsed;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Manage multipart
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add a part containing the input file. Every file part added to the request have to have a
     * unique name.
     *
     * @param name Name of the file part
     * @param file File object
     * @param fileMimeType File mime type
     * @param fileName File name
     * @return current request object
     */
    public synchronized GenericHttpRequest<T> addBinaryFilePart(String name, File file, String fileMimeType,
        String fileName) {

        // The file is read when the multipart body is written, not here, so it must still exist
        // when the request is sent.
        this.mMultipartBuilder
            .setType(MultipartBody.FORM)
            .addFormDataPart(name, fileName, RequestBody.create(
                MediaType.parse(fileMimeType), file));

        this.hasMultipart = true;
        return this;
    }

    /**
     * Creates a binary file part with mime type application/octet-stream
     * @param name Name of the file part
     * @param file File object
     * @param fileName File name
     * @return current request object
     */
    public synchronized GenericHttpRequest<T> addZipFilePart(String name, File file, String fileName) {
        return addBinaryFilePart(name, file, "application/octet-stream", fileName);
    }

    /**
     * Adds the string request body to the multipart body build with the given name and mime type
     *
     * @param name Name of the string part
     * @param contentType Content type of the part
     * @return current request object
     */
    public synchronized GenericHttpRequest<T> setTextBodyContentHeader(String name, String contentType) {
        // Wraps the requestBody string given to the constructor, so the JSON body becomes one
        // named part of the multipart.
        this.mMultipartBuilder
            .setType(MultipartBody.FORM)
            .addFormDataPart(name, null, RequestBody.create(
                MediaType.parse(contentType), this.mRequestBody));

        this.hasMultipart = true;
        return this;
    }

    /**
     * Calls setTextBodyContentHeader() with application/json mime type
     *
     * @param name Name of the part
     * @return current request object
     */
    public synchronized GenericHttpRequest<T> setJsonBodyContentName(String name) {
        return setTextBodyContentHeader(name, "application/json");
    }

    /**
     * Add a part containing the string with the given mime type. Every file part added to the
     * request have to have a unique name.
     *
     * @param name Name of the string part
     * @param contentType Content type of the part
     * @param content String to add to the request
     * @return current request object
     */
    public synchronized GenericHttpRequest<T> addTextPart(String name, String content, String contentType) {
        this.mMultipartBuilder
            .setType(MultipartBody.FORM)
            .addFormDataPart(name, null, RequestBody.create(
                MediaType.parse(contentType), content));

        this.hasMultipart = true;
        return this;
    }

    /**
     * Calls addTextPart() with application/json mime type
     *
     * @param name Name of the part
     * @param content String to add to the request
     * @return current request object
     */
    public synchronized GenericHttpRequest<T> addJsonPart(String name, String content) {
        return addTextPart(name, content, "application/json");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Override JsonRequest
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Map<String, String> getHeaders() {
        // Permanent headers first, then this request's own headers. Duplicate keys are not allowed
        // by the builder.
        return ImmutableMap.<String, String>builder()
            .putAll(PERMANENT_HEADERS)
            .putAll(this.headers)
            .build();
    }

    @Override
    public String getBodyContentType() {
        // If the request is not to be sent in multipart, use the parent class method
        if (!this.hasMultipart) {
            return super.getBodyContentType();
        }

        // transform the body to a multipart and return its content type
        if (this.mMultipartBody == null) {
            // Shared with getBody() so both use the same boundary.
            this.mMultipartBody = this.mMultipartBuilder.build();
        }
        return this.mMultipartBody.contentType().toString();
    }

    @Override
    public byte[] getBody() {
        // If the request is not to be sent in multipart, use the parent class method
        if (!this.hasMultipart) {
            return super.getBody();
        }

        // Transform the body to a multipart and return its content
        if (this.mMultipartBody == null) {
            // Shared with getBodyContentType() so both use the same boundary.
            this.mMultipartBody = this.mMultipartBuilder.build();
        }

        Buffer requestBody = new Buffer();
        try {
            this.mMultipartBody.writeTo(requestBody);
        } catch (Throwable t) {
            // The exception is logged and rethrown, so the request fails instead of sending an
            // incomplete body.
            Log.e("GenericHttpRequest", "Exception white returning multipart body", t);
            throw new IllegalStateException("Could not write multipart body", t);
        }
        return requestBody.readByteArray();
    }

    @Override
    protected void deliverResponse(T response) {
        // Cleared before the listener runs, so the listener sees isPending() false and a later
        // cancel() is a no-op.
        this.mPending = false;
        super.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        this.mPending = false;
        super.deliverError(error);
    }

    public String getPassword() {
        return this.mPassword;
    }

    @Override
    public Object getTag() {
        return this.mTag;
    }

    public String getUsername() {
        return this.mUsername;
    }

    public boolean isPending() {
        return this.mPending;
    }
}
