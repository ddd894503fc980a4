/*
 * Firmware status for installing; its raw bytes go to FirmwareStatusCore1.
 */
package com.lanvalio.ble.upuzz;

public class FirmwareStatusInstalling extends FirmwareStatusCore1 {
    FirmwareStatusInstalling(byte[] data) {
        super(data);
    }
}
