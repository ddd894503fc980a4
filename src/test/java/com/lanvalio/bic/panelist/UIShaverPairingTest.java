package com.lanvalio.bic.panelist;

import android.Manifest;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIShaverPairingTest {

    @Test
    public void pairsTheShaverPickedFromTheList() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn near = ShaverStandIn.shaver("18:B7:9E:00:02:01", -60);
        ShaverStandIn.shaver("18:B7:9E:00:02:02", -95);

        Host host = Host.launch();
        // The update screen waits out of the build for its controller: a blank page stands for it
        host.activity.getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull @Override
            public Fragment instantiate(@NonNull ClassLoader loader, @NonNull String name) {
                try {
                    return super.instantiate(loader, name);
                } catch (Fragment.InstantiationException e) {
                    return new Fragment();
                }
            }
        });
        NavController nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
        nav.navigate(R.id.UIShaverPairing);
        ShaverStandIn.run(3000);
        UIShaverPairing screen = (UIShaverPairing) host.screen();
        RecyclerView list = screen.requireView().findViewById(R.id.shaver_pairing_devices_recycler);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        ShaverStandIn.run(5000);
        ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
        assertEquals(near.device.getAddress(), session.getShaver().getAddress());
        assertTrue(Math.abs(near.clockSetS - System.currentTimeMillis() / 1000) < 5);
        assertEquals(R.id.UIShaverUpdate, nav.getCurrentDestination().getId());
    }
}
