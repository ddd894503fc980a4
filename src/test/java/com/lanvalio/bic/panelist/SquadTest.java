/*
 * Starts the app as an already signed-in squad user. setUp writes the cloud URL, a squad-7 QR code
 * and the shaver and base addresses into the saved settings, then launches through Host, plays the
 * splash and waits for the dashboard. Each test moves on from that dashboard, whose web view shows
 * the portal page served by CloudServer. The two waitFor methods pump Host time until a screen or
 * condition holds. sendLog taps Send log while recording LoadingModel states, and userLogs names
 * the per-user folder where uploaded logs land.
 */
package com.lanvalio.bic.panelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.model.LoadingModel;
import com.lanvalio.stubs.WebPages;
import com.lanvalio.stubs.CloudServer;
import com.lanvalio.stubs.Host;
import com.lanvalio.stubs.QrCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A squad user whose shaver and base are paired starts the app: dashboard, its links, the log upload. */
@RunWith(RobolectricTestRunner.class)
public class SquadTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CloudServer mServer;
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer(mApp.getString(R.string.api_lanvalio_com_key),
                mApp.getString(R.string.api_lanvalio_com_encryption_key))
                .addQrCode("qr-7", "squad-7", "p4ss-w0rd");
        final APPSettings settings = APPSettingsManager.getInstance(mApp).getSettings();
        settings.setCloudUrl(mServer.url());
        // Parsed with the app's own Gson instance into QrCodeContent, the type the settings hold.
        settings.setQrCode(GsonUtils.mGson.fromJson(
                QrCodes.json("qr-7", "squad-7", "SQUAD", "d1", "Smart Shaver 4Flow"), QrCodeContent.class));
        settings.setShaver("00:11:22:33:44:55");
        settings.setShaverBase("00:11:22:33:44:66");
        // All settings are written before launch, so the first screen after the splash is the
        // dashboard, which waitFor then asserts.
        mHost = Host.launch();
        mHost.playSplash();
        waitFor(R.id.UIDashboard);
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the server closes.
        mHost.controller.pause().stop().destroy();
        mServer.close();
    }

    private int screenId() {
        return NavHostFragment.findNavController(mHost.screen()).getCurrentDestination().getId();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        int i = 0;
        // The do-while runs one round before the first check, so even a condition already true
        // costs one 50 ms pass. At most 300 rounds give 6 s of sleep and 15 s of Host time.
        do {
            Thread.sleep(20);
            mHost.pass(50);
        } while (++i < 300 && !done.getAsBoolean());
    }

    private void waitFor(int screen) throws InterruptedException {
        waitFor(() -> screenId() == screen);
        // The resource name is the failure message, so a timeout names the expected screen;
        // screenId is read again because the loop may have stopped on its round limit.
        assertEquals(mApp.getResources().getResourceName(screen), screen, screenId());
    }

    private WebView webView() {
        // requireView throws if the current screen has no view, so this works only while a screen
        // with a web view is shown.
        return mHost.screen().requireView().findViewById(R.id.webview);
    }

    /** Opens the settings from the dashboard and taps Send log; returns the loading states that follow. */
    private List<LoadingModel.State> sendLog(LoadingModel.State until) throws Exception {
        WebPages.tapLink(webView(), "Settings");
        waitFor(R.id.UISettingsMain);
        final List<LoadingModel.State> states = new ArrayList<>();
        // Registered on the activity-scoped LoadingModel. The clear that follows drops anything
        // delivered at registration, so the list starts with what the tap causes.
        new ViewModelProvider(mHost.activity).get(LoadingModel.class).observeState(mHost.activity, states::add);
        states.clear();
        mHost.tap(R.id.settings_main_send_log);
        // Returns once until is in the list, or after 300 rounds. Callers compare the whole list
        // as a string, so a missing or extra state shows up there.
        waitFor(() -> states.contains(until));
        return states;
    }

    private File userLogs() {
        // The folder ends in the user id, squad-7, taken from the code written in setUp.
        return new File(mApp.getDir("firebase-storage", Context.MODE_PRIVATE),
                "panelist-local.appspot.com/app/com.lanvalio.bic.panelist/logs/squad-7");
    }

    @Test
    public void dashboardLinksLeadToSettingsAndThroughTheSessionToTheHeadChoice() throws Exception {
        // At launch the dashboard's web view loaded the server's portal page.
        assertEquals(mServer.url() + "portal/", shadowOf(webView()).getLastLoadedUrl());

        // follow returns false for the news page and the app stays on the dashboard.
        assertFalse(WebPages.follow(webView(), mServer.url() + "portal/news/", false));
        assertEquals(R.id.UIDashboard, screenId());

        assertTrue(WebPages.tapLink(webView(), "Settings"));
        waitFor(R.id.UISettingsMain);
        mHost.back();
        waitFor(R.id.UIDashboard);

        assertTrue(WebPages.tapLink(webView(), "Start a session"));
        // Start a session shows the loading screen at once, before the head choice arrives.
        assertEquals(R.id.UILoading, screenId());
        waitFor(R.id.UIShaverHeadChoose);

        mHost.tap(R.id.btnNewCartridge);
        // Choosing a new cartridge leads back to the QR scanner.
        waitFor(R.id.UIQrCodeScanner);
    }

    @Test
    public void sendLogStoresTheZippedLogsWithTheDeviceMetadata() throws Exception {
        Files.write(new File(GenericSettingsManager.LOGDIR, "journal-1.log").toPath(), "shave 1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(GenericSettingsManager.LOGDIR, "journal-2.log").toPath(), "shave 2".getBytes(StandardCharsets.UTF_8));
        // mkdirs returns true only when it creates the folder, so it must not exist beforehand.
        // The one-byte zip written into it stands for an older upload.
        assertTrue(userLogs().mkdirs());
        Files.write(new File(userLogs(), "panelist-20200101-000000-logs.zip").toPath(), new byte[] {1});

        // The recorded states must be exactly IDLE, STARTED, SUCCEEDED, with nothing else.
        assertEquals("[IDLE, STARTED, SUCCEEDED]", sendLog(LoadingModel.State.SUCCEEDED).toString());
        waitFor(R.id.UISettingsMain);
        assertEquals("Version 1.0 (1)", ((TextView) mHost.activity.findViewById(R.id.settings_main_app_version)).getText().toString());

        final String[] stored = userLogs().list();
        Arrays.sort(stored);
        // Sorted, the two names are the timestamped zip followed by the same name with .metadata
        // appended.
        assertEquals(2, stored.length);
        assertTrue(stored[0], stored[0].matches("panelist-\\d{8}-\\d{6}-logs\\.zip"));
        assertEquals(stored[0] + ".metadata", stored[1]);

        final TreeMap<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(userLogs(), stored[0])))) {
            // Reads each entry's bytes until getNextEntry returns null. The TreeMap keeps the
            // names sorted so they can be compared with the sorted folder listing.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // every file of the log folder (the app's own log too), each with its content
        final String[] logs = new File(GenericSettingsManager.LOGDIR).list();
        Arrays.sort(logs);
        assertEquals(Arrays.asList(logs), new ArrayList<>(entries.keySet()));
        assertEquals("shave 1", entries.get("journal-1.log"));
        assertEquals("shave 2", entries.get("journal-2.log"));

        final Properties metadata = new Properties();
        try (InputStream in = new FileInputStream(new File(userLogs(), stored[1]))) {
            metadata.load(in);
        }
        // The metadata is a properties file; OsApi must equal the SDK level the test runs on.
        assertEquals("Android", metadata.getProperty("Device"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), metadata.getProperty("OsApi"));
        // No -logs.zip is left in the files folder once the upload is done.
        assertEquals(0, mApp.getFilesDir().list((dir, name) -> name.endsWith("-logs.zip")).length);
    }

    @Test
    public void storageThatRefusesFailsTheUpload() throws Exception {
        final File bucket = new File(mApp.getDir("firebase-storage", Context.MODE_PRIVATE), "panelist-local.appspot.com");
        // A plain file sits where the bucket folder would go, so the upload under it cannot
        // succeed.
        assertTrue(bucket.createNewFile());

        assertEquals("[IDLE, STARTED, FAILED]", sendLog(LoadingModel.State.FAILED).toString());
        // After another second of Host time the app still shows the loading screen, and again no
        // zip is left behind.
        mHost.pass(1000);
        assertEquals(R.id.UILoading, screenId());
        assertEquals(0, mApp.getFilesDir().list((dir, name) -> name.endsWith("-logs.zip")).length);
    }
}
