/*
 * Declares a per-address BLE API: opening and closing all connections or one, connecting and
 * connected queries, service and characteristic support checks, notification, read and write
 * requests, and device and MTU lookups.
 */
package com.lanvalio.ble.core;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * What a BLE controller offers per device address: connections, service checks and the GATT
 * operations. BleDeviceController implements it; ShaverController forwards it.
 */
public interface BleControllerImplementer {

    void openConnections();

    boolean openConnectionsPassively();

    void closeConnections();

    void closeConnection(String macAddress);

    boolean isConnecting(String macAddress);

    boolean isConnected(String macAddress);

    boolean hasAllDisconnected();

    /**
     * There are two support checks: one for a characteristic within a service, and one for the
     * service alone.
     */
    boolean hasSupportFor(String macAddress, UUID serviceUuid, UUID characteristicUuid);

    boolean hasSupportFor(String macAddress, UUID serviceUuid);

    boolean enableNotification(String macAddress, UUID serviceUuid, UUID characteristicUuid, boolean enable);

    boolean readCharacteristic(String macAddress, UUID serviceUuid, UUID characteristicUuid);

    boolean writeCharacteristic(String macAddress, UUID serviceUuid, UUID characteristicUuid, byte[] data);

    boolean writeCharacteristic(String macAddress, UUID serviceUuid, UUID characteristicUuid, ByteBuffer data);

    BleDevice getBleDevice(String macAddress);

    int getMtu(String macAddress);
}
