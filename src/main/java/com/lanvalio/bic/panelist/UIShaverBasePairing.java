/*
 * Configures the shared pairing screen for the shaver base. Its getters supply the layout, view
 * ids, BLE settings and strings that UIShaverCorePairing works with. onShaverPaired stores the
 * paired device in the shaving session and navigates to the base update screen.
 */
package com.lanvalio.bic.panelist;

import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.ble.bic.ShaverBleSettings;

public class UIShaverBasePairing extends UIShaverCorePairing {

    private final static String DTAG = "UIShaverBasePairing";

    // Getter...

    @Override
    int getMainLayout() {
        return R.layout.shaver_base_pairing;
    }

    @Override
    int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    int getRecyclerViewId() {
        return R.id.shaver_base_pairing_devices_recycler;
    }

    @Override
    int getPermissionControllerId() {
        return R.id.shaver_base_pairing_location_permission;
    }

    @Override
    ShaverBleSettings getSettings() {
        // BLE settings come from ShaverFactory's base profile, not from any other device type.
        return ShaverFactory.getBaseSettings();
    }

    @Override
    int getDeviceNameRes() {
        return R.string.SHAVER_BASE_DEVICE_NAME;
    }

    @Override
    int getDiscoveringTitleRes() {
        return R.string.SHAVER_BASE_PAIRING;
    }

    @Override
    int getDiscoveringId() {
        return R.id.shaver_base_pairing_discovering;
    }

    // Event

    @Override
    void onShaverPaired(View view, ShaverDeviceWrapper shaver) {

        Log.i(DTAG, "Paired for shaving session with" + shaver);

        // The device is stored in the session before navigating, so the update screen can read it.
        getShavingSession().setShaverBase(shaver);

        final NavController controller = Navigation.findNavController(view);
        // Starts from the shared navigator options and only overrides the pop exit animation with
        // a slide to the left.
        final NavOptions options = UIMainNavigator.getNavOptionsBuilder()
                .setPopExitAnim(com.lanvalio.appkit.R.anim.slide_out_left)
                .build();

        controller.navigate(R.id.UIShaverBaseUpdate, null, options);

    }

    @Override
    String getDTag() {
        // Returns this class's log tag for the superclass hook.
        return DTAG;
    }

}
