/*
 * Plays the second channel in the list and walks its controls: the programme names against the
 * EPG, description, favourite, play/pause, resize, zapping by RIGHT and LEFT, controls hiding, and
 * exit. following works out from the EPG answer which programme the next-programme line should
 * show.
 */
package org.dorvonix.us.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.VideoView;

import java.time.Duration;

import org.dorvonix.us.Provider;
import org.dorvonix.us.R;
import org.dorvonix.us.start.Device;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J12: a channel plays with its programme, controls, description, favourite, zapping and exit. */
@RunWith(RobolectricTestRunner.class)
public class TvPlaybackTest {

    @Test
    public void playsAChannelWithItsProgrammeControlsAndZapping() throws Exception {
        Device tv = Tv.launched();
        String before = Provider.onAir("world");
        tv.key("DPAD_CENTER");
        tv.key("DPAD_DOWN");
        tv.key("DPAD_CENTER");
        assertEquals("http://127.0.0.1/streams/world.m3u8?key=demo", Tv.video(tv));
        tv.waitFor(Duration.ofSeconds(3));

        tv.key("DPAD_UP");
        String name = Tv.text(tv, "tv_name");
        // Either name passes, since the EPG may have moved on between the first fetch and the
        // read.
        assertTrue(name, name.equals(before) || name.equals(Provider.onAir("world")));
        assertEquals(following(Provider.epg("channel/world"), name), Tv.text(tv, "tv_name_next"));
        assertTrue(Tv.text(tv, "tv_small_clock").matches("\\d\\d:\\d\\d"));
        tv.key("DPAD_UP");
        assertEquals(name + " on world.", Tv.text(tv, "tv_description_text"));
        tv.key("DPAD_DOWN");

        tv.tap("ib_favorites");
        assertEquals("Added to favorites", Tv.text(tv, "tv_favorites_info"));
        assertTrue(tv.view("ib_favorites").isSelected());
        VideoView video = (VideoView) tv.view("vv_content");
        tv.tap("ib_play_pause");
        // isPlaying goes through ShadowPlayerVideoView, so it is true only once the stream has a
        // prepared player and the view was started.
        assertFalse(video.isPlaying());
        tv.tap("ib_play_pause");
        assertTrue(video.isPlaying());
        tv.tap("ib_resize");
        assertEquals("fitToScreen", video.getTag());

        tv.key("DPAD_DOWN");
        tv.key("DPAD_RIGHT");
        assertEquals("Opening Goal TV", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1/streams/goal.m3u8?key=demo", Tv.video(tv));
        tv.key("DPAD_LEFT");
        assertEquals("http://127.0.0.1/streams/world.m3u8?key=demo", Tv.video(tv));
        // Zapping RIGHT then LEFT returns to the same channel and keeps All channels as the last
        // category.
        assertEquals("All channels", Tv.prefs().lastCategory().get());

        tv.key("DPAD_UP");
        assertTrue(tv.current().findViewById(R.id.vg_controls_large).isShown());
        // Twelve seconds without a key are expected to hide the large controls again.
        tv.waitFor(Duration.ofSeconds(12));
        assertFalse(tv.current().findViewById(R.id.vg_controls_large).isShown());

        tv.key("BACK");
        tv.tap("Yes");
        assertNull(tv.current());
    }

    /** The name of the programme after the one of that name still to end, "" if none. */
    private static String following(JSONObject answer, String name) throws Exception {
        // The first loop keeps the end of the last listed programme with that name that ends later
        // than a minute ago. The second returns the programme starting exactly then. With News
        // 10:00–11:00 and Sport 11:00–12:00 at 10:30, end is 11:00 and the result is Sport. If
        // nothing matches, end stays -1 and "" comes back.
        long now = System.currentTimeMillis() / 1000;
        long end = -1;
        for (int i = 0; answer.has(String.valueOf(i)); i++) {
            JSONObject p = answer.getJSONObject(String.valueOf(i));
            if (p.getString("name").equals(name) && p.getLong("time_to") > now - 60) {
                end = p.getLong("time_to");
            }
        }
        for (int i = 0; answer.has(String.valueOf(i)); i++) {
            if (answer.getJSONObject(String.valueOf(i)).getLong("time") == end) {
                return answer.getJSONObject(String.valueOf(i)).getString("name");
            }
        }
        return "";
    }
}
