package org.dorvonix.us.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.idunnololz.widgets.AnimatedExpandableListView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Subclass that binds the list views, preferences and saved list state into the annotated base
 * fragment.
 */
public final class ChannelListFragment_
    extends ChannelListFragment
{

    private View contentView_;

    /**
     * Runs before super.onCreate so the base class already sees prefs and the restored list state.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        mChannelsListView = ((AnimatedExpandableListView) findViewById(R.id.lv_channels));
        mSwipeLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false: the fragment manager adds the view to the container itself.
            contentView_ = inflater.inflate(R.layout.fr_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The instance is retained, so this runs again for each new view, rebinding the fields to
        // it.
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read in restoreSavedInstanceState_.
        bundle.putParcelable("mState", mState);
        bundle.putInt("mScrollY", mScrollY);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mState = savedInstanceState.getParcelable("mState");
        mScrollY = savedInstanceState.getInt("mScrollY");
    }

}
