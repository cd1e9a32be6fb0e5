package org.dorvonix.us.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.Duration;

import org.dorvonix.us.activity.TvActivity_;
import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: a TV's first run, from the launcher: terms, tutorial, settings required, a channel. */
@RunWith(RobolectricTestRunner.class)
public class TvFirstRunTest {

    @Test
    public void firstRunGoesFromTermsAndTutorialThroughSettingsToAChannel() throws Exception {
        Device tv = Tv.device();
        tv.launch();
        tv.tap("Accept");
        tv.waitFor(Duration.ofSeconds(2));
        assertEquals(TvActivity_.class, tv.current().getClass());
        assertEquals(1, (int) Tv.prefs().tvTutorialStep().get());
        // The remote's arrow puts the focus on the tutorial's OK, then its centre key.
        tv.key("DPAD_DOWN");
        tv.key("DPAD_CENTER");

        // Looking the text up is the check itself: Device.view throws IllegalArgumentException
        // when no shown view matches, as Jobs.shows relies on.
        tv.view("Enter a playlist address to start watching");
        tv.type("et_playlist", "127.0.0.1");
        tv.type("et_key", "demo");
        tv.tap("bt_save");
        tv.waitFor(Duration.ofSeconds(3));
        assertEquals("http://127.0.0.1/streams/news24.m3u8?key=demo", Tv.video(tv));
        assertFalse(Tv.prefs().firstRun().get());
    }

    @Test
    public void aPlaylistThatIsNotThereAsksForAnotherOne() throws Exception {
        Device tv = Tv.pastTutorial();
        tv.launch();
        tv.waitFor(Duration.ofSeconds(2));
        tv.type("et_playlist", "127.0.0.1/missing.m3u");
        tv.tap("bt_save");
        tv.view("Incorrect address: Плейлист: 127.0.0.1/missing.m3u");
        tv.tap("Change playlist");
        assertEquals("127.0.0.1/missing.m3u", Tv.text(tv, "tv_playlist"));
        tv.view("bt_change");
    }
}
