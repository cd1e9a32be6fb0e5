/*
 * Checks, through Robolectric, the rules behind the settings dialog, the channel list, the
 * programme panel and video scaling. Each test drives a Device that Jobs.launch starts as a phone
 * or tablet, with or without a playlist address. It types and taps by view id or shown text. It
 * then asserts on shown alerts, stored preferences, fragments found under the tags dlg_tag, mf_tag
 * and right_tag, and the URI handed to the VideoView. Offline paths are reached by clearing the
 * active network info on the connectivity shadow.
 */
package org.dorvonix.us.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.dorvonix.us.Provider;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.R;
import org.dorvonix.us.adapter.ChannelListAdapter;
import org.dorvonix.us.fragment.ChannelListFragment;
import org.dorvonix.us.fragment.SettingsDialogFragment_;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.model.ChannelGroup;
import org.dorvonix.us.start.Device;
import org.dorvonix.us.utils.Utils;
import org.dorvonix.us.utils.VideoUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths J3, J5 and J7 rest on, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void settingsTakeOnlyWebAddressesAndRefuseOthersWithAnAlert() throws Exception {
        // Utils.WEB_URL must match the whole string. Bare IPv4 hosts, dotted domains with or
        // without a path, and http or https with a port all pass.
        for (String good : new String[] {"127.0.0.1", "host.tv", "www.host.tv/list.m3u", "http://host.tv:8080/a/list.m3u", "https://sub.host-name.tv/"}) {
            assertTrue(good, Utils.WEB_URL.matcher(good).matches());
        }
        // These are refused: empty input, plain words, a host without a dot, an octet above 255, a
        // scheme other than http or https, a space in the path and a label starting with a hyphen.
        for (String bad : new String[] {"", "not an address", "host", "256.1.1.1", "ftp://host.tv", "host.tv/a b", "-host.tv"}) {
            assertFalse(bad, Utils.WEB_URL.matcher(bad).matches());
        }

        // No playlist is given, so the refused address is typed straight into et_path and saved.
        Device device = Jobs.launch("phone", null);
        device.type("et_path", "not an address");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "The playlist address is not valid."));
        // A refused address is never written: the playlist preference stays empty.
        assertEquals("", OTTPApp_.get().getPrefs().playlistUrl().get());
        device.tap("OK");
        // After OK the key field is still hidden, because the address never got as far as a probe.
        assertFalse(Jobs.shows(device, "et_key"));
    }

    @Test
    public void theProbeFindsMissingEmptyKeyedAndFreePlaylistsAndLeavingAsksFirst() throws Exception {
        // On a tablet's first run the TV-interface question comes first, and No leads on to the
        // settings dialog under dlg_tag.
        Device device = Jobs.launch("tablet", null);
        device.tap("No");
        assertTrue(Jobs.fragment(device, "dlg_tag") instanceof SettingsDialogFragment_);

        // Every save probes the address, and a file the server lacks yields the not-found alert.
        device.type("et_path", "127.0.0.1/missing.m3u");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "The playlist was not found."));
        device.tap("OK");

        // An empty playlist alerts with a Find offer. Afterwards the save button reads Check
        // instead of Save, so the next tap probes again.
        device.type("et_path", "127.0.0.1/empty.m3u");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "Empty playlist"));
        assertTrue(Jobs.shows(device, "Find"));
        device.tap("OK");
        assertEquals("Check", ((TextView) device.view("bt_save")).getText().toString());

        // A playlist without {KEY} needs no key field and turns the button back to Save.
        device.type("et_path", "127.0.0.1/free.m3u");
        device.tap("bt_save");
        assertFalse(Jobs.shows(device, "et_key"));
        assertEquals("Save", ((TextView) device.view("bt_save")).getText().toString());

        // The current network info is kept so it can be put back once the offline check is done.
        ConnectivityManager network = (ConnectivityManager) OTTPApp_.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        device.type("et_path", "127.0.0.1");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "No internet connection."));
        device.tap("OK");
        shadowOf(network).setActiveNetworkInfo(online);

        device.tap("bt_save");
        assertTrue("the playlist holds {KEY}", Jobs.shows(device, "et_key"));
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "This playlist needs a key."));
        device.tap("OK");
        // With a key the dialog closes and the list loads, showing Sport. Exactly one
        // ChannelListFragment must exist, so a save may not stack a second list.
        device.type("et_key", "demo");
        device.tap("bt_save");
        assertEquals(null, Jobs.fragment(device, "dlg_tag"));
        assertTrue(Jobs.shows(device, "Sport"));
        assertEquals("one list", 1, ((FragmentActivity) device.current()).getSupportFragmentManager().getFragments()
                .stream().filter(fragment -> fragment instanceof ChannelListFragment).count());

        // A changed path followed by cancel asks before leaving. No closes the dialog and the
        // stored key stays demo.
        device.tap("Settings");
        device.type("et_path", "127.0.0.1/free.m3u");
        device.tap("bt_cancel");
        assertTrue(Jobs.shows(device, "The settings have changed. Save them?"));
        device.tap("No");
        assertEquals(null, Jobs.fragment(device, "dlg_tag"));
        assertEquals("demo", OTTPApp_.get().getPrefs().key().get());
    }

    @Test
    public void theListAlertsABadFormatOffersAProviderForAnEmptyPlaylistAndToastsABadAddress() throws Exception {
        // An unsupported playlist format is reported by an alert, and no channel such as News is
        // listed.
        Device device = Jobs.launch("phone", "127.0.0.1/noepg.m3u");
        assertTrue(Jobs.shows(device, "The playlist format is not supported."));
        device.tap("OK");
        assertFalse(Jobs.shows(device, "News"));

        // Later loads go through the fragment under mf_tag: the preference is changed directly,
        // onRefresh reads it again, and the device settles before the check.
        ChannelListFragment list = (ChannelListFragment) Jobs.fragment(device, "mf_tag");
        OTTPApp_.get().getPrefs().playlistUrl().put("127.0.0.1/empty.m3u");
        list.onRefresh();
        device.settle();
        // A playlist with no channels offers a provider instead of an empty list.
        assertTrue(Jobs.shows(device, "This playlist holds no channels. Find a provider?"));
        device.tap("OK");

        // A percent sign without two hex digits cannot form a URI. This bad address is reported by
        // a toast naming it, not by an alert.
        OTTPApp_.get().getPrefs().playlistUrl().put("127.0.0.1/%");
        list.onRefresh();
        device.settle();
        assertEquals("Incorrect address: 127.0.0.1/%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChannelsProgrammesSplitByTheirEndIntoProgrammeAndArchiveEachInTimeOrder() throws Exception {
        Device device = Jobs.launch("tablet", "127.0.0.1");
        device.tap("News");
        // The clock is read on both sides of the tap that loads the programmes, so the split
        // instant the app used lies between before and after.
        long before = System.currentTimeMillis();
        device.tap("News 24");
        long after = System.currentTimeMillis();
        ListView view = (ListView) Jobs.fragment(device, "right_tag").getView().findViewById(R.id.lv_archive);

        // bt_program lists the entries ending at or after before, ascending by start.
        device.tap("bt_program");
        List<ArchiveEntry> programme = entries(view);
        ListAdapter adapter = view.getAdapter();
        // Row 0 is built, its sb_time bar hidden, then passed back as the convertView. The adapter
        // must make the bar visible again rather than keep the recycled state.
        View row = adapter.getView(0, null, view);
        row.findViewById(R.id.sb_time).setVisibility(View.GONE);
        assertEquals("a recycled row whose bar was hidden", View.VISIBLE, adapter.getView(0, row, view).findViewById(R.id.sb_time).getVisibility());
        for (int i = 0; i < programme.size(); i++) {
            // getTimeTo is in seconds, hence the factor 1000 against the millisecond clock.
            assertTrue(programme.get(i).getTimeTo() * 1000 >= before);
            assertTrue(i == 0 || programme.get(i - 1).getTimeFrom() < programme.get(i).getTimeFrom());
        }
        // bt_archive lists the entries ended before after, newest start first.
        device.tap("bt_archive");
        List<ArchiveEntry> archive = entries(view);
        for (int i = 0; i < archive.size(); i++) {
            assertTrue(archive.get(i).getTimeTo() * 1000 < after);
            assertTrue(i == 0 || archive.get(i - 1).getTimeFrom() > archive.get(i).getTimeFrom());
        }
        assertFalse(programme.isEmpty());
        assertFalse(archive.isEmpty());
        // Both halves are non-empty and together hold every key of the EPG answer for
        // channel/news24, so no programme is dropped or shown twice.
        assertEquals(Provider.epg("channel/news24").length(), programme.size() + archive.size());

        ConnectivityManager network = (ConnectivityManager) OTTPApp_.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, a pull on the panel under right_tag must stop the refreshing spinner.
        // It is set by hand here, as a pull would set it.
        shadowOf(network).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) Jobs.fragment(device, "right_tag").getView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) Jobs.fragment(device, "right_tag")).onRefresh();
        assertFalse("a pull offline stops", swipe.isRefreshing());
    }

    @Test
    public void theListAsksAnHttpsAddressOverHttpsReadsCrLfLinesAndBindsWithoutAContext() throws Exception {
        Device device;
        // A plain server socket on port 443 takes the app's connection. A first byte of 0x16, the
        // TLS handshake record type, proves the https address was fetched over TLS.
        try (ServerSocket https = new ServerSocket(443)) {
            // accept waits at most ten seconds, so the test fails instead of hanging when no
            // connection comes.
            https.setSoTimeout(10000);
            device = Jobs.launch("phone", "https://127.0.0.1");
            try (Socket connection = https.accept()) {
                assertEquals("a TLS handshake", 0x16, connection.getInputStream().read());
            }
        }

        // crlf.m3u ends its lines with CR LF. The played URI must equal the expected one exactly,
        // so a leftover carriage return would fail it.
        OTTPApp_.get().getPrefs().playlistUrl().put("127.0.0.1/crlf.m3u");
        ((ChannelListFragment) Jobs.fragment(device, "mf_tag")).onRefresh();
        device.settle();
        device.tap("News");
        device.tap("News 24");
        assertEquals("http://127.0.0.1/streams/news24.m3u8?key=demo", shadowOf((VideoView) device.view("vv_content")).getVideoURIString());

        device.key("BACK");
        ViewGroup list = (ViewGroup) device.view("lv_channels");
        List<ChannelGroup> groups = new ArrayList<>();
        groups.add((ChannelGroup) ((ExpandableListView) list).getExpandableListAdapter().getGroup(0));
        // An adapter built with null as its first argument must still bind group and child views;
        // the group's title is checked, and the child view only has to build.
        ChannelListAdapter bare = new ChannelListAdapter(null, groups, "");
        assertEquals("News", ((TextView) bare.getGroupView(0, true, null, list).findViewById(R.id.tv_title)).getText().toString());
        bare.getRealChildView(0, 0, false, null, list);
    }

    @Test
    public void centreCropFillsAnUprightScreenAndATurnKeepsNoEarlierMargin() {
        // Only the Device is set up; the layout and video below are built by hand rather than
        // through an activity.
        new Device("phone");
        RelativeLayout screen = new RelativeLayout(OTTPApp_.get());
        VideoView video = new VideoView(OTTPApp_.get());
        screen.addView(video, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams crop = (RelativeLayout.LayoutParams) video.getLayoutParams();
        video.setTag(VideoUtils.ResizeMode.CENTER_CROP.value);
        // A 1280x720 video on the 720x1280 upright screen is scaled to fill the height of 1280.
        // Its width then exceeds 1280, and a negative left margin centres the overflow.
        video.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        VideoUtils.switchVideoMode(video);
        // The tag is set to CENTER_CROP.value above and reads centerCrop after switchVideoMode.
        assertEquals("a wide video on the 720x1280 screen", "centerCrop", video.getTag());
        assertEquals(1280, crop.height);
        assertTrue("cropped at the sides", crop.width > 1280 && crop.leftMargin < 0);

        RuntimeEnvironment.setQualifiers("+land");
        // Turning to landscape and idling the main looper for 100 ms lets the new configuration
        // apply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A 960x720 (4:3) video scaled to the width of 1280 becomes 960 high. On the 720-high
        // screen that overflows by 240, so the top margin is -120, half of it.
        video.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        VideoUtils.switchVideoMode(video);
        assertEquals("a 4:3 video on the turned screen is cropped at the top", 1280, crop.width);
        assertEquals(-120, crop.topMargin);
        // The left margin and the CENTER_HORIZONTAL rule from the upright crop must both be
        // cleared.
        assertEquals(0, crop.leftMargin);
        assertEquals(0, crop.getRule(RelativeLayout.CENTER_HORIZONTAL));
    }

    /**
     * Collects the adapter's items in position order as ArchiveEntry, so the list taken before a
     * tab switch is unaffected by it.
     */
    private static List<ArchiveEntry> entries(ListView view) {
        List<ArchiveEntry> entries = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            entries.add((ArchiveEntry) view.getAdapter().getItem(i));
        }
        return entries;
    }
}
