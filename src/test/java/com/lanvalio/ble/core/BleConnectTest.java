package com.lanvalio.ble.core;

import android.app.Application;

import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.ble.bic.ShaverControllerCB;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    @Test
    public void connectsAndSendsTime() {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:00:01", -60);
        List<String> events = new ArrayList<>();
        ShaverController controller = ShaverFactory.builder(app, true).setOwner("test")
                .setAddress(shaver.device.getAddress()).build();
        controller.setListener(new ShaverControllerCB() {
            @Override public void onConnected(BleDevice device) { events.add("connected"); controller.sendTime(device.getAddress()); }
            @Override public void onTimeSent(BleDevice device) { events.add("time"); }
        });
        controller.onResume();
        controller.openConnections();
        ShaverStandIn.run(5000);
        assertEquals(List.of("connected", "time"), events);
        assertTrue(Math.abs(shaver.clockSetS - System.currentTimeMillis() / 1000) < 5);
    }
}
