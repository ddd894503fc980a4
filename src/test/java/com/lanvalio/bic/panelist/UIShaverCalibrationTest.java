/*
 * Checks that the calibration screen recovers from a failed connect. A saved shaver refuses
 * connections through 40 s of ShaverStandIn time, then accepts for 15 s more. After that, the
 * activity's ShavingSession must report CALIBRATION_STATE_WAITING_MIN.
 */
package com.lanvalio.bic.panelist;

import android.Manifest;
import android.app.Application;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.bic.panelist.model.ShaverCalibrationState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.stubs.Host;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIShaverCalibrationTest {

    /** The screen hears the connect timeout and starts again, so a shaver found late is calibrated. */
    @Test
    public void aConnectTimeoutStartsTheCalibrationAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Scan, connect and both location permissions are granted so no permission prompt stops
        // the scan or the connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:03:21", -60);
        shaver.acceptsConnection = false;
        // Saving the address makes this the paired shaver the calibration screen connects to.
        APPSettingsManager.getInstance(app).getSettings().setShaver(shaver.device.getAddress());

        Host host = Host.launch();
        Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment).navigate(R.id.UIShaverCalibration);
        host.idle();
        host.tap(R.id.shaver_calibration_btn);
        ShaverStandIn.run(40_000);
        // No command reached the shaver while it refused, so the calibration that follows must
        // come from a fresh attempt.
        assertTrue(shaver.commands.isEmpty());
        shaver.acceptsConnection = true;
        ShaverStandIn.run(15_000);

        ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
        // The view model is scoped to the activity, so this is the same ShavingSession the screen
        // updated.
        assertEquals(ShaverCalibrationState.CALIBRATION_STATE_WAITING_MIN, session.getCalibrationState());
    }
}
