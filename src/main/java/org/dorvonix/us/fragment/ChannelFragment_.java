/*
 * Binds ChannelFragment to its layout and to the arguments its caller supplies, and routes view
 * clicks and progress refreshes to base-class methods. onCreate first builds the prefs object and
 * copies the known argument keys into base fields, then lets the base class run. The framework
 * then calls onCreateView, which keeps the base view or inflates fr_channel into contentView_, and
 * then onViewCreated, which looks up each view field, attaches click listeners and ends with
 * onAfterViews. contentView_ is the state these steps share, since every lookup searches only
 * inside it. Calls to refreshProgress are deferred through a Handler to the thread that created
 * the fragment.
 */
package org.dorvonix.us.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.view.VerticalSeekBar;

/**
 * Subclass that binds views, click handlers, arguments and preferences into the annotated base
 * fragment, and moves refreshProgress onto the main thread. Callers create it with new and
 * setArguments.
 */
public final class ChannelFragment_
    extends ChannelFragment
{

    /**
     * Set in onCreateView. findViewById searches only this view, never the activity, so any lookup
     * made before onCreateView runs, or when no view was made, returns null.
     */
    private View contentView_;
    /**
     * Created with the fragment on the main thread, so refreshProgress, which the base class calls
     * from its executor threads, runs there.
     */
    private Handler handler_ = new Handler();

    /**
     * Runs before super.onCreate so the base class already sees prefs and arguments.
     */
    private void init_(Bundle savedInstanceState) {
        // onCreate comes after the fragment is attached, so getActivity() gives the host activity
        // as the context for the prefs.
        mPrefs = new OTTPPrefs_(getActivity());
        // The framework keeps the arguments bundle across recreation, so a recreated fragment gets
        // the same argument values again here.
        injectFragmentArguments_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If super.onCreate ran first, the base class would see mPrefs as null and every argument
        // field still at its default.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * On a tablet the player, its large controls and the tuning overlay are not in fr_channel, so
     * those fields stay null here and onAfterViews takes them from the activity.
     */
    private void afterSetContentView_() {
        // Each lookup searches contentView_ only. An id absent from the inflated layout yields
        // null without an error, while a view of an unexpected class under a known id would throw
        // ClassCastException at its cast.
        mTabsGroup = ((ViewGroup) findViewById(R.id.vg_tabs));
        mPlayerContentGroup = ((ViewGroup) findViewById(R.id.vg_player_content));
        mRootGroup = ((ViewGroup) findViewById(R.id.vg_root));
        mPlayerContentGroupParent = ((ViewGroup) findViewById(R.id.vg_player_content_parent));
        mPlayerWrapperGroup = ((ViewGroup) findViewById(R.id.vg_player_wrapper));
        mSmallControlsGroup = ((ViewGroup) findViewById(R.id.vg_controls_small));
        mLargeControlsGroup = ((ViewGroup) findViewById(R.id.vg_controls_large));
        mSeekerTextView = ((TextView) findViewById(R.id.tv_seeker));
        mTimeSeek2 = ((SeekBar) findViewById(R.id.sb_time2));
        mTimeSeek1 = ((SeekBar) findViewById(R.id.sb_time));
        mTitleTextView = ((TextView) findViewById(R.id.tv_title));
        mPhoneButtonsGroup = ((ViewGroup) findViewById(R.id.vg_phone_buttons));
        mTuningGroup = ((ViewGroup) findViewById(R.id.vg_tuning));
        mTuningTextView = ((TextView) findViewById(R.id.tv_tuning));
        mNameTextView1 = ((TextView) findViewById(R.id.tv_name1));
        mNameTextView2 = ((TextView) findViewById(R.id.tv_name2));
        mTimeFromTextView1 = ((TextView) findViewById(R.id.tv_from));
        mTimeFromTextView2 = ((TextView) findViewById(R.id.tv_from2));
        mDurationTextView2 = ((TextView) findViewById(R.id.tv_duration2));
        mDurationTextView1 = ((TextView) findViewById(R.id.tv_duration));
        mDateTextView1 = ((TextView) findViewById(R.id.tv_date));
        mDateTextView2 = ((TextView) findViewById(R.id.tv_date2));
        mTimeToTextView2 = ((TextView) findViewById(R.id.tv_to2));
        mTimeToTextView1 = ((TextView) findViewById(R.id.tv_to));
        mVideoView = ((VideoView) findViewById(R.id.vv_content));
        mProgramPortButton = ((Button) findViewById(R.id.bt_program_port));
        mBackPortButton = ((Button) findViewById(R.id.bt_back_port));
        mArchivePortButton = ((Button) findViewById(R.id.bt_archive_port));
        mProgramPhoneButton = ((Button) findViewById(R.id.bt_program_phone));
        mArchivePhoneButton = ((Button) findViewById(R.id.bt_archive_phone));
        mTabletDescriptionTextView = ((TextView) findViewById(R.id.tv_description_tablet));
        mPlayPauseButton2 = ((ImageButton) findViewById(R.id.ib_play_pause2));
        mPlayPauseButton1 = ((ImageButton) findViewById(R.id.ib_play_pause));
        mSizeButton2 = ((ImageButton) findViewById(R.id.ib_size2));
        mSizeButton1 = ((ImageButton) findViewById(R.id.ib_size));
        mArchiveListView = ((ListView) findViewById(R.id.lv_archive));
        mVolumeImage = ((ImageView) findViewById(R.id.iv_volume));
        mBrightnessImage = ((ImageView) findViewById(R.id.iv_brightness));
        // The cast needs the layout to declare VerticalSeekBar, or a subclass of it, under
        // sb_volume and sb_brightness.
        mVolumeSeekbar = ((VerticalSeekBar) findViewById(R.id.sb_volume));
        mBrightnessSeekbar = ((VerticalSeekBar) findViewById(R.id.sb_brightness));
        mSwipeLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));
        {
            // Each anonymous listener keeps a reference to this fragment and calls a base-class
            // handler on the main thread when the view is clicked.
            View view = findViewById(R.id.ib_play_pause);
            // Phone and tablet layouts differ in their buttons; a view missing from the one in use
            // just gets no listener.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // This handler takes no argument, while onPlayPause2ButtonClicked below
                        // receives the clicked view.
                        onPlayPauseButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_size);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onSizeButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_size2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The clicked view is passed on, so the base handler gets the button that
                        // fired.
                        onSize2ButtonClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_play_pause2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onPlayPause2ButtonClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_back_port);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onBackPort();
                    }

                }
                );
            }
        }
        {
            // Portrait and phone variants of the archive and program buttons have separate
            // handlers; whichever ids exist in the inflated layout get listeners, and both
            // variants do if both are present.
            View view = findViewById(R.id.bt_archive_port);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onArchivePort();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_archive_phone);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onArchivePhone();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_program_port);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onProgramPort();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_program_phone);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onProgramPhone();
                    }

                }
                );
            }
        }
        {
            // setOnClickListener also makes a view clickable, so the title TextView responds to
            // taps without any attribute in the layout.
            View view = findViewById(R.id.tv_title);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onTitleClicked();
                    }

                }
                );
            }
        }
        // Last, once every field and listener is in place.
        onAfterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view wins when there is one; fr_channel is inflated only when the base returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager itself adds the returned view to
            // the container.
            contentView_ = inflater.inflate(R.layout.fr_channel, container, false);
        }
        // The same view is both stored for findViewById and handed to the framework, so lookups
        // and the screen use one hierarchy.
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated and again each time the fragment's view is
        // recreated, so fields and listeners are rebound to the current hierarchy each time rather
        // than left pointing at a discarded one.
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
        // getArguments() is null when setArguments was never called; every field then keeps its
        // base-class default.
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing or wrongly typed argument leaves its field at the default, so the -1, -2
            // and -100 markers of the base class hold unless a caller sets them. Fields annotated
            // without a key are read under their own name.
            if (args_.containsKey("arg_name")) {
                try {
                    // The key arg_name fills mArchive. Keys and field names differ here, so
                    // callers must use these exact strings.
                    mArchive = args_.getParcelable("arg_name");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("arg_index")) {
                try {
                    mArchiveIndex = args_.getInt("arg_index");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("arg_channel")) {
                try {
                    mChannel = args_.getParcelable("arg_channel");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("arg_full")) {
                try {
                    // Under arg_full, the boolean goes into mIsFullscreen.
                    mIsFullscreen = args_.getBoolean("arg_full");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("mBrightness")) {
                try {
                    mBrightness = args_.getInt("mBrightness");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("mVolume")) {
                try {
                    mVolume = args_.getInt("mVolume");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("arg_orientation")) {
                try {
                    mOriginalOrientation = args_.getInt("arg_orientation");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("arg_orientation2")) {
                try {
                    // The key arg_orientation2 is read into mWasFullscreen as an int.
                    mWasFullscreen = args_.getInt("arg_orientation2");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("mOriginalBrightnessMode")) {
                try {
                    mOriginalBrightnessMode = args_.getInt("mOriginalBrightnessMode");
                } catch (ClassCastException e) {
                    Log.e("ChannelFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    /**
     * Each call posts its own Runnable, so several calls in quick succession queue several
     * refreshes, which run in posting order on the handler's looper.
     */
    @Override
    public void refreshProgress() {
        // The base method touches views, so it is posted to the main thread; a RuntimeException is
        // logged and swallowed so it does not crash the looper.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // ChannelFragment_.super names the base implementation; calling
                    // refreshProgress() here instead would post again and never reach the base
                    // code.
                    ChannelFragment_.super.refreshProgress();
                } catch (RuntimeException e) {
                    Log.e("ChannelFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
