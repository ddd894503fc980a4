package com.lanvalio.ble.core;

import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableBiMap;
import com.lanvalio.appkit.core.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * BleDeviceMtuProbeData handles creation, verification and common processing of the random data
 * payload used by the Mtu probing process.
 */

class BleDeviceMtuProbeData {

    private static final String DTAG = "BleDeviceMtuProbeData";
    private static final int HASH_SIZE = 20;
    /**
     * Status codes that may follow the command byte in a reply, instead of the TLV type.
     */
    private static final int TLV_STATUS_BAD_PARAM = 0x01;
    private static final int TLV_STATUS_CMD_ERROR_UNKNOWN = 0xFF;
    private static final int TLV_STATUS_CMD_NOP = 0x03;
    private static final int TLV_STATUS_CMD_UNKNOWN = 0x02;
    private static final int TLV_STATUS_OK = 0x00;
    /**
     * Used by isCmdStatus() to recognise the status form of a reply.
     */
    private static final ImmutableBiMap<Integer, String> mCmdStatusMap = ImmutableBiMap.<Integer,
        String>builder()
        .put(TLV_STATUS_OK, "STATUS_OK")
        .put(TLV_STATUS_BAD_PARAM, "STATUS_BAD_PARAM")
        .put(TLV_STATUS_CMD_UNKNOWN, "STATUS_CMD_UNKNOWN")
        .put(TLV_STATUS_CMD_NOP, "STATUS_CMD_NOP")
        .put(TLV_STATUS_CMD_ERROR_UNKNOWN, "STATUS_CMD_ERROR_UNKNOWN")
        .build();
    private final boolean isValid;
    private final String mToStringHelper;
    @Nullable
    private final byte[] mData;

    /**
     * Constructor
     * <p>
     * Verifies that commands match, the data can be parsed (including header in alternate form as
     * command status), the hash matches the random data and other fields match the provided params.
     * <p>
     *
     * @param cmd The Cmd expected
     * @param tlvType The TLV Type expected
     * @param rawData The raw data received
     */
    BleDeviceMtuProbeData(int cmd, int tlvType, @Nullable byte[] rawData) {

        mData = rawData;

        // Only the low 6 bits are compared, so the 0xC0 bits set by generate() do not break the
        // match. For example, 0xC5 & 0x3F gives 0x05.
        final int receivedCmd = getCmd(rawData);

        // At least cmd + status + tlv type and 2-bytes length
        if (null != rawData && rawData.length >= 5 && cmd == receivedCmd) {

            // Handle when command is replaced by either CMD_UNKNOWN or CMD_NOP
            final boolean isCmdStatus = isCmdStatus(cmd, rawData);
            // Layout is [cmd][status?][type][len lo][len hi][20-byte SHA-1][random]. A status byte
            // shifts everything after it by one.
            final int offset = isCmdStatus ? 1 : 0;
            final int receivedType = rawData[offset + 1] & 0xFF;
            final ByteBuffer bb = ByteBuffer.wrap(rawData, offset + 2, 2);
            // The length field counts hash plus random bytes only.
            final short receivedLength = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();

            // Check type and length - we should at least have the sha1 (SHA-1 is 20 bytes).
            if (receivedType != tlvType || receivedLength != rawData.length - 4 -
                (isCmdStatus ? 1 : 0)
                || receivedLength < HASH_SIZE + 1) {
                // Rejects a wrong type, a length that disagrees with the array size, or a length
                // with no random byte after the hash. Example: 99 bytes without status must
                // declare 95.
                isValid = false;
                mToStringHelper = MoreObjects.toStringHelper(this)
                    .add("cmd", receivedCmd)
                    .add("ok", false)
                    .add("size", rawData.length)
                    .add("data", toStringData(rawData))
                    .toString();
                return;
            }

            // The value region starts after the 4-byte header, plus the status byte if present.
            final ByteBuffer vb = ByteBuffer.wrap(rawData, offset + 4, receivedLength);
            final byte[] sha1 = new byte[HASH_SIZE];
            final byte[] random = new byte[receivedLength - HASH_SIZE];

            vb.get(sha1, 0, HASH_SIZE);
            vb.get(random, 0, random.length);

            // Converting to caching StringBuilder for logging
            final StringBuilder hashBuilder = new StringBuilder("[");
            for (byte b : sha1) {
                hashBuilder.append(String.format("%02x", b));
            }
            final StringBuilder hashString = hashBuilder.append("]");

            final StringBuilder randomBuilder = new StringBuilder("[");
            for (byte b : random) {
                randomBuilder.append(String.format("%02x", b));
            }
            final StringBuilder randomString = randomBuilder.append("]");


            boolean dataOk;
            try {
                // The reply is valid only if the random part hashes back to the included SHA-1. A
                // missing digest algorithm counts as invalid.
                final MessageDigest md = MessageDigest.getInstance("SHA-1");
                final byte[] sha1Returned = md.digest(random);
                dataOk = Arrays.equals(sha1Returned, sha1);
            } catch (Throwable t) {
                dataOk = false;
            }

            isValid = dataOk;
            mToStringHelper = MoreObjects.toStringHelper(this)
                .add("cmd", receivedCmd)
                .add("ok", dataOk)
                .add("size", rawData.length)
                .add("hash", hashString.toString())
                .add("random", randomString.toString())
                .toString();
        } else {
            isValid = false;
            mToStringHelper = MoreObjects.toStringHelper(this)
                .add("cmd", receivedCmd)
                .add("ok", false)
                .add("size", null != rawData ? rawData.length : 0)
                .add("data", toStringData(rawData))
                .toString();
        }
    }

