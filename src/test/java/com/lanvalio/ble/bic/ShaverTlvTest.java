/*
 * Feeds raw reply bytes to ShaverTlvCore.parse and casts the result to the expected reply class: a
 * sessions count, an unknown-command status, session info or base data info, each starting with a
 * different first byte. The session and base data cases are built in a little-endian ByteBuffer.
 * They check both the parsed fields and the buffer each reply builds for the journal.
 */
package com.lanvalio.ble.bic;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Replies read from the command status characteristic. */
public class ShaverTlvTest {

    /**
     * Narrows each int to a byte so literals above 0x7F need no casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void sessionsCount() {
        assertEquals(5, ((ShaverTlvSessionsCount) ShaverTlvCore.parse(bytes(0xC2, 0x00, 0x01, 0x01, 0x05))).getCount());
        // 200 is stored as the byte -56 but read back as 200, so the count byte is taken as
        // unsigned.
        assertEquals(200, ((ShaverTlvSessionsCount) ShaverTlvCore.parse(bytes(0xC2, 0x00, 0x01, 0x01, 200))).getCount());
        // A reply of only two bytes still parses to a ShaverTlvSessionsCount, which is marked
        // invalid instead of throwing.
        assertTrue(((ShaverTlvSessionsCount) ShaverTlvCore.parse(bytes(0xC2, 0x00))).isInvalid());
    }

    @Test
    public void unknownCommandStatus() {
        ShaverTlvCore reply = ShaverTlvCore.parse(bytes(0xC7, 0x02));
        assertEquals("CMD_UNKNOWN", reply.getCmdName());
        assertTrue(reply.isCmdUnknownStatus());
        // Another reply with 0x00 after it is not an unknown-command status.
        assertFalse(ShaverTlvCore.parse(bytes(0xC1, 0x00)).isCmdUnknownStatus());
    }

    @Test
    public void sessionInfo() {
        // The size is 4 header bytes + 2 times of 8 + two groups of (2+1+4) + six shorts of 2,
        // which is 4+16+14+12 = 46.
        ByteBuffer b = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        b.put(bytes(0xC3, 0x00, 0x05, 0x2A)).putLong(1_600_000_000_000L).putLong(1_600_000_060_000L)
                .putShort((short) 100).put((byte) 4).putInt(200)
                .putShort((short) 20).put((byte) 8).putInt(30)
                .putShort((short) -120).putShort((short) 40).putShort((short) 300)
                .putShort((short) -80).putShort((short) 60).putShort((short) 900);
        ShaverTlvSessionInfo info = (ShaverTlvSessionInfo) ShaverTlvCore.parse(b.array());
        // The journal's form: times i64, then frequency, range, samples as i32 each, then min/max i16
        ByteBuffer journal = info.getBuffer();
        // In the journal buffer the times start at offset 0, so the second one is at 8. The short
        // and byte fields are widened to ints, so the second group's range 8 lands at 32 and its
        // samples 30 at 36. The six i16 values follow from 40, with the last one at 50.
        assertEquals(1_600_000_060_000L, journal.getLong(8));
        assertEquals(8, journal.getInt(32));
        assertEquals(30, journal.getInt(36));
        assertEquals(-120, journal.getShort(40));
        assertEquals(900, journal.getShort(50));
        assertEquals(1_600_000_000_000L, info.getStartTime());
        // Sizes are the sample counts times a per-sample size: 200 × 6 = 1200 and 30 × 12 = 360,
        // for 1560 available in total.
        assertEquals(200 * 6, info.getAccelerometerDataSize());
        assertEquals(30 * 12, info.getMagnetometerDataSize());
        assertEquals(200 * 6 + 30 * 12, info.getAvailableDataSize());

        // Changing the byte at index 3 from 0x2A to 0x29 must bring the available size to 0.
        b.put(3, (byte) 0x29);
        assertEquals(0, ((ShaverTlvSessionInfo) ShaverTlvCore.parse(b.array())).getAvailableDataSize());
    }

    @Test
    public void baseDataInfo() {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // After the four header bytes come a 32-bit value and then two pairs of bytes, each
        // followed by an int; the second pair carries 100 and the third 60.
        b.put(bytes(0xC9, 0x00, 0x04, 0x04)).putInt(1_600_000_000)
                .put(bytes(0x08, 0x04)).putInt(100).put(bytes(0x09, 0x04)).putInt(60);
        ShaverTlvBaseDataInfo info = (ShaverTlvBaseDataInfo) ShaverTlvCore.parse(b.array());
        assertEquals(100, info.getSampleCount());
        // The available size is 100 samples × 4 = 400.
        assertEquals(400, info.getAvailableDataSize());
        // The first value is widened to a long at offset 0 of the rebuilt buffer, and 60 follows
        // as an int at offset 8.
        assertEquals(1_600_000_000L, info.getBuffer().getLong(0));
        assertEquals(60, info.getBuffer().getInt(8));
    }
}
