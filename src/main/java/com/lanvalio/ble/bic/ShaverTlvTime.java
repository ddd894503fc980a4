/*
 * Time-set frame that adds no decoding of its own beyond ShaverTlvCore.
 */
package com.lanvalio.ble.bic;

final class ShaverTlvTime extends ShaverTlvCore {

    ShaverTlvTime(final byte[] data) {
        super(data);
    }
}