    /**
     * Get the size of the received data.
     * @return The data size or 0 if data is null
     */
    int getSize() {
        return null == mData ? 0 : mData.length;
    }

    /**
     * Generate probe data.
     * <p>
     * The provided {@param cmd} is bitwise-or'ed with 0xC0 and nothing else.
     * <p>
     *
     * @param cmd The command to use to build the data structure.
     * @param tlvType The tlvType to use.
     * @param size Size of data generated
     * @return ProbeData to be used to fill the BLE packet and verify the response
     */
    @Nullable
    static BleDeviceMtuProbeData generate(int cmd, int tlvType, int size) {

        // Since our initial payload is at least 5 bytes long (TLV header), and our SHA-1 is 20
        // long, the 25 first bytes cannot be used for randoms
        if (size - 25 <= 0) {
            Log.e(DTAG, "Request to generate invalid data size: " + size);
            return null;
        }

        // Random bytes fill what the header and hash leave. For example, size 100 gives 75 random
        // bytes.
        final byte[] random = new SecureRandom().generateSeed(size - 25);
        byte[] sha1;

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            sha1 = md.digest(random);
        } catch (Throwable t) {
            Log.e(DTAG, "Exception while trying to generate digest", t);
            return null;
        }

        // Cmd, tlv type and 2-bytes length, followed by the hash and the random data
        final ByteBuffer bb = ByteBuffer.allocate(size - 1).order(ByteOrder.LITTLE_ENDIAN);
        // The buffer holds size - 1 bytes: 4 header + 20 hash + (size - 25) random. For example,
        // size 100 allocates 99 bytes.
        bb.put((byte) (cmd | 0xC0));
        // The length field is size - 5, for example 95, which equals the 20-byte hash plus 75
        // random bytes.
        bb.put((byte) tlvType).putShort((short) (size - 5)).put(sha1).put(random);

        // Generated data is parsed by the same constructor, so isValid() confirms the layout
        // matches what replies are checked against.
        return new BleDeviceMtuProbeData(cmd, tlvType, bb.array());
    }

    /**
     * Check command matches expected.
     * @param cmd Expected command
     * @param data Actual data
     * @return true if matching false otherwise
     */
    static boolean isCmd(int cmd, byte[] data) {
        return null != data && data.length > 0 && (data[0] & 0x3F) == cmd;
    }

    /**
     * Get command for this data.
     * @param data Actual data
     * @return 0 if not a valid data payload otherwise the command
     */
    static int getCmd(byte[] data) {
        // Returns 0 for null or empty input, so a command of 0 cannot be told apart from no data.
        return null == data || data.length <= 0 ? 0 : data[0] & 0x3F;
    }

    /**
     * Checks if received data using expected cmd to parse the first byte is returning a status
     * matching an alternative TLV command or something is wrong with the data.
     * @param cmd The expected cmd
     * @param data The payload to be tested
     * @return True if a status payload was received and the status code matches a known listed
     * codes.
     */
    private boolean isCmdStatus(int cmd, byte[] data) {
        // Needs at least 2 bytes, and the second byte must be one of the listed status codes.
        return null != data && data.length >= 2 && (data[0] & 0x3F) == cmd &&
            mCmdStatusMap.containsKey(data[1] & 0xFF);
    }

    /**
     * Convert byte array to string for logging. Keeping it ok for variable width (just in case).
     * @param data Raw data array
     * @return Just the string
     */
    private static String toStringData(@Nullable byte[] data) {

        final StringBuilder sb = new StringBuilder();
        sb.append("[");

        if (null != data && data.length > 0) {
            for (byte b : data) {
                sb.append(String.format("%02X ", b));
            }
            // Drops the trailing space left by the last "%02X " entry.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.append("]").toString();
    }

    /**
     * Access generated data for the payload.
     * @return Generated data
     */
    @Nullable
    byte[] getPayload() {
        return mData;
    }

    /**
     * Valid/similar as expected check.
     * @return True if available data matches arguments
     */
    boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return mToStringHelper;
    }
}
