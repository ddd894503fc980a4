/*
 * The app's runs under Robolectric, as a person would use it on a phone; each prints the app's own
 * log lines. Started by the README's command: mvn test -Dtest=AppRun#<run> -Drobolectric.logging=stdout
 */
package com.lanvalio.stubs;

import android.Manifest;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.Gson;
import com.lanvalio.bic.panelist.APPSettings;
import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.cloud.CloudSession;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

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
     * Shave: with shaver and base paired and a session signed in, calibration reaches complete
     * (the shaver's full memory is reset first), start and stop record a session, the collection
     * reads it and the base's data, writes the journal, uploads it to the local S3 replacement,
     * resets the shaver's sessions and goes on to the questionnaire.
     */
    @Test
    public void shave() throws Exception {
        try (S3Server s3 = s3(R.string.aws_secret_key)) {
            Shave shave = new Shave(s3);
            shave.calibrateAndRecord();
            shave.collect();
            System.out.println("RUN stored in S3: " + s3.objects.keySet());
            byte[] journal = java.nio.file.Files.readAllBytes(shave.journal());
            for (byte[] body : s3.objects.values()) {
                System.out.println("RUN same bytes as the journal: " + Arrays.equals(body, journal));
            }
            java.nio.ByteBuffer records = java.nio.ByteBuffer.wrap(journal).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            System.out.println("RUN journal header: " + new String(journal, 0, 8).replace('\0', '.'));
            for (records.position(8); records.hasRemaining(); ) {
                int type = records.get() & 0xFF, length = records.getInt();
                byte[] value = new byte[length];
                records.get(value);
                System.out.println("RUN record " + type + ", " + length + " bytes"
                        + (type == 241 || type == 248 ? ": " + new String(value) : ""));
            }
            System.out.println("RUN shaver sessions after collection: " + shave.shaver.recordings.size());
        }
    }

    /** Shave, with an S3 that refuses the upload (another secret): the collection ends on UIError. */
    @Test
    public void shaveUploadRefused() throws Exception {
        try (S3Server s3 = new S3Server(RuntimeEnvironment.getApplication().getString(R.string.aws_access_key), "another-secret")) {
            Shave shave = new Shave(s3);
            shave.calibrateAndRecord();
            shave.collect();
            System.out.println("RUN stored in S3: " + s3.objects.keySet() + "; shaver sessions kept: " + shave.shaver.recordings.size());
        }
    }

    private static S3Server s3(int secret) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new S3Server(app.getString(R.string.aws_access_key), app.getString(secret));
    }

    /** The person, the phone, the shaver and the base of a shave run. */
    private static final class Shave {
        final ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:07:01", -60);
        final ShaverStandIn base = ShaverStandIn.base("18:B7:9E:00:07:02", -60);
        final Host host;
        final NavController nav;

        Shave(S3Server s3) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            ShaverStandIn.bluetoothOn(app);
            // An earlier session filled the shaver's memory; the base logged a sample a minute
            shaver.recordings.add(new ShaverStandIn.Recording());
            shaver.setState(2);
            long now = System.currentTimeMillis() / 1000;
            byte[] log = new byte[4 * 30];
            for (int i = 0; i < log.length; i++) log[i] = (byte) i;
            base.logBase(now - 20 * 60, 60, log);

            // What pairing saved, and where the upload goes
            APPSettings settings = APPSettingsManager.getInstance(app).getSettings();
            ReflectionHelpers.callInstanceMethod(settings, "setShaver",
                    ReflectionHelpers.ClassParameter.from(String.class, shaver.device.getAddress()));
            ReflectionHelpers.callInstanceMethod(settings, "setShaverBase",
                    ReflectionHelpers.ClassParameter.from(String.class, base.device.getAddress()));
            settings.setAwsUrl(s3.url());

            host = Host.launch();
            host.playSplash();
            System.out.println("RUN screen: " + host.screen());
            // The questionnaires and the selfie are not in the build yet: a blank page stands for them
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
            // The session that the sign-in created, as the cloud answered it
            Gson gson = new Gson();
            ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
            // UIMain already checked this QR code at the sign-in: it is put back without a new check
            Object qrCode = ReflectionHelpers.getField(session, "mQrCodeData");
            ReflectionHelpers.setField(androidx.lifecycle.LiveData.class, qrCode, "mData", gson.fromJson("{\"Id\":\"6b1f0c9e-0000-4000-8000-000000000701\","
                    + "\"User\":{\"Id\":\"panelist-701\",\"UserType\":\"panelist\"}}", QrCodeContent.class));
            session.setCloudSession(gson.fromJson("{\"id\":\"S-701\",\"timestamp\":" + System.currentTimeMillis()
                    + ",\"questionnaire_before\":true}", CloudSession.class));
            nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
            // As the selfie screen goes on once taken
            nav.navigate(R.id.UIShaverCalibration);
            ShaverStandIn.run(1000);
            System.out.println("RUN screen: " + host.screen());
        }

        void calibrateAndRecord() {
            host.tap(R.id.shaver_calibration_btn);
            ShaverStandIn.run(5000);
            System.out.println("RUN shaver state " + shaver.state + ", sessions " + shaver.recordings.size());
            shaver.calibrationStep(-120, 40, 300);
            // The person holds the blades pressed until the app says to release them
            waitFor(() -> shown(R.id.shaver_calibration_animation_help));
            shaver.calibrationStep(-80, 60, 900);
            waitFor(() -> screenView(R.id.shaver_calibration_btn).isEnabled());
            System.out.println("RUN calibrated: min " + Arrays.toString(shaver.magMin) + " max " + Arrays.toString(shaver.magMax));
            host.tap(R.id.shaver_calibration_btn);
            ShaverStandIn.run(1000);
            System.out.println("RUN screen: " + host.screen());

            host.tap(R.id.shaving_start_btn);
            ShaverStandIn.run(5000);
            System.out.println("RUN shaver state " + shaver.state + " (1: recording), clock set " + shaver.clockSetS);
            byte[] acc = new byte[6 * 50], mag = new byte[12 * 10];
            for (int i = 0; i < acc.length; i++) acc[i] = (byte) (i * 7);
            for (int i = 0; i < mag.length; i++) mag[i] = (byte) (i * 3);
            shaver.shave(acc, mag);
            ShaverStandIn.run(2000);
            host.tap(R.id.shaving_start_btn);
            ShaverStandIn.run(3000);
            System.out.println("RUN shaver state " + shaver.state + ", sessions " + shaver.recordings.size());
            System.out.println("RUN screen: " + host.screen());
        }

        android.view.View screenView(int id) {
            return host.screen().requireView().findViewById(id);
        }

        boolean shown(int id) {
            return screenView(id).isShown();
        }

        /** Lets time pass until the condition holds, at most 20 s of the app's clock. */
        void waitFor(java.util.function.BooleanSupplier condition) {
            for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) ShaverStandIn.run(200);
        }

        void collect() {
            ShaverStandIn.run(20_000);
            for (int i = 0; i < 100 && nav.getCurrentDestination().getId() == R.id.UIShaverDataCollection; i++) {
                ShaverStandIn.run(200);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            System.out.println("RUN screen: " + nav.getCurrentDestination().getDisplayName() + " " + host.screen());
        }

        java.nio.file.Path journal() throws Exception {
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(
                    java.nio.file.Path.of(com.lanvalio.appkit.GenericSettingsManager.LOGDIR))) {
                return files.filter(p -> p.toString().endsWith(".raw")).findFirst().orElseThrow();
            }
        }
    }
}
