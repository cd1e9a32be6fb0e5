package org.dorvonix.us.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

public final class MainActivity_
    extends MainActivity
{

    /**
     * Prefs and saved state are set before super.onCreate. The layout is set only after it,
     * because MainActivity.onCreate requests the action bar overlay, which must precede any
     * content.
     */
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * The phone layout has only the main container, so the tablet-only fields stay null there;
     * MainActivity tells a phone by the null mRightContainer. onAfterViews runs last.
     */
    private void afterSetContentView_() {
        mLeftContainer = ((ViewGroup) findViewById(R.id.container));
        mRightContainer = ((ViewGroup) findViewById(R.id.container_right));
        mTopContainer = ((ViewGroup) findViewById(R.id.container_top));
        mAllContainers = ((ViewGroup) findViewById(R.id.vg_all_containers));
        mBgImageView = ((ImageView) findViewById(R.id.iv_bg));
        mDescriptionPortTextView = ((TextView) findViewById(R.id.tv_description_port));
        mPlayerContent = ((ViewGroup) findViewById(R.id.vg_player_content));
        onAfterViews();
    }

    /**
     * Each overload calls super first, so findViewById in afterSetContentView_ sees the new
     * hierarchy.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    /**
     * Only the archive-opened flag survives recreation; the key is the field name, as read in
     * restoreSavedInstanceState_.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("mIsArchiveOpened", mIsArchiveOpened);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            mIsArchiveOpened = savedInstanceState.getBoolean("mIsArchiveOpened");
        }
    }

}
