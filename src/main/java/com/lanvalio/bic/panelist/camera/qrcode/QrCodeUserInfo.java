/*
 * Holds the user part of a QR payload as parsed by Gson: an id, a user type and a dataset name. A
 * user is valid only when all three are non-empty. The type "SQUAD" marks a squad user, and
 * equality and hashing use the id alone.
 */
package com.lanvalio.bic.panelist.camera.qrcode;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class QrCodeUserInfo {

    private String Id = "00000000-0000-0000-0000-000000000000";
    private String UserType = null;
    private String Dataset = null;

    boolean isSquad() {
        // The comparison is case-sensitive and handles null, so "squad" or a missing type is not a
        // squad.
        return ("SQUAD".equals(UserType));
    }

    boolean isInvalid() {
        return (Id == null || Id.isEmpty() ||
                UserType == null || UserType.isEmpty() ||
                Dataset == null || Dataset.isEmpty());
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Id", Id)
                .add("UserType", UserType)
                .add("Dataset", Dataset)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(Id);
    }

    @Override
    public boolean equals(@Nullable final Object o) {

        if (this == o) {
            return true;
        }

        if (! (o instanceof QrCodeUserInfo)) {
            return false;
        }

        final QrCodeUserInfo user = (QrCodeUserInfo) o;
        return Objects.equals(Id, user.Id);
    }

    //
    // Getters
    //

    String getCategory() {
        // The category is the raw UserType value, the same field that isSquad tests.
        return UserType;
    }

    String getDataSet() {
        return Dataset;
    }

    String getId() {
        return Id;
    }
}
