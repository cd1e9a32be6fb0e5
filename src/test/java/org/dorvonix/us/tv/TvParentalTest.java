/*
 * With parental control and password 1234 put into the prefs after the launch, opening the channel
 * three rows down the list asks for the password. The dialog's OK stays disabled for a short, a
 * wrong and an empty entry, and enables only for 1234, which plays late.m3u.
 */
package org.dorvonix.us.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: with parental control on, an adult channel opens only with the right password. */
@RunWith(RobolectricTestRunner.class)
public class TvParentalTest {

    @Test
    public void anAdultChannelAsksForThePasswordAndOpensOnlyWithTheRightOne() throws Exception {
        Device tv = Tv.launched();
        Tv.prefs().parentalEnabled().put(true);
        Tv.prefs().parentalPassword().put("1234");
        tv.key("DPAD_CENTER");
        for (int i = 0; i < 3; i++) {
            tv.key("DPAD_DOWN");
        }
        tv.key("DPAD_CENTER");
        tv.view("Enter the parental password");
        // The dialog is the top window, so its first shown text field is the password field.
        EditText password = Tv.fields(tv).get(0);
        // Setting the text directly re-evaluates the OK button each time without any key events.
        for (String wrong : new String[] {"12", "4321", ""}) {
            password.setText(wrong);
            assertFalse(wrong, tv.view("OK").isEnabled());
        }
        password.setText("1234");
        assertTrue(tv.view("OK").isEnabled());
        tv.tap("OK");
        assertEquals("http://127.0.0.1/streams/late.m3u8?key=demo", Tv.video(tv));
    }
}
