package com.lanvalio.bic.panelist.cloud;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.http.ErrorUtil;
import com.lanvalio.appkit.http.GenericHttpRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CloudAmazonS3UploadReq {
    private final static String DTAG = "CloudAmazonS3UploadReq";

    // Amazon S3
    private final static String mBucketName = "example-upload-bucket";
    /**
     * US locale keeps day and month names in English no matter what locale the device uses.
     */
    private final static SimpleDateFormat mDateFormat =
        new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);

    // Dispatcher
    private final CloudEventDispatcher mDispatcher;

    private final File mFile;

    private final CloudSettings mSettings;

    // Retry Policy
    private final DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(30000, 3, 1.f);

    CloudAmazonS3UploadReq(final CloudSettings settings, final CloudEventDispatcher dispatcher,
        final File file) {
        mFile = file;
        mSettings = settings;
        mDispatcher = dispatcher;
    }

    /**
     * Each call creates and signs a fresh request, so the Date header reflects the time of that
     * call.
     */
    void send() {
        new AmazonS3UploadReq().send();
    }

    // Error Listener - Callback when the upload fails
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.i(DTAG, "AWS Update upload failed " + error);
            Log.i(DTAG, "Header: " + ErrorUtil.dumpServerErrorHeader(error));
            Log.i(DTAG, "Body  : " + ErrorUtil.dumpServerErrorBody(error));
            mDispatcher.postAwsUploadError(mFile, error);
        }
    };

    /**
     * The response body is ignored; only the file is reported as uploaded.
     */
    private final Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String response) {
            Log.i(DTAG, "Successfully sent: " + mFile);
            mDispatcher.postAwsUploadSuccess(mFile);
        }
    };

    /**
     * AWS Upload Request.
     */
    private class AmazonS3UploadReq extends GenericHttpRequest<String> {
        /**
         * Headers are computed here, in the constructor, so the signature is fixed before Volley
         * asks for the URL or body.
         */
        AmazonS3UploadReq() {
            super(mFile, mSettings.getRequestQueue(), Method.PUT, null, null, mResponseListener,
                mErrorListener);
            // Time to generate HEADER parameters

            // Date: RFC 2616 Format
            final Date date = new Date();
            // The same string goes into both the signed text and the Date header; if they differ,
            // the server's signature check fails.
            final String formattedDate = mDateFormat.format(date);

            // build canonicalized resource
            final String canonicalizedRsrc = "/" + mBucketName + "/data/" + mFile.getName();

            // signature
            final String stringToSign =
                "PUT\n" + "\n" + getBodyContentType() + "\n" + formattedDate + "\n"
                    + canonicalizedRsrc;

            // The signed text is, line by line: the method, an empty Content-MD5, the content type
            // from getBodyContentType, the date and the /bucket/data/<name> resource.
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                SecretKeySpec secretKeySpec =
                    new SecretKeySpec(mSettings.getAwsSecretKey().getBytes(StandardCharsets.UTF_8),
                        "HmacSHA1");
                mac.init(secretKeySpec);
                byte[] hmacSha1 = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));

                // Convert from byte[] to String
                BaseEncoding base64Codec = BaseEncoding.base64();
                // A 20-byte HMAC-SHA1 digest encodes to 28 base64 characters, ending in one '='
                // pad.
                String encodedSignature = base64Codec.encode(hmacSha1).replaceAll("\n", "");

                // Header assembling
                final String authorization = "AWS " + mSettings.getAwsAccessKey() + ":" + encodedSignature;
                setHeader("Accept", "*/*");
                setHeader("Date", formattedDate);
                setHeader("Authorization", authorization);
            } catch (Throwable t) {
                // If signing throws, none of the three headers are set; the retry policy and cache
                // setting below are still applied.
                Log.e(DTAG, "Exception while signing the upload request", t);
            }

            setRetryPolicy(mRetryPolicy);
            // Uploads are never served from or stored in Volley's cache.
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            return super.getHeaders();
        }

        @Override
        public String getUrl() {
            // A set endpoint is addressed path-style: the URL's path is canonicalizedRsrc itself.
            final String endpoint = mSettings.getAwsUrl();
            if (endpoint != null) {
                return String.format("%s/%s/data/%s", endpoint, mBucketName, mFile.getName());
            }
            // Without an endpoint the bucket goes in the host name, but the signed resource still
            // starts with /bucket.
            return String.format("https://%s.s3.amazonaws.com/data/%s", mBucketName,
                mFile.getName());
        }

        @Override
        protected Response<String> parseNetworkResponse(final NetworkResponse response) {
            return Response.success(parseNetworkResponseAsString(response),
                HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        public byte[] getBody() {
            byte[] content;

            if (mFile != null && mFile.exists() && mFile.isFile()) {
                try {
                    content = Files.toByteArray(mFile);
                } catch (Throwable t) {
                    Log.e(DTAG, "Exception while converting journal to byte[]", t);
                    content = "".getBytes();
                }
            } else {
                Log.w(DTAG, "No journal found - sending empty byte[]");
                content = "".getBytes();
            }

            return content;
        }

        @Override
        public String getBodyContentType() {
            return "application/octet-stream";
        }
    }
}
