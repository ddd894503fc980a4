/*
 * Checks how UpdateController.toDataStream cuts a payload into chunks that FirmwareDataStream
 * hands out one per get, and how getProgress counts the chunks taken so far.
 */
package com.lanvalio.ble.upuzz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirmwareDataStreamTest {

    @Test
    public void nodeIsCutIntoNumberedChunksAndProgressCountsTakenOnes() {
        final byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Ten bytes at chunk size 4 split as 4 + 4 + 2, which makes three chunks.
        final FirmwareDataStream stream = UpdateController.toDataStream("/fw", UpdateController.CMD_NODE_DATA, data, 10, 4);
        assertEquals(3, stream.getAddDataCount());
        assertEquals(0f, stream.getProgress(), 0f);
        // Each expected chunk has the same five header bytes except the second, which counts 0, 1,
        // 2; the chunk's payload slice follows.
        assertArrayEquals(new byte[]{3, 0, 0, 3, 0, 1, 2, 3, 4}, stream.get().getData());
        assertArrayEquals(new byte[]{3, 1, 0, 3, 0, 5, 6, 7, 8}, stream.get().getData());
        assertEquals(2f / 3, stream.getProgress(), 1e-6);
        assertArrayEquals(new byte[]{3, 2, 0, 3, 0, 9, 10}, stream.get().getData());
        assertEquals(1f, stream.getProgress(), 0f);
        assertTrue(stream.isEmpty());
        // Once the stream is drained, get gives null rather than throwing.
        assertNull(stream.get());
    }

    @Test
    public void emptyPayloadIsOneChunk() {
        // An empty payload still gives one chunk, made of the header alone.
        final FirmwareDataStream stream = UpdateController.toDataStream("update", UpdateController.CMD_UPDATE, new byte[0], 0, 20);
        assertArrayEquals(new byte[]{1, 0, 0, 1, 0}, stream.get().getData());
        assertTrue(stream.isEmpty());
    }

}
