/*
 * Runs the tablet jobs J4, J7 and J8 through a Device launched by Jobs, with or without a playlist
 * address. The first-run tests turn on the isAsked and isTv preferences and on whether the
 * light-sensor feature is reported. The archive test follows the played URI from one recording
 * into the next and the description fade in portrait. The layout test measures the list, top and
 * right containers against the window width less twice the general padding, in landscape and in
 * portrait.
 */
package org.dorvonix.us.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.TvActivity_;
import org.dorvonix.us.fragment.SettingsDialogFragment_;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4, J7 and J8 on a tablet, from MainActivity_ with the provider stand-in as the network. */
@RunWith(RobolectricTestRunner.class)
public class TabletJobsTest {

    @Test
    public void j4TheTvUiQuestionOnFirstRunRestartsInTheTvUi() throws Exception {
        // Without a light sensor the tablet is asked once and records that it asked. Yes stores
        // isTv and restarts in TvActivity_ within two seconds.
        Device device = Jobs.launch("tablet", null);
        assertTrue(Jobs.shows(device, "This device can use the TV interface. Switch to it?"));
        assertTrue(OTTPApp_.get().getPrefs().isAsked().get());
        device.tap("Yes");
        device.waitFor(Duration.ofSeconds(2));
        assertTrue(device.current() instanceof TvActivity_);
        assertTrue(OTTPApp_.get().getPrefs().isTv().get());
    }

    @Test
    public void j4ATabletWithALightSensorIsNotAskedAndGoesToSettings() throws Exception {
        // Reporting FEATURE_SENSOR_LIGHT skips the question, and the settings dialog opens
        // directly.
        shadowOf(OTTPApp_.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
        Device device = Jobs.launch("tablet", null);
        assertFalse(Jobs.shows(device, "This device can use the TV interface. Switch to it?"));
        assertTrue(Jobs.fragment(device, "dlg_tag") instanceof SettingsDialogFragment_);
    }

    @Test
    public void j7ArchiveButtonAnEntryPlaysTheNextFollowsAndTheTitleShowsItsDescription() throws Exception {
        Device device = Jobs.launch("tablet", "127.0.0.1");
        device.tap("News");
        device.tap("News 24");
        device.tap("bt_archive");
        // The archive button stays selected while its list shows.
        assertTrue(device.view("bt_archive").isSelected());
        ListView list = (ListView) Jobs.fragment(device, "right_tag").getView().findViewById(R.id.lv_archive);
        ArchiveEntry entry = (ArchiveEntry) list.getItemAtPosition(1);
        ArchiveEntry next = (ArchiveEntry) list.getItemAtPosition(2);
        // performItemClick needs the row's child view, whose index is the position less the first
        // visible position.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, list.getItemIdAtPosition(1));
        device.settle();
        assertEquals(View.VISIBLE, device.current().findViewById(R.id.container_top).getVisibility());
        VideoView video = (VideoView) device.view("vv_content");
        String live = "http://127.0.0.1/streams/news24.m3u8?key=demo";
        // A recording plays as the live URI plus archive and archive_end, taken from the entry's
        // start and end in seconds.
        assertEquals(live + "?archive=" + entry.getTimeFrom() + "&archive_end=" + entry.getTimeTo(), shadowOf(video).getVideoURIString());

        // When the stream completes, the entry one row below plays and its name goes to the top
        // panel.
        device.completeStream();
        assertEquals(live + "?archive=" + next.getTimeFrom() + "&archive_end=" + next.getTimeTo(), shadowOf(video).getVideoURIString());
        assertEquals(next.getName(), ((TextView) Jobs.fragment(device, "top_tag").getView().findViewById(R.id.tv_name1)).getText().toString());

        device.rotate("port");
        TextView description = (TextView) device.current().findViewById(R.id.tv_description_port);
        // In portrait the description starts fully transparent. Each tap on the title fades it in
        // or out, checked 500 ms later.
        assertEquals(0f, description.getAlpha(), 0f);
        Jobs.fragment(device, "top_tag").getView().findViewById(R.id.tv_title).performClick();
        device.waitFor(Duration.ofMillis(500));
        assertEquals(1f, description.getAlpha(), 0f);
        assertEquals(next.getDescr(), description.getText().toString());
        Jobs.fragment(device, "top_tag").getView().findViewById(R.id.tv_title).performClick();
        device.waitFor(Duration.ofMillis(500));
        assertEquals(0f, description.getAlpha(), 0f);
    }

    @Test
    public void j8ListPlayerAndPanelColumnsFollowTheOrientation() throws Exception {
        Device device = Jobs.launch("tablet", "127.0.0.1");
        View list = device.current().findViewById(R.id.container);
        View top = device.current().findViewById(R.id.container_top);
        View panel = device.current().findViewById(R.id.container_right);
        View player = device.current().findViewById(R.id.vg_player_content);
        // usable is the window width less the padding on both sides. With no channel chosen, the
        // list spans usable plus one pad and the panel is pushed right by usable.
        int pad = device.current().getResources().getDimensionPixelSize(R.dimen.general_padding);
        int usable = device.current().getWindow().getDecorView().getWidth() - 2 * pad;
        assertEquals(usable + pad, list.getLayoutParams().width);
        assertEquals(0f, list.getTranslationX(), 0f);
        assertEquals(usable, panel.getTranslationX(), 0f);
        assertTrue(player.getVisibility() != View.VISIBLE);

        device.tap("News");
        device.tap("News 24");
        // Choosing a channel narrows the list to two fifths of usable, within 2 px for rounding,
        // slides the panel to 0 and shows the player.
        assertEquals(usable * 2 / 5, list.getLayoutParams().width, 2);
        assertEquals(0f, panel.getTranslationX(), 0f);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.VISIBLE, device.view("bt_program").getVisibility());

        device.rotate("port");
        usable = device.current().getWindow().getDecorView().getWidth() - 2 * pad;
        // In portrait the list slides left by the whole usable width, and the panel lies directly
        // below container_top.
        assertEquals(-usable, list.getTranslationX(), 0f);
        assertEquals(0f, panel.getTranslationX(), 0f);
        assertEquals(top.getId(), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRule(RelativeLayout.BELOW));
        assertEquals(top.getBottom(), panel.getTop());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(Jobs.shows(device, "bt_archive_port"));
        device.tap("bt_back_port");
        // bt_back_port slides the list back in.
        assertEquals(0f, list.getTranslationX(), 0f);

        device.rotate("land");
        usable = device.current().getWindow().getDecorView().getWidth() - 2 * pad;
        // Back in landscape the two-fifths list returns and the BELOW rule is removed, so the
        // panel no longer sits under the top.
        assertEquals(usable * 2 / 5, list.getLayoutParams().width, 2);
        assertEquals(0f, list.getTranslationX(), 0f);
        assertEquals(0, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRule(RelativeLayout.BELOW));
        assertEquals(View.VISIBLE, player.getVisibility());
    }
}
