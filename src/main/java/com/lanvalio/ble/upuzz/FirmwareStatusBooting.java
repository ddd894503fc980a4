/*
 * Firmware status for booting; its raw bytes are handled by FirmwareStatusCore1.
 */
package com.lanvalio.ble.upuzz;

public class FirmwareStatusBooting extends FirmwareStatusCore1 {
    FirmwareStatusBooting(byte[] data) {
        super(data);
    }
}
