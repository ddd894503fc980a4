package com.lanvalio.ble.upuzz;

import com.lanvalio.ble.core.BleDevice;

public abstract class UpdateControllerCB {
    /**
     * Triggered when a new firmware update is available for a device.
     *
     * @param device        device
     * @param toVersion     new firmware version
     * @param firmwareId    firmware id the device reports, which keys the new firmware's version
     */
    public void onUpdateAvailable(BleDevice device, String toVersion, long firmwareId) {
        // do nothing
    }

    /**
     * Triggered when an update is on its way.
     *
     * @param device        device
     * @param toVersion     new firmware version
     * @param firmwareId    firmware id the device reports, which keys the new firmware's version
     */
    public void onUpdate(BleDevice device, String toVersion, long firmwareId) {
        // do nothing
    }

    /**
     * Triggered when a status reporting an update being in progress is received.
     *
     * @param device    device
     */
    public void onUpdateStatusPolling(BleDevice device) {
        // do nothing
    }

    /**
     * Triggered when the update progress changes.
     *
     * @param device    device
     * @param progress  fraction of the update transferred
     */
    public void onUpdateProgressChanged(BleDevice device, float progress) {
        // do nothing
    }

    /**
     * Triggered when an update failed.
     *
     * @param device        device
     * @param toVersion     new firmware version
     * @param firmwareId    firmware id the device reports, which keys the new firmware's version
     */
    public void onUpdateFailure(BleDevice device, String toVersion, long firmwareId) {
        // do nothing
    }

    public void onUpdating(BleDevice device) {
        // do nothing
    }

    public void onUpdating(BleDevice device, String binaryPath, long binarySize) {
        // do nothing
    }

    public void onDownloading(String version) {
        // do nothing
    }

    public void onDownloadFailed(String version,
                                 int code) {
        // do nothing
    }

    public void onDownloadComplete(String version) {
        // do nothing
    }

    public void onBTEnabled() {
        // do nothing
    }

    public void onBTDisabled() {
        // do nothing
    }

    public void onConnected(BleDevice device) {
        // do nothing
    }

    public void onConnecting(String macAddress) {
        // do nothing
    }

    public void onConnectionFailed(String macAddress) {
        // do nothing
    }

    public void onDisconnected(BleDevice device, boolean byUs) {
        // do nothing
    }
}
