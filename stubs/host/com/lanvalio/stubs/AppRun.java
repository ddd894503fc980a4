/*
 * The app's runs under Robolectric, as a person would use it on a phone; each prints the app's own
 * log lines. Started by the README's command: mvn test -Dtest=AppRun#<run> -Drobolectric.logging=stdout
 */
package com.lanvalio.stubs;

import com.lanvalio.bic.panelist.R;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.UIShaverBasePairing;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** Start: splash, welcome, privacy accepted, QR scanner. */
    @Test
    public void start() {
        Host host = Host.launch();
        System.out.println("RUN screen: " + host.screen());
        host.playSplash();
        System.out.println("RUN screen: " + host.screen());
        host.tap(R.id.welcome_go_btn);
        System.out.println("RUN after Go without the box: " + host.screen());
        host.tap(R.id.welcome_message_privacy_switch);
        host.tap(R.id.welcome_go_btn);
        System.out.println("RUN after accepting: " + host.screen());
    }

    /**
     * Update: the shaver picked on the pairing screen is at 1.0.0, the local update server offers
     * 1.2.3: it is downloaded and sent with progress on screen, the shaver boots on it, and the app
     * goes on to the base pairing screen.
     */
    @Test
    public void update() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:06:01", -60);
        try (UpdateServer server = new UpdateServer()) {
            server.put("/update/shaver/update.pup", UpdateServer.pup(0x1A, "1.2.3", "/firmware", new byte[20_000]));
            APPSettingsManager.getInstance(app).getSettings().setUpdateServerUrl(server.getUrl());
            Host host = Host.launch();
            Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment).navigate(R.id.UIShaverPairing);
            ShaverStandIn.run(3000);
            RecyclerView list = host.screen().requireView().findViewById(R.id.shaver_pairing_devices_recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.shaver_device_entry_name);
                if (name.getText().toString().endsWith("0601")) list.getChildAt(i).performClick();
            }
            String shown = "";
            for (int i = 0; i < 600 && !(host.screen() instanceof UIShaverBasePairing); i++) {
                Thread.sleep(10); // the download runs on OkHttp's threads
                ShaverStandIn.run(100);
                View help = host.screen().getView() == null ? null : host.screen().getView().findViewById(R.id.shaver_update_help);
                View bar = help == null ? null : host.screen().getView().findViewById(R.id.shaver_update_progress);
                String now = help == null ? "" : ((TextView) help).getText() + (bar.isShown()
                        ? " " + ((LayerDrawable) ((ImageView) bar).getDrawable())
                                .findDrawableByLayerId(R.id.progress_custom_horizontal_level).getLevel() / 100 + "%" : "");
                if (!now.equals(shown)) System.out.println("RUN " + host.screen() + ": " + (shown = now));
            }
            System.out.println("RUN shaver firmware " + shaver.version + ", screen " + host.screen());
        }
    }
}
