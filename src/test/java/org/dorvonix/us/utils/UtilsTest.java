package org.dorvonix.us.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.dorvonix.us.IncorrectPlaylistFormatException;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final String HEADER = "#EXTM3U url-epg=\"http://epg.example/\" url-logo=\"http://logo.example/\"";

    private final OTTPPrefs_ prefs = OTTPApp_.get().getPrefs();
    private final List<ChannelGroup> groups = new ArrayList<ChannelGroup>();

    private void parse(String... lines) {
        Utils.parsePlaylist(lines, prefs, groups);
    }

    @Test
    public void groupsChannelsInFirstSeenOrderAndStoresTheHeader() {
        parse(HEADER,
                "#EXTINF:-1 tvg-id=\"1\" tvg-logo=\"1.png\" group-title=\"News\",One", "http://s/1",
                "#EXTINF:-1 tvg-id=\"2\" group-title=\"Sport\",Two", "http://s/2",
                "#EXTINF:-1 tvg-id=\"3\" group-title=\"News\",Three", "http://s/3",
                "#EXTINF:-1 tvg-id=\"4\" group-title=\"Sport\",Header without a stream");

        assertEquals(2, groups.size());
        assertEquals("News", groups.get(0).getTitle());
        assertEquals("Sport", groups.get(1).getTitle());
        assertEquals(2, groups.get(0).getChannels().size());
        assertEquals(1, groups.get(1).getChannels().size());
        Channel three = groups.get(0).getChannels().get(1);
        assertEquals("3", three.getTvgId());
        assertEquals("http://s/3", three.getTvgUrl());
        assertEquals("1.png", groups.get(0).getChannels().get(0).getTvgLogo());
        assertEquals("http://epg.example/", prefs.urlEpg().get());
        assertEquals("http://logo.example/", prefs.urlLogo().get());
    }

    @Test
    public void readsRecordingAdultAndTheNameAfterTheComma() {
        parse(HEADER,
                "#EXTINF:-1 tvg-id=\"1\" group-title=\"Films, series\" tvg-rec=\"1\" tvg-adult=\"1\",Late, night", "u1",
                "#EXTINF:-1 tvg-id=\"2\" group-title=\"Films, series\" tvg-rec=\"0\",Plain", "u2");

        Channel late = groups.get(0).getChannels().get(0);
        assertEquals("1", late.getTvgRec());
        assertEquals("1", late.getTvgAdult());
        assertEquals("Late, night", late.getTvgName());

        Channel plain = groups.get(0).getChannels().get(1);
        assertEquals("0", plain.getTvgRec());
        assertNull(plain.getTvgAdult());
        assertEquals("Plain", plain.getTvgName());
    }

    @Test
    public void rejectsAHeaderWithoutEpgAndChannelsWithoutIdOrGroup() {
        String[][] playlists = {
                {"#EXTM3U url-logo=\"http://logo.example/\"", "#EXTINF:-1 tvg-id=\"1\" group-title=\"A\",One", "u"},
                {HEADER, "#EXTINF:-1 group-title=\"A\",One", "u"},
                {HEADER, "#EXTINF:-1 tvg-id=\"1\",One", "u"},
        };
        for (String[] playlist : playlists) {
            try {
                parse(playlist);
                fail("accepted " + playlist[0] + " / " + playlist[1]);
            } catch (IncorrectPlaylistFormatException expected) {
            }
        }
    }
}
