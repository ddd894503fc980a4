/*
 * Holds a Firebase service account's private key, client email and project id, plus one fixed
 * audience string shared by all instances. The getters return the fields as stored, null when a
 * field was never filled, and toString lists only project and account, so the private key stays
 * out of log output.
 */
package com.lanvalio.bic.panelist.cloud;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

public class FServiceAccount {
    /* Default firebase authentication audience */
    private static final transient String audience = "https://identitytoolkit.googleapis.com/google.identity.identitytoolkit.v1.IdentityToolkit";

    /* Service account private key */
    private String private_key = null;

    /* Firebase authentication email account */
    private String client_email = null;

    /* Firebase Project Id */
    private String project_id = null;

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("project", project_id)
                .add("account", client_email)
                .toString();
    }

    String getAccountEmail() {
        return client_email;
    }

    String getAudience() {
        return audience;
    }

    String getPrivateKey() {
        return private_key;
    }
}
