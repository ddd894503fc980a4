/*
 * Drives the pairing screen with ShaverStandIn shavers. The first test scans two shavers and finds
 * that only the strong one is listed. It blinks that shaver, then picks it, and checks the
 * session's shaver, the clock written to it and the next screen. The second test drops the link
 * after the first command and refuses reconnection. It checks that the screen goes back to the
 * list with no shaver saved. Rows are located by entry, which matches on the end of the name text.
 */
package com.lanvalio.bic.panelist;

import android.Manifest;
import android.app.Application;

import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.stubs.Host;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.lifecycle.ViewModelProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIShaverPairingTest {

    /** The entry of the shaver whose address ends so; BleManager remembers the shavers of earlier tests. */
    private static View entry(RecyclerView list, String addressEnd) {
        // Only rows that are laid out are child views, so a row scrolled out of view is not found;
        // no match gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.shaver_device_entry_name);
            if (name.getText().toString().endsWith(addressEnd)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void pairsTheShaverPickedFromTheList() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn near = ShaverStandIn.shaver("18:B7:9E:00:02:01", -60);
        // Same address prefix, but advertised at -95 instead of -60.
        ShaverStandIn.shaver("18:B7:9E:00:02:02", -95);

        Host host = Host.launch();
        NavController nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
        nav.navigate(R.id.UIShaverPairing);
        ShaverStandIn.run(3000);
        UIShaverPairing screen = (UIShaverPairing) host.screen();
        RecyclerView list = screen.requireView().findViewById(R.id.shaver_pairing_devices_recycler);
        // The -95 shaver is not listed after 3 s of scanning.
        assertNull(entry(list, "0202"));

        entry(list, "0201").findViewById(R.id.shaver_device_entry_blink_btn).performClick();
        ShaverStandIn.run(3000);
        // The blink button must leave the near shaver's LED mask at 0b100.
        assertEquals(0b100, near.ledMask);

        // Tapping the row itself, not its blink button, pairs.
        entry(list, "0201").performClick();
        ShaverStandIn.run(5000);
        ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
        assertEquals(near.device.getAddress(), session.getShaver().getAddress());
        // clockSetS is in seconds, so it is compared with the current time divided by 1000 and
        // must be within 5 s.
        assertTrue(Math.abs(near.clockSetS - System.currentTimeMillis() / 1000) < 5);
        assertEquals(R.id.UIShaverUpdate, nav.getCurrentDestination().getId());
    }

    @Test
    public void aShaverLostWhilePairingIsListedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:02:03", -60);
        // The link drops once the shaver gets a command; the check for one command below shows the
        // pairing got that far.
        shaver.dropOnCommand = true;

        Host host = Host.launch();
        NavController nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
        nav.navigate(R.id.UIShaverPairing);
        ShaverStandIn.run(3000);
        RecyclerView list = host.screen().requireView().findViewById(R.id.shaver_pairing_devices_recycler);
        entry(list, "0203").performClick();
        ShaverStandIn.run(3000);
        assertEquals(1, shaver.commands.size());
        // Refusing from here on means the 30 s that follow cannot reconnect.
        shaver.refusesConnection = true;
        ShaverStandIn.run(30_000);

        assertEquals(R.id.UIShaverPairing, nav.getCurrentDestination().getId());
        assertTrue(entry(list, "0203").findViewById(R.id.shaver_device_entry_blink_btn).isShown());
        // hasNoShaver shows no address was saved for the lost shaver.
        assertTrue(APPSettingsManager.getInstance(app).getSettings().hasNoShaver());
    }
}
