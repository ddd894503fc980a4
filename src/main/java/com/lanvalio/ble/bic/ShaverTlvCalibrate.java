/*
 * Calibrate frame whose on/off decoding comes entirely from ShaverTlvBoolean.
 */
package com.lanvalio.ble.bic;

final class ShaverTlvCalibrate extends ShaverTlvBoolean {

    ShaverTlvCalibrate(final byte[] data) {
        super(data);
    }
}
