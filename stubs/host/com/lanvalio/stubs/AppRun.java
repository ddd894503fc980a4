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

import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.bic.panelist.UIShaverBasePairing;
import com.lanvalio.stubs.ble.ShaverStandIn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;

import com.lanvalio.bic.panelist.model.Names;
import com.lanvalio.bic.panelist.model.ShavingSession;

import java.io.File;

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

    /**
     * Questionnaires, selfie and the end of a session, after sign-in: the questionnaire before loads
     * from the local server with the auth header; once its form is sent, the finished page opens
     * the selfie; a frame with no face leaves capture off, an aligned face is captured and saved as
     * selfie.jpeg; the questionnaire after, once sent, clears the session and shows UIShavingDone,
     * whose Done finishes the activity. Pairing, updates, calibration and data collection are not
     * driven here: the run goes to the questionnaires as those screens do.
     */
    @Test
    public void session() throws Exception {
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
            CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(QrCodes.json("qr-7f3a", "panelist-042", "PANELIST", "set-A", "Smart Shaver 5 MvB")));
            waitFor(host, UIUserInfo.class);
            CameraX.setImage(CameraX.LensFacing.BACK, null);
            System.out.println("RUN signed in: " + host.screen());

            NavController nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
            nav.navigate(R.id.UIQuestionnaireBefore);
            host.idle();
            WebView web = host.screen().requireView().findViewById(R.id.questionnaire_webview);
            System.out.println("RUN " + host.screen() + " loads " + shadowOf(web).getLastLoadedUrl()
                    + " with the headers " + shadowOf(web).getLastAdditionalHttpHeaders().keySet());
            String page = WebPages.open(web);
            System.out.println("RUN page: " + page);
            WebPages.submit(web, page, "skin=4");
            host.idle();
            System.out.println("RUN form sent, page " + shadowOf(web).getLastLoadedUrl() + ": " + host.screen()
                    + "; the server keeps " + server.answers);

            View capture = host.screen().requireView().findViewById(R.id.selfie_btn_capture);
            TextView hint = host.screen().requireView().findViewById(R.id.selfie_title);
            CameraX.setImage(CameraX.LensFacing.FRONT, Faces.image());
            waitUntil(host, () -> hint.getText().toString().equals(app.getString(R.string.SHAVER_FACE_ALIGN)) && !capture.isEnabled());
            host.tap(R.id.selfie_btn_capture);
            System.out.println("RUN no face: \"" + hint.getText() + "\", capture enabled " + capture.isEnabled()
                    + ", captured shown " + host.screen().requireView().findViewById(R.id.selfie_captured_root).isShown());
            CameraX.setImage(CameraX.LensFacing.FRONT, Faces.image(new RectF(0.35f, 0.12f, 0.9f, 0.6f)));
            waitUntil(host, capture::isEnabled);
            System.out.println("RUN a face: \"" + hint.getText() + "\", capture enabled " + capture.isEnabled());
            File selfie = new File(Names.SELFIE_FILE_NAME);
            selfie.delete();
            host.tap(R.id.selfie_btn_capture);
            waitUntil(host, () -> selfie.length() > 0);
            Thread.sleep(200);
            Bitmap saved = BitmapFactory.decodeFile(selfie.getPath());
            System.out.println("RUN captured: " + selfie + ", " + selfie.length() + " bytes, JPEG "
                    + saved.getWidth() + "x" + saved.getHeight() + ", shown "
                    + host.screen().requireView().findViewById(R.id.selfie_captured_root).isShown());
            ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
            String next = session.isShaverCalibrationRequired() ? "UIShaverCalibration" : "UIShavingStart";
            try {
                Class.forName("com.lanvalio.bic.panelist." + next);
                host.tap(R.id.selfie_captured_btn_yes);
                System.out.println("RUN selfie accepted: " + host.screen());
            } catch (ClassNotFoundException notYet) {
                System.out.println("RUN selfie accepted would open " + next + ", not in the build yet");
            }
            CameraX.unbindAll();

            nav.navigate(R.id.UIQuestionnaireAfter);
            host.idle();
            web = host.screen().requireView().findViewById(R.id.questionnaire_webview);
            System.out.println("RUN " + host.screen() + " loads " + shadowOf(web).getLastLoadedUrl());
            WebPages.submit(web, WebPages.open(web), "skin=5");
            host.idle();
            System.out.println("RUN form sent: " + host.screen() + ", session " + session.getCloudSessionValue()
                    + "; the server keeps " + server.answers);
            host.tap(R.id.shaving_done_btn);
            System.out.println("RUN Done: activity finishing " + host.activity.isFinishing());
        }
    }

    /** Lets up to 5 s of real time pass, or less once the condition holds. */
    private static void waitUntil(Host host, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.pass(50);
        }
    }
}
