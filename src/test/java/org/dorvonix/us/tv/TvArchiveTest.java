package org.dorvonix.us.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.time.Duration;

import org.dorvonix.us.Provider;
import org.dorvonix.us.start.Device;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: recorded programmes, timeshift of the one on air, seeking, the next programme, back to live. */
@RunWith(RobolectricTestRunner.class)
public class TvArchiveTest {

    @Test
    public void aRecordingPlaysSeeksAndGoesOnToTheNextProgramme() throws Exception {
        Device tv = Tv.launched();
        tv.key("DPAD_CENTER");
        tv.key("DPAD_DOWN");
        tv.key("DPAD_DOWN");
        tv.key("DPAD_RIGHT");
        tv.waitFor(Duration.ofSeconds(2));
        // The grid's first programme: yesterday's first, long recorded.
        JSONObject answer = Provider.epg("channel/goal");
        JSONObject first = answer.getJSONObject("0");
        tv.tap(first.getString("name"));
        assertTrue(Tv.video(tv), Tv.video(tv).startsWith("http://127.0.0.1/streams/goal.m3u8?key=demo")
                && Tv.video(tv).endsWith("archive=" + first.getLong("time") + "&archive_end=" + first.getLong("time_to")));

        // Remote: three steps of 1 % of the recording forward, with the hint, then centre.
        tv.key("DPAD_UP");
        tv.key("DPAD_UP");
        SeekBar bar = (SeekBar) tv.view("sb_time");
        assertTrue(bar.isFocused());
        int length = (int) (first.getLong("time_to") - first.getLong("time"));
        assertEquals("the bar runs for the programme", length, bar.getMax());
        for (int i = 0; i < 3; i++) {
            tv.key("DPAD_RIGHT");
        }
        int steps = 3 * (length / 100);
        // The hint to ten seconds, as the playing moves it on a little.
        String hint = String.format("+%d:%02d:%d", steps / 3600, steps % 3600 / 60, steps % 60 / 10);
        assertTrue(Tv.text(tv, "tv_seek_info"), Tv.text(tv, "tv_seek_info").startsWith(hint));
        tv.key("DPAD_CENTER");
        tv.waitFor(Duration.ofSeconds(2));
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= steps && bar.getProgress() < steps + 12);

        // Touch: the thumb dragged to the middle of the bar.
        tv.slide("sb_time", 0.5f);
        tv.waitFor(Duration.ofSeconds(2));
        assertTrue(String.valueOf(bar.getProgress()), Math.abs(bar.getProgress() - length / 2) < 60);

        // The list opens on the playing channel's grid; another channel's grid looked at meanwhile
        // does not change what follows.
        tv.tap("ib_menu");
        tv.waitFor(Duration.ofSeconds(2));
        tv.tap("Назад\nк каналам");
        tv.tap("iv_archive");
        tv.waitFor(Duration.ofSeconds(2));
        assertEquals("News 24", Tv.text(tv, "tv_archive_page_title"));
        tv.key("BACK");
        tv.completeStream();
        JSONObject next = answer.getJSONObject("1");
        assertTrue(Tv.video(tv), Tv.video(tv).startsWith("http://127.0.0.1/streams/goal.m3u8?key=demo")
                && Tv.video(tv).endsWith("archive=" + next.getLong("time") + "&archive_end=" + next.getLong("time_to")));
        assertEquals(next.getString("name"), Tv.text(tv, "tv_description_name"));
    }

    @Test
    public void theProgrammeOnAirPlaysTimeshiftedUntilItsEndThenLive() throws Exception {
        Device tv = Tv.launched();
        tv.key("DPAD_CENTER");
        tv.key("DPAD_RIGHT");
        tv.waitFor(Duration.ofSeconds(2));
        long before = System.currentTimeMillis() / 1000;
        // The grid opens on the programme on air.
        tv.key("DPAD_CENTER");
        long after = System.currentTimeMillis() / 1000;
        String video = Tv.video(tv);
        String prefix = "http://127.0.0.1/streams/news24.m3u8?key=demo?timeshift=";
        assertTrue(video, video.startsWith(prefix));
        String[] times = video.substring(prefix.length()).split("&timenow=");
        long timeshift = Long.parseLong(times[0]);
        long timenow = Long.parseLong(times[1]);
        assertTrue(video, before <= timenow && timenow <= after);
        JSONObject answer = Provider.epg("channel/news24");
        boolean onAir = false;
        for (int i = 0; answer.has(String.valueOf(i)); i++) {
            JSONObject p = answer.getJSONObject(String.valueOf(i));
            onAir |= p.getLong("time") == timeshift && timeshift <= timenow && timenow < p.getLong("time_to");
        }
        assertTrue(video, onAir);

        // A slide back to where it plays, within a minute, makes no jump: the stream goes on, and
        // the bar is enabled again and moves on with it.
        tv.key("DPAD_UP");
        SeekBar bar = (SeekBar) tv.view("sb_time");
        tv.slide("sb_time", 0);
        tv.waitFor(Duration.ofSeconds(3));
        assertEquals(video, Tv.video(tv));
        assertTrue(bar.isEnabled());
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 2);

        tv.completeStream();
        assertEquals("http://127.0.0.1/streams/news24.m3u8?key=demo", Tv.video(tv));
    }
}
