/*
 * Shared base for on/off command frames: a valid frame is exactly 4 bytes with a boolean type in
 * byte 1 and the flag in byte 3, and toString shows the flag only when the frame is valid.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

abstract class ShaverTlvBoolean extends ShaverTlvCore {

    private final boolean isInvalid;
    private final boolean isEnable;

    ShaverTlvBoolean(final byte[] data) {
        super(data);
        boolean invalid = true;
        // Any other length, a zero command or another type byte marks the frame invalid.
        if (data != null && data.length == 4 && getCmd() != CMD_NONE) {
            if (data[1] == TLV_TYPE_BOOLEAN) {
                invalid = false;
            }
        }
        isInvalid = invalid;
        // Only a value of exactly 1 means on, so 0x02 reads as off; invalid frames always report
        // off.
        isEnable = isInvalid ? false : data[3] == 1;
    }

    @Nonnull
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        if (!isInvalid) {
            helper.add("cmd", (isEnable) ? "on" : "off");
        }
        helper.add("data", getToStringData());
        return helper.toString();
    }

    boolean isCmdEnable() {
        return isEnable;
    }

    boolean isInvalid() {
        return isInvalid;
    }
}
