package org.dorvonix.us.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.Provider;
import org.dorvonix.us.start.Device;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J11: the TV lists: categories, channels and a channel's programme grid, by remote and touch. */
@RunWith(RobolectricTestRunner.class)
public class TvListsTest {

    @Test
    public void listsCategoriesChannelsAndProgrammesByRemoteAndTouch() throws Exception {
        // Stored before the launch so the channel list opens in this mode, whose rows include the
        // one-digit time text checked below.
        Tv.prefs().listMode().put(1);
        Device tv = Tv.launched();
        String onAir = Provider.onAir("goal");
        tv.key("DPAD_CENTER");
        assertEquals("All channels", Tv.text(tv, "tv_channels_page_title"));
        List<String> rows = Tv.rows(tv, "gv_channels");
        // The name on air is taken both before and after opening the list, so a programme change
        // in between still passes.
        assertTrue(rows.toString(), (rows.contains(onAir) || rows.contains(Provider.onAir("goal"))) && rows.get(1).matches("\\d:\\d\\d"));

        tv.key("DPAD_LEFT");
        assertEquals(List.of("Favorites", "All channels", "News", "Sport", "Adult", "Settings"), Tv.rows(tv, "gv_categories"));
        tv.key("DPAD_DOWN");
        // Focus starts on All channels, the open category, so two steps down reach Sport, the
        // fourth row.
        tv.key("DPAD_DOWN");
        tv.key("DPAD_CENTER");
        assertEquals("Sport", Tv.text(tv, "tv_channels_page_title"));
        tv.key("DPAD_RIGHT");
        tv.waitFor(Duration.ofSeconds(2));
        assertEquals("Goal TV", Tv.text(tv, "tv_archive_page_title"));
        assertTrue(Tv.rows(tv, "gv_archive").contains("Match Replay"));

        tv.tap("Назад\nк каналам");
        assertEquals("Sport", Tv.text(tv, "tv_channels_page_title"));
        tv.tap("Назад\nк категориям");
        tv.tap("News");
        assertEquals("News", Tv.text(tv, "tv_channels_page_title"));
        tv.tap("Вперед\nв архив");
        tv.waitFor(Duration.ofSeconds(2));
        assertEquals("News 24", Tv.text(tv, "tv_archive_page_title"));
        assertTrue(Tv.rows(tv, "gv_archive").contains("Late News"));
    }

    @Test
    public void theChannelGridPagesOnTheRemote() throws Exception {
        Provider.start();
        // A single group of 18 channels without a key in their addresses, so the stream checked at
        // the end is the bare address.
        StringBuilder many = new StringBuilder("#EXTM3U url-epg=\"http://127.0.0.1/epg/\" url-logo=\"http://127.0.0.1/logos/\"\n");
        for (int i = 1; i <= 18; i++) {
            many.append("#EXTINF:-1 tvg-id=\"m").append(i).append("\" group-title=\"Many\",Many ").append(i)
                    .append("\nhttp://127.0.0.1/streams/m").append(i).append(".m3u8\n");
        }
        Files.write(Paths.get("target/provider/many.m3u"), many.toString().getBytes(StandardCharsets.UTF_8));
        Device tv = Tv.launched("127.0.0.1/many.m3u");
        tv.key("DPAD_CENTER");
        assertEquals("Страница 1 из 2", Tv.text(tv, "tv_pagination"));
        // Fifteen DOWNs move from Many 1 to Many 16, the first on page 2. UP returns to Many 15 on
        // page 1, and two DOWNs reach Many 17, so a page here holds fifteen channels.
        for (int i = 0; i < 15; i++) {
            tv.key("DPAD_DOWN");
        }
        assertEquals("Страница 2 из 2", Tv.text(tv, "tv_pagination"));
        tv.key("DPAD_UP");
        assertEquals("Страница 1 из 2", Tv.text(tv, "tv_pagination"));
        tv.key("DPAD_DOWN");
        tv.key("DPAD_DOWN");
        tv.key("DPAD_RIGHT");
        assertEquals("Many 17", Tv.text(tv, "tv_archive_page_title"));
        // LEFT from Many 17's grid returns to the channel list still on its second page.
        tv.key("DPAD_LEFT");
        assertEquals("Страница 2 из 2", Tv.text(tv, "tv_pagination"));
        tv.key("DPAD_CENTER");
        assertEquals("http://127.0.0.1/streams/m17.m3u8", Tv.video(tv));
    }

    @Test
    public void anEmptyProgrammeGridOpensOnTheRemote() throws Exception {
        Provider.start();
        // A channel the schedule does not know: the EPG answers its programmes with {}.
        Files.write(Paths.get("target/provider/quiet.m3u"), ("#EXTM3U url-epg=\"http://127.0.0.1/epg/\" url-logo=\"http://127.0.0.1/logos/\"\n"
                + "#EXTINF:-1 tvg-id=\"quiet\" tvg-logo=\"logo.png\" group-title=\"Quiet\",Quiet TV\nhttp://127.0.0.1/streams/quiet.m3u8\n").getBytes(StandardCharsets.UTF_8));
        Device tv = Tv.launched("127.0.0.1/quiet.m3u");
        tv.key("DPAD_CENTER");
        tv.key("DPAD_RIGHT");
        tv.waitFor(Duration.ofSeconds(2));
        assertEquals("Quiet TV", Tv.text(tv, "tv_archive_page_title"));
        // What the grid's delayed scroll throws is caught and logged by its generated class.
        assertEquals(List.of(), ShadowLog.getLogsForTag("TvArchiveFragment_"));
    }

    @Test
    public void theProgrammeGridHeadsEachDayWithItsDate() throws Exception {
        Device tv = Tv.launched();
        // The EPG is fetched both before and after the grid opens, so the test matches either
        // answer if the schedule moves on meanwhile.
        JSONObject before = Provider.epg("channel/news24");
        tv.key("DPAD_CENTER");
        tv.key("DPAD_RIGHT");
        tv.waitFor(Duration.ofSeconds(2));
        List<String> shown = Tv.rows(tv, "gv_archive");
        JSONObject after = Provider.epg("channel/news24");
        assertTrue(shown.toString(), shown.equals(grid(before)) || shown.equals(grid(after)));
    }

    /** The grid's rows for an EPG answer: each day's date before its first programme. */
    private static List<String> grid(JSONObject answer) throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String today = date.format(new Date());
        List<JSONObject> programmes = new ArrayList<>();
        for (int i = 0; answer.has(String.valueOf(i)); i++) {
            programmes.add(answer.getJSONObject(String.valueOf(i)));
        }
        // Sorted by start time because the numbered keys need not be in time order; optLong treats
        // a missing time as 0.
        programmes.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
        List<String> rows = new ArrayList<>();
        String day = null;
        for (JSONObject p : programmes) {
            String d = date.format(new Date(p.getLong("time") * 1000));
            // The first day's heading is only its date and a colon. A later day gets the "Сегодня
            // " prefix only when it is today, so programmes from yesterday 23:00 and today 01:00
            // give yesterday's date heading first and the prefixed heading for today.
            if (day == null) {
                rows.add(d + ":");
            } else if (!d.equals(day)) {
                rows.add((d.equals(today) ? "Сегодня " : "") + d + ":");
            }
            day = d;
            // Each programme adds two rows: its span as HH:mm - HH:mm in the default time zone,
            // then its name.
            rows.add(time.format(new Date(p.getLong("time") * 1000)) + " - " + time.format(new Date(p.getLong("time_to") * 1000)));
            rows.add(p.getString("name"));
        }
        return rows;
    }
}
