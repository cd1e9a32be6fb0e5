package org.dorvonix.us.activity;

import android.app.Activity;
import android.os.Bundle;

import com.googlecode.androidannotations.annotations.EActivity;

import org.dorvonix.us.fragment.StartFragment_;

/**
 * Launcher screen. It has no layout of its own: StartFragment shows the splash and the terms, then
 * hands over to MainActivity or TvActivity.
 */
@EActivity
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second splash.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StartFragment_())
                    .commit();
        }
    }
}
