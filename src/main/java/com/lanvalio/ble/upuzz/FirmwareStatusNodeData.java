/*
 * Decodes node data request and progress frames at construction. The fixed layout puts the status
 * at byte 0, the firmware id at 1..4 and a 128-byte UTF-8 node path at 5..132. The sent count,
 * offset and size follow as little-endian ints at 133, 137 and 141, with a flag byte at 145.
 * Frames shorter than 146 bytes make the constructor throw.
 */
package com.lanvalio.ble.upuzz;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.util.Locale;

import static java.lang.String.format;

public class FirmwareStatusNodeData extends FirmwareStatusCore {
    private final int    mOffset;
    private final int    mNodeSize;
    private final int    mDataFlag;
    private final int    mSentData;
    private final String mNodePath;
    private final int    mUnzipRequested;
    private final int mFirmwareID;

    FirmwareStatusNodeData(byte[] data) {
        super(data);

        mOffset                  = parseOffset();
        mNodeSize                = parseSize();
        mDataFlag                = parseDataFlag();
        mSentData                = parseSentData();
        mNodePath                = parseNodePath();
        mUnzipRequested          = parseUnzipRequest();
        // Dispatches to this class's override below, not to the base layout that starts one byte
        // later.
        mFirmwareID = parseFirmwareId();
    }

    @Override
    public int parseFirmwareId() {
        // little-endian firmware id stored in bytes 1..4
        final byte[] val = new byte[]{mData[4], mData[3], mData[2], mData[1]};

        return ByteBuffer.wrap(val).getInt();
    }

    private String parseNodePath() {
        String s = "";
        try {
            // Any decoding or bounds failure is swallowed and leaves an empty path; trim removes
            // NUL padding as well as spaces.
            s = new String(mData,
                           5,
                           128,
                           "UTF-8").trim();
        } catch (Throwable ignore) {

        }
        return s;
    }

    private int parseSentData() {
        // Bytes are reversed so ByteBuffer's big-endian getInt reads a little-endian int;
        // parseOffset and parseSize follow the same pattern.
        final byte[] val =
                new byte[]{
                        mData[133 + 3],
                        mData[133 + 2],
                        mData[133 + 1],
                        mData[133 + 0],
                };

        return ByteBuffer.wrap(val).getInt();
    }

    private int parseOffset() {
        final byte[] val =
                new byte[]{
                        mData[137 + 3],
                        mData[137 + 2],
                        mData[137 + 1],
                        mData[137 + 0],
                };

        return ByteBuffer.wrap(val).getInt();
    }

    private int parseSize() {
        final byte[] val =
                new byte[]{
                        mData[141 + 3],
                        mData[141 + 2],
                        mData[141 + 1],
                        mData[141 + 0],
                };

        return ByteBuffer.wrap(val).getInt();
    }

    private int parseUnzipRequest() {
        // Bit 0 of the flag byte is the unzip request.
        return mData[145] & 0x01;
    }

    private int parseDataFlag() {
        // The remaining bits are shifted down as a signed value. For example, 0x05 gives flag 2
        // (WHOLE_NODE) with unzip set, while 0x80 gives -64.
        return mData[145] >> 1;
    }

    private String toStringDataFlag() {
        String s;
        switch (mDataFlag) {
            case 0:
                s = "NODE_DATA_CONTENT";
                break;
            case 1:
                s = "NODE_TREE";
                break;
            case 2:
                s = "WHOLE_NODE";
                break;
            default:
                // Casting to byte keeps the hex to two digits, so -64 prints as UNKNOWN[c0].
                s = String.format(Locale.US, "UNKNOWN[%x]", (byte) mDataFlag);

        }
        return s;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("NodePath", mNodePath)
                          .add("Offset", mOffset)
                          .add("Size", mNodeSize)
                          .add("Sent", mSentData)
                          .add("UnzipRequested", unzipRequested())
                          .add("DataFlag", toStringDataFlag())
                          .add("FirmwareID", format("%08X", mFirmwareID))
                          .add("Status", toStringStatus())
                          .toString();
    }

    public int getDataFlag() {
        return mDataFlag;
    }

    @Override
    public int getFirmwareID() {
        return mFirmwareID;
    }

    public String getNodePath() {
        return mNodePath;
    }

    public int getNodeSize() {
        return mNodeSize;
    }

    public int getOffset() {
        return mOffset;
    }

    public boolean unzipRequested() {
        return mUnzipRequested == 1;
    }
}
