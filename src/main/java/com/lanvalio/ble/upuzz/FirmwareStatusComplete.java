/*
 * Firmware status for completion; its raw bytes go to FirmwareStatusCore1.
 */
package com.lanvalio.ble.upuzz;

public class FirmwareStatusComplete extends FirmwareStatusCore1 {
    FirmwareStatusComplete(byte[] data) {
        super(data);
    }
}
