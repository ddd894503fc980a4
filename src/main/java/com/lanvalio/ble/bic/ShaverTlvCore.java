/*
 * Holds one raw frame and decodes its header: the low 6 bits of byte 0 give the command code, the
 * top 2 bits are continuation flags, and byte 1 is read as a status or TLV type depending on the
 * subclass. The static parse method picks a subclass from the command code, and each subclass
 * reads its own payload in its constructor. Two bidirectional maps give the known commands and
 * statuses names, used for logging and to tell status replies apart. The hex text for toString is
 * built once in the constructor.
 */
package com.lanvalio.ble.bic;

import com.google.common.collect.ImmutableBiMap;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;

public class ShaverTlvCore {
    //[============================
    //              CMD
    //==============================]
    final static int CMD_NONE = 0x00;
    final static int CMD_TIME_SET = 0x01;
    final static int CMD_BLINK_LED = 0x0A;
    final static int CMD_CALIBRATE = 0x0B;
    final static int CMD_RECORDING = 0x06;
    final static int CMD_SESSIONS_RESET = 0x05;
    final static int CMD_SESSIONS_COUNT = 0x02;
    final static int CMD_SESSION_INFO = 0x03;
    final static int CMD_SESSION_DATA = 0x04;
    final static int CMD_BASE_DATA_INFO = 0x09;

    @Retention(value = RetentionPolicy.SOURCE)
    @interface TLVCmdOp {}

    /**
     * Looked up by getCmdName and isCmdStatus; because it is a BiMap, a repeated code or name
     * makes class initialisation fail.
     */
    private static final ImmutableBiMap<Integer, String> mCmdMap =
            new ImmutableBiMap.Builder<Integer, String>()
                    .put(CMD_NONE, "CMD_NONE")
                    .put(CMD_TIME_SET, "CMD_TIME_SET")
                    .put(CMD_BLINK_LED, "CMD_BLINK_LED")
                    .put(CMD_CALIBRATE, "CMD_CALIBRATE")
                    .put(CMD_RECORDING, "CMD_RECORDING")
                    .put(CMD_SESSIONS_RESET, "CMD_SESSIONS_RESET")
                    .put(CMD_SESSIONS_COUNT, "CMD_SESSIONS_COUNT")
                    .put(CMD_SESSION_INFO, "CMD_SESSION_INFO")
                    .put(CMD_SESSION_DATA, "CMD_SESSION_DATA")
                    .put(CMD_BASE_DATA_INFO, "CMD_BASE_DATA_INFO")
                    .build();

    //[============================
    //              TLV Types
    //==============================]
    final static int TLV_TYPE_COUNT = 0x01;
    final static int TLV_TYPE_SESSION_ID = 0x02;
    final static int TLV_TYPE_SENSOR_ID = 0x03;
    final static int TLV_TYPE_TIMESTAMP = 0x04;
    final static int TLV_TYPE_SESSION_INFO = 0x05;
    final static int TLV_TYPE_BOOLEAN = 0x06;
    final static int TLV_TYPE_REPORT_SIZE = 0x08;
    final static int TLV_TYPE_INTERVAL = 0x09;
    final static int TLV_TYPE_LED_MASK = 0x0A;
    final static int TLV_TYPE_LED_BLINK_PATTERN = 0x0B;
    final static int TLV_TYPE_DURATION = 0x0C;

    @Retention(value = RetentionPolicy.SOURCE)
    @interface TLVType {
    }

    //[============================
    //           TLV Status
    //==============================]
    final static int TLV_STATUS_OK = 0x00;
    /**
     * Statuses are matched against byte 1 after masking it to 0 to 255, so 0xFF matches
     * TLV_STATUS_CMD_ERROR_UNKNOWN.
     */
    final static int TLV_STATUS_BAD_PARAM = 0x01;
    final static int TLV_STATUS_CMD_UNKNOWN = 0x02;
    final static int TLV_STATUS_CMD_NOP = 0x03;
    final static int TLV_STATUS_CMD_ONGOING = 0x04;
    final static int TLV_STATUS_CMD_BUSY = 0x05;
    final static int TLV_STATUS_CMD_ERROR_UNKNOWN = 0xFF;

    @Documented
    @Retention(value = RetentionPolicy.SOURCE)
    @interface TLVStatus {
    }

    private static final ImmutableBiMap<Integer, String> mCmdStatusMap =
            new ImmutableBiMap.Builder<Integer, String>()
                    .put(TLV_STATUS_OK, "STATUS_OK")
                    .put(TLV_STATUS_BAD_PARAM, "STATUS_BAD_PARAM")
                    .put(TLV_STATUS_CMD_UNKNOWN, "STATUS_CMD_UNKNOWN")
                    .put(TLV_STATUS_CMD_NOP, "STATUS_CMD_NOP")
                    .put(TLV_STATUS_CMD_ONGOING, "TLV_STATUS_CMD_ONGOING")
                    .put(TLV_STATUS_CMD_BUSY, "TLV_STATUS_CMD_BUSY")
                    .put(TLV_STATUS_CMD_ERROR_UNKNOWN, "STATUS_CMD_ERROR_UNKNOWN")
                    .build();

