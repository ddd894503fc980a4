/*
 * The app's runs under Robolectric, as a person would use it on a phone; each prints the app's own
 * log lines. Started by the README's command: mvn test -Dtest=AppRun#<run> -Drobolectric.logging=stdout
 */
package com.lanvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import androidx.camera.core.CameraX;

import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.UIError;
import com.lanvalio.bic.panelist.UIUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
     * Sign-in: a QR code with an empty Dataset is not taken; the panel's QR code is fetched from the
     * local cloud server, a session is created and the user's info shows; a QR code the server does
     * not know ends on the error screen, and Retry runs again.
     */
    @Test
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (CloudServer server = new CloudServer(app.getString(R.string.api_lanvalio_com_key),
                app.getString(R.string.api_lanvalio_com_encryption_key))) {
            server.addQrCode("qr-7f3a", "panelist-042", "s3cret-pass");
            APPSettingsManager.getInstance(app).getSettings().setCloudUrl(server.url());
            Host host = Host.launch();
            host.playSplash();
            host.tap(R.id.welcome_message_privacy_switch);
            host.tap(R.id.welcome_go_btn);
            System.out.println("RUN screen: " + host.screen());

            CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(QrCodes.json("qr-7f3a", "panelist-042", "PANELIST", "", "Smart Shaver 5 MvB")));
            waitFor(host, null);
            System.out.println("RUN QR code with an empty Dataset: " + host.screen());

            CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(QrCodes.json("qr-7f3a", "panelist-042", "PANELIST", "set-A", "Smart Shaver 5 MvB")));
            waitFor(host, UIUserInfo.class);
            System.out.println("RUN panel's QR code: " + host.screen() + " identifier " + text(host, R.id.user_info_identifier_value)
                    + ", category " + text(host, R.id.user_info_category_value) + ", blades " + text(host, R.id.user_info_squad_blades_number_text));

            host.tap(R.id.user_info_help_abort);
            System.out.println("RUN scan another: " + host.screen());
            CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(QrCodes.json("qr-0000", "panelist-999", "PANELIST", "set-A", "Smart Shaver 5 MvB")));
            waitFor(host, UIError.class);
            System.out.println("RUN QR code the server does not know: " + host.screen() + " " + text(host, R.id.error_message));
            host.tap(R.id.error_retry_btn);
            System.out.println("RUN Retry: " + host.screen());
            waitFor(host, UIError.class);
            System.out.println("RUN after Retry: " + host.screen());
            CameraX.unbindAll();
        }
    }

    /** Lets 5 s of real time pass, for the camera and the server, or less once this screen shows. */
    private static void waitFor(Host host, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 250 && (screen == null || !screen.isInstance(host.screen())); i++) {
            Thread.sleep(20);
            host.pass(50);
        }
    }

    private static CharSequence text(Host host, int id) {
        return ((TextView) host.screen().requireView().findViewById(id)).getText();
    }
}
