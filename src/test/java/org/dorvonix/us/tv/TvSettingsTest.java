package org.dorvonix.us.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.dorvonix.us.Provider;
import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J10: the TV settings: PIN pairing with its states, and the choices they store. Drawn as the
 * start draws them (native graphics: the platform's button padding and text metrics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvSettingsTest {

    @Test
    public void pairingWaitsForTheCodeThenFillsAndSavesThePlaylist() throws Exception {
        Device tv = Tv.pastTutorial();
        tv.launch();
        tv.waitFor(Duration.ofSeconds(2));
        String code = Tv.text(tv, "tv_pin");
        assertTrue(code, code.matches("\\d+"));
        // Six seconds with nothing linked: the code must stay the same and no playlist is stored.
        tv.waitFor(Duration.ofSeconds(6));
        assertEquals(code, Tv.text(tv, "tv_pin"));
        assertEquals("", Tv.prefs().playlistUrl().get());

        Provider.link(code, "127.0.0.1", "demo");
        tv.waitFor(Duration.ofSeconds(6));
        assertEquals("127.0.0.1", Tv.prefs().playlistUrl().get());
        assertEquals("demo", Tv.prefs().key().get());
        assertEquals("http://127.0.0.1/streams/news24.m3u8?key=demo", Tv.video(tv));
    }

    @Test
    public void aCodeTheProviderDoesNotKnowShowsThePairingError() throws Exception {
        Device tv = Tv.pastTutorial();
        tv.launch();
        tv.waitFor(Duration.ofSeconds(2));
        // As a code that has expired on the provider's side.
        ((TextView) tv.view("tv_pin")).setText("999");
        tv.waitFor(Duration.ofSeconds(6));
        assertEquals("Error", Tv.text(tv, "tv_pin"));
        assertEquals("", Tv.prefs().playlistUrl().get());
    }

    @Test
    public void settingsStoreAndShowTheChoices() throws Exception {
        Device tv = Tv.launched();
        tv.key("MENU");
        String[] schemes = {"Green", "Cherry", "Blue", "Red", "Yellow", "Orange", "Purple", "Pale red"};
        for (int i = 0; i < schemes.length; i++) {
            // Buttons are numbered from 1 and the stored scheme from 0, so ib_scheme1 stores 0 and
            // shows Green.
            tv.tap("ib_scheme" + (i + 1));
            assertEquals(schemes[i], Tv.text(tv, "tv_scheme"));
            assertEquals(i, (int) Tv.prefs().scheme().get());
        }
        String[] lists = {"Стандарт", "Детальный", "Полный"};
        String[] fonts = {"Маленький", "Средний", "Большой"};
        String[] modes = {"aspectFill", "fitToScreen", "centerCrop"};
        // List, font and mode buttons share the index, so listMode and fontMode both equal i. The
        // last pass leaves the large font and centerCrop set for the readability checks below.
        for (int i = 0; i < 3; i++) {
            tv.tap("ib_list" + (i + 1));
            assertEquals(lists[i], Tv.text(tv, "tv_list"));
            tv.tap("bt_font" + (i + 1));
            assertEquals(fonts[i], Tv.text(tv, "tv_font"));
            tv.tap("ib_mode" + (i + 1));
            assertEquals(modes[i], Tv.prefs().resizeMode().get());
            assertEquals(i, (int) Tv.prefs().listMode().get());
            assertEquals(i, (int) Tv.prefs().fontMode().get());
        }
        tv.tap("bt_clock_switch");
        tv.tap("bt_autostart_switch");
        tv.tap("bt_parent_switch");
        // The parental switch opens a dialog, and every shown text field in its window gets the
        // same 1234 before OK.
        for (EditText field : Tv.fields(tv)) {
            field.setText("1234");
        }
        tv.tap("OK");
        assertEquals("ON", Tv.text(tv, "bt_parent_switch"));
        assertEquals("1234", Tv.prefs().parentalPassword().get());
        assertTrue(Tv.prefs().clockEnabled().get() && Tv.prefs().autostart().get() && Tv.prefs().parentalEnabled().get());

        // At the large font, Change and the pairing form's Save show their word.
        assertReadable((TextView) tv.view("bt_change"));
        tv.tap("bt_change");
        assertReadable((TextView) tv.view("bt_save"));
    }

    /** The button's line of text fits inside it, and the button inside the row that holds it. */
    private static void assertReadable(TextView button) {
        // The laid-out text must fit in the height left between the button's extended top and
        // bottom padding.
        assertTrue(button.getText() + " is cut", button.getLayout().getHeight()
                <= button.getHeight() - button.getExtendedPaddingTop() - button.getExtendedPaddingBottom());
        // getBottom is in the parent's coordinates, so it must not exceed the parent's height for
        // the button to sit wholly inside its row.
        assertTrue(button.getText() + " is cut off", button.getBottom() <= ((View) button.getParent()).getHeight());
    }
}