    /**
     * The array is stored as given and returned by getData, so changes made through either are
     * seen by all readers.
     */
    private final byte[] mData;
    private final String mToStringData;

    ShaverTlvCore(final byte[] data) {
        mData = data;
        final StringBuilder s = new StringBuilder();
        s.append("[");
        // Each byte becomes two hex digits and a space, and the last space is removed, so {0x0A,
        // 0x01} gives "[0A 01]", while null or empty gives "[]".
        if (data != null && data.length > 0) {
            for (final byte d : data) {
                s.append(String.format("%02X ", d));
            }
            s.deleteCharAt(s.length() - 1);
        }
        s.append("]");
        mToStringData = s.toString();
    }

    int getCmd() {
        int result = CMD_NONE;
        if (mData != null && mData.length != 0) {
            // Masking with 0x3F drops the flag bits, so 0x8B gives 0x0B, the calibrate command.
            result = mData[0] & 0x3F;
        }
        return result;
    }

    /**
     * A frame shorter than 2 bytes is never reported as an unknown command.
     */
    boolean isCmdUnknownStatus() {
        // Byte 1 is read as a status.
        return mData != null && mData.length >= 2 && mData[1] == TLV_STATUS_CMD_UNKNOWN;
    }

    /**
     * A frame counts as a status reply only when the command and byte 1 are both known codes, for
     * example 0x02 0x00.
     */
    boolean isCmdStatus() {
        boolean result = false;
        if (mData != null && mData.length >= 2) {
            final int cmd = mData[0] & 0x3F;
            final int status = mData[1] & 0xFF;

            result = (mCmdMap.containsKey(cmd) && mCmdStatusMap.containsKey(status));
        }
        return result;
    }

    /**
     * Frames with bit 6 set (flags 0x40 or 0xC0) end the sequence, so 0x82 reports more to come
     * and 0x42 does not; a zero command never does.
     */
    boolean hasNext() {
        int cmd = CMD_NONE;
        int flags = 0x00;
        if (mData != null && mData.length != 0) {
            cmd = mData[0] & 0x3F;
        }
        if (mData != null && mData.length != 0) {
            flags = mData[0] & 0xC0;
        }
        return cmd != CMD_NONE && flags != 0xC0 && flags != 0x40;
    }


    /**
     * Codes missing from the map, such as 0x07, are named CMD_UNKNOWN.
     */
    String getCmdName() {
        int cmd = CMD_NONE;
        if (mData != null && mData.length != 0) {
            cmd = mData[0] & 0x3F;
        }
        return mCmdMap.getOrDefault(cmd, "CMD_UNKNOWN");
    }

    /**
     * The data must be non-null and non-empty, because byte 0 is read before any check; unmapped
     * codes and CMD_NONE fall back to the base class.
     */
    static ShaverTlvCore parse(final byte[] data) {
        ShaverTlvCore result;
        final int cmd = data[0] & 0x3F;
        switch (cmd) {
            case ShaverTlvCore.CMD_TIME_SET:
                result = new ShaverTlvTime(data);
                break;
            case ShaverTlvCore.CMD_BLINK_LED:
                result = new ShaverTlvBlink(data);
                break;
            case ShaverTlvCore.CMD_CALIBRATE:
                result = new ShaverTlvCalibrate(data);
                break;
            case ShaverTlvCore.CMD_RECORDING:
                result = new ShaverTlvRecording(data);
                break;
            case ShaverTlvCore.CMD_SESSIONS_COUNT:
                result = new ShaverTlvSessionsCount(data);
                break;
            case ShaverTlvCore.CMD_SESSION_INFO:
                // Session info replies longer than 4 bytes carry the full record; frames of 4
                // bytes or fewer are read as a bare session id.
                if (data.length > 4) {
                    result = new ShaverTlvSessionInfo(data);
                } else {
                    result = new ShaverTlvSessionId(data);
                }
                break;
            case ShaverTlvCore.CMD_SESSION_DATA:
                result = new ShaverTlvSessionSensorId(data);
                break;
            case ShaverTlvCore.CMD_SESSIONS_RESET:
                result = new ShaverDataSessionsReset(data);
                break;
            case ShaverTlvCore.CMD_BASE_DATA_INFO:
                result = new ShaverTlvBaseDataInfo(data);
                break;
            default:
                result = new ShaverTlvCore(data);
                break;
        }
        return result;
    }

    byte[] getData() {
        return mData;
    }

    /**
     * The cached hex text also appears in each subclass's toString.
     */
    String getToStringData() {
        return mToStringData;
    }

    @Nonnull
    @Override
    public String toString() {
        return getToStringData();
    }
}
