/*
 * Reads a session id from a fixed 4-byte frame: command, session id type in byte 1, and the id in
 * byte 3.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

final class ShaverTlvSessionId extends ShaverTlvCore {

    private final boolean isInvalid;
    private final int sessionId;

    ShaverTlvSessionId(final byte[] data) {
        super(data);
        boolean invalid = true;
        // Any other length, a zero command or a different type in byte 1 leaves the id at -1; for
        // example {0x03, 0x02, 0x01, 0x07} gives id 7.
        if (data != null && data.length == 4 && getCmd() != CMD_NONE) {
            if (data[1] == TLV_TYPE_SESSION_ID) {
                invalid = false;
            }
        }
        isInvalid = invalid;
        // The id is read as an unsigned byte (0-255); -1 marks an invalid frame.
        sessionId = invalid ? -1 : (data[3] & 0xFF);
    }

    @Nonnull
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("cmd", getCmdName());
        // The id is left out of the text for invalid frames, while the raw bytes are always shown.
        if (!isInvalid) {
            helper.add("sessionId", sessionId);
        }
        helper.add("data", getToStringData());
        return helper.toString();
    }

    int getId() {
        return sessionId;
    }

    boolean isInvalid() {
        return isInvalid;
    }
}
