/*
 * Reads a session count as one unsigned byte, whose position depends on whether the frame carries
 * a status byte.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

final class ShaverTlvSessionsCount extends ShaverTlvCore {

    private final boolean isInvalid;
    private final int count;

    ShaverTlvSessionsCount(final byte[] data) {
        super(data);
        boolean invalid = true;
        if (data != null && data.length >= 4) {
            if (getCmd() == CMD_SESSIONS_COUNT) {
                invalid = false;
            }
        }
        isInvalid = invalid;
        int c = 0;
        if (!isInvalid) {
            // When byte 1 is a known status, the count sits after the status, type and length, so
            // {0x02, 0x00, 0x01, 0x01, 0x05} gives 5 and a 4-byte status frame gives 0; otherwise
            // the count is byte 3.
            if (isCmdStatus()) {
                if (data.length > 4) {
                    c = data[4] & 0xFF;
                }
            } else {
                c = data[3] & 0xFF;
            }
        }
        count = c;
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("valid", !isInvalid)
                .add("count", count)
                .add("data", getToStringData())
                .toString();
    }

    int getCount() {
        return count;
    }

    boolean isInvalid() {
        return isInvalid;
    }
}
