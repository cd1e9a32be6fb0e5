package org.dorvonix.us.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Framework (not support) fragment subclass that creates the prefs, inflates the splash layout and
 * delays the hand-off so the splash stays visible.
 */
public final class StartFragment_
    extends StartFragment
{

    private View contentView_;
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mPrefs must exist before onAfterViews reads it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class supplies no view, so the splash layout is inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fr_start, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        mSplashImageView = ((ImageView) findViewById(R.id.iv_splash));
        // Last, because it may call proceed() at once and reads the splash view.
        onAfterViews();
    }

    /**
     * Returns null until onCreateView has run.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void proceed() {
        // Keeps the splash on screen for 2 s before the next activity starts.
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    StartFragment_.super.proceed();
                } catch (RuntimeException e) {
                    Log.e("StartFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 2000L);
    }

}
