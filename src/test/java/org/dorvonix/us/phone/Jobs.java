package org.dorvonix.us.phone;

import java.io.IOException;
import java.time.Duration;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.Provider;
import org.dorvonix.us.start.Device;
import org.json.JSONException;
import org.junit.Assert;

/** What the phone and tablet tests share: a device started past the terms, and the provider's EPG. */
final class Jobs {

    private Jobs() {
    }

    /** A device past the terms; with a playlist address the example playlist is already set up. */
    static Device launch(String kind, String playlistUrl) throws IOException {
        Provider.start();
        OTTPPrefs_ prefs = OTTPApp_.get().getPrefs();
        prefs.termsAccepted().put(true);
        if (playlistUrl != null) {
            prefs.firstRun().put(false);
            prefs.isAsked().put(true);
            prefs.playlistUrl().put(playlistUrl);
            prefs.key().put("demo");
        }
        Device device = new Device(kind);
        device.launch();
        device.waitFor(Duration.ofSeconds(2));
        return device;
    }

    static Fragment fragment(Device device, String tag) {
        return ((FragmentActivity) device.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static boolean shows(Device device, String nameOrText) {
        try {
            return device.view(nameOrText).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The app asked the server between the test's two questions, so it shows one of the answers. */
    static void assertOnAir(String before, String tvgId, String shown) throws IOException, JSONException {
        if (!shown.equals(before)) {
            Assert.assertEquals(Provider.onAir(tvgId), shown);
        }
    }
}
