/*
 * Adds the reason byte, version string and firmware id to a status frame, decoding each once at
 * construction with the base parsers. The frame needs at least 6 bytes, or the constructor throws.
 */
package com.lanvalio.ble.upuzz;

import com.google.common.base.MoreObjects;

import static java.lang.String.format;

public class FirmwareStatusCore1 extends FirmwareStatusCore {
    private final int mReason;
    private final String mVersion;

    private final int mFirmwareID;

    FirmwareStatusCore1(byte[] data) {
        super(data);
        mReason = parseReason();
        mVersion = parseVersion();

        mFirmwareID = parseFirmwareId();
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("version", mVersion)
                .add("firmwareID", format("%08X", mFirmwareID))
                .add("status", toStringStatus())
                .add("reason", mReason)
                .toString();
    }

    @Override
    public int getFirmwareID() {
        return mFirmwareID;
    }

    int getReason() {
        return mReason;
    }

    public String getVersion() {
        return mVersion;
    }
}
