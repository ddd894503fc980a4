/*
 * Supplies the command service and characteristic UUIDs for a shaver, plus the service list and
 * RSSI value used for device discovery, on top of the update settings.
 */
package com.lanvalio.ble.bic;

import com.lanvalio.ble.upuzz.UpdateBleSettings;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public interface ShaverBleSettings extends UpdateBleSettings {

	boolean isShaver();

	@Nonnull
	UUID getCmdService();

	@Nonnull
	UUID getCmdCharacteristic();

	@Nonnull
	UUID getCmdStatusCharacteristic();

	@Nonnull
	UUID getStateCharacteristic();

	@Nonnull
	UUID getStreamCharacteristic();

	@Nonnull
	@Override
	List<String> getDiscoverServices();

	int getDiscoverRssi();
}
