/*
 * Holds a username and a stored password string, parsed from JSON by Gson, together with a
 * decrypted password set later in memory. The stored string packs three parts: characters 0–31 are
 * hex salt, 32–63 are hex init vector and the rest is base64 ciphertext. Each getter slices it, so
 * encryptedPassword must be non-null and at least 64 characters long, or substring throws.
 */
package com.lanvalio.bic.panelist.cloud;

import com.google.common.base.MoreObjects;
import com.google.common.io.BaseEncoding;
import com.google.gson.annotations.SerializedName;
import com.lanvalio.bic.panelist.util.BinaryUtil;

class CloudCredentials {
    private String username;

    /**
     * JSON key "password" fills this field.
     */
    @SerializedName("password")
    private String encryptedPassword;

    // Transient information - Do not serialize
    private transient String decryptedPassword;

    public CloudCredentials() {
        username = null;
        encryptedPassword = null;

        // Transient information
        decryptedPassword = null;
    }

    synchronized void setPassword(final String password) {
        decryptedPassword = password;
    }

    /**
     * Hex characters 0 through 31 of the stored string.
     */
    byte[] getSalt() {
        return BinaryUtil.unhexlify(encryptedPassword.substring(0, 32));
    }

    /**
     * Hex characters 32 through 63.
     */
    byte[] getInitVector() {
        return BinaryUtil.unhexlify(encryptedPassword.substring(32, 64));
    }

    /**
     * Everything from character 64 on, decoded as base64.
     */
    byte[] getEncrypted() {
        return BaseEncoding.base64().decode(encryptedPassword.substring(64));
    }

    /**
     * Shows only the username and the stored string, never the decrypted value.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("username", username)
            .add("encrypted", encryptedPassword)
            .toString();
    }

    String getPassword() {
        return decryptedPassword;
    }

    String getUsername() {
        return username;
    }
}
