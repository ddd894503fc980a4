/*
 * Drives the QR sign-in flow of MainActivity under Robolectric against a local CloudServer that
 * knows one code: qr-1 for panelist-42. setUp points the app's cloud URL at that server before any
 * activity exists. Each test then opens the scanner through openScanner or scan. tearDown takes
 * down the activity, CameraX and the server in that order. scan shows the camera a rendered code
 * and pumps the main looper until a chosen screen appears, while the thread and permission tests
 * drive the scanner without an image.
 */
package com.lanvalio.bic.panelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraX;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.appkit.view.CameraPermission;
import com.lanvalio.stubs.CloudServer;
import com.lanvalio.stubs.QrCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Shared by the success test and the silent-server test; its code id and user match the entry
     * setUp registers on the server.
     */
    private static final String QR_CODE = QrCodes.json("qr-1", "panelist-42", "PANELIST", "d1", "Smart Shaver 4Flow");

    private CloudServer mServer;
    private ActivityController<MainActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Built with the same two key strings the app reads from its own resources, so the server
        // and the app use the same values.
        mServer = new CloudServer(app.getString(R.string.api_lanvalio_com_key),
                app.getString(R.string.api_lanvalio_com_encryption_key))
                .addQrCode("qr-1", "panelist-42", "p4ss-w0rd");
        // Written to the settings singleton before any test builds MainActivity, so the app is
        // already pointed at the local server when it starts.
        APPSettingsManager.getInstance(app).getSettings().setCloudUrl(mServer.url());
    }

    @After
    public void tearDown() {
        // Every test calls openScanner, directly or through scan, so mActivity is set by the time
        // this runs.
        mActivity.pause().stop().destroy();
        CameraX.unbindAll();
        // CameraX is reached through static calls, so the image set by scan is cleared here to
        // keep it away from the next test's scanner.
        CameraX.setImage(CameraX.LensFacing.BACK, null);
        mServer.close();
    }

    private NavController openScanner() {
        // setup() takes the activity through create, start and resume, so its navigation host
        // fragment is attached before it is looked up.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        final Fragment host = mActivity.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_navigation_host_fragment);
        final NavController nav = NavHostFragment.findNavController(host);
        nav.navigate(R.id.UIQrCodeScanner);
        // The navigation's fragment work runs on the main looper; idling it makes the scanner view
        // exist before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return nav;
    }

    /** Opens the scanner with the QR code in front of the camera; returns the screen reached. */
    private NavController scan(String qrCode, int until) throws Exception {
        // Granted before the activity is built so the scanner opens on the camera rather than on
        // the permission sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final NavController nav = openScanner();
        CameraX.setImage(CameraX.LensFacing.BACK, QrCodes.image(qrCode));
        // Up to 300 rounds of 20 ms real sleep plus 50 ms of looper time, about 6 s of wall clock
        // and 15 s of main-thread time. The sleep gives the analyzer thread time to run, and the
        // idle delivers its result. If the screen never appears the loop simply ends, and the
        // caller's assertion reports it.
        for (int i = 0; i < 300 && nav.getCurrentDestination().getId() != until; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return nav;
    }

    private String text(int id) {
        // Assumes the id names a TextView in the activity's current view tree; any other view type
        // throws ClassCastException.
        return ((TextView) mActivity.get().findViewById(id)).getText().toString();
    }

    @Test
    public void scannedCodeSignsInAndShowsTheUser() throws Exception {
        assertEquals(R.id.UIUserInfo, scan(QR_CODE, R.id.UIUserInfo).getCurrentDestination().getId());
        // Identifier and category are the second and third values passed to QrCodes.json for
        // QR_CODE.
        assertEquals("panelist-42", text(R.id.user_info_identifier_value));
        assertEquals("PANELIST", text(R.id.user_info_category_value));
        assertEquals("4 blades", text(R.id.user_info_squad_blades_number_text));
    }

    @Test
    public void leavingTheScannerEndsItsAnalyzerThread() throws Exception {
        // Threads alive before the scanner opens are recorded, so only analyzer threads started by
        // this test are checked.
        final java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        openScanner();
        mActivity.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("QrCodeAnalyzer") && !before.contains(thread)) {
                // Gives each new analyzer thread up to 2 s to end before asserting that it has.
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void withoutCameraPermissionTheSheetAsksThenPointsToTheSettings() {
        // This test grants no CAMERA permission, so the scanner opens with the sheet expanded at
        // its pre-rationale step.
        openScanner();
        final CameraPermission sheet = mActivity.get().findViewById(R.id.qr_scanner_camera_permission);
        assertTrue(sheet.isExpanded());
        assertEquals(View.VISIBLE, mActivity.get().findViewById(com.lanvalio.appkit.R.id.appkit_permissions_prerationale_container).getVisibility());

        mActivity.get().findViewById(com.lanvalio.appkit.R.id.appkit_permissions_prerationale_request_btn).performClick();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(mActivity.get()).getLastRequestedPermission().requestedPermissions);

        // refused: the activity comes back without the permission
        mActivity.pause().resume();
        // After the refusal, the sheet stays expanded but switches to the critical-permission
        // container, the one that points to the settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isExpanded());
        assertEquals(View.VISIBLE, mActivity.get().findViewById(com.lanvalio.appkit.R.id.appkit_critical_permissions_container).getVisibility());
    }

    @Test
    public void codeTheServerRefusesEndsOnTheErrorScreen() throws Exception {
        // qr-unknown was never added to the server, so the sign-in is refused and the error screen
        // shows the network message.
        final String unknown = QrCodes.json("qr-unknown", "panelist-9", "PANELIST", "d1", "Smart Shaver 4Flow");
        assertEquals(R.id.UIError, scan(unknown, R.id.UIError).getCurrentDestination().getId());
        assertEquals(mActivity.get().getString(R.string.SHAVER_ERROR_NETWORK_MESSAGE), text(R.id.error_message));
    }

    @Test
    public void serverThatDoesNotAnswerEndsOnTheErrorScreen() throws Exception {
        // Port 0 makes the OS pick a free port, and closing the socket when the try block ends
        // leaves nothing listening there, so connections to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings()
                    .setCloudUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // The same code that signs in elsewhere, so only the unreachable server differs.
        assertEquals(R.id.UIError, scan(QR_CODE, R.id.UIError).getCurrentDestination().getId());
    }
}
