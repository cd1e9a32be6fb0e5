/*
 * Extends TvActivity by filling in its fields and wiring its behaviour. Before the parent's
 * onCreate runs, it creates the preferences object and restores two saved values. Any
 * setContentView call then looks up every view field, attaches four click listeners and calls
 * onAfterViews. refreshProgress and askParentalPassword are re-routed through a Handler, so the
 * parent's code runs later as a queued message, and runtime exceptions there are logged rather
 * than thrown. mArchiveProgress and mWasPlaying go out to the instance-state Bundle and come back
 * from it. The nested builder creates Intents that open this class.
 */
package org.dorvonix.us.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.model.Channel;

public final class TvActivity_
    extends TvActivity
{

    /**
     * With no argument, a Handler binds to the Looper of the thread that constructs the activity,
     * so posted runnables run on that thread.
     */
    private Handler handler_ = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that mPrefs and the restored fields are already set when
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Inflating here triggers afterSetContentView_ through the override below, so the view
        // fields and onAfterViews are handled only after the parent's onCreate has finished.
        setContentView(R.layout.ac_tv);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(this);
        // On a first launch the bundle is null and both fields keep their defaults.
        restoreSavedInstanceState_(savedInstanceState);
    }

    private void afterSetContentView_() {
        // findViewById returns null for an id missing from the current layout, and a cast throws
        // ClassCastException if the view has a different type.
        mNameTextView = ((TextView) findViewById(R.id.tv_name));
        mAppLogoImageView = ((ImageView) findViewById(R.id.iv_app_logo));
        mNameNextTextView = ((TextView) findViewById(R.id.tv_name_next));
        mPlayerContentGroup = ((ViewGroup) findViewById(R.id.vg_player_content));
        mTuningTextView = ((TextView) findViewById(R.id.tv_tuning));
        mSmallDateTextView = ((TextView) findViewById(R.id.tv_small_date));
        mTimeToTextView = ((TextView) findViewById(R.id.tv_to));
        mTuningGroup = ((ViewGroup) findViewById(R.id.vg_tuning));
        mDescriptionScroll = ((ViewGroup) findViewById(R.id.sv_description));
        mTopClockGroup = ((ViewGroup) findViewById(R.id.vg_top_panel_clock));
        mDescriptionName = ((TextView) findViewById(R.id.tv_description_name));
        mDarkOverlayGroup = ((ViewGroup) findViewById(R.id.vg_dark_overlay));
        mMenuButton = ((ImageButton) findViewById(R.id.ib_menu));
        mChannelLogo = ((ImageView) findViewById(R.id.iv_logo));
        mFavoriteHintTextView = ((TextView) findViewById(R.id.tv_favorites_info));
        mSeekHintTextView = ((TextView) findViewById(R.id.tv_seek_info));
        mResizeButton = ((ImageButton) findViewById(R.id.ib_resize));
        mPlayPauseButton = ((ImageButton) findViewById(R.id.ib_play_pause));
        mDurationTextView = ((TextView) findViewById(R.id.tv_duration));
        mTimeToNextTextView = ((TextView) findViewById(R.id.tv_to_next));
        mPlayerInfoGroup = ((ViewGroup) findViewById(R.id.vg_controls_data));
        mVideoView = ((VideoView) findViewById(R.id.vv_content));
        mDescriptionTouch = findViewById(R.id.iv_description_touch);
        mTimeFromTextView = ((TextView) findViewById(R.id.tv_from));
        mDashNextTextView = ((TextView) findViewById(R.id.tv_dash_next));
        mTimeFromNextTextView = ((TextView) findViewById(R.id.tv_from_next));
        mTimeSeek = ((SeekBar) findViewById(R.id.sb_time));
        mDescriptionTime = ((TextView) findViewById(R.id.tv_description_time));
        mDescriptionImage = ((ImageView) findViewById(R.id.iv_description_icon));
        mDashTextView = ((TextView) findViewById(R.id.tv_dash));
        mFavoritesButton = ((ImageButton) findViewById(R.id.ib_favorites));
        mSettingsRequiredView = findViewById(R.id.tv_settings_required);
        mPlayerWrapperGroup = ((ViewGroup) findViewById(R.id.vg_player_wrapper));
        mDescriptionGroup = ((ViewGroup) findViewById(R.id.vg_description));
        mLargeControlsGroup = ((ViewGroup) findViewById(R.id.vg_controls_large));
        mDescriptionText = ((TextView) findViewById(R.id.tv_description_text));
        mPlayerTextsGroup = ((ViewGroup) findViewById(R.id.vg_controls_texts));
        mTopPanelGroup = ((ViewGroup) findViewById(R.id.vg_top_panel));
        mSmallClockTextView = ((TextView) findViewById(R.id.tv_small_clock));
        mPlayerContentGroupParent = ((ViewGroup) findViewById(R.id.vg_player_content_parent));
        {
            View view = findViewById(R.id.iv_description_touch);
            // A listener is attached only when the view exists, so a layout without this id gets
            // no click handling instead of a crash.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        onDescriptionTouchClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_favorites);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        onFavoritesClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_resize);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        onResizeClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.ib_menu);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        onMenuClicked();
                    }

                }
                );
            }
        }
        // Called last, so onAfterViews sees every field assigned and every listener attached; a
        // later setContentView call repeats the lookups and calls it again.
        onAfterViews();
    }

    /**
     * Each of the three overloads runs afterSetContentView_ after the parent inflates, so the
     * fields are refreshed however the content is set.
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only below ECLAIR and only to the first, non-repeated back press, which it
        // routes to onBackPressed; the event still goes on to the parent.
        if ((SdkVersionHelper.getSdkInt() < Build.VERSION_CODES.ECLAIR)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Usage example: TvActivity_.intent(context).flags(f).start().
     */
    public static TvActivity_ .IntentBuilder_ intent(Context context) {
        return new TvActivity_ .IntentBuilder_(context);
    }

    public void refreshProgress() {
        // post queues the work and returns at once, so callers never wait for the parent's
        // refreshProgress.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    // The qualified super call runs the parent's version directly; calling
                    // refreshProgress() here would hit this override and post again without end.
                    TvActivity_.super.refreshProgress();
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught; an Error still propagates out of the
                    // Handler.
                    Log.e("TvActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * item is final so the runnable can capture it for the deferred call.
     */
    public void askParentalPassword(final Channel item) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    TvActivity_.super.askParentalPassword(item);
                } catch (RuntimeException e) {
                    Log.e("TvActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read in restoreSavedInstanceState_.
        bundle.putInt("mArchiveProgress", mArchiveProgress);
        bundle.putBoolean("mWasPlaying", mWasPlaying);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // When a key is absent, getInt returns 0 and getBoolean returns false.
            mArchiveProgress = savedInstanceState.getInt("mArchiveProgress");
            mWasPlaying = savedInstanceState.getBoolean("mWasPlaying");
        }
    }

    /**
     * Holds the Context and one Intent aimed at TvActivity_, so each call changes the same Intent.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, TvActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set earlier instead of adding to them.
         */
        public TvActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // The request code is used only when the context is an Activity; otherwise the
            // activity starts plainly and no result is delivered.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
