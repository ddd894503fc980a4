/*
 * Keeps one RSA key pair in the Android Keystore under a fixed alias, uses it to encrypt and
 * decrypt small byte arrays, and offers static Base64 helpers that need no key. The first
 * getInstance call builds the singleton. Its init either loads the stored entry or generates a new
 * pair, so the same key survives app restarts. Each RSA method logs any failure and returns null
 * rather than throwing.
 */
package com.lanvalio.appkit.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.common.io.BaseEncoding;
import com.lanvalio.appkit.core.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.util.Calendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public final class CryptoManager {

    private static final String DTAG = "CryptoManager";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String RSA_KEY_ALIAS = "com.lanvalio.appkit.security.rsa";

    private static CryptoManager instance;

    /**
     * Null if init failed; each RSA call then fails inside its try and returns null.
     */
    private PrivateKeyEntry mRsaKeyEntry;

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized CryptoManager getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoManager(context, Log.getCaller());
        }
        return instance;
    }

    private CryptoManager(Context context, String caller) {
        // The application context is used so the long-lived singleton does not keep a reference to
        // an Activity.
        init(context.getApplicationContext(), caller);
    }

    private void init(Context context, String caller) {
        Log.i(DTAG, "Initializing from " + caller);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before it is queried; the Android Keystore takes no input
            // stream, hence null.
            keyStore.load(null);
            if (keyStore.containsAlias(RSA_KEY_ALIAS)) {
                Log.i(DTAG, "Loading previously generated keys...");
                mRsaKeyEntry = (PrivateKeyEntry) keyStore.getEntry(RSA_KEY_ALIAS, null);
            } else {
                mRsaKeyEntry = generateRsaKeys(context, keyStore);
            }
        } catch (Throwable err) {
            // Any error, including a failed key generation, stops here and leaves mRsaKeyEntry as
            // it was.
            Log.e(DTAG, "Exception while initializing", err);
        }
        Log.i(DTAG, "Initializing end...");
    }

    public static String base64Encode(@Nonnull byte[] data) {
        return base64Encode(data, 0, data.length);
    }

    /**
     * A range outside the array makes Guava throw rather than return.
     */
    public static String base64Encode(@Nonnull byte[] data, int off, int len) {
        return BaseEncoding.base64().encode(data, off, len);
    }

    /**
     * Guava throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] base64Decode(@Nonnull String data) {
        return BaseEncoding.base64().decode(data);
    }

    @Nullable
    public byte[] rsaEncrypt(@Nonnull byte[] data) {
        byte[] ret = null;
        try {
            // Input longer than one RSA block minus the PKCS#1 padding overhead makes doFinal
            // throw, so large data yields null.
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mRsaKeyEntry.getCertificate().getPublicKey());
            ret = cipher.doFinal(data);
        } catch (Throwable err) {
            Log.e(DTAG, "Exception while encrypting input data", err);
        }
        return ret;
    }

    @Nullable
    public byte[] rsaDecrypt(@Nonnull byte[] data) {
        byte[] ret = null;
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mRsaKeyEntry.getPrivateKey());
            ret = cipher.doFinal(data);
        } catch (Throwable err) {
            Log.e(DTAG, "Exception while decrypting input data", err);
        }
        return ret;
    }


    private PrivateKeyEntry generateRsaKeys(Context context, KeyStore keyStore) throws Throwable {
        Log.i(DTAG, "Generating new keys...");
        // The same window, from one day before now to 19 years after now, is used for both the
        // certificate and the key.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 19);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        X500Principal principal = new X500Principal("CN=com.lanvalio.appkit, O=Example Org, OU=Example Org Android Apps");
        // Block mode and padding must match RSA_TRANSFORMATION, because the keystore refuses a
        // cipher mode or padding the key was not generated with.
        generator.initialize(new KeyGenParameterSpec.Builder(RSA_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setCertificateSubject(principal)
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime())
                .setKeyValidityStart(start.getTime())
                .setKeyValidityEnd(end.getTime())
                .setCertificateSerialNumber(BigInteger.ONE)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(false)
                .build());
        generator.generateKeyPair();
        // The returned pair is ignored; the entry is read back from the keystore in the same form
        // the load path in init produces.
        return (PrivateKeyEntry) keyStore.getEntry(RSA_KEY_ALIAS, null);
    }
}
