/*
 * Sends BOOT_COMPLETED to devices made as a TV and as a phone. It then checks whether
 * StartActivity_ comes up, depending on the autostart preference and on whether the phone has
 * chosen the TV interface.
 */
package org.dorvonix.us.tv;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.dorvonix.us.activity.StartActivity_;
import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: BOOT_COMPLETED starts the launcher on a TV with autostart on, and not otherwise. */
@RunWith(RobolectricTestRunner.class)
public class TvBootTest {

    private static final Intent BOOT = new Intent(Intent.ACTION_BOOT_COMPLETED);

    @Test
    public void bootStartsTheLauncherOnATvWithAutostart() {
        Device tv = new Device("tv");
        Tv.prefs().autostart().put(true);
        tv.broadcast(BOOT);
        assertTrue(tv.current() instanceof StartActivity_);
        // The launcher opens on the screen that shows Terms and conditions.
        tv.view("Terms and conditions");
    }

    @Test
    public void bootStartsNothingWithoutAutostartOrOnADeviceNotUsedAsATv() {
        Device phone = new Device("phone");
        Tv.prefs().autostart().put(true);
        phone.broadcast(BOOT);
        // Autostart alone starts nothing on a phone.
        assertNull(phone.current());
        // The TV interface chosen on the device counts as a TV.
        Tv.prefs().isTv().put(true);
        Tv.prefs().isAsked().put(true);
        phone.broadcast(BOOT);
        assertTrue(phone.current() instanceof StartActivity_);

        Device tv = new Device("tv");
        // On a TV with autostart off, no activity starts.
        Tv.prefs().autostart().put(false);
        tv.broadcast(BOOT);
        assertNull(tv.current());
    }
}
