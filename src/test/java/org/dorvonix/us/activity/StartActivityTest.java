/*
 * Drives the launcher on a simulated phone or TV through Device. acceptTerms launches, checks the
 * terms screen, taps Accept and waits, and then the tests check which activity follows and what is
 * stored in the preferences. Declining leaves no activity current.
 */
package org.dorvonix.us.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher's terms, then the phone or the TV interface. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Device acceptTerms(String kind) {
        Device device = new Device(kind);
        assertTrue(device.launch() instanceof StartActivity_);
        device.view("Terms and conditions");
        device.tap("Accept");
        // Two seconds of device time let the app act on the tap before the preference and the next
        // activity are checked.
        device.waitFor(Duration.ofSeconds(2));
        assertTrue(OTTPApp_.get().getPrefs().termsAccepted().get());
        return device;
    }

    @Test
    public void acceptingOpensThePhoneInterface() {
        assertEquals(MainActivity_.class, acceptTerms("phone").current().getClass());
    }

    @Test
    public void acceptingOpensTheTvInterfaceOnATv() {
        assertEquals(TvActivity_.class, acceptTerms("tv").current().getClass());
        // On a TV the TV flag is stored as well, alongside the accepted terms.
        assertTrue(OTTPApp_.get().getPrefs().isTv().get());
    }

    @Test
    public void decliningCloses() {
        Device device = new Device("phone");
        device.launch();
        device.tap("Decline");
        assertNull(device.current());
    }
}
