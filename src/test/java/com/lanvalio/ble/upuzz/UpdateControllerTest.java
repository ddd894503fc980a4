/*
 * Runs UpdateController end to end under Robolectric against a local UpdateServer holding a
 * package and a ShaverStandIn device, and records the listener's callbacks as strings. Each test
 * registers the listener, calls onResume and then check, and polls with runUntil while the
 * download runs on other threads and ShaverStandIn.run lets the device answer. The cases are a
 * full update, a link lost while sending, and a refused download followed by a device already at
 * the served version.
 */
package com.lanvalio.ble.upuzz;

import android.app.Application;

import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.stubs.UpdateServer;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {

    @Test
    public void shaverUpdateFromCheckToUpdated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:00:01", -60);
        byte[] image = new byte[5000];
        // A fixed seed keeps the 5000-byte image the same on every run.
        new Random(1).nextBytes(image);
        List<String> events = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        try (UpdateServer server = new UpdateServer()) {
            // The package carries firmware id 0x1A, version 1.2.3 and one node, /firmware, holding
            // the image.
            server.put("/shaver.pup", UpdateServer.pup(0x1A, "1.2.3", "/firmware", image));
            UpdateController controller = new UpdateController(app, ShaverFactory.getShaverSettings(),
                    shaver.device.getAddress(), server.getUrl() + "/shaver.pup");
            // With auto update set, the single check call below is expected to carry the whole
            // flow through to onUpdate.
            controller.setAutoUpdate(true).setListener(new UpdateControllerCB() {
                @Override public void onDownloadComplete(String version) { events.add("downloaded"); }
                @Override public void onUpdateAvailable(BleDevice d, String v, long id) { events.add("available " + v + " " + Long.toHexString(id)); }
                @Override public void onUpdating(BleDevice d, String path, long size) { events.add("sending " + path + " " + size); }
                @Override public void onUpdateProgressChanged(BleDevice d, float p) { progress.add(p); }
                @Override public void onDisconnected(BleDevice d, boolean byUs) { events.add("disconnected " + byUs); }
                @Override public void onUpdate(BleDevice d, String v, long id) { events.add("updated " + v + " " + Long.toHexString(id)); }
                @Override public void onUpdateFailure(BleDevice d, String v, long size) { events.add("failed"); }
                @Override public void onDownloadFailed(String v, int code) { events.add("download failed " + code); }
            }).onResume();
            controller.check();
            // Returns when onUpdate adds its event or when polling gives up; a timeout shows only
            // as the assertions below failing.
            runUntil(events, "updated 1.2.3 1a");
        }
        // The exact order is asserted, including a disconnect reported with false between sending
        // the node and onUpdate.
        assertEquals(List.of("downloaded", "available 1.2.3 1a", "sending /firmware 5000",
                "disconnected false", "updated 1.2.3 1a"), events);
        assertEquals("1.2.3", shaver.version);
        // The device must end with the served version and a byte-for-byte copy of the node.
        assertArrayEquals(image, shaver.firmware.get("/firmware"));
        assertTrue(progress.size() > 1);
        // Progress must arrive in more than one step and end at exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void linkLostWhileSendingFailsTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:00:03", -60);
        shaver.dropOnCommand = true;
        List<String> events = new ArrayList<>();
        try (UpdateServer server = new UpdateServer()) {
            server.put("/shaver.pup", UpdateServer.pup(0x1A, "1.2.3", "/firmware", new byte[100]));
            UpdateController controller = new UpdateController(app, ShaverFactory.getShaverSettings(),
                    shaver.device.getAddress(), server.getUrl() + "/shaver.pup");
            controller.setAutoUpdate(true).setListener(new UpdateControllerCB() {
                @Override public void onUpdateAvailable(BleDevice d, String v, long id) { events.add("available"); }
                @Override public void onUpdateFailure(BleDevice d, String v, long id) { events.add("failed"); }
            }).onResume();
            controller.check();
            runUntil(events, "failed");
        }
        // Only the first two events are compared, so later events do not matter; capping subList
        // at the list size makes a short list fail the assertion instead of throwing.
        assertEquals(List.of("available", "failed"), events.subList(0, Math.min(2, events.size())));
    }

    /** Lets the download (on OkHttp's threads) and the device's answers run until an event comes. */
    private static void runUntil(List<String> events, String event) throws InterruptedException {
        // Polls at most 400 rounds of a 10 ms sleep plus ShaverStandIn.run(100), and returns
        // quietly on timeout so that the caller's assertions report it.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            Thread.sleep(10);
            ShaverStandIn.run(100);
        }
    }

    @Test
    public void deviceAtTheServersVersionIsUpToDateAndRefusalIsADownloadFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:00:02", -60);
        List<String> events = new ArrayList<>();
        try (UpdateServer server = new UpdateServer()) {
            // The server first answers 401, which must arrive as onDownloadFailed with that code.
            server.put("/shaver.pup", UpdateServer.pup(0x1A, "1.0.0", "/firmware", new byte[100])).setStatus(401);
            UpdateController controller = new UpdateController(app, ShaverFactory.getShaverSettings(),
                    shaver.device.getAddress(), server.getUrl() + "/shaver.pup");
            controller.setAutoUpdate(true).setListener(new UpdateControllerCB() {
                @Override public void onDownloadFailed(String v, int code) { events.add("download failed " + code); }
                @Override public void onUpdateAvailable(BleDevice d, String v, long size) { events.add("available"); }
                @Override public void onUpdate(BleDevice d, String v, long size) { events.add("updated " + v); }
            }).onResume();
            controller.check();
            runUntil(events, "download failed 401");
            // After the server switches to 200, a second check on the same controller must
            // succeed.
            server.setStatus(200);
            controller.check();
            runUntil(events, "updated 1.0.0");
        }
        // No available event is expected: the device goes straight to onUpdate at 1.0.0, and its
        // empty firmware map shows that no node was sent.
        assertEquals(List.of("download failed 401", "updated 1.0.0"), events);
        assertTrue(shaver.firmware.isEmpty());
    }
}
