/*
 * Process-wide cloud client. Fetching credentials is a chain of steps: the POST answer is
 * decrypted and stored in onCredentials, a Firebase token is signed locally, the current session
 * is checked, and, for squad QR codes, the dashboard URL is fetched; only then is
 * CredentialsFetched posted. Session creation and the later requests reuse the auth header that
 * the stored credentials provide. Every outcome goes through the static dispatcher, tagged with
 * the QR code, its id or the file it was made for.
 */
package com.lanvalio.bic.panelist.cloud;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Base64;

import com.android.volley.Request;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.http.GsonHttpRequest;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's cloud client: fetches the credentials of a QR code, creates shaving sessions and
 * uploads files. Answers reach the registered {@link CloudEventListener}s on the main thread.
 *
 * The credentials' password comes encrypted: a key of 256 bits is derived from the encryption key
 * string and the salt with PBKDF2 (HMAC-SHA256, 10000 rounds), then AES-CBC with the IV decrypts it.
 */
public final class CloudManager {

    private static final String DTAG = "CloudManager";

    private static final String API_KEY_HEADER = "X-Api-Key";
    private static final int KEY_ROUNDS = 10000;
    private static final int KEY_BITS = 256;

    /**
     * Static, so register and unregister work before getInstance and all events reach the same
     * listeners.
     */
    private static final CloudEventDispatcher mDispatcher = new CloudEventDispatcher();

    private final CloudSettings mSettings;

    private final File mFilesDir;

    /**
     * Created on the first uploadAppLog call and reused afterwards, so a single background thread
     * serves every log upload.
     */
    private FirebaseUploadHandler mUploadHandler = null;

    private static CloudManager instance = null;

    private CloudManager(Context context) {
        mSettings = new CloudSettings(context.getApplicationContext());
        mFilesDir = context.getFilesDir();
    }

