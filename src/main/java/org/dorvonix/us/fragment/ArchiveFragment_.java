package org.dorvonix.us.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

/**
 * Subclass that binds views, arguments, preferences and the saved sub-mode into the annotated
 * base fragment. Callers create it with new and setArguments.
 */
public final class ArchiveFragment_
    extends ArchiveFragment
{

    private View contentView_;

    /**
     * Runs before super.onCreate so the base class already sees prefs, arguments and the restored
     * sub-mode.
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
        mSwipeLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));
        mArchiveListView = ((ListView) findViewById(R.id.lv_archive));
        mTitleTextView = ((TextView) findViewById(R.id.tv_title));
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fr_archive, container, false);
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
            // A missing or wrongly typed argument leaves its field at the default; a null mode is
            // read as OLD by onAfterViews.
            if (args_.containsKey("arg_channel")) {
                try {
                    mChannel = args_.getParcelable("arg_channel");
                } catch (ClassCastException e) {
                    Log.e("ArchiveFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("arg_mode")) {
                try {
                    mMode = ((Mode) args_.getSerializable("arg_mode"));
                } catch (ClassCastException e) {
                    Log.e("ArchiveFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key must match the one read in restoreSavedInstanceState_.
        bundle.putSerializable("mSubMode", mSubMode);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mSubMode = ((Mode) savedInstanceState.getSerializable("mSubMode"));
    }

}
