package com.lanvalio.bic.panelist.util;

import com.google.common.io.BaseEncoding;

/**
 * Conversions between bytes and their text forms.
 */
public final class BinaryUtil {

    private BinaryUtil() {
    }

    /**
     * @return the bytes that a hexadecimal string (either case) spells
     */
    public static byte[] unhexlify(final String hex) {
        return BaseEncoding.base16().decode(hex.toUpperCase(java.util.Locale.ROOT));
    }
}
