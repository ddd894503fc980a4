/*
 * Firmware status for updating; its raw bytes go to FirmwareStatusCore1.
 */
package com.lanvalio.ble.upuzz;

public class FirmwareStatusUpdate extends FirmwareStatusCore1 {
    FirmwareStatusUpdate(byte[] data) {
        super(data);
    }
}
