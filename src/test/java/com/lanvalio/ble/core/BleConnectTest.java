/*
 * Connects a ShaverController, built by ShaverFactory, to a ShaverStandIn shaver and records its
 * listener callbacks in order. setUp turns Bluetooth on, gives each test its own address, and sets
 * the listener before onResume and openConnections. ShaverStandIn.run advances time by the given
 * milliseconds. One test checks that blink and time commands reach the shaver in order with their
 * values, and the other that an unaccepted connection times out between 40 s and 48 s with its
 * GATT closed.
 */
package com.lanvalio.ble.core;

import android.app.Application;

import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.ble.bic.ShaverBlinkParams;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.ble.bic.ShaverControllerCB;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connection, commands and the connect timeout, through the shaver controller. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    private final List<String> events = new ArrayList<>();
    private ShaverStandIn shaver;
    private ShaverController controller;

    /** BleManager's dispatcher outlives a test: each test takes its own shaver address. */
    private static int sAddress = 0;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn.bluetoothOn(app);
        // The increment happens before formatting, so the first test gets 18:B7:9E:00:01:01, the
        // next :02, and so on.
        shaver = ShaverStandIn.shaver(String.format("18:B7:9E:00:01:%02X", ++sAddress), -60);
        controller = ShaverFactory.builder(app, true).setOwner("test").setAddress(shaver.device.getAddress()).build();
        controller.setListener(new ShaverControllerCB() {
            @Override public void onConnected(BleDevice device) { events.add("connected"); }
            @Override public void onConnectTimeout(BleDevice device) { events.add("timeout"); }
            @Override public void onBlinkStarted(BleDevice device) { events.add("blink"); }
            @Override public void onTimeSent(BleDevice device) { events.add("time"); }
        });
        controller.onResume();
        controller.openConnections();
    }

    @Test
    public void commandsReachTheShaverOneAfterTheOther() {
        ShaverStandIn.run(3000);
        String mac = shaver.device.getAddress();
        assertTrue(controller.isConnected(mac));
        // Red and blue on with green off must reach the shaver as the mask 0b101, with the middle
        // bit clear.
        controller.sendBlink(mac, ShaverBlinkParams.builder().withRed(true).withGreen(false).withBlue(true).withBlinkFast().withDuration(15).build());
        // The time command is sent after the blink, and the events must list blink before time.
        controller.sendTime(mac);
        ShaverStandIn.run(500);
        assertEquals(List.of("connected", "blink", "time"), events);
        assertEquals(0b101, shaver.ledMask);
        assertEquals(15, shaver.blinkDurationS);
        // The clock is set in seconds since the epoch, within 5 s of the test's own clock.
        assertTrue(Math.abs(shaver.clockSetS - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void unansweredConnectionTimesOutAfter45s() {
        shaver.acceptsConnection = false;
        // At 40 s there is still no event and the controller is still connecting. The further 8 s
        // passes 45 s and must raise the timeout.
        ShaverStandIn.run(40_000);
        String mac = shaver.device.getAddress();
        assertTrue(events.isEmpty());
        assertTrue(controller.isConnecting(mac));
        ShaverStandIn.run(8_000);
        assertEquals(List.of("timeout"), events);
        assertFalse(controller.isConnecting(mac) || controller.isConnected(mac));
        // The first GATT opened for the device must be closed after the timeout.
        assertTrue(shadowOf(shadowOf(shaver.device).getBluetoothGatts().get(0)).isClosed());
    }
}
