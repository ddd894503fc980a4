/*
 * Checks that the APPSettings created at the app's first start survive a simulated restart,
 * including the cloud credentials and URL. The restart helper clears the static instance field of
 * both managers by reflection, so the next getInstance reads the settings back from shared
 * preferences. The credentials test also reads the raw stored string to check that the password no
 * longer appears in it after reload.
 */
package com.lanvalio.bic.panelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.lanvalio.appkit.GenericSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class APPSettingsTest {

    /** Drops both singletons, as a new process would, so the settings reload from preferences. */
    private static APPSettings restart() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and the test fails.
        for (Class<?> c : new Class<?>[] {APPSettingsManager.class, GenericSettingsManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The target is null because the field is static.
            f.set(null, null);
        }
        return APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
    }

    @Test
    public void firstStartCreatesSettings() {
        // the app's start created them
        APPSettings settings = APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        // installID must be present and non-empty on the first read, without any setter having
        // run.
        assertNotNull(settings.installID());
        assertFalse(settings.installID().isEmpty());
        assertEquals("1.0", settings.firstVersion());
    }

    @Test
    public void valuesPersistAcrossRestart() throws Exception {
        APPSettings settings = APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        String installId = settings.installID();
        settings.setCloudUsername("panelist@example.com");
        settings.setCloudPassword("s3cret-pass");

        APPSettings reloaded = restart();
        // The install id must not be regenerated on reload.
        assertEquals(installId, reloaded.installID());
        assertEquals("panelist@example.com", reloaded.getCloudUsername());
        assertEquals("s3cret-pass", reloaded.getCloudPassword());

        // the restart stored it RSA-encrypted; the next one decrypts it
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("panelist_settings", 0)
                .getString(RuntimeEnvironment.getApplication().getString(com.lanvalio.appkit.R.string.pref_app_settings), "");
        // After one reload, encryption reports as enabled and the raw preference string no longer
        // holds the plain password. A further restart must still read it back decrypted.
        assertTrue(reloaded.hasEncryptionEnabled());
        assertFalse(stored.contains("s3cret-pass"));
        assertEquals("s3cret-pass", restart().getCloudPassword());
    }

    @Test
    public void storedCloudUrlOutlivesRestart() throws Exception {
        APPSettings settings = APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
        // The default is checked before it is overwritten; the new value, trailing slash included,
        // must come back unchanged after a restart.
        assertEquals("https://api.cloud-service.example", settings.getCloudUrl());
        settings.setCloudUrl("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", restart().getCloudUrl());
    }
}
