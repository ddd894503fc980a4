/*
 * Drives ShaverCalibrationController against a ShaverStandIn shaver started in each of six states,
 * 0 through 5. For each state it checks the first command the shaver receives, the command it ends
 * on and the calibration states the ShavingSession passes through. Each run builds its own
 * address, ShaverController and session, and makes the calibration's callback the controller's
 * listener. ShaverStandIn.run advances the exchange by the given milliseconds, and each run ends
 * by closing connections and destroying its controller.
 */
package com.lanvalio.bic.panelist.bluetooth;

import android.app.Application;

import com.lanvalio.bic.panelist.model.ShaverCalibrationState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Calibration from each state the shaver can be found in. */
@RunWith(RobolectricTestRunner.class)
public class ShaverCalibrationControllerTest {

    /**
     * Narrows each int to a byte, so values above 0x7F can be written as plain literals without
     * casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Idle: calibration starts. Recording: it is stopped first. Memory full: the sessions are reset
     * first. Waiting min or max: the calibration left over is stopped and a new one started. Busy:
     * calibration starts once the shaver is idle. Then min, max and back to idle complete it.
     */
    @Test
    public void eachDeviceStateLeadsToACompleteCalibration() {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn.bluetoothOn(app);
        // firstCommand[state] is the first command expected for the shaver started in that state.
        // States 0 and 5 expect the same start command, which every run must also end with.
        byte[] start = bytes(0xCB, 0x06, 0x01, 0x01);
        byte[][] firstCommand = {start, bytes(0xC6, 0x06, 0x01, 0x00), bytes(0xC5), bytes(0xCB, 0x06, 0x01, 0x00),
                bytes(0xCB, 0x06, 0x01, 0x00), start};
        for (int state = 0; state <= 5; state++) {
            // %02X puts the state in the last address byte, so for example state 3 gives
            // 18:B7:9E:00:03:03 and each run talks to its own device.
            ShaverStandIn shaver = ShaverStandIn.shaver(String.format("18:B7:9E:00:03:%02X", state), -60);
            if (state == 1) shaver.recordings.add(new ShaverStandIn.Recording());
            shaver.setState(state);
            String mac = shaver.device.getAddress();
            ShaverController controller = ShaverFactory.builder(app, true).setOwner("test" + state).setAddress(mac).build();
            ShavingSession session = new ShavingSession();
            ShaverCalibrationController calibration = new ShaverCalibrationController(controller, session, mac);
            // Replies reach the calibration, and through it the session, only because the
            // calibration's callback is set as the controller's listener.
            controller.setListener(calibration.getControllerCB()).onResume();

            calibration.start();
            // Four seconds gives the connection and the first commands time to complete.
            ShaverStandIn.run(4000);
            // Only state 5 stops in CALIBRATION_STATE_BUSY after the first four seconds. Setting
            // state 0 and running two more seconds must then reach WAITING_MIN like the other
            // states.
            if (state == 5) {
                assertEquals(ShaverCalibrationState.CALIBRATION_STATE_BUSY, session.getCalibrationState());
                shaver.setState(0);
                ShaverStandIn.run(2000);
            }
            // commands.get(0) is the first command written and the last element is the last one,
            // so every run must end on start whatever it began with.
            assertArrayEquals("from state " + state, firstCommand[state], shaver.commands.get(0));
            assertArrayEquals("from state " + state, start, shaver.commands.get(shaver.commands.size() - 1));
            assertEquals("from state " + state, ShaverCalibrationState.CALIBRATION_STATE_WAITING_MIN, session.getCalibrationState());
            // Each calibrationStep must move the session one state: first WAITING_MIN to
            // WAITING_MAX, then WAITING_MAX to COMPLETE.
            shaver.calibrationStep(1, 2, 3);
            ShaverStandIn.run(500);
            assertEquals(ShaverCalibrationState.CALIBRATION_STATE_WAITING_MAX, session.getCalibrationState());
            shaver.calibrationStep(4, 5, 6);
            ShaverStandIn.run(500);
            assertEquals(ShaverCalibrationState.CALIBRATION_STATE_COMPLETE, session.getCalibrationState());
            controller.closeConnections();
            controller.onDestroy();
        }
    }
}
