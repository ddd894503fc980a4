/*
 * Gives the core update screen its shaver-specific values: BLE settings, title, image, device
 * name, the MAC address of the shaver held in the activity's ShavingSession, and the update
 * location from the app settings. After a successful update it stores the new version and build on
 * that session shaver.
 */
package com.lanvalio.bic.panelist;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverBleSettings;

import javax.annotation.Nonnull;

public class UIShaverUpdate extends UIShaverCoreUpdate {

    private final String DTAG = "UIShaverUpdate";

    /** Shaving session view model to get the shaver mac address */
    private ShavingSession mShavingSession = null;

    public UIShaverUpdate() {
        // Stays null until onCreate, so members that read the session must not be called earlier.
        mShavingSession = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ViewModel
        mShavingSession = new ViewModelProvider(requireActivity()).get(ShavingSession.class);
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
    }

    /** {@inheritDoc} */
    @Override
    ShaverBleSettings getSettings() {
        return ShaverFactory.getShaverSettings();
    }

    /** {@inheritDoc} */
    @Override
    int getTitleRes() {
        return R.string.SHAVER_UPDATE_SHAVER_TITLE;
    }

    /** {@inheritDoc} */
    @Override
    int getDeviceImageRes() {
        return R.drawable.shaver_white;
    }

    /** {@inheritDoc} */
    @Override
    int getDeviceNameRes() {
        return R.string.SHAVER_DEVICE_NAME;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    String getMacAddress() {
        // Needs a shaver already chosen in the session; an empty session fails here.
        return mShavingSession.getShaver().getAddress();
    }

    /** {@inheritDoc} */
    @Override
    void onDeviceUpdateAvailable(String version, String build) {
        Log.i(DTAG, "Update available - Version: " + version + " - Build: " + build);
    }

    /** {@inheritDoc} */
    @Override
    void onDeviceUpdated(String version, String build) {
        Log.i(DTAG, "Shaver Updated - Version: " + version + " - Build: " + build);
        // Store the shaver info (version and build)
        mShavingSession.getShaver().setVersion(version).setVersionBuild(build);
    }

    /** {@inheritDoc} */
    @Override
    void onDeviceUpdating() {
        Log.i(DTAG, "Updating Shaver " + getMacAddress());
    }

    /** {@inheritDoc} */
    @Override
    void onDeviceUpdateFailed() {
        Log.i(DTAG, "Update Failed for Shaver " + getMacAddress());
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    String getUpdateUrl() {
        // The settings are read on each call, and the literal is passed to them as an argument;
        // APPSettings decides which address is returned.
        return APPSettingsManager.getInstance(requireContext()).getSettings()
                .getUpdateUrl("https://updates.example/update/shaver/update.pup");
    }

}