    /**
     * Synchronized so that concurrent first calls create exactly one instance; later calls ignore
     * their context.
     */
    public static synchronized CloudManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudManager(context);
        }
        return instance;
    }

    public static void register(CloudEventListener listener) {
        mDispatcher.register(listener);
    }

    public static void unregister(CloudEventListener listener) {
        mDispatcher.unregister(listener);
    }

    public CloudSettings getSettings() {
        return mSettings;
    }

    /**
     * Asks the cloud for the credentials of the QR code; they are kept decrypted in the settings.
     */
    public void sendCredentialsFetch(final QrCodeContent qrCode) {
        Log.i(DTAG, "Fetching credentials for " + qrCode.getQrCodeId());
        // The body is a one-field JSON object keyed "Id" that holds the QR code id.
        final String body = mSettings.getGson().toJson(ImmutableMap.of("Id", qrCode.getQrCodeId()));
        final GsonHttpRequest<CloudCredentials> request = new GsonHttpRequest<>(qrCode,
                mSettings.getRequestQueue(), CloudCredentials.class, mSettings.getGson(), Request.Method.POST,
                mSettings.getCredentialsUrl(), body,
                credentials -> onCredentials(qrCode, credentials),
                error -> mDispatcher.postServerError(qrCode, error));
        // This request carries only the API key header, because no credentials exist yet to build
        // an auth header from.
        request.setHeader(API_KEY_HEADER, mSettings.getApiKey());
        request.send();
    }

    /**
     * Asks the cloud to open a shaving session for the QR code, with the fetched credentials.
     */
    public void sendSessionCreate(final String qrCodeId) {
        final Map<String, String> auth = mSettings.getAuthHeader();
        // With no stored credentials, the request is not sent and InvalidCredentials is posted
        // with the QR code id as the caller.
        if (auth.isEmpty()) {
            mDispatcher.postInvalidCredentials(qrCodeId);
            return;
        }
        Log.i(DTAG, "Creating session for " + qrCodeId);
        final String body = mSettings.getGson().toJson(ImmutableMap.of("QRCodeId", qrCodeId));
        final GsonHttpRequest<CloudSession> request = new GsonHttpRequest<>(qrCodeId,
                mSettings.getRequestQueue(), CloudSession.class, mSettings.getGson(), Request.Method.POST,
                mSettings.getSessionCreateUrl(), body,
                session -> {
                    Log.i(DTAG, "Session created: " + session);
                    // The session is stored before the event is posted, so listeners that read the
                    // settings find it.
                    mSettings.setCloudSession(session);
                    mDispatcher.postSessionCreated(qrCodeId);
                },
                error -> mDispatcher.postServerError(qrCodeId, error));
        for (Map.Entry<String, String> header : auth.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        request.send();
    }

    /**
     * Uploads a file to the S3 bucket.
     */
    public void uploadAwsFile(final File file) {
        new CloudAmazonS3UploadReq(mSettings, mDispatcher, file).send();
    }

    /**
     * Zips the app's log files and uploads them to Firebase Storage; the outcome comes as
     * onAppLogUpload* events.
     */
    public void uploadAppLog() {
        if (mUploadHandler == null) {
            final HandlerThread thread = new HandlerThread("AppLogUpload");
            thread.start();
            mUploadHandler = new FirebaseUploadHandler(thread.getLooper(), mDispatcher, mSettings, mFilesDir);
        }
        // A false return from the handler is reported at once as a failed log upload.
        if (!mUploadHandler.postUploadLogs()) {
            mDispatcher.postAppLogUploadFailed();
        }
    }

    /**
     * Asks the cloud for the squad dashboard's URL, with the fetched credentials.
     */
    private void sendDashboardInfoFetch(final QrCodeContent qrCode) {
        final GsonHttpRequest<JsonObject> request = new GsonHttpRequest<>(qrCode,
                mSettings.getRequestQueue(), JsonObject.class, mSettings.getGson(), Request.Method.GET,
                mSettings.getDashboardInfoUrl(), null,
                info -> {
                    // The URL is stored before CredentialsFetched is posted. A failure of this
                    // request posts a server error instead, so squad credentials then never count
                    // as fetched.
                    mSettings.setDashboardUrl(info.get("url").getAsString());
                    mDispatcher.postCredentialsFetched(qrCode);
                },
                error -> mDispatcher.postServerError(qrCode, error));
        for (Map.Entry<String, String> header : mSettings.getAuthHeader().entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        request.send();
    }

    private void signInFirebase(final String uid) {
        final FServiceAccount account = mSettings.getFServiceAccount();
        try {
            // JWT times are in seconds: for iat = 1000, exp = 4600, so the token is valid for one
            // hour.
            final long now = System.currentTimeMillis() / 1000;
            final JsonObject claims = new JsonObject();
            claims.addProperty("iss", account.getAccountEmail());
            claims.addProperty("sub", account.getAccountEmail());
            claims.addProperty("aud", account.getAudience());
            claims.addProperty("iat", now);
            claims.addProperty("exp", now + 3600);
            claims.addProperty("uid", uid);
            // The JWT signing input is base64url(header) + "." + base64url(claims). The
            // SHA256withRSA signature is then appended after another ".".
            final String content = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
            // Strips the PEM armour lines and all whitespace, leaving the base64 of the PKCS#8 key
            // that KeyFactory expects.
            final String pem = account.getPrivateKey().replaceAll("-----[A-Z ]+-----|\\s", "");
            final Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))));
            signer.update(content.getBytes(StandardCharsets.UTF_8));
            mSettings.setFirebaseAuthToken(uid, content + "." + base64Url(signer.sign()));
            Log.i(DTAG, "Signed in to Firebase as " + uid);
        } catch (final Exception ex) {
            // A failure is only logged: the credential chain still continues, without a stored
            // Firebase token.
            Log.e(DTAG, "Unable to sign in to Firebase with " + account, ex);
        }
    }

    private static String base64Url(final byte[] bytes) {
        // URL-safe, unpadded and unwrapped, because padding or newlines would break the
        // dot-separated token.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private void onCredentials(final QrCodeContent qrCode, final CloudCredentials credentials) {
        try {
            // The decrypted password replaces the encrypted one before the credentials are stored.
            // If decryption fails, nothing is stored and InvalidCredentials is posted with the
            // QrCodeContent as the caller.
            credentials.setPassword(decrypt(credentials));
        } catch (final Exception ex) {
            Log.e(DTAG, "Unable to decrypt the credentials of " + qrCode.getQrCodeId(), ex);
            mDispatcher.postInvalidCredentials(qrCode);
            return;
        }
        mSettings.setCredentials(credentials);
        Log.i(DTAG, "Credentials fetched for " + credentials.getUsername());
        // The stored username doubles as the Firebase uid. This step must follow setCredentials,
        // because the check that follows reads its auth header from the stored credentials.
        signInFirebase(credentials.getUsername());
        sendQuestionnaireBeforeCheck(qrCode);
    }

    /**
     * Asks the cloud for the panelist's current session, so that the stored questionnaire-before
     * flag follows the cloud's. The credentials count as fetched whatever the answer (none yet: 404).
     */
    private void sendQuestionnaireBeforeCheck(final QrCodeContent qrCode) {
        final GsonHttpRequest<CloudSession> request = new GsonHttpRequest<>(qrCode,
                mSettings.getRequestQueue(), CloudSession.class, mSettings.getGson(), Request.Method.GET,
                mSettings.getQuestionnaireBeforeCheckUrl(), null,
                session -> {
                    Log.i(DTAG, "Current session: " + session);
                    mSettings.setCloudSession(session);
                    onQuestionnaireBeforeChecked(qrCode);
                },
                error -> onQuestionnaireBeforeChecked(qrCode));
        for (Map.Entry<String, String> header : mSettings.getAuthHeader().entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        request.send();
    }

    /** A squad's dashboard URL is fetched before the credentials count as fetched. */
    private void onQuestionnaireBeforeChecked(final QrCodeContent qrCode) {
        if (qrCode.isForUserSquad()) {
            sendDashboardInfoFetch(qrCode);
        } else {
            mDispatcher.postCredentialsFetched(qrCode);
        }
    }

    private String decrypt(final CloudCredentials credentials) throws Exception {
        // A key is derived on every call from the settings' encryption key and the per-credentials
        // salt: 10000 rounds and 256 bits give a 32-byte AES-256 key.
        final PBEKeySpec spec = new PBEKeySpec(mSettings.getEncryptionKey().toCharArray(),
                credentials.getSalt(), KEY_ROUNDS, KEY_BITS);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV comes with the credentials; for AES-CBC it must be 16 bytes, or init throws and
        // onCredentials reports invalid credentials.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(credentials.getInitVector()));
        // A wrong key or corrupted data usually fails the PKCS5 padding check and throws;
        // onCredentials catches this as invalid credentials.
        return new String(cipher.doFinal(credentials.getEncrypted()), StandardCharsets.UTF_8);
    }
}
