/*
 * Firmware update screen for the shaver base, built on the shared update flow of
 * UIShaverCoreUpdate. It supplies the base's BLE settings, its title, image and name resources,
 * and an update URL read from the app settings. The MAC address comes from the activity-scoped
 * ShavingSession. The update callbacks only log, except success, which records the new version and
 * build on the session's base.
 */
package com.lanvalio.bic.panelist;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverBleSettings;

import javax.annotation.Nonnull;

public class UIShaverBaseUpdate extends UIShaverCoreUpdate {
    private final String DTAG = "UIShaverBaseUpdate";

    /**
     * Null until onCreate, so getMacAddress and onDeviceUpdated must not run before it.
     */
    private ShavingSession mShavingSession = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate so the session is already set during base-class creation.
        // Scoping to the activity gives every fragment in that activity the same ShavingSession.
        mShavingSession = new ViewModelProvider(requireActivity()).get(ShavingSession.class);
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");
    }

    @Override
    ShaverBleSettings getSettings() {
        return ShaverFactory.getBaseSettings();
    }

    @Override
    int getTitleRes() {
        return R.string.SHAVER_UPDATE_SHAVER_TITLE;
    }

    @Override
    int getDeviceImageRes() {
        return R.drawable.shaver_base_white;
    }

    @Override
    int getDeviceNameRes() {
        return R.string.SHAVER_BASE_DEVICE_NAME;
    }

    @Override
    @Nonnull String getMacAddress() {
        return mShavingSession.getShaverBase().getAddress();
    }

    // Update URL
    @Override
    @Nonnull String getUpdateUrl() {
        return APPSettingsManager.getInstance(requireContext()).getSettings()
                .getUpdateUrl("https://firmware.example/update/shaver_bs/update.pup");
    }

    @Override
    void onDeviceUpdateAvailable(String version, String build) {
        Log.i(DTAG, "Update available - Version: " + version + " - Build: " + build);
    }

    @Override
    void onDeviceUpdated(String version, String build) {
        Log.i(DTAG, "Base Updated - Version: " + version + " - Build: " + build);
        // Writing to the shared session lets other screens of the activity see the new firmware
        // version.
        mShavingSession.getShaverBase().setVersion(version).setVersionBuild(build);
    }

    @Override
    void onDeviceUpdating() {
        Log.i(DTAG, "Updating Base " + getMacAddress());
    }

    @Override
    void onDeviceUpdateFailed() {
        Log.i(DTAG, "Update Failed for Base " + getMacAddress());
    }
}
