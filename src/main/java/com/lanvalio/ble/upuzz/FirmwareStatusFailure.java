/*
 * Represents a failed-update status and renders its reason code as a name when logged.
 */
package com.lanvalio.ble.upuzz;

import com.google.common.base.MoreObjects;

import static java.lang.String.format;

public class FirmwareStatusFailure extends FirmwareStatusCore1 {
    FirmwareStatusFailure(byte[] data) {
        super(data);
    }

    private String toStringReason() {
        String s;
        // Codes 0 through 4 have names; anything else, including negative values from the signed
        // reason byte, prints as UNKNOWN.
        switch (getReason()) {
            case 0:
                s = "OK";
                break;
            case 1:
                s = "CMD_WRITE_FAILURE";
                break;
            case 2:
                s = "INVALID_INFO_NODE_FORMAT";
                break;
            case 3:
                s = "INVALID_INFO_NODE_SIGNATURE";
                break;
            case 4:
                s = "INVALID_DATA_SIGNATURE";
                break;
            default:
                s = "UNKNOWN";
        }
        return s;
    }

    @Override
    public String toString() {
        // Same fields as the parent, but with the reason shown as a name instead of a number.
        return MoreObjects
                .toStringHelper(this)
                .add("version", getVersion())
                .add("firmwareID", format("%08X", getFirmwareID()))
                .add("status", toStringStatus())
                .add("reason", toStringReason())
                .toString();
    }
}
