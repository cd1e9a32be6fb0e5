package org.dorvonix.us.fragment.tv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Subclass that binds the channel grid with its ticker and scroll views, the touch-mode argument
 * and the prefs into TvChannelsFragment.
 */
public final class TvChannelsFragment_
    extends TvChannelsFragment
{

    private View contentView_;

    /**
     * Runs before super.onCreate so the base class already sees prefs and the touch flag.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(getActivity());
        injectFragmentArguments_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        mChannelsListView = ((GridView) findViewById(R.id.gv_channels));
        mTickerTextView = ((TextView) findViewById(R.id.tv_name_ticker));
        mPageTitle = ((TextView) findViewById(R.id.tv_channels_page_title));
        mPaginationTextView = ((TextView) findViewById(R.id.tv_pagination));
        mScrollerView = findViewById(R.id.v_scroll);
        mScrollerTrackView = findViewById(R.id.v_scroll_track);
        // Last: it sets up the grid, the ticker and the scroll thumb, so all must be bound.
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fr_tv_channels, container, false);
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
            // A missing or wrongly typed "is_touch" leaves mIsTouch false, i.e. paged D-pad mode.
            if (args_.containsKey("is_touch")) {
                try {
                    mIsTouch = args_.getBoolean("is_touch");
                } catch (ClassCastException e) {
                    Log.e("TvChannelsFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

}
