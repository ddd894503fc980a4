/*
 * Covers first launch with empty settings. The splash gives way to the welcome screen, which moves
 * on to the QR scanner only after the privacy switch is turned on, and it saves the acceptance
 * when it does. Without the switch, the go button leaves the welcome screen in place, and back
 * from there finishes the activity.
 */
package com.lanvalio.bic.panelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalio.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static APPSettings settings() {
        return APPSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getSettings();
    }

    @Test
    public void splashThenWelcomeThenScanner() {
        Host host = Host.launch();
        assertTrue(host.screen() instanceof UISplash);

        host.playSplash();
        assertTrue(host.screen() instanceof UIWelcome);

        // The switch has to be on before go; the second test shows go alone does nothing.
        host.tap(R.id.welcome_message_privacy_switch);
        host.tap(R.id.welcome_go_btn);
        assertTrue(settings().hasPrivacyAccepted());
        assertEquals(UIQrCodeScanner.class, host.screen().getClass());
    }

    @Test
    public void welcomeWaitsForThePrivacyPolicyAndBackLeaves() {
        Host host = Host.launch();
        host.playSplash();

        host.tap(R.id.welcome_go_btn);
        assertTrue(host.screen() instanceof UIWelcome);
        assertFalse(settings().hasPrivacyAccepted());

        host.back();
        assertTrue(host.activity.isFinishing());
    }
}
