/*
 * Decodes firmware update status frames received as raw bytes. parseStatus reads the status code
 * in the first byte and builds the matching subclass, falling back to this base class for unknown
 * codes. Subclasses parse their own fields from the shared mData array when constructed. The base
 * class supplies parsers for the reason byte, a little-endian firmware id and a version string,
 * and FirmwareStatusNodeData overrides the id parser for its own layout.
 */
package com.lanvalio.ble.upuzz;

import androidx.annotation.IntDef;

import com.google.common.base.MoreObjects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FirmwareStatusCore {

    static final int STATUS_READY         = 0x00;
    static final int STATUS_UPDATE        = 0x01;
    static final int STATUS_INFO_REQ      = 0x02;
    static final int STATUS_NODE_DATA_REQ = 0x03;
    static final int STATUS_NODE_DATA_PROGRESS = 0x04;
    static final int STATUS_UPDATE_FAILURE= 0x05;
    static final int STATUS_UPDATE_COMPLETE = 0x06;
    static final int STATUS_BOOTING = 0x07;
    static final int STATUS_INSTALLING = 0x08;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
                    STATUS_READY,
                    STATUS_UPDATE,
                    STATUS_INFO_REQ,
                    STATUS_NODE_DATA_REQ,
                    STATUS_NODE_DATA_PROGRESS,
                    STATUS_UPDATE_FAILURE,
                    STATUS_UPDATE_COMPLETE,
            })
    @interface TrackerUpdateStatus {}

    /**
     * Kept by reference, not copied, so later changes to the caller's array show through the
     * parsers.
     */
    final byte[] mData;

    private final int status;

    /**
     * Parses a firmware status frame
     *
     * @param data raw status data, the status code being the first byte
     */
    FirmwareStatusCore(byte[] data) {
        mData = data;
        // A sign-extended byte; codes outside the defined set, including any byte of 0x80 or
        // above, print as UNKNOWN.
        status = data[0];
    }


    protected int parseFirmwareId() {


        // Bytes 2..5 hold the id little-endian; reversing them feeds ByteBuffer's big-endian
        // getInt. Example: 01 02 03 04 at bytes 2..5 yields 0x04030201. The frame needs at least 6
        // bytes.
        final byte[] val      =
                new byte[]{
                        mData[5],
                        mData[4],
                        mData[3],
                        mData[2],
                };

        return ByteBuffer.wrap(val).getInt();
    }

    /**
     * Calls parseFirmwareId on every call, so a subclass override applies; subclasses that cache
     * the id override this getter.
     */
    public int getFirmwareID() {
        return parseFirmwareId();
    }

    int parseReason() {
        // A signed byte, so 0xFF reads as -1.
        return mData[1];
    }

    String parseVersion() {
        String v = "";
        try {
            // Reads 128 bytes from offset 6, and trim drops NUL padding as well as spaces. A frame
            // shorter than 134 bytes makes the constructor throw, which leaves the empty string.
            v = new String(mData,
                           6,
                           128,
                           StandardCharsets.UTF_8).trim();
        } catch (Throwable ignore) {
        }
        return v;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("status", toStringStatus())
                .toString();
    }

    @TrackerUpdateStatus
    public static FirmwareStatusCore parseStatus(byte[] data) {
        final FirmwareStatusCore firmwareStatusCore;
        // An empty array throws ArrayIndexOutOfBoundsException here; both node data codes share
        // one parser class.
        switch (data[0]) {
            case STATUS_READY:
                firmwareStatusCore = new FirmwareStatusReady(data);
                break;
            case STATUS_UPDATE:
                firmwareStatusCore = new FirmwareStatusUpdate(data);
                break;
            case STATUS_INFO_REQ:
                firmwareStatusCore = new FirmwareStatusInfoReq(data);
                break;
            case STATUS_NODE_DATA_REQ:
            case STATUS_NODE_DATA_PROGRESS:
                firmwareStatusCore = new FirmwareStatusNodeData(data);
                break;
            case STATUS_UPDATE_FAILURE:
                firmwareStatusCore = new FirmwareStatusFailure(data);
                break;
            case STATUS_UPDATE_COMPLETE:
                firmwareStatusCore = new FirmwareStatusComplete(data);
                break;
            case STATUS_BOOTING:
                firmwareStatusCore = new FirmwareStatusBooting(data);
                break;
            case STATUS_INSTALLING:
                firmwareStatusCore = new FirmwareStatusInstalling(data);
                break;
            default:
                firmwareStatusCore = new FirmwareStatusCore(data);
        }

        return firmwareStatusCore;
    }

    protected int getStatus() {
        return status;
    }

    String toStringStatus() {
        String s;
        switch (status) {
            case STATUS_READY:
                s = "READY";
                break;
            case STATUS_UPDATE:
                s = "UPDATE";
                break;
            case STATUS_INFO_REQ:
                s = "INFO_REQ";
                break;
            case STATUS_NODE_DATA_REQ:
                s = "NODE_DATA_REQ";
                break;
            case STATUS_NODE_DATA_PROGRESS:
                s = "NODE_DATA_PROGRESS";
                break;
            case STATUS_UPDATE_FAILURE:
                s = "UPDATE_FAILURE";
                break;
            case STATUS_UPDATE_COMPLETE:
                // The complete status is labelled NODE_DATA_COMPLETE, which is the text to search
                // for in logs.
                s = "NODE_DATA_COMPLETE";
                break;
            case STATUS_BOOTING:
                s = "BOOTING";
                break;
            case STATUS_INSTALLING:
                s = "INSTALLING";
                break;
            default:
                s = "UNKNOWN";
        }
        return s;
    }
}
