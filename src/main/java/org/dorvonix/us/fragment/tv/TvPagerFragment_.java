package org.dorvonix.us.fragment.tv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Subclass that binds the pager's views, side-button clicks, the closing-mode argument, the prefs
 * and the current page index into TvPagerFragment.
 */
public final class TvPagerFragment_
    extends TvPagerFragment
{

    private View contentView_;

    /**
     * Runs before super.onCreate, which sets mPageIndex to 1 only on a fresh start, so a restored
     * index survives.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(getActivity());
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        mListsPager = ((ViewGroup) findViewById(R.id.vg_lists));
        mPreviousButton = ((Button) findViewById(R.id.bt_previous));
        mNextButton = ((Button) findViewById(R.id.bt_next));
        mAllGroup = ((ViewGroup) findViewById(R.id.vg_all));
        mTimeGroup = ((ViewGroup) findViewById(R.id.vg_top_panel_clock));
        // Despite its vg_ id this view is an ImageView in fr_tv_pager.
        mLogoImageView = ((ImageView) findViewById(R.id.vg_top_panel_logo));
        mTimeTextView = ((TextView) findViewById(R.id.tv_small_clock));
        mDateTextView = ((TextView) findViewById(R.id.tv_small_date));
        {
            View view = findViewById(R.id.bt_previous);
            // A layout without the button gets no listener and no exception.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        previousButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        nextButtonClicked();
                    }

                }
                );
            }
        }
        // Last: it opens the first page and sizes the side buttons, so fields and listeners must
        // be in place.
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fr_tv_pager, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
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

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // The key keeps the odd "shouldCLose" spelling that TvActivity also writes.
            if (args_.containsKey("shouldCLose")) {
                try {
                    mShouldClose = args_.getBoolean("shouldCLose");
                } catch (ClassCastException e) {
                    Log.e("TvPagerFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key must match the one read in restoreSavedInstanceState_.
        bundle.putInt("mPageIndex", mPageIndex);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mPageIndex = savedInstanceState.getInt("mPageIndex");
    }

}
