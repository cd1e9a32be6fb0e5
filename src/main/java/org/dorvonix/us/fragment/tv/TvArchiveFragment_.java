/*
 * Subclass of TvArchiveFragment that fills its annotated fields. In onCreate it loads the
 * preferences, reads the "is_touch" argument and restores saved state, all before the parent's
 * onCreate runs. onViewCreated binds the grid, ticker, scroller, loading bar, pagination and title
 * views and then calls onAfterViews, so those fields are set before that method uses them.
 * delayedScroll and refreshArchiveAdapter are deferred through a Handler, and instances come from
 * builder().
 */
package org.dorvonix.us.fragment.tv;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

public final class TvArchiveFragment_
    extends TvArchiveFragment
{

    private View contentView_;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, and the
     * deferred calls run on that thread.
     */
    private Handler handler_ = new Handler();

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
        mArchiveListView = ((GridView) findViewById(R.id.gv_archive));
        mTickerTextView = ((TextView) findViewById(R.id.tv_name_ticker));
        mScrollerView = findViewById(R.id.v_scroll);
        mLoadingBar = ((ProgressBar) findViewById(R.id.pb_loading));
        mPaginationTextView = ((TextView) findViewById(R.id.tv_pagination));
        mScrollerTrackView = findViewById(R.id.v_scroll_track);
        mPageTitle = ((TextView) findViewById(R.id.tv_archive_page_title));
        mPageIcon = ((ImageView) findViewById(R.id.iv_archive_page_icon));
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent supplies no view, fr_tv_archive is inflated without attaching it to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fr_tv_archive, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    /**
     * Looks only inside this fragment's own root view, so it returns null for any id until
     * onCreateView has stored contentView_.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing key leaves mIsTouch at its current value, false unless the field has
            // another initialiser.
            if (args_.containsKey("is_touch")) {
                try {
                    mIsTouch = args_.getBoolean("is_touch");
                } catch (ClassCastException e) {
                    Log.e("TvArchiveFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void delayedScroll() {
        // Each call queues its own run 100 ms later; calls are not merged. A RuntimeException
        // thrown by the parent's code is logged and dropped instead of reaching the Looper.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    TvArchiveFragment_.super.delayedScroll();
                } catch (RuntimeException e) {
                    Log.e("TvArchiveFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }, 100);
    }

    @Override
    public void refreshArchiveAdapter() {
        // Same deferral as delayedScroll, but with a 500 ms delay.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    TvArchiveFragment_.super.refreshArchiveAdapter();
                } catch (RuntimeException e) {
                    Log.e("TvArchiveFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys here must match those read in restoreSavedInstanceState_.
        bundle.putLong("mChannelTime", mChannelTime);
        bundle.putString("mChannelId", mChannelId);
        bundle.putInt("mProgramPosition", mProgramPosition);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start there is no bundle and the fields keep their defaults. In a bundle
        // without these keys, Bundle returns 0, null and 0.
        if (savedInstanceState == null) {
            return;
        }
        mChannelTime = savedInstanceState.getLong("mChannelTime");
        mChannelId = savedInstanceState.getString("mChannelId");
        mProgramPosition = savedInstanceState.getInt("mProgramPosition");
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        /**
         * The constructor is private, so the builder comes only from builder(), and build() always
         * yields this subclass.
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public TvArchiveFragment build() {
            TvArchiveFragment_ fragment_ = new TvArchiveFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ mIsTouch(boolean mIsTouch) {
            // Stored under "is_touch", the key read back in injectFragmentArguments_.
            args_.putBoolean("is_touch", mIsTouch);
            return this;
        }

    }

}
