package com.lanvalio.ble.bic;

/**
 * Recording frame whose on/off decoding comes entirely from ShaverTlvBoolean.
 */
final class ShaverTlvRecording extends ShaverTlvBoolean {

    ShaverTlvRecording(final byte[] data) {
        super(data);
    }
}
