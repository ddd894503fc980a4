/*
 * Checks that FirmwareStatusCore.parseStatus picks a subclass from a frame's first byte and reads
 * the two frame layouts built here: a 134-byte one with reason, firmware id and version, and a
 * 146-byte node-data one.
 */
package com.lanvalio.ble.upuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class FirmwareStatusCoreTest {

    /** status, reason, firmware id u32 LE, version in 128 bytes */
    static byte[] core1(int status, int reason, int firmwareId, String version) {
        // The frame is 1 status + 1 reason + 4 id + 128 version bytes = 134, and the fresh
        // allocation leaves the unused version bytes zero.
        return ByteBuffer.allocate(134).order(ByteOrder.LITTLE_ENDIAN).put((byte) status).put((byte) reason)
                .putInt(firmwareId).put(version.getBytes(StandardCharsets.UTF_8)).array();
    }

    @Test
    public void eachStatusParsesToItsClass() {
        final Class<?>[] expected = {FirmwareStatusReady.class, FirmwareStatusUpdate.class,
                FirmwareStatusInfoReq.class, FirmwareStatusNodeData.class, FirmwareStatusNodeData.class,
                FirmwareStatusFailure.class, FirmwareStatusComplete.class, FirmwareStatusBooting.class,
                FirmwareStatusInstalling.class, FirmwareStatusCore.class};
        // Statuses 0 to 9 are checked; 3 and 4 both parse to FirmwareStatusNodeData, and 9 falls
        // back to FirmwareStatusCore itself.
        for (int status = 0; status < expected.length; status++) {
            // The node-data statuses get an all-zero 146-byte frame because their layout differs
            // from core1's.
            final byte[] frame = status == 3 || status == 4 ? new byte[146] : core1(status, 0, 1, "1");
            frame[0] = (byte) status;
            final FirmwareStatusCore parsed = FirmwareStatusCore.parseStatus(frame);
            assertSame("status " + status, expected[status], parsed.getClass());
            assertEquals(status, parsed.getStatus());
        }
    }

    @Test
    public void core1FrameGivesReasonFirmwareIdAndVersion() {
        final FirmwareStatusCore1 status = (FirmwareStatusCore1) FirmwareStatusCore.parseStatus(
                core1(FirmwareStatusCore.STATUS_UPDATE_FAILURE, 4, 0x0000001A, "1.2.3"));
        assertEquals(4, status.getReason());
        assertEquals(0x1A, status.getFirmwareID());
        assertEquals("1.2.3", status.getVersion());
        // Reason 4 must appear in the text by name, not only as a number.
        assertTrue(status.toString().contains("INVALID_DATA_SIGNATURE"));
    }

    @Test
    public void nodeDataFrameGivesPathWindowAndFlags() {
        final ByteBuffer frame = ByteBuffer.allocate(146).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) FirmwareStatusCore.STATUS_NODE_DATA_REQ).putInt(0x0000001A)
             .put("/firmware".getBytes(StandardCharsets.UTF_8));
        // Status byte, 4-byte id and a 128-byte path fill bytes 0 to 132, so the numeric fields
        // start at byte 133.
        frame.position(133);
        // The int 100 is not asserted; offset and node size follow it, and the last byte, 5 = (2
        // << 1) | 1, splits into data flag 2 and unzip bit 1.
        frame.putInt(100).putInt(512).putInt(4096).put((byte) ((2 << 1) | 1));
        final FirmwareStatusNodeData status = (FirmwareStatusNodeData) FirmwareStatusCore.parseStatus(frame.array());
        assertEquals(0x1A, status.getFirmwareID());
        assertEquals("/firmware", status.getNodePath());
        assertEquals(512, status.getOffset());
        assertEquals(4096, status.getNodeSize());
        assertEquals(2, status.getDataFlag());
        assertTrue(status.unzipRequested());
    }
}
