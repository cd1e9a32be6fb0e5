package org.dorvonix.us.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dorvonix.us.Provider;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.R;
import org.dorvonix.us.fragment.ChannelListFragment;
import org.dorvonix.us.fragment.SettingsDialogFragment_;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.start.Device;
import org.dorvonix.us.utils.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths J3, J5 and J7 rest on, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void settingsTakeOnlyWebAddressesAndRefuseOthersWithAnAlert() throws Exception {
        for (String good : new String[] {"127.0.0.1", "host.tv", "www.host.tv/list.m3u", "http://host.tv:8080/a/list.m3u", "https://sub.host-name.tv/"}) {
            assertTrue(good, Utils.WEB_URL.matcher(good).matches());
        }
        for (String bad : new String[] {"", "not an address", "host", "256.1.1.1", "ftp://host.tv", "host.tv/a b", "-host.tv"}) {
            assertFalse(bad, Utils.WEB_URL.matcher(bad).matches());
        }

        Device device = Jobs.launch("phone", null);
        device.type("et_path", "not an address");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "The playlist address is not valid."));
        assertEquals("", OTTPApp_.get().getPrefs().playlistUrl().get());
        device.tap("OK");
        assertFalse(Jobs.shows(device, "et_key"));
    }

    @Test
    public void theProbeFindsMissingEmptyKeyedAndFreePlaylistsAndLeavingAsksFirst() throws Exception {
        Device device = Jobs.launch("tablet", null);
        device.tap("No");
        assertTrue(Jobs.fragment(device, "dlg_tag") instanceof SettingsDialogFragment_);

        device.type("et_path", "127.0.0.1/missing.m3u");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "The playlist was not found."));
        device.tap("OK");

        device.type("et_path", "127.0.0.1/empty.m3u");
        device.tap("bt_save");
        assertTrue(Jobs.shows(device, "Empty playlist"));
        assertTrue(Jobs.shows(device, "Find"));
        device.tap("OK");
        assertEquals("Check", ((TextView) device.view("bt_save")).getText().toString());

        device.type("et_path", "127.0.0.1/free.m3u");
        device.tap("bt_save");
        assertFalse(Jobs.shows(device, "et_key"));
        assertEquals("Save", ((TextView) device.view("bt_save")).getText().toString());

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
        device.type("et_key", "demo");
        device.tap("bt_save");
        assertEquals(null, Jobs.fragment(device, "dlg_tag"));
        assertTrue(Jobs.shows(device, "Sport"));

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
        Device device = Jobs.launch("phone", "127.0.0.1/noepg.m3u");
        assertTrue(Jobs.shows(device, "The playlist format is not supported."));
        device.tap("OK");
        assertFalse(Jobs.shows(device, "News"));

        ChannelListFragment list = (ChannelListFragment) Jobs.fragment(device, "mf_tag");
        OTTPApp_.get().getPrefs().playlistUrl().put("127.0.0.1/empty.m3u");
        list.onRefresh();
        device.settle();
        assertTrue(Jobs.shows(device, "This playlist holds no channels. Find a provider?"));
        device.tap("OK");

        OTTPApp_.get().getPrefs().playlistUrl().put("127.0.0.1/%");
        list.onRefresh();
        device.settle();
        assertEquals("Incorrect address: 127.0.0.1/%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChannelsProgrammesSplitByTheirEndIntoProgrammeAndArchiveEachInTimeOrder() throws Exception {
        Device device = Jobs.launch("tablet", "127.0.0.1");
        device.tap("News");
        long before = System.currentTimeMillis();
        device.tap("News 24");
        long after = System.currentTimeMillis();
        ListView view = (ListView) Jobs.fragment(device, "right_tag").getView().findViewById(R.id.lv_archive);

        device.tap("bt_program");
        List<ArchiveEntry> programme = entries(view);
        for (int i = 0; i < programme.size(); i++) {
            assertTrue(programme.get(i).getTimeTo() * 1000 >= before);
            assertTrue(i == 0 || programme.get(i - 1).getTimeFrom() < programme.get(i).getTimeFrom());
        }
        device.tap("bt_archive");
        List<ArchiveEntry> archive = entries(view);
        for (int i = 0; i < archive.size(); i++) {
            assertTrue(archive.get(i).getTimeTo() * 1000 < after);
            assertTrue(i == 0 || archive.get(i - 1).getTimeFrom() > archive.get(i).getTimeFrom());
        }
        assertFalse(programme.isEmpty());
        assertFalse(archive.isEmpty());
        assertEquals(Provider.epg("channel/news24").length(), programme.size() + archive.size());
    }

    private static List<ArchiveEntry> entries(ListView view) {
        List<ArchiveEntry> entries = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            entries.add((ArchiveEntry) view.getAdapter().getItem(i));
        }
        return entries;
    }
}
