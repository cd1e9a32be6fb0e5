package org.dorvonix.us.tv;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.Provider;
import org.dorvonix.us.start.Device;

/** The TV as the tests drive it, with the provider stand-in as its network. */
final class Tv {

    private Tv() {
    }

    static OTTPPrefs_ prefs() {
        return OTTPApp_.get().getPrefs();
    }

    /** A fresh TV on the stand-in's network, not yet launched. */
    static Device device() throws IOException {
        Provider.start();
        return new Device("tv");
    }

    /** Terms accepted and the tutorial seen: the launch goes on to the TV settings. */
    static Device pastTutorial() throws IOException {
        Device device = device();
        prefs().termsAccepted().put(true);
        prefs().tvTutorialStep().put(1);
        return device;
    }

    /** First run done with the given playlist (key demo), launched: its first channel plays. */
    static Device launched(String playlist) throws IOException {
        Device device = pastTutorial();
        prefs().firstRun().put(false);
        prefs().playlistUrl().put(playlist);
        prefs().key().put("demo");
        device.launch();
        device.waitFor(Duration.ofSeconds(3));
        return device;
    }

    static Device launched() throws IOException {
        return launched("127.0.0.1");
    }

    /** The stream the player was given. */
    static String video(Device device) {
        return shadowOf((VideoView) device.view("vv_content")).getVideoURIString();
    }

    static String text(Device device, String name) {
        return ((TextView) device.view(name)).getText().toString();
    }

    /** The text fields of the dialog on top. */
    static List<EditText> fields(Device device) {
        List<View> windows = device.windows();
        return all(windows.get(windows.size() - 1), EditText.class);
    }

    /** The shown texts of a list's rows, top down. */
    static List<String> rows(Device device, String list) {
        List<String> rows = new ArrayList<>();
        for (TextView view : all(device.view(list), TextView.class)) {
            if (view.getText().length() > 0) {
                rows.add(view.getText().toString());
            }
        }
        return rows;
    }

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
