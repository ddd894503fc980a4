/*
 * Firmware status at READY, the status UpdateController reads firmware id and version from.
 */
package com.lanvalio.ble.upuzz;

public class FirmwareStatusReady extends FirmwareStatusCore1 {
    FirmwareStatusReady(byte[] data) {
        super(data);
    }
}
