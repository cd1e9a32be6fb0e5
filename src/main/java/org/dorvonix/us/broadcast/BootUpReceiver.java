/*
 * Launches StartActivity after a broadcast when the device is an Android TV, or the TV and asked
 * preferences are both set, and autostart is also enabled.
 */
package org.dorvonix.us.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.activity.StartActivity_;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("BootUpReceiver", "Received BOOT_COMPLETED broadcast");
        OTTPPrefs_ prefs = OTTPApp_.get().getPrefs();
        // && binds tighter than ||, so an Android TV device passes without checking isTv or
        // isAsked.
        if ((OTTPApp_.get().isAndroidTv() || prefs.isTv().get() && prefs.isAsked().get())) {
            // launch the app only when autostart is enabled
            if (prefs.autostart().get()) {
                Intent it = new Intent(context, StartActivity_.class);
                // A receiver context has no task of its own, so NEW_TASK is needed to start the
                // activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(it);
            }

        }
    }
}
