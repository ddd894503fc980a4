/*
 * Checks BleUtils.ParseRecord, which splits advertising data into structures keyed by type with
 * hex-string values, and getServiceUUID, which turns the service UUID structure into its string
 * form. A malformed or empty record gives an empty string.
 */
package com.lanvalio.ble.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static String uuidOf(byte[] record) {
        return BleUtils.getServiceUUID(BleUtils.ParseRecord(record));
    }

    /** Flags, then the shaver's 128-bit UUID little-endian, then padding. */
    private static final byte[] SHAVER = bytes(0x02, 0x01, 0x06, 0x11, 0x07,
            0x0b, 0xaa, 0x4a, 0x88, 0xfd, 0x22, 0xef, 0xa3, 0x21, 0x41, 0x17, 0xf0, 0x00, 0xc2, 0x12, 0xb2,
            0x00, 0x00, 0x00);

    @Test
    public void readsThe128BitServiceUuid() {
        // The sixteen UUID bytes read in reverse order give this string, and type 0x01 maps to its
        // single data byte as "06".
        assertEquals("b212c200-f017-4121-a3ef-22fd884aaa0b", uuidOf(SHAVER));
        assertEquals("06", BleUtils.ParseRecord(SHAVER).get(0x01));
    }

    @Test
    public void a32BitUuidTakesTheBaseUuid() {
        // The 32-bit value 0x12345678, sent little-endian, fills the first group of the base UUID.
        assertEquals("12345678-0000-1000-8000-00805f9b34fb", uuidOf(bytes(0x05, 0x05, 0x78, 0x56, 0x34, 0x12)));
    }

    @Test
    public void stopsAtAZeroLengthOrAStructureThatOverruns() {
        // A zero length ends parsing, so the UUID after it is never read. A length of 0x11 with
        // only three bytes following overruns the record, and an empty record has nothing to read.
        assertEquals("", uuidOf(bytes(0x02, 0x01, 0x06, 0x00, 0x05, 0x05, 0x78, 0x56, 0x34, 0x12)));
        assertEquals("", uuidOf(bytes(0x11, 0x07, 0x0b, 0x4a, 0xaa)));
        assertEquals("", uuidOf(new byte[0]));
    }
}
