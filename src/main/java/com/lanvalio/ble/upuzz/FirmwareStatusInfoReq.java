/*
 * Firmware status for an info request; its raw bytes go to FirmwareStatusCore1.
 */
package com.lanvalio.ble.upuzz;

public class FirmwareStatusInfoReq extends FirmwareStatusCore1 {
    FirmwareStatusInfoReq(byte[] data) {
        super(data);
    }
}
