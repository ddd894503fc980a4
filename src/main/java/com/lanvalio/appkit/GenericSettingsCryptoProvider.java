package com.lanvalio.appkit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encoding and RSA encryption that the settings use to store the cloud password.
 */
public interface GenericSettingsCryptoProvider {

    String base64Encode(@Nonnull byte[] bytes);

    String base64Encode(@Nonnull byte[] bytes, int offset, int length);

    byte[] base64Decode(@Nonnull String string);

    /** @return the encrypted bytes, or null when encryption fails */
    @Nullable byte[] rsaEncrypt(@Nonnull byte[] bytes);

    /** @return the decrypted bytes, or null when decryption fails */
    @Nullable byte[] rsaDecrypt(@Nonnull byte[] bytes);
}
