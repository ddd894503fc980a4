/*
 * Decodes an LED blink command frame into a ShaverBlinkParams value. Byte 0 holds the command, and
 * the bytes from index 1 are walked as type, length and value entries that set colours, pattern
 * and duration on a builder, which is built once at the end of the constructor.
 */
package com.lanvalio.ble.bic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ShaverTlvBlink extends ShaverTlvCore {

    private final ShaverBlinkParams mParams;

    ShaverTlvBlink(final byte[] data) {
        super(data);

        final ShaverBlinkParams.Builder b = ShaverBlinkParams.builder().reset();

        // Frames shorter than 4 bytes skip the walk and keep the builder's reset state.
        if (data != null && data.length >= 4) {
            int idx = 1;
            while (idx + 2 <= data.length) {
                final int type = data[idx++] & 0xFF;
                final int length = data[idx++] & 0xFF;
                switch (type) {
                    case TLV_TYPE_LED_MASK:
                        // Bits 0, 1 and 2 select red, green and blue, so a mask of 0x05 turns on
                        // red and blue.
                        if (idx < data.length) {
                            b.withRed((data[idx] & 0x1) != 0)
                                    .withGreen((data[idx] & 0x2) != 0)
                                    .withBlue((data[idx] & 0x4) != 0);
                        }
                        break;
                    case TLV_TYPE_LED_BLINK_PATTERN:
                        if (idx < data.length) {
                            b.withBlink(data[idx] & 0xFF);
                        }
                        break;
                    case TLV_TYPE_DURATION:
                        // The duration is a little-endian 32-bit value, read only when all 4 bytes
                        // are present.
                        if (idx + 4 <= data.length) {
                            b.withDuration(ByteBuffer.wrap(data, idx, 4)
                                                   .order(ByteOrder.LITTLE_ENDIAN)
                                                   .getInt());
                        }
                        break;
                    default:
                        break;
                }
                // The declared length moves past the value even for unknown types or values too
                // short to read.
                idx += length;
            }
        }

        mParams = b.build();
    }

    ShaverBlinkParams getParams() {
        return mParams;
    }
}
