/*
 * Checks that CloudManager.sendCredentialsFetch gets a username and password for a QR code from a
 * CloudServer. The password is expected to be read only when the server encrypted it with the
 * app's encryption key resource. fetch points the cloud URL setting at the server, registers a
 * listener that records "fetched" or "invalid", starts the fetch, pumps the main looper until an
 * event arrives and unregisters. Each test then reads CloudSettings from CloudManager.getInstance.
 */
package com.lanvalio.bic.panelist.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudCredentialsTest {

    /**
     * This is the smallest valid QR content: an Id plus a User with Id, UserType and Dataset,
     * which are the fields whose emptiness makes QrCodeContent invalid.
     */
    private static final String QR = "{\"Id\":\"qr-1\",\"User\":{\"Id\":\"u-1\",\"UserType\":\"PANELIST\",\"Dataset\":\"d1\"}}";

    /** Fetches the credentials of QR from a server that encrypts with encryptionKey; returns the events. */
    private static List<String> fetch(String encryptionKey) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        // The server is given the API key resource and the key it encrypts passwords with.
        try (CloudServer server = new CloudServer(app.getString(R.string.api_lanvalio_com_key), encryptionKey)) {
            server.addQrCode("qr-1", "panelist-7", "p4ss-w0rd");
            APPSettingsManager.getInstance(app).getSettings().setCloudUrl(server.url());
            final CloudEventListener listener = new CloudEventListener() {
                @Override
                public void onCloudCredentialsFetched(QrCodeContent qrCode) {
                    events.add("fetched");
                }

                @Override
                public void onInvalidCredentials(Object caller) {
                    events.add("invalid");
                }
            };
            CloudManager.register(listener);
            CloudManager.getInstance(app).sendCredentialsFetch(GsonUtils.mGson.fromJson(QR, QrCodeContent.class));
            // The loop runs up to 200 rounds of 25 ms, about 5 s. It stops at the first event, so
            // a later second event is not collected.
            for (int i = 0; i < 200 && events.isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Unregistering keeps this listener from recording events of a later fetch.
            CloudManager.unregister(listener);
        }
        return events;
    }

    @Test
    public void passwordIsDecryptedWithTheEncryptionKey() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals(List.of("fetched"), fetch(app.getString(R.string.api_lanvalio_com_encryption_key)));

        final CloudSettings settings = CloudManager.getInstance(app).getSettings();
        assertEquals("panelist-7", settings.getUsername());
        assertEquals("p4ss-w0rd", settings.getPassword());
        // Only the Basic scheme of the header is checked, not its encoded value.
        assertTrue(settings.getAuthHeader().get("Authorization").startsWith("Basic "));
    }

    @Test
    public void passwordEncryptedWithAnotherKeyIsNotRead() throws Exception {
        // mostly refused as invalid; now and then the padding of the wrong plain text passes
        assertEquals(1, fetch("another-key").size());
        // Whatever the wrong key decrypted, it must differ from the real password.
        assertNotEquals("p4ss-w0rd", CloudManager.getInstance(RuntimeEnvironment.getApplication()).getSettings().getPassword());
    }
}
