/*
 * Holds the JSON payload of a scanned QR code as filled by Gson: a record id, nested user info and
 * a product name. The product name is looked up in three fixed tables to get the shaver head's
 * blade count, text resource and image resource, with a zero or empty resource for unknown names.
 * A payload is valid only with a non-empty id and a valid user. Equality and hashing use the id
 * alone, which is how the image handler tells a new code from the same one seen again.
 */
package com.lanvalio.bic.panelist.camera.qrcode;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanvalio.bic.panelist.R;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class QrCodeContent {

    // Mapping between the Smart Shaver product names and their blades number,
    // so as to know how many blades to display according to the shaver type
    private static final transient String SMART_SHAVER_THREE = "Smart Shaver 3 MvB Clip";
    private static final transient String SMART_SHAVER_FOUR = "Smart Shaver 4 MvB SI";
    private static final transient String SMART_SHAVER_FOUR_V2 = "Smart Shaver 4Flow";
    private static final transient String SMART_SHAVER_FIVE = "Smart Shaver 5 MvB";
    private static final transient ImmutableMap<String, Integer> BLADES_NR_MAP = ImmutableMap.<String, Integer>builder()
            .put(SMART_SHAVER_FIVE, 5)
            .put(SMART_SHAVER_FOUR, 4)
            .put(SMART_SHAVER_FOUR_V2, 4)
            .put(SMART_SHAVER_THREE, 3)
            .build();
    private static final transient ImmutableMap<String, Integer> BLADES_NR_TEXT_RES_MAP = ImmutableMap.<String, Integer>builder()
            .put(SMART_SHAVER_FIVE, R.string.SHAVER_5BLADES)
            .put(SMART_SHAVER_FOUR, R.string.SHAVER_4BLADES)
            .put(SMART_SHAVER_FOUR_V2, R.string.SHAVER_4BLADES)
            .put(SMART_SHAVER_THREE, R.string.SHAVER_3BLADES)
            .build();
    private static final transient ImmutableMap<String, Integer> BLADES_NR_IMAGE_RES_MAP = ImmutableMap.<String, Integer>builder()
            .put(SMART_SHAVER_FIVE, R.drawable.shaver_head_five_blades)
            .put(SMART_SHAVER_FOUR, R.drawable.shaver_head_four_blades)
            .put(SMART_SHAVER_FOUR_V2, R.drawable.ic_shaver_head_4flow_blades)
            .put(SMART_SHAVER_THREE, R.drawable.shaver_head_three_blades)
            .build();

    /**
     * Field names match the JSON keys that Gson maps to them by default, so renaming a field
     * changes which key is read.
     */
    private String Id = "00000000-0000-0000-0000-000000000000";
    private QrCodeUserInfo User = null;
    private String ProductName = null;

    public String getQrCodeId() {
        return Id;
    }

    public boolean isCurrentQrCodeId(String recordId) {
        return Id != null && Id.equals(recordId);
    }

    /**
     * Needs a non-null User, as guaranteed once isInvalid is false; otherwise it throws
     * NullPointerException, as do the other user getters below.
     */
    public String getUserId() {
        return User.getId();
    }

    public boolean isForUserSquad() {
        return User.isSquad();
    }

    /**
     * Unlike getUserId, this tolerates a missing user and returns false.
     */
    public boolean isCurrentUserId(String userId) {
        return User != null && User.getId().equals(userId);
    }

    public String getUserCategory() {
        return User.getCategory();
    }

    public String getUserDataSet() {
        return User.getDataSet();
    }

    /**
     * The handler calls this on every parsed payload and drops it when true, for example when Id
     * is "" or the user lacks a dataset.
     */
    boolean isInvalid() {
        return (Id == null || Id.isEmpty() || User == null || User.isInvalid());
    }

    public int getBladesNr() {
        // An unknown or null product name gives 0; for example, "Smart Shaver 4Flow" gives 4.
        Integer result = BLADES_NR_MAP.getOrDefault(ProductName, 0);
        return result != null ? result : 0;
    }

    public int getBladesNrTextRes() {
        // An unknown name gives the APPKIT_EMPTY string resource rather than 0; the 0 branch only
        // covers a null lookup result.
        Integer result = BLADES_NR_TEXT_RES_MAP.getOrDefault(ProductName, R.string.APPKIT_EMPTY);
        return result == null ? 0 : result;
    }

    public int getBladesNrImageRes() {
        // The same pattern as above, with the empty drawable as the fallback for unknown names.
        Integer result = BLADES_NR_IMAGE_RES_MAP.getOrDefault(ProductName, R.drawable.empty);
        return result == null ? 0 : result;
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Id", Id)
                .add("User", User)
                .add("ProductName", ProductName)
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashing on Id alone matches equals, so two payloads with the same id but different users
        // or products count as one code.
        return Objects.hash(Id);
    }

    @Override
    public boolean equals(@Nullable final Object o) {

        if (this == o) {
            return true;
        }

        if (! (o instanceof QrCodeContent)) {
            return false;
        }

        final QrCodeContent qrCode = (QrCodeContent) o;
        return Objects.equals(Id, qrCode.Id);
    }
}
