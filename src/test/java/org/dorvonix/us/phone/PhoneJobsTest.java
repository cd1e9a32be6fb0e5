package org.dorvonix.us.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.content.Context;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.dorvonix.us.Provider;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.fragment.ChannelFragment;
import org.dorvonix.us.fragment.ChannelListFragment;
import org.dorvonix.us.fragment.SettingsFragment_;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3, J5, J6 and J7 on a phone, from MainActivity_ with the provider stand-in as the network. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    @Test
    public void j3FirstRunSettingsProbeTheAddressAskForTheKeyAndLeadToTheList() throws Exception {
        // With a null address only the terms are accepted, so the first run opens the settings
        // fragment, and the key field is still hidden.
        Device device = Jobs.launch("phone", null);
        assertTrue(Jobs.fragment(device, "mf_tag") instanceof SettingsFragment_);
        assertFalse(Jobs.shows(device, "et_key"));

        // Before the address is probed the button reads Check. Tapping it looks at the playlist,
        // and because that playlist holds {KEY}, the key field appears and the button turns into
        // Save.
        device.type("et_path", "127.0.0.1");
        assertEquals("Check", ((TextView) device.view("bt_save")).getText().toString());
        device.tap("bt_save");
        assertTrue("the playlist holds {KEY}", Jobs.shows(device, "et_key"));
        assertEquals("Save", ((TextView) device.view("bt_save")).getText().toString());
        device.type("et_key", "demo");
        device.tap("bt_save");
        OTTPPrefs_ prefs = OTTPApp_.get().getPrefs();
        assertEquals("127.0.0.1", prefs.playlistUrl().get());
        assertEquals("demo", prefs.key().get());

        // Leaving the settings with BACK ends the first run and brings up the channel list, where
        // the Sport group is shown.
        device.key("BACK");
        assertFalse(prefs.firstRun().get());
        assertTrue(Jobs.fragment(device, "mf_tag") instanceof ChannelListFragment);
        assertTrue(Jobs.shows(device, "Sport"));
    }

    @Test
    public void j5ChannelsGroupedByGroupTitleWithWhatIsOnAirExpandCollapseAndRefresh() throws Exception {
        // Read before launch: if the name the app shows differs from this one, assertOnAir
        // compares it with a fresh EPG read, so a programme change between the reads does not fail
        // the test.
        String before = Provider.onAir("news24");
        Device device = Jobs.launch("phone", "127.0.0.1");
        for (String group : new String[] {"News", "Sport", "Adult"}) {
            assertTrue(group, Jobs.shows(device, group));
        }
        // Groups start collapsed, so a channel only appears after its group is tapped, and tapping
        // the group again hides it.
        assertFalse(Jobs.shows(device, "News 24"));

        device.tap("News");
        View row = (View) device.view("News 24").getParent();
        // The row is the parent of the channel's title view, and its tv_name holds the programme
        // on air.
        Jobs.assertOnAir(before, "news24", ((TextView) row.findViewById(org.dorvonix.us.R.id.tv_name)).getText().toString());
        assertTrue(Jobs.shows(device, "World Report"));
        assertFalse(Jobs.shows(device, "Goal TV"));
        device.tap("News");
        assertFalse(Jobs.shows(device, "News 24"));

        ((ChannelListFragment) Jobs.fragment(device, "mf_tag")).onRefresh();
        // onRefresh is called directly; settle lets the reload finish, so the swipe indicator must
        // be off again.
        device.settle();
        assertFalse(((SwipeRefreshLayout) device.view("swipe_container")).isRefreshing());
        device.tap("Sport");
        assertTrue(Jobs.shows(device, "Goal TV"));

        // After a refresh, opening a channel must leave the list's polling executor, read by
        // reflection, shut down while the list is hidden, and a running one must be in the field
        // after BACK.
        ChannelListFragment list = (ChannelListFragment) Jobs.fragment(device, "mf_tag");
        list.onRefresh();
        device.tap("Goal TV");
        assertTrue("no refresh while the list is hidden", polling(list).isShutdown());
        device.key("BACK");
        assertFalse("refreshing again once it is back", polling(list).isShutdown());
    }

    /**
     * Reads the private field mScheduledExecutorService; if the field is renamed, this throws
     * NoSuchFieldException.
     */
    private static ScheduledExecutorService polling(ChannelListFragment list) throws Exception {
        Field field = ChannelListFragment.class.getDeclaredField("mScheduledExecutorService");
        field.setAccessible(true);
        return (ScheduledExecutorService) field.get(list);
    }

    @Test
    public void j6WatchAChannelWithItsKeyPlayPauseFullscreenResizeAndSliders() throws Exception {
        String before = Provider.onAir("goal");
        Device device = Jobs.launch("phone", "127.0.0.1");
        // Automatic brightness is set first, so the test can check later that leaving the channel
        // restores the user's mode.
        Settings.System.putInt(device.current().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        device.tap("Sport");
        device.tap("Goal TV");
        ChannelFragment channel = (ChannelFragment) Jobs.fragment(device, "mf_tag");
        VideoView video = (VideoView) device.view("vv_content");
        // The stream address is the playlist entry with {KEY} replaced by the stored key demo.
        assertEquals("http://127.0.0.1/streams/goal.m3u8?key=demo", shadowOf(video).getVideoURIString());
        Jobs.assertOnAir(before, "goal", ((TextView) device.view("tv_name1")).getText().toString());

        // The shadow reports playing only once the stream is prepared, so each tap is checked
        // against the state before it rather than a fixed value.
        boolean playing = video.isPlaying();
        device.tap("ib_play_pause");
        assertEquals(!playing, video.isPlaying());
        device.tap("ib_play_pause");
        assertEquals(playing, video.isPlaying());

        // Fullscreen hides the action bar and shows the large controls; BACK leaves fullscreen but
        // keeps the same channel fragment on screen.
        device.tap("ib_size");
        assertTrue(channel.isFullscreen());
        assertFalse(device.current().getActionBar().isShowing());
        assertTrue(Jobs.shows(device, "vg_controls_large"));
        device.key("BACK");
        assertFalse(channel.isFullscreen());
        assertTrue(device.current().getActionBar().isShowing());
        assertSame(channel, Jobs.fragment(device, "mf_tag"));

        // The scaling mode is kept in the video view's tag, and a double tap switches aspectFill
        // to fitToScreen.
        assertEquals("aspectFill", video.getTag());
        device.doubleTap("vv_content");
        assertEquals("fitToScreen", video.getTag());
        // This BACK leaves the channel, and reopening it checks that the mode was remembered for
        // that channel.
        device.key("BACK");
        assertEquals("the brightness mode is the user's again", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(device.current().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        device.tap("Goal TV");
        assertEquals("the mode is kept for the channel", "fitToScreen", ((VideoView) device.view("vv_content")).getTag());

        // Sliding the volume bar to its end sets the music stream to its maximum, and tv_tuning
        // shows 100%. Brightness at the middle gives a window brightness of 0.5 within 0.02, and
        // 50%.
        device.slide("sb_volume", 1);
        AudioManager audio = (AudioManager) device.current().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", ((TextView) device.view("tv_tuning")).getText().toString());
        device.slide("sb_brightness", 0.5f);
        assertEquals(0.5f, device.current().getWindow().getAttributes().screenBrightness, 0.02f);
        assertEquals("50%", ((TextView) device.view("tv_tuning")).getText().toString());
    }

    @Test
    public void j6TheBrightnessSliderTakesItsRangeOnceWritingSettingsIsAllowed() throws Exception {
        Device device = Jobs.launch("phone", "127.0.0.1");
        AppOpsManager ops = (AppOpsManager) OTTPApp_.get().getSystemService(Context.APP_OPS_SERVICE);
        // With writing settings refused, the brightness bar gets a max of 0 and a dialog appears,
        // which is dismissed with OK.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), OTTPApp_.get().getPackageName(), AppOpsManager.MODE_ERRORED);
        device.tap("Sport");
        device.tap("Goal TV");
        SeekBar brightness = (SeekBar) device.view("sb_brightness");
        assertEquals(0, brightness.getMax());

        device.tap("OK");
        // Once writing is allowed, pausing and resuming the activity makes the fragment check
        // again. The bar then spans 0 to 255, and the system brightness becomes 102, which is 0.4
        // of 255.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), OTTPApp_.get().getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity activity = device.current();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnResume(activity);
        device.settle();
        assertEquals(255, brightness.getMax());
        assertEquals(102, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void j7ProgrammeAndArchiveTabsAnArchiveEntryPlaysAndTheBarSeeks() throws Exception {
        Device device = Jobs.launch("phone", "127.0.0.1");
        device.tap("News");
        // These seconds bracket the opening of the channel. The programme on air in row 0 must end
        // no earlier than before, and the archive entry in row 1 must have ended by after.
        long before = System.currentTimeMillis() / 1000;
        device.tap("News 24");
        long after = System.currentTimeMillis() / 1000;
        ListView list = (ListView) device.view("lv_archive");
        assertTrue(device.view("bt_program_phone").isSelected());
        assertTrue("on air first", ((ArchiveEntry) list.getItemAtPosition(0)).getTimeTo() >= before);

        device.tap("bt_archive_phone");
        assertTrue(device.view("bt_archive_phone").isSelected());
        ArchiveEntry entry = (ArchiveEntry) list.getItemAtPosition(1);
        assertTrue(entry.getTimeTo() <= after);
        // performItemClick needs the child view, whose index is the position minus the first
        // visible position.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, list.getItemIdAtPosition(1));
        device.settle();
        VideoView video = (VideoView) device.view("vv_content");
        // The archive bounds are appended as given, after the stream's own ?key query.
        assertEquals("http://127.0.0.1/streams/news24.m3u8?key=demo?archive=" + entry.getTimeFrom()
                + "&archive_end=" + entry.getTimeTo(), shadowOf(video).getVideoURIString());
        assertEquals(entry.getName(), ((TextView) device.view("tv_name1")).getText().toString());

        device.tap("ib_size");
        SeekBar bar = (SeekBar) device.view("sb_time2");
        // In fullscreen, sb_time2 spans the programme in seconds. For a 3600-second programme the
        // max is 3600, the target 1800, and after the slide and wait the progress must lie within
        // 180 of it.
        assertEquals("the bar runs for the programme", entry.getTimeTo() - entry.getTimeFrom(), bar.getMax());
        int target = bar.getMax() / 2;
        device.slide("sb_time2", 0.5f);
        device.waitFor(Duration.ofSeconds(4));
        assertTrue(bar.isEnabled());
        assertTrue("the player goes on from the seek: " + bar.getProgress() + " for " + target,
                Math.abs(bar.getProgress() - target) < bar.getMax() / 20);
    }
}
