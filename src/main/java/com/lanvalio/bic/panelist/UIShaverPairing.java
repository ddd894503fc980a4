/*
 * Sets up the shared core pairing screen for the shaver by supplying its layout, view ids, BLE
 * settings from ShaverFactory and the advertised device name. When a device is picked,
 * onShaverPaired resets the session's calibration state and opens the shaver update screen.
 */
package com.lanvalio.bic.panelist;

import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.bic.panelist.model.ShaverCalibrationState;
import com.lanvalio.ble.bic.ShaverBleSettings;

/**
 * Scan for any shaver that advertise the Shaver Device Name and permit
 * user to pick the desired one to do a Shaving Session.
 */
public class UIShaverPairing extends UIShaverCorePairing {

    private static final String DTAG = "UIShaverPairing";

    /** {@inheritDoc} */
    @Override
    int getMainLayout() {
        return R.layout.shaver_pairing;
    }

    /** {@inheritDoc} */
    @Override
    int getToolbarId() {
        return R.id.toolbar;
    }

    /** {@inheritDoc} */
    @Override
    int getRecyclerViewId() {
        return R.id.shaver_pairing_devices_recycler;
    }

    /** {@inheritDoc} */
    @Override
    int getPermissionControllerId() {
        return R.id.shaver_pairing_location_permission;
    }

    /** {@inheritDoc} */
    @Override
    ShaverBleSettings getSettings() {
        return ShaverFactory.getShaverSettings();
    }

    /** {@inheritDoc} */
    @Override
    int getDeviceNameRes() {
        return R.string.SHAVER_DEVICE_NAME;
    }

    /** {@inheritDoc} */
    @Override
    int getDiscoveringTitleRes() {
        return R.string.SHAVER_PAIRING;
    }

    /** {@inheritDoc} */
    @Override
    int getDiscoveringId() {
        return R.id.shaver_pairing_discovering;
    }

    /** {@inheritDoc} */
    @Override
    void onShaverPaired(View view, ShaverDeviceWrapper device) {
        Log.i(DTAG, "Paired for shaving session with " + device);
        // The newly chosen shaver starts from an unknown calibration state instead of inheriting
        // one from an earlier shaver.
        getShavingSession().setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_UNKNOWN);
        NavController controller = Navigation.findNavController(view);
        // Uses the app's shared navigation options and overrides only the pop-exit animation.
        NavOptions options = UIMainNavigator.getNavOptionsBuilder()
                .setPopExitAnim(com.lanvalio.appkit.R.anim.slide_out_left)
                .build();
        // No arguments are passed; UIShaverUpdate reads the shaver address from the shared
        // ShavingSession.
        controller.navigate(R.id.UIShaverUpdate, null, options);
    }

    /** {@inheritDoc} */
    @Override
    String getDTag() {
        return DTAG;
    }
}
