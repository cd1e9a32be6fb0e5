/*
 * Checks under Robolectric that OTTPApp.normalizedUrl turns a bare host into a full http playlist
 * address and leaves a full address as given.
 */
package org.dorvonix.us;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OTTPAppTest {

    @Test
    public void normalizedUrlAddsTheSchemeAndTheDefaultPlaylistPath() {
        assertEquals("http://host.tv/ottplayer/playlist.m3u", OTTPApp.normalizedUrl("host.tv"));
        // A trailing slash gives the same address, without a doubled slash.
        assertEquals("http://host.tv/ottplayer/playlist.m3u", OTTPApp.normalizedUrl("host.tv/"));
        assertEquals("https://host.tv/a/list.m3u", OTTPApp.normalizedUrl("https://host.tv/a/list.m3u"));
    }
}
