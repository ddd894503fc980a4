/*
 * Supplies the services to discover and the update service's command and status characteristics.
 */
package com.lanvalio.ble.upuzz;

import java.util.List;
import java.util.UUID;

public interface UpdateBleSettings {
    List<String> getDiscoverServices();

    UUID getUpdateService();

    UUID getUpdateCmdCharacteristic();
    UUID getUpdateStatusCharacteristic();
}
