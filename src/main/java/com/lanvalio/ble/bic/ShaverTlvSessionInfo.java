/*
 * Decodes a session info reply: after a 4-byte header of command, status, type and length, a
 * 42-byte little-endian record holds start and stop times, accelerometer and magnetometer
 * settings, sample counts and magnetometer min and max values. The constructor reads that record,
 * derives byte sizes from the sample counts, and writes a 52-byte little-endian buffer with the
 * frequency, range and count fields widened to ints. The session id does not come from the frame
 * and stays -1 until setSessionId is called.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

public class ShaverTlvSessionInfo extends ShaverTlvCore {

    /**
     * The raw record is 8+8 bytes of times, then 2+1+4 for the accelerometer, 2+1+4 for the
     * magnetometer and 6 shorts of min and max, which adds up to 42.
     */
    private static final int RAW_PAYLOAD_SIZE = 42;
    /**
     * The output is 2 longs, 6 ints and 6 shorts, so 16+24+12 = 52 bytes.
     */
    private static final int FORMATTED_PAYLOAD_SIZE = 52;
    private static final int DATA_SIZE = 4 + // [cmd status type length] + RAW_PAYLOAD_SIZE.
            RAW_PAYLOAD_SIZE;
    private final ByteBuffer rawPayloadBuffer = ByteBuffer.allocate(RAW_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer buffer =
            ByteBuffer.allocate(FORMATTED_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private final boolean isInvalid;
    private final short accFrequency;
    private final int accRange;
    private final int accSamples;
    private final int accDataSize;
    private final short magFrequency;
    private final int magRange;
    private final int magSamples;
    private final short magMinX;
    private final short magMinY;
    private final short magMinZ;
    private final short magMaxX;
    private final short magMaxY;
    private final short magMaxZ;
    private final int magDataSize;
    private final int availableDataSize;
    private int sessionId = -1;
    private final DateTime startTimestamp;
    private final DateTime stopTimestamp;

    ShaverTlvSessionInfo(final byte[] data) {
        super(data);
        boolean invalid = true;
        // Frames longer than 46 bytes are accepted and the extra bytes are ignored; byte 2 must be
        // the session info type and byte 3 must equal 42.
        if (data != null && data.length >= DATA_SIZE && getCmd() != CMD_NONE) {
            if (data[2] == TLV_TYPE_SESSION_INFO && data[3] == RAW_PAYLOAD_SIZE) {
                invalid = false;
            }
        }
        isInvalid = invalid;

        long startTime = 0;
        long stopTime = 0;

        if (invalid) {
            accFrequency = 0;
            accRange = 0;
            accSamples = 0;
            accDataSize = 0;
            magFrequency = 0;
            magRange = 0;
            magSamples = 0;
            magMinX = 0;
            magMinY = 0;
            magMinZ = 0;
            magMaxX = 0;
            magMaxY = 0;
            magMaxZ = 0;
            magDataSize = 0;
        } else {
            ((Buffer) rawPayloadBuffer.put(data, 4, RAW_PAYLOAD_SIZE)).rewind();
            startTime = rawPayloadBuffer.getLong();
            stopTime = rawPayloadBuffer.getLong();
            accFrequency = rawPayloadBuffer.getShort();
            // A single byte is read signed, so ranges fall between -128 and 127.
            accRange = rawPayloadBuffer.get();
            accSamples = rawPayloadBuffer.getInt();
            // Each accelerometer sample counts as 6 bytes, so 100 samples give 600.
            accDataSize = accSamples * 6;
            magFrequency = rawPayloadBuffer.getShort();
            magRange = rawPayloadBuffer.get();
            magSamples = rawPayloadBuffer.getInt();
            // Each magnetometer sample counts as 12 bytes, so 50 samples give 600.
            magDataSize = magSamples * 12;
            magMinX = rawPayloadBuffer.getShort();
            magMinY = rawPayloadBuffer.getShort();
            magMinZ = rawPayloadBuffer.getShort();
            magMaxX = rawPayloadBuffer.getShort();
            magMaxY = rawPayloadBuffer.getShort();
            magMaxZ = rawPayloadBuffer.getShort();
        }

        // Invalid frames still fill the buffer, with zero values, so getBuffer always returns 52
        // bytes positioned at 0.
        buffer.putLong(startTime);
        buffer.putLong(stopTime);

        buffer.putInt(accFrequency);
        buffer.putInt(accRange);
        buffer.putInt(accSamples);

        buffer.putInt(magFrequency);
        buffer.putInt(magRange);
        buffer.putInt(magSamples);
        buffer.putShort(magMinX);
        buffer.putShort(magMinY);
        buffer.putShort(magMinZ);
        buffer.putShort(magMaxX);
        buffer.putShort(magMaxY);
        buffer.putShort(magMaxZ);
        ((Buffer) buffer).rewind();

        // This is the total sample payload; with the examples above it is 600 + 600 = 1200.
        availableDataSize = accDataSize + magDataSize;
        // The times are read as milliseconds since the epoch, so an invalid frame gives the epoch
        // itself.
        startTimestamp = new DateTime(startTime);
        stopTimestamp = new DateTime(stopTime);
    }

    synchronized void setSessionId(final int sessionId) {
        this.sessionId = sessionId;
    }

    public long getStartTime() {
        return startTimestamp.getMillis();
    }

    @Nonnull
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        if (isInvalid) {
            helper.add("data", getToStringData());
        } else {
            helper.add("sessionId", sessionId)
                    .add("dataSize", availableDataSize)
                    .add("start", startTimestamp)
                    .add("stop", stopTimestamp)
                    .add("accFreq", accFrequency)
                    .add("accRange", accRange)
                    .add("accSamples", accSamples)
                    .add("magFreq", magFrequency)
                    .add("magRange", magRange)
                    .add("magSamples", magSamples)
                    .add("magMinX", magMinX)
                    .add("magMinY", magMinY)
                    .add("magMinZ", magMinZ)
                    .add("magMaxX", magMaxX)
                    .add("magMaxY", magMaxY)
                    .add("magMaxZ", magMaxZ);
        }
        return helper.toString();
    }

    public int getAccelerometerDataSize() {
        return accDataSize;
    }

    public int getAvailableDataSize() {
        return availableDataSize;
    }

    /**
     * The same buffer instance is returned on each call, so reads advance one position that every
     * caller shares.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getMagnetometerDataSize() {
        return magDataSize;
    }

    public int getSessionId() {
        return sessionId;
    }

    boolean isInvalid() {
        return isInvalid;
    }
}
