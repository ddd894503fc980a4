/*
 * Gathers what the cloud classes need to reach the server. It reads fixed values (base URL, API
 * and encryption keys, AWS values, Firebase service account) straight from APPSettings. It also
 * holds login state that other cloud code stores later: credentials, the cloud session, the
 * Firebase uid and token, and the dashboard URL. Endpoint URLs are built from the base URL parsed
 * once in the constructor. The setters are synchronized while the getters are not; getAuthHeader
 * turns the stored credentials into a Basic Authorization header, and setCloudSession copies the
 * session's questionnaire flag back into APPSettings.
 */
package com.lanvalio.bic.panelist.cloud;

import android.content.Context;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvalio.appkit.http.HttpRequestManager;
import com.lanvalio.bic.panelist.APPSettings;
import com.lanvalio.bic.panelist.APPSettingsManager;

import java.util.Map;

import okhttp3.HttpUrl;

public class CloudSettings {

    /* Application settings */
    private final APPSettings mSettings;

    /* Volley request queue */
    private final RequestQueue mRequestQueue;

    /* Gson instance */
    private final Gson mGson = new GsonBuilder().create();

    /* HTTP Base URL */
    private final HttpUrl mCloudUrl;

    /* Credentials authenticated against cloud (may be null if not authenticated) */
    private CloudCredentials mCloudCredentials = null;

    /* Session info authenticated against cloud (may be null if not authenticated) */
    private CloudSession mCloudSession = null;

    /* User Id (uid) against firebase authentication service */
    private String mFirebaseUserId = null;

    /* Session Authentication against google firebase authentication service */
    private String mFirebaseToken = null;

    /* Dashboard URL requested from cloud (may be null if not authenticated) */
    private String mDashboardUrl = null;

    /**
     * The cloud URL setting must be a valid http or https URL, because HttpUrl.parse returns null
     * otherwise and every URL getter below would then throw NullPointerException. It is read only
     * here, so later changes to the setting are not seen by this instance.
     */
    CloudSettings(Context context) {
        mSettings = APPSettingsManager.getInstance(context)
                                      .getSettings();

        mRequestQueue = HttpRequestManager.getInstance(context)
                                          .getRequestQueue();

        mCloudUrl = HttpUrl.parse(
                mSettings.getCloudUrl()
        );
    }

    synchronized void setCredentials(CloudCredentials credentials) {
        mCloudCredentials = credentials;
    }

    String getApiKey() {
        return mSettings.getCloudApiKey();
    }

    String getEncryptionKey() {
        return mSettings.getCloudEncryptionKey();
    }

    String getAwsAccessKey() {
        return mSettings.getAwsAccessKey();
    }

    String getAwsSecretKey() {
        return mSettings.getAwsSecretKey();
    }

    String getAwsUrl() {
        return mSettings.getAwsUrl();
    }

    public String getUsername() {
        return (mCloudCredentials == null) ? null : mCloudCredentials.getUsername();
    }

    public String getPassword() {
        return (mCloudCredentials == null) ? null : mCloudCredentials.getPassword();
    }

    /**
     * Returns an empty map while no credentials are set, otherwise a single Authorization entry.
     * Example: user "ab" and password "cd" give "ab:cd", which encodes to "YWI6Y2Q=", so the
     * header is "Basic YWI6Y2Q=". NO_WRAP keeps Base64 from appending a line break, which would
     * otherwise end up inside the header value.
     */
    public Map<String, String> getAuthHeader() {
        ImmutableMap.Builder<String, String> extra = ImmutableMap.builder();
        if (mCloudCredentials != null) {
            String userCredentials = String.format("%s:%s",
                                                   mCloudCredentials.getUsername(),
                                                   mCloudCredentials.getPassword());

            String basicAuth = String.format("Basic %s",
                                             Base64.encodeToString(userCredentials.getBytes(),
                                                                   Base64.NO_WRAP));

            extra.put("Authorization", basicAuth);
        }

        return extra.build();
    }

    FServiceAccount getFServiceAccount() {
        return mSettings.getFServiceAccount();
    }

    /**
     * Uid and token are stored together and isFirebaseAuthenticated needs both non-null, so
     * passing null for either marks the user as not authenticated.
     */
    synchronized void setFirebaseAuthToken(String uid, String token){
        mFirebaseToken = token;
        mFirebaseUserId = uid;
    }

    /**
     * A null session clears the stored session but leaves the questionnaire flag in APPSettings at
     * its last value.
     */
    synchronized void setCloudSession(CloudSession session) {
        mCloudSession = session;

        if (mCloudSession != null) {
            mSettings.setFilledQuestionnaireBefore(mCloudSession.hasFilledQuestionnaireBefore());
        }
    }

    final synchronized void setDashboardUrl(String url) {
        mDashboardUrl = url;
    }

    String getCredentialsUrl() {
        return mCloudUrl.newBuilder()
                        .addPathSegments("shaver/v1/qrcode/")
                        .build()
                        .toString();
    }

    String getSessionCreateUrl() {
        return mCloudUrl.newBuilder()
                        .addPathSegments("shaver/v1/sessions/")
                        .build()
                        .toString();
    }

    public String getQuestionnaireBeforeUrl() {
        return mCloudUrl.newBuilder()
                        .addPathSegments("shaver/v1/questionnaire/before/")
                        .build()
                        .toString();
    }

    String getQuestionnaireBeforeCheckUrl() {
        return mCloudUrl.newBuilder()
                        .addPathSegments("shaver/v1/questionnaire/before/check/")
                        .build()
                        .toString();
    }

    public String getQuestionnaireAfterUrl() {
        return mCloudUrl.newBuilder()
                        .addPathSegments("shaver/v1/questionnaire/after/")
                        .build()
                        .toString();
    }

    final String getDashboardInfoUrl() {
        return mCloudUrl.newBuilder()
                        .addPathSegments("shaver/v2/dashboard_info/")
                        .build()
                        .toString();
    }

    public CloudSession getCloudSession() {
        return mCloudSession;
    }

    public final String getDashboardUrl() {
        return mDashboardUrl;
    }

    String getFirebaseToken() {
        return mFirebaseToken;
    }

    String getFirebaseUserId() {
        return mFirebaseUserId;
    }

    Gson getGson() {
        return mGson;
    }

    RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Only the presence of both values is checked, not whether the token is still valid.
     */
    boolean isFirebaseAuthenticated() {
        return (mFirebaseToken != null) && (mFirebaseUserId != null);
    }
}
