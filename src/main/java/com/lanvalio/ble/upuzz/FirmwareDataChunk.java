/*
 * Holds one firmware transfer chunk: a byte buffer plus the name, index, command and payload
 * length that label it in logs.
 */
package com.lanvalio.ble.upuzz;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;

import static java.lang.String.format;

class FirmwareDataChunk {

    private final int mCmd;

    private final String       mName;
    private final int          mIndex;
    private final ByteBuffer   mByteBuffer;
    private final int          mPayloadLen;

    FirmwareDataChunk(String name, int index, int cmd, int payloadLen, ByteBuffer byteBuffer) {
        mCmd         = cmd;
        mName        = name;
        mIndex       = index;
        mByteBuffer  = byteBuffer;
        mPayloadLen  = payloadLen;
    }

    byte[] getData() {
        // Returns the buffer's whole backing array by reference, ignoring position and limit;
        // array() throws if the buffer is direct or read-only.
        return mByteBuffer.array();
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("name", mName)
                .add("I", mIndex)
                .add("CMD", format("%02X", mCmd))
                .add("SZ", mPayloadLen)
                .toString();
    }

    int getIndex() {
        return mIndex;
    }
}
