/*
 * The app's runs under Robolectric, as a person would use it on a phone; each prints the app's own
 * log lines. Started by the README's command: mvn test -Dtest=AppRun#<run> -Drobolectric.logging=stdout
 */
package com.lanvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.camera.core.CameraX;

import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.bic.panelist.APPSettings;
import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.UIDashboard;
import com.lanvalio.bic.panelist.UIError;
import com.lanvalio.bic.panelist.UISettingsMain;
import com.lanvalio.bic.panelist.UIShaverCartridgeChoose;
import com.lanvalio.bic.panelist.UIUserInfo;
import com.lanvalio.bic.panelist.UIQuestionnaireBefore;
import com.lanvalio.bic.panelist.UIShaverDataCollect;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;

import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.bic.panelist.UIShaverBasePairing;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobService;
import android.content.Intent;

import com.lanvalio.bic.panelist.MainActivity;
import com.lanvalio.bic.panelist.background.BackgroundService;
import com.lanvalio.ble.core.BleBackgroundService;
import com.lanvalio.ble.core.BleManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;

import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.stubs.ble.ShaverStandIn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import com.lanvalio.bic.panelist.model.Names;
import com.lanvalio.bic.panelist.model.ShavingSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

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
        try (S3Server s3 = s3(R.string.aws_secret_key); CloudServer cloud = cloud()) {
            Shave shave = Shave.afterSignIn(s3, cloud);
            shave.calibrateAndRecord();
            shave.collect();
            System.out.println("RUN stored in S3: " + s3.objects.keySet());
            byte[] journal = java.nio.file.Files.readAllBytes(shave.journal());
            for (byte[] body : s3.objects.values()) {
                System.out.println("RUN same bytes as the journal: " + Arrays.equals(body, journal));
            }
            records(journal);
            System.out.println("RUN shaver sessions after collection: " + shave.shaver.recordings.size());
        }
    }

    /** Shave, with an S3 that refuses the upload (another secret): the collection ends on UIError. */
    @Test
    public void shaveUploadRefused() throws Exception {
        try (S3Server s3 = new S3Server(RuntimeEnvironment.getApplication().getString(R.string.aws_access_key), "another-secret");
             CloudServer cloud = cloud()) {
            Shave shave = Shave.afterSignIn(s3, cloud);
            shave.calibrateAndRecord();
            shave.collect();
            System.out.println("RUN stored in S3: " + s3.objects.keySet() + "; shaver sessions kept: " + shave.shaver.recordings.size());
        }
    }

    /** Prints the journal's header and records, the texts of 241 and 248 in full. */
    private static void records(byte[] journal) {
        java.nio.ByteBuffer records = java.nio.ByteBuffer.wrap(journal).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        System.out.println("RUN journal header: " + new String(journal, 0, 8).replace('\0', '.'));
        for (records.position(8); records.hasRemaining(); ) {
            int type = records.get() & 0xFF, length = records.getInt();
            byte[] value = new byte[length];
            records.get(value);
            System.out.println("RUN record " + type + ", " + length + " bytes"
                    + (type == 241 || type == 248 ? ": " + new String(value) : ""));
        }
    }

    private static CloudServer cloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new CloudServer(app.getString(R.string.api_lanvalio_com_key), app.getString(R.string.api_lanvalio_com_encryption_key));
    }

    private static S3Server s3(int secret) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new S3Server(app.getString(R.string.aws_access_key), app.getString(secret));
    }

    /** The person, the phone, the shaver and the base of a shave run. */
    private static final class Shave {
        final ShaverStandIn shaver;
        final ShaverStandIn base;
        final Host host;
        final NavController nav;

        Shave(Host host, ShaverStandIn shaver, ShaverStandIn base) {
            this.host = host;
            this.shaver = shaver;
            this.base = base;
            nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
        }

        /** Sign-in from the start, then the calibration screen as the selfie screen opens it, the shaver's memory full. */
        static Shave afterSignIn(S3Server s3, CloudServer cloud) throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            ShaverStandIn shaver = shaver(), base = base();
            // An earlier session filled the shaver's memory
            shaver.recordings.add(new ShaverStandIn.Recording());
            shaver.setState(2);
            APPSettings settings = APPSettingsManager.getInstance(app).getSettings();
            cloud.addQrCode("qr-7f3a", "panelist-042", "s3cret-pass");
            settings.setCloudUrl(cloud.url());
            settings.setAwsUrl(s3.url());
            Host host = signIn(PANELIST_QR);
            System.out.println("RUN signed in: " + host.screen() + ", session "
                    + new ViewModelProvider(host.activity).get(ShavingSession.class).getCloudSessionValue());
            // What pairing saves (the pairing, update, questionnaire and selfie screens have their own runs)
            ReflectionHelpers.callInstanceMethod(settings, "setShaver",
                    ReflectionHelpers.ClassParameter.from(String.class, shaver.device.getAddress()));
            ReflectionHelpers.callInstanceMethod(settings, "setShaverBase",
                    ReflectionHelpers.ClassParameter.from(String.class, base.device.getAddress()));
            Shave shave = new Shave(host, shaver, base);
            // As the selfie screen goes on once taken
            shave.nav.navigate(R.id.UIShaverCalibration);
            ShaverStandIn.run(1000);
            System.out.println("RUN screen: " + host.screen());
            return shave;
        }

        /** The phone's Bluetooth on and the shaver in range. */
        static ShaverStandIn shaver() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            ShaverStandIn.bluetoothOn(app);
            return ShaverStandIn.shaver("18:B7:9E:00:07:01", -60);
        }

        /** The base in range, which logged a sample a minute for the last 20 minutes. */
        static ShaverStandIn base() {
            ShaverStandIn base = ShaverStandIn.base("18:B7:9E:00:07:02", -60);
            byte[] log = new byte[4 * 30];
            for (int i = 0; i < log.length; i++) log[i] = (byte) i;
            base.logBase(System.currentTimeMillis() / 1000 - 20 * 60, 60, log);
            return base;
        }

        void calibrateAndRecord() throws InterruptedException {
            host.tap(R.id.shaver_calibration_btn);
            ShaverStandIn.run(5000);
            System.out.println("RUN shaver state " + shaver.state + ", sessions " + shaver.recordings.size());
            shaver.calibrationStep(-120, 40, 300);
            // The person holds the blades pressed until the app says to release them
            until(() -> shown(R.id.shaver_calibration_animation_help));
            shaver.calibrationStep(-80, 60, 900);
            until(() -> screenView(R.id.shaver_calibration_btn).isEnabled());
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
            follow(host, UIShaverDataCollect.class);
            System.out.println("RUN shaver state " + shaver.state + ", sessions " + shaver.recordings.size() + ", screen " + host.screen());
        }

        android.view.View screenView(int id) {
            return host.screen().requireView().findViewById(id);
        }

        boolean shown(int id) {
            return screenView(id).isShown();
        }

        /** Lets time pass until the condition holds, at most 20 s of the app's clock. */
        void until(java.util.function.BooleanSupplier condition) {
            for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) ShaverStandIn.run(200);
        }

        void collect() {
            ShaverStandIn.run(20_000);
            for (int i = 0; i < 500 && nav.getCurrentDestination().getId() == R.id.UIShaverDataCollection; i++) {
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

    /**
     * Sign-in: a QR code with an empty Dataset is not taken; the panel's QR code is fetched from the
     * local cloud server, a session is created and the user's info shows; a QR code the server does
     * not know ends on the error screen, and Retry runs again.
     */
    @Test
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (CloudServer server = cloud()) {
            server.addQrCode("qr-7f3a", "panelist-042", "s3cret-pass");
            APPSettingsManager.getInstance(app).getSettings().setCloudUrl(server.url());
            Host host = welcome();
            CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(QrCodes.json("qr-7f3a", "panelist-042", "PANELIST", "", "Smart Shaver 5 MvB")));
            waitFor(host, null);
            System.out.println("RUN QR code with an empty Dataset: " + host.screen());

            CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(PANELIST_QR));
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
            CameraX.setImage(CameraX.LensFacing.BACK, null);
            CameraX.unbindAll();
        }
    }

    /**
     * Squad: a squad user whose shaver and base were paired before starts the app (the run stores
     * what pairing leaves: the squad QR code and both addresses). After sign-in the dashboard loads
     * the portal URL that the local server gave; its settings link opens UISettingsMain with the
     * version; Send log stores the zip of the log files under the user's folder of the storage
     * stand-in, twice (the older one is deleted); a storage that refuses ends in the failure path;
     * the start-session link leads through UILoading to the head choice, and Current head to the
     * ladder's next screen, calibration for a first session (New head: SquadTest).
     */
    @Test
    public void squad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (CloudServer server = cloud()) {
            server.addQrCode("qr-5q1d", "squad-011", "squ4d-pass");
            APPSettings settings = APPSettingsManager.getInstance(app).getSettings();
            settings.setCloudUrl(server.url());
            store(settings, "setQrCode", QrCodeContent.class, GsonUtils.mGson.fromJson(
                    QrCodes.json("qr-5q1d", "squad-011", "SQUAD", "set-S", "Smart Shaver 4Flow"), QrCodeContent.class));
            store(settings, "setShaver", String.class, "00:11:22:33:44:55");
            store(settings, "setShaverBase", String.class, "00:11:22:33:44:66");
            Host host = Host.launch();
            host.playSplash();
            waitFor(host, UIDashboard.class);
            WebView web = host.screen().requireView().findViewById(R.id.webview);
            System.out.println("RUN after sign-in: " + host.screen() + " loads " + shadowOf(web).getLastLoadedUrl());
            System.out.println("RUN portal page: " + WebPages.open(web));

            WebPages.tapLink(web, "Settings");
            host.pass(1000);
            System.out.println("RUN settings link: " + host.screen() + " " + text(host, R.id.settings_main_app_version));
            File logs = new File(app.getDir("firebase-storage", Context.MODE_PRIVATE),
                    "panelist-local.appspot.com/app/com.lanvalio.bic.panelist/logs/squad-011");
            for (int i = 1; i <= 2; i++) {
                host.tap(R.id.settings_main_send_log);
                waitFor(host, UISettingsMain.class);
                String[] stored = logs.list();
                Arrays.sort(stored);
                System.out.println("RUN Send log " + i + ": " + host.screen() + ", stored " + Arrays.toString(stored)
                        + "\n" + new String(Files.readAllBytes(new File(logs, stored[1]).toPath())));
                Thread.sleep(1000); // the zip's name has the second of its time
            }
            for (File f : logs.listFiles()) {
                f.delete();
            }
            logs.delete();
            Files.write(logs.toPath(), new byte[0]);
            host.tap(R.id.settings_main_send_log);
            waitFor(host, null);
            System.out.println("RUN Send log to a storage that refuses: " + host.screen());
            host.back();
            host.back();
            System.out.println("RUN back twice: " + host.screen());

            WebPages.tapLink(host.screen().requireView().findViewById(R.id.webview), "Start a session");
            host.pass(50);
            System.out.println("RUN start-session link: " + host.screen());
            waitFor(host, UIShaverCartridgeChoose.class);
            System.out.println("RUN session created: " + host.screen());
            host.tap(R.id.btnCurrentCartridge);
            System.out.println("RUN Current head: " + host.screen());
        }
    }

    /** Stores a setting as the app does after pairing (APPSettings' setters are package-private). */
    private static void store(APPSettings settings, String setter, Class<?> type, Object value) throws Exception {
        Method method = APPSettings.class.getDeclaredMethod(setter, type);
        method.setAccessible(true);
        method.invoke(settings, value);
    }

    private static final String PANELIST_QR = QrCodes.json("qr-7f3a", "panelist-042", "PANELIST", "set-A", "Smart Shaver 5 MvB");

    /** The app's start up to the QR scanner: the splash plays, privacy accepted, Go. */
    private static Host welcome() {
        Host host = Host.launch();
        System.out.println("RUN screen: " + host.screen());
        host.playSplash();
        System.out.println("RUN screen: " + host.screen());
        host.tap(R.id.welcome_message_privacy_switch);
        host.tap(R.id.welcome_go_btn);
        System.out.println("RUN screen: " + host.screen());
        return host;
    }

    /** Sign-in from the app's start: the back camera shows this QR code until UIUserInfo shows. */
    private static Host signIn(String qrCode) throws InterruptedException {
        Host host = welcome();
        CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(qrCode));
        waitFor(host, UIUserInfo.class);
        CameraX.setImage(CameraX.LensFacing.BACK, null);
        CameraX.unbindAll();
        return host;
    }

    /** Lets 5 s of real time pass, for the camera and the server, or up to 15 s until this screen shows. */
    private static void waitFor(Host host, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < (screen == null ? 250 : 750) && (screen == null || !screen.isInstance(host.screen())); i++) {
            Thread.sleep(20);
            host.pass(50);
        }
    }

    private static CharSequence text(Host host, int id) {
        return ((TextView) host.screen().requireView().findViewById(id)).getText();
    }

    /**
     * Update: the shaver picked on the pairing screen is at 1.0.0, the local update server offers
     * 1.2.3 but first answers 401, then again: the app retries, the firmware is downloaded and sent
     * with progress on screen, the shaver boots on it, and the app goes on to the base pairing screen.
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
            server.setStatus(401);
            System.out.println("RUN the update server answers 401 for 3 s");
            for (int i = 0; i < 600 && !(host.screen() instanceof UIShaverBasePairing); i++) {
                Thread.sleep(10); // the download runs on OkHttp's threads
                ShaverStandIn.run(100);
                if (i == 30) {
                    server.setStatus(200);
                    System.out.println("RUN the update server answers again");
                }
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

    /** Second-session reminder: the job that the app's start scheduled runs for three panelists. */
    @Test
    public void secondSessionReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        System.out.println("RUN scheduled at the app's start: " + Jobs.scheduled(BackgroundService.class));

        panelist("PANELIST", now - 3 * day, 0);
        JobService job = Jobs.run(BackgroundService.class);
        System.out.println("RUN not in the squad: notifications " + shadowOf(notifications).size()
                + ", job finished " + shadowOf(job).getIsJobFinished());

        panelist("SQUAD", now - 3 * day, now - day);
        Jobs.run(BackgroundService.class);
        System.out.println("RUN squad, second session done: notifications " + shadowOf(notifications).size());

        panelist("SQUAD", now - 3 * day, 0);
        Jobs.run(BackgroundService.class);
        System.out.println("RUN squad, first session three days ago: notifications " + shadowOf(notifications).size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("RUN reminder: " + reminder.extras.getString(Notification.EXTRA_TITLE)
                + " / " + reminder.extras.getString(Notification.EXTRA_TEXT) + " (channel " + reminder.getChannelId() + ")");

        reminder.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        System.out.println("RUN tapped: " + opened.getClass().getSimpleName() + " opened with " + opened.getIntent().getAction());
    }

    /** Background scan: a caller's controller, started through BleManager, hears the shaver found by the passive scan. */
    @Test
    public void backgroundScan() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:00:02", -60);
        ShaverWatch.found.clear();

        BleManager.getInstance(app).startBackground(new ShaverWatch(),
                List.of(ShaverStandIn.SHAVER_UUID.toString()), List.of(shaver.device.getAddress()), -85);
        System.out.println("RUN scheduled: " + Jobs.scheduled(BleBackgroundService.class));
        JobService job = Jobs.run(BleBackgroundService.class);
        ShaverStandIn.run(5000);
        System.out.println("RUN the caller heard: " + ShaverWatch.found + ", job finished " + shadowOf(job).getIsJobFinished());
    }

    /** What the panelist's earlier use left in the settings: the QR code's user type and the session times. */
    private static void panelist(String userType, long firstSession, long secondSession) {
        APPSettings settings = APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        QrCodeContent qrCode = GsonUtils.mGson.fromJson(
                QrCodes.json("qr-7f3a", "panelist-042", userType, "set-A", "Smart Shaver 5 MvB"), QrCodeContent.class);
        ReflectionHelpers.callInstanceMethod(settings, "setQrCode", ClassParameter.from(QrCodeContent.class, qrCode));
        ReflectionHelpers.callInstanceMethod(settings, "setFirstSessionTime", ClassParameter.from(long.class, firstSession));
        ReflectionHelpers.callInstanceMethod(settings, "setSecondSessionTime", ClassParameter.from(long.class, secondSession));
    }

    /**
     * Pairing and update from the app's start: sign in with a squad's QR code, Next to the
     * shaver pairing screen (a second shaver out of range is not listed), Blink, select; the
     * shaver's firmware is updated from the local server and its address saved; then the base is
     * paired, found up to date, and its address saved.
     */
    @Test
    public void pairAndUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn shaver = Shave.shaver();
        ShaverStandIn.shaver("18:B7:9E:00:07:02", -95);
        ShaverStandIn base = ShaverStandIn.base("18:B7:9E:00:07:03", -60);
        try (CloudServer cloud = cloud(); UpdateServer updates = new UpdateServer()) {
            cloud.addQrCode("qr-5q1d", "squad-007", "s3cret-pass");
            updates.put("/update/shaver/update.pup", UpdateServer.pup(0x1A, "1.2.3", "/firmware", new byte[20_000]));
            updates.put("/update/shaver_bs/update.pup", UpdateServer.pup(0x1A, base.version, "/firmware", new byte[1_000]));
            APPSettings settings = APPSettingsManager.getInstance(app).getSettings();
            settings.setCloudUrl(cloud.url());
            settings.setUpdateServerUrl(updates.getUrl());

            Host host = signIn(QrCodes.json("qr-5q1d", "squad-007", "SQUAD", "set-A", "Smart Shaver 5 MvB"));
            pair(host, shaver, base, null);
        }
    }

    /**
     * From UIUserInfo: Next, the shaver listed, Blink, selected and updated; then the base listed,
     * selected and updated; up to this screen (or 6 s).
     */
    private static void pair(Host host, ShaverStandIn shaver, ShaverStandIn base, Class<?> next) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String shaverEnd = shaver.device.getAddress().replace(":", "").substring(8);
        host.tap(R.id.user_info_next_btn);
        ShaverStandIn.run(3000);
        System.out.println("RUN screen: " + host.screen() + ", listed: " + listed(host));

        entry(host, shaverEnd).findViewById(R.id.shaver_device_entry_blink_btn).performClick();
        ShaverStandIn.run(3000);
        System.out.println("RUN Blink: the shaver's LED mask " + shaver.ledMask);
        entry(host, shaverEnd).performClick();
        follow(host, UIShaverBasePairing.class);
        System.out.println("RUN shaver firmware " + shaver.version + ", clock set " + shaver.clockSetS
                + ", saved " + saved(app, "shaverAddress") + ", screen " + host.screen());

        ShaverStandIn.run(3000);
        System.out.println("RUN listed: " + listed(host));
        entry(host, base.device.getAddress().replace(":", "").substring(8)).performClick();
        follow(host, next);
        System.out.println("RUN base firmware " + base.version + ", saved " + saved(app, "shaverBaseAddress")
                + ", screen " + host.screen());
    }

    /** A value of the settings as stored. */
    private static String saved(Application app, String key) {
        String json = app.getSharedPreferences("panelist_settings", 0).getString(app.getString(com.lanvalio.appkit.R.string.pref_app_settings), "{}");
        return key + " " + com.google.gson.JsonParser.parseString(json).getAsJsonObject().get(key);
    }

    private static RecyclerView list(Host host) {
        RecyclerView list = host.screen().requireView().findViewById(R.id.shaver_pairing_devices_recycler);
        return list != null ? list : host.screen().requireView().findViewById(R.id.shaver_base_pairing_devices_recycler);
    }

    private static String listed(Host host) {
        RecyclerView list = list(host);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.shaver_device_entry_name)).getText()).append(' ');
        }
        return names.toString();
    }

    private static View entry(Host host, String addressEnd) {
        RecyclerView list = list(host);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.shaver_device_entry_name);
            if (name.getText().toString().endsWith(addressEnd)) return list.getChildAt(i);
        }
        throw new AssertionError("not listed: " + addressEnd);
    }

    /** Lets the devices and servers work for up to 6 s, or until this screen shows, printing each screen reached. */
    private static void follow(Host host, Class<?> screen) throws InterruptedException {
        Object shown = null;
        for (int i = 0; i < 600 && (screen == null || !screen.isInstance(host.screen())); i++) {
            Thread.sleep(10); // downloads run on OkHttp's threads
            ShaverStandIn.run(100);
            if (host.screen() != shown) System.out.println("RUN screen: " + (shown = host.screen()));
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
        try (CloudServer server = cloud()) {
            server.addQrCode("qr-7f3a", "panelist-042", "s3cret-pass");
            APPSettingsManager.getInstance(app).getSettings().setCloudUrl(server.url());
            Host host = signIn(PANELIST_QR);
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
            File selfie = selfie(host);
            Bitmap saved = BitmapFactory.decodeFile(selfie.getPath());
            System.out.println("RUN captured: " + selfie + ", " + selfie.length() + " bytes, JPEG "
                    + saved.getWidth() + "x" + saved.getHeight() + ", shown "
                    + host.screen().requireView().findViewById(R.id.selfie_captured_root).isShown());
            ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
            host.tap(R.id.selfie_captured_btn_yes);
            System.out.println("RUN selfie accepted: " + host.screen());
            CameraX.unbindAll();

            nav.navigate(R.id.UIQuestionnaireAfter);
            answer(host, "skin=5");
            System.out.println("RUN form sent: " + host.screen() + ", session " + session.getCloudSessionValue()
                    + "; the server keeps " + server.answers);
            host.tap(R.id.shaving_done_btn);
            System.out.println("RUN Done: activity finishing " + host.activity.isFinishing());
        }
    }

    /**
     * Whole: a panelist from the app's start to its end as one person goes through it, with no
     * step skipped: sign-in, shaver pairing and update, base pairing and update, the questionnaire
     * before, the selfie, calibration, the shave, the data collection and upload, the questionnaire
     * after and Done. The run stores only the settings that point the app at the local servers.
     */
    @Test
    public void whole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShaverStandIn shaver = Shave.shaver(), base = Shave.base();
        try (CloudServer cloud = cloud(); UpdateServer updates = new UpdateServer(); S3Server s3 = s3(R.string.aws_secret_key)) {
            cloud.addQrCode("qr-7f3a", "panelist-042", "s3cret-pass");
            updates.put("/update/shaver/update.pup", UpdateServer.pup(0x1A, "1.2.3", "/firmware", new byte[20_000]));
            updates.put("/update/shaver_bs/update.pup", UpdateServer.pup(0x1A, "1.0.1", "/firmware", new byte[1_000]));
            APPSettings settings = APPSettingsManager.getInstance(app).getSettings();
            settings.setCloudUrl(cloud.url());
            settings.setUpdateServerUrl(updates.getUrl());
            settings.setAwsUrl(s3.url());

            Host host = signIn(PANELIST_QR);
            System.out.println("RUN screen: " + host.screen() + " identifier " + text(host, R.id.user_info_identifier_value)
                    + ", category " + text(host, R.id.user_info_category_value));
            pair(host, shaver, base, UIQuestionnaireBefore.class);

            answer(host, "skin=4");
            System.out.println("RUN form sent: " + host.screen());

            File selfie = selfie(host);
            System.out.println("RUN captured: " + selfie + ", " + selfie.length() + " bytes");
            host.tap(R.id.selfie_captured_btn_yes);
            CameraX.setImage(CameraX.LensFacing.FRONT, null);
            CameraX.unbindAll();
            ShaverStandIn.run(1000);
            System.out.println("RUN selfie accepted: " + host.screen());

            Shave shave = new Shave(host, shaver, base);
            shave.calibrateAndRecord();
            shave.collect();
            System.out.println("RUN stored in S3: " + s3.objects.keySet() + ", shaver sessions " + shaver.recordings.size());
            records(s3.objects.values().iterator().next());

            answer(host, "skin=5");
            System.out.println("RUN form sent: " + host.screen() + " \"" + text(host, R.id.shaving_done_title) + "\", \""
                    + text(host, R.id.shaving_done_image) + "\"; the server keeps " + cloud.answers);
            host.tap(R.id.shaving_done_btn);
            System.out.println("RUN Done: activity finishing " + host.activity.isFinishing());
        }
    }

    /** The questionnaire screen's page as its WebView shows it, the form sent with this answer. */
    private static void answer(Host host, String answer) throws java.io.IOException {
        host.idle();
        WebView web = host.screen().requireView().findViewById(R.id.questionnaire_webview);
        String page = WebPages.open(web);
        System.out.println("RUN " + host.screen() + " loads " + shadowOf(web).getLastLoadedUrl() + ": " + page);
        WebPages.submit(web, page, answer);
        host.idle();
    }

    /** The selfie screen: the front camera shows an aligned face, capture is tapped; the saved file. */
    private static File selfie(Host host) throws InterruptedException {
        View capture = host.screen().requireView().findViewById(R.id.selfie_btn_capture);
        TextView hint = host.screen().requireView().findViewById(R.id.selfie_title);
        CameraX.setImage(CameraX.LensFacing.FRONT, Faces.image(new RectF(0.35f, 0.12f, 0.9f, 0.6f)));
        waitUntil(host, capture::isEnabled);
        System.out.println("RUN a face: \"" + hint.getText() + "\", capture enabled " + capture.isEnabled());
        File selfie = new File(Names.SELFIE_FILE_NAME);
        selfie.delete();
        host.tap(R.id.selfie_btn_capture);
        waitUntil(host, () -> selfie.length() > 0);
        Thread.sleep(200);
        return selfie;
    }

    /** Lets up to 5 s of real time pass, or less once the condition holds. */
    private static void waitUntil(Host host, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.pass(50);
        }
    }
}
