/*
 * Full-screen TV playback screen that plays a live channel, a recorded archive program, or a
 * timeshifted copy of the program now on air, and lays program info, a seek bar, a clock and a
 * channel list over the video. Every playback start goes through openStream. It builds the stream
 * URI from the shared mChannel and mArchive fields, starts the VideoView and, once the player is
 * prepared, starts a one-second loop (startRefreshing then refreshProgress) that moves the seek
 * bar, hides idle controls and switches programs when one ends. Remote keys, touch clicks and
 * fragment callbacks all work on a few shared flags (mControlsShown, mDescriptionShown,
 * mCurrentName, mIsSeeking) and on the fragments tagged "mf_tag" (channel list), "dlg_tag"
 * (settings) and "help_tag". Selected category, channel and archive indexes live in the
 * application object and are read and advanced from here.
 */
package org.dorvonix.us.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.fragment.tv.HelpDialogFragment;
import org.dorvonix.us.fragment.tv.HelpDialogFragment_;
import org.dorvonix.us.fragment.tv.TvArchiveFragment;
import org.dorvonix.us.fragment.tv.TvPagerFragment;
import org.dorvonix.us.fragment.tv.TvPagerFragment_;
import org.dorvonix.us.fragment.tv.TvSettingsFragment;
import org.dorvonix.us.fragment.tv.TvSettingsFragment_;
import org.dorvonix.us.listener.CategorySelector;
import org.dorvonix.us.listener.ChannelSelector;
import org.dorvonix.us.listener.ChannelSelectorCallback;
import org.dorvonix.us.listener.SettingsDialogCaller;
import org.dorvonix.us.listener.TimeListener;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.FavoritesService;
import org.dorvonix.us.utils.PlaylistService;
import org.dorvonix.us.utils.TVFontSizeUtils;
import org.dorvonix.us.utils.Utils;
import org.dorvonix.us.utils.VideoUtils;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.ac_tv)
public class TvActivity extends FragmentActivity implements SettingsDialogCaller, ChannelSelectorCallback, CategorySelector, ChannelSelector {

	/**
	 * Upper bound of the stored volume, used as the base of the logarithmic volume curve in the
	 * onPrepared listener.
	 */
	private static final int MAX_VOLUME = 100;

	/**
	 * Shared by the small clock, the program start and end labels and the description time; both
	 * formats follow the device locale as it was when the class loaded.
	 */
	public static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm", Locale.getDefault());
	public static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
	/**
	 * Used only to delay the fade-out of the favorites hint by two seconds after it has faded in.
	 */
	private static final Handler mHandler = new Handler();

	@Pref protected OTTPPrefs_ mPrefs;

	@ViewById(R.id.vv_content) protected VideoView mVideoView;
	@ViewById(R.id.vg_top_panel) protected ViewGroup mTopPanelGroup;
	@ViewById(R.id.iv_logo) protected ImageView mChannelLogo;

	@ViewById(R.id.tv_tuning) protected TextView mTuningTextView;
	@ViewById(R.id.vg_tuning) protected ViewGroup mTuningGroup;

	@ViewById(R.id.vg_top_panel_clock) protected ViewGroup mTopClockGroup;
	@ViewById(R.id.tv_small_clock) protected TextView mSmallClockTextView;
	@ViewById(R.id.tv_small_date) protected TextView mSmallDateTextView;

	/**
	 * Loader options for the channel logo and the description image; built in onCreate, so they
	 * must not be used before then.
	 */
	private DisplayImageOptions options;
	private DisplayMetrics mMetrics = new DisplayMetrics();

	@ViewById(R.id.tv_duration) protected TextView mDurationTextView;
	@ViewById(R.id.tv_from) protected TextView mTimeFromTextView;
	@ViewById(R.id.tv_from_next) protected TextView mTimeFromNextTextView;
	@ViewById(R.id.tv_dash) protected TextView mDashTextView;
	@ViewById(R.id.tv_dash_next) protected TextView mDashNextTextView;
	@ViewById(R.id.tv_to) protected TextView mTimeToTextView;
	@ViewById(R.id.tv_to_next) protected TextView mTimeToNextTextView;
	@ViewById(R.id.tv_name) protected TextView mNameTextView;
	@ViewById(R.id.tv_name_next) protected TextView mNameNextTextView;
	@ViewById(R.id.sb_time) protected SeekBar mTimeSeek;
	@ViewById(R.id.iv_app_logo) protected ImageView mAppLogoImageView;

	@ViewById(R.id.iv_description_icon) protected ImageView mDescriptionImage;
	@ViewById(R.id.tv_description_name) protected TextView mDescriptionName;
	@ViewById(R.id.tv_description_time) protected TextView mDescriptionTime;
	@ViewById(R.id.tv_description_text) protected TextView mDescriptionText;
	@ViewById(R.id.sv_description) protected ViewGroup mDescriptionScroll;

	@ViewById(R.id.tv_seek_info) protected TextView mSeekHintTextView;
	@ViewById(R.id.iv_description_touch) protected View mDescriptionTouch;
	@ViewById(R.id.vg_dark_overlay) protected ViewGroup mDarkOverlayGroup;

	@ViewById(R.id.vg_player_content) protected ViewGroup mPlayerContentGroup;
	@ViewById(R.id.vg_player_content_parent) protected ViewGroup mPlayerContentGroupParent;
	@ViewById(R.id.vg_player_wrapper) protected ViewGroup mPlayerWrapperGroup;
	@ViewById(R.id.vg_controls_large) protected ViewGroup mLargeControlsGroup;
	@ViewById(R.id.tv_favorites_info) protected TextView mFavoriteHintTextView;

	/**
	 * Holds the settings fragment created by the last showSettingsDialog call; lookups elsewhere
	 * go through the "dlg_tag" tag instead.
	 */
	private TvSettingsFragment_ mSettingsFragment;

	@ViewById(R.id.ib_play_pause) protected ImageButton mPlayPauseButton;
	@ViewById(R.id.ib_menu) protected ImageButton mMenuButton;
	@ViewById(R.id.ib_resize) protected ImageButton mResizeButton;
	@ViewById(R.id.vg_description) protected ViewGroup mDescriptionGroup;

	@ViewById(R.id.ib_favorites) protected ImageButton mFavoritesButton;
	@ViewById(R.id.vg_controls_data) protected ViewGroup mPlayerInfoGroup;
	@ViewById(R.id.vg_controls_texts) protected ViewGroup mPlayerTextsGroup;

	@ViewById(R.id.tv_settings_required) protected View mSettingsRequiredView;

	/**
	 * The MediaPlayer handed over by the VideoView's prepared callback; it stays null until the
	 * first stream is prepared, and startRefreshing does nothing while it is null.
	 */
	private MediaPlayer mPlayer;
	private Channel mChannel = null;
	private Channel mChannelNextProgram = null;
	private ArchiveEntry mArchive = null;
	@InstanceState protected int mArchiveProgress;
	/**
	 * Whether the video was playing when the activity paused; onResume restarts playback only when
	 * this is true.
	 */
	@InstanceState protected boolean mWasPlaying;
	/**
	 * True while the bottom control panel is on screen; flipped by setFullControlsPanelVisibility
	 * and read by nearly every key handler to decide what a key means.
	 */
	private boolean mControlsShown = false;
	private boolean mDescriptionShown = false;
	/**
	 * Wall-clock milliseconds of the last user action; refreshProgress hides the controls once ten
	 * seconds have passed since this time.
	 */
	private long mLastUserAction = 0;
	/**
	 * EPG client, created only in refreshCurrentChannel, so loadNextProgramInfo does nothing until
	 * the first live program has run out.
	 */
	private OTTPService mServiceEPG;
	private int mFocusedColor;
	/**
	 * Runs the delayed refreshProgress calls; startRefreshing replaces it with a new executor each
	 * time it is called.
	 */
	private ScheduledExecutorService mScheduledExecutorService;
	private ScheduledFuture<?> mScheduledFuture;
	protected int mVolume;
	/**
	 * Height of the top panel in pixels; the top panel and the clock are hidden by moving them up
	 * by exactly this amount.
	 */
	private float mTopPanelHeight;
	private boolean mIsSeeking;
	/**
	 * Becomes true after the first on or off broadcast arrives. From then on onPause no longer
	 * stops playback, and onResume resumes the old stream instead of reopening it.
	 */
	private boolean mHasHdmiCallbacks;
	/**
	 * Seconds subtracted from the archive progress; -1 means not yet computed. refreshProgress
	 * computes it once, as the player position when that exceeds the duration, and otherwise as 0.
	 */
	private int mCurrentPositionCorrelation = -1;
	/**
	 * Set after one correct parental password, so later adult channels open without asking until
	 * resetParentalAccess clears it.
	 */
	private boolean mParentalAsked;
	/**
	 * Positive button of the password dialog; the text watcher enables it only when the typed text
	 * matches the stored password.
	 */
	private Button mPasswordPositiveButton;
	private static IntentFilter mIntentFilter;
	static {
		// Time tick, time change and time zone change actions for mTimeChangedReceiver; it is
		// registered with this filter in onCreate.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	}

	private Runnable mHideTuningRunnable = new Runnable() {
		@Override
		public void run() {
			// Fades the tuning group to transparent over 300 ms without changing its visibility.
			ObjectAnimator.ofFloat(mTuningGroup, "alpha", 0f).setDuration(300).start();
		}
	};

	/**
	 * Writes the hint label that follows the seek thumb. It compares the position chosen on the
	 * bar with the point where the seek started (timeshifted program) or with the player's real
	 * position (recorded program).
	 */
	private void fillHintLabel() {
		if (mArchive != null) {

			try {
				// Timeshift branch: the values are epoch seconds, namely the program start plus
				// the seek start offset, and the program start plus the bar position.
				if (mArchive.isCurrent()) {
					long progress = (mArchive.getTimeFrom() + mTimeshiftSeek);
					long nowprogress = (mArchive.getTimeFrom() + mTimeSeek.getProgress());
					long diff = progress - nowprogress;
					// If the chosen point is within a minute of the wall clock, the label reads
					// live. For example, with a start of 46000, a bar at 3950 and a clock at
					// 50000: 46000 + 3950 + 60 = 50010 > 50000.
					if ((60 + nowprogress) > (System.currentTimeMillis() / 1000)) {
						mSeekHintTextView.setText(R.string.live);
					} else if (Math.abs(diff) <= 60) {
						mSeekHintTextView.setText(R.string.live_zero);
					} else if (Math.abs(diff) > 60) {

						if(Math.abs(diff) < 60) {
							mSeekHintTextView.setText(R.string.live_zero);
						} else if (diff <= 0) {
							mSeekHintTextView.setText("+" + Utils.timeFormattedWithSeconds(Math.abs(diff)));
						} else if (diff > 0) {
							mSeekHintTextView.setText("-" + Utils.timeFormattedWithSeconds(Math.abs(diff)));
						}
						// Records the chosen offset from the program start; openStream later puts
						// it into the timeshift URL. For example, a seek from 1200 back to 900
						// gives diff 300, a "-" label, and a seek end of 900.
						mTimeshiftSeekEnd = nowprogress - mArchive.getTimeFrom();
					} else {
						mSeekHintTextView.setText(R.string.live);
					}
				} else {
					// Recorded branch: the bar is in seconds and the player position in
					// milliseconds; the program start cancels out, leaving a difference in
					// seconds. For example, a player at 600000 and a bar at 480 give diff 120 and
					// a "-" label; a bar at 720 gives -120 and a "+" label.
					int progress = mTimeSeek.getProgress() * 1000;
					int currentProgress = mPlayer.getCurrentPosition();

					long currentProgressDate = mArchive.getTimeFrom() + currentProgress;
					long playingAt = mArchive.getTimeFrom() + progress;
					long diff = (currentProgressDate - playingAt) / 1000;

					if (Math.abs(diff) < 60) {
						mSeekHintTextView.setText(R.string.live_zero);
					} else if (diff <= 0) {
						mSeekHintTextView.setText("+" + Utils.timeFormattedWithSeconds(0 - diff));
					} else if (diff > 0) {
						mSeekHintTextView.setText("-" + Utils.timeFormattedWithSeconds(diff));
					}
				}
			} catch (IllegalStateException ise) {
				// The player throws IllegalStateException when queried in a bad state; the label
				// then simply keeps its old text.
				ise.printStackTrace();
			}
		}
	}

	/**
	 * Drag path of seeking on the touch screen. The remote path goes through the seek bar's key
	 * listener, startSeeking, seekProgress and the Enter branch of onKeyDown, which keep the same
	 * fields.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Clearing mCurrentName ends the seek preview; handlers treat a null value as "not
			// seeking".
			if (mCurrentName != null) {
				mCurrentName = null;
			}
			mDurationTextView.setText(getString(R.string.remaining) + " "
					+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
			try {
				if (mArchive != null && mArchive.isCurrent()) {
					// A zero seek end means no jump was recorded, so the stream keeps playing, the
					// start mark is cleared and the refresh loop restarts. Otherwise reopening the
					// stream rebuilds the timeshift URL from the new offset.
					if (mTimeshiftSeekEnd == 0) {
						mTimeshiftSeek = 0;
						mIsSeeking = false;
						startRefreshing(1);
					} else {
						openStream();
					}
				} else {
					// Recorded program: the bar is in seconds, so it is multiplied by 1000 for the
					// player's millisecond seek.
					mPlayer.seekTo(seekBar.getProgress() * 1000);
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}

			// While a seek is in progress the bar stays disabled until onSeekComplete or onPrepared
			// enables it again, so a second seek cannot begin before this one ends.
			mTimeSeek.setEnabled(!mIsSeeking);

			mSeekHintTextView.animate().alpha(0).setDuration(300).start();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// mIsSeeking keeps refreshProgress from moving the bar under the finger, and
			// stopRefreshing halts the loop altogether until a seek completes.
			mIsSeeking = true;
			mSeekHintTextView.animate().alpha(1).setDuration(300).start();
			stopRefreshing();

			// Saving the current name marks the preview as active; any non-null value is what the
			// other handlers check.
			mCurrentName = mNameTextView.getText().toString();

			mDurationTextView.setText(getString(R.string.remaining) + " "
					+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
			if (mArchive != null && mArchive.isCurrent()) {
				// Remembers the starting offset so fillHintLabel can measure how far the drag has
				// moved.
				mTimeshiftSeek = mTimeSeek.getProgress();
				mSeekHintTextView.setText(R.string.live_zero);
			} else {
				mSeekHintTextView.setText(R.string.live_zero);
			}

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (seekBar.getMax() > 0) {
					// Places the hint over the thumb. For example, with a track 1000 px wide, 20
					// px left padding and progress 900 of 3600, the hint goes to 20 + 1000 * 900 /
					// 3600 = 270.
					int width = mTimeSeek.getWidth() - mTimeSeek.getPaddingLeft() - mTimeSeek.getPaddingRight();
					int thumbPos = mTimeSeek.getPaddingLeft() + width * progress / seekBar.getMax();
					mSeekHintTextView.setTranslationX(thumbPos);
				}
				fillHintLabel();

				if (mCurrentName != null) {
					mDurationTextView.setText(getString(R.string.remaining) + " "
							+ Channel.getDurationString(seekBar.getMax() - seekBar.getProgress()));
				}
			} else if (fromUser && mTimeSeek.hasFocus()) {
				if (mCurrentName == null) {
					mTimeSeek.clearFocus();
					mPlayPauseButton.requestFocus();
				}
			}
		}
	};
	/**
	 * Handles the on and off broadcasts registered in onResume. The on action reopens the current
	 * channel's stream, and any other action stops playback.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast here switches onPause and onResume over to pause-and-resume mode, as
			// described at mHasHdmiCallbacks.
			mHasHdmiCallbacks = true;
			if (mVideoView != null) {
				try {
					if ("org.dorvonix.ru.broadcast.on".equals(intent.getAction())) {
						if (mChannel != null) {
							openStream();
						}
					} else {
						mVideoView.stopPlayback();
					}
				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both placeholders are the channel image, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.im_channel_placeholder)
				.showImageForEmptyUri(R.drawable.im_channel_placeholder).cacheInMemory(true)
				.cacheOnDisk(true).build();

		mHasHdmiCallbacks = false;
		// Registered here and unregistered in onDestroy, so the clock keeps updating while the
		// activity is paused.
		registerReceiver(mTimeChangedReceiver, mIntentFilter);
		// Screen height from these metrics is used to push the description panel off screen.
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// The stored volume is only applied in onPrepared, and only on one device model.
		mVolume = mPrefs.nexusVolume().get();
	}


	@AfterViews
	protected void onAfterViews() {
		// On TV devices the TV and asked flags are forced to true.
		if (OTTPApp_.get().isAndroidTv()) {
			mPrefs.isTv().put(true);
			mPrefs.isAsked().put(true);
		}
		findViewById(R.id.container).setVisibility(View.VISIBLE);
		// processing needed margins
		mTopPanelHeight = TVFontSizeUtils.getInstance().topPanelHeight();
		// Sizes the top panel to the computed height and then moves it up by the same amount, so
		// it starts fully hidden.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) mTopPanelHeight);
		mTopPanelGroup.setLayoutParams(layoutParams);
		mTopPanelGroup.setTranslationY(0 - mTopPanelHeight);

		// With the clock on, its background fades in; otherwise the clock group is moved up out of
		// view with the top panel.
		if (mPrefs.clockEnabled().get()) {
			showClockBackground();
		} else {
			mTopClockGroup.setTranslationY(0 - mTopPanelHeight);
			hideClockBackground();
		}

		// The control panel has a fixed height from TVFontSizeUtils and sits at the bottom edge;
		// later hide and show animations move it by this same height.
		layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, TVFontSizeUtils.getInstance().videoPanelHeight());
		layoutParams.gravity = Gravity.BOTTOM;
		mLargeControlsGroup.setLayoutParams(layoutParams);

		Date date = new Date();
		mSmallClockTextView.setText(SDF_TIME.format(date));
		mSmallDateTextView.setText(SDF_DATE.format(date));

		// Toggles the video, keeping the button's selected state equal to "playing"; it also
		// counts as user activity for the auto-hide timer.
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (mVideoView != null) {
						if (TvActivity.this.mVideoView.isPlaying()) {
							mPlayPauseButton.setSelected(false);
							TvActivity.this.mVideoView.pause();
						} else {
							mPlayPauseButton.setSelected(true);
							TvActivity.this.mVideoView.start();
						}
						mLastUserAction = System.currentTimeMillis();
					}
				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				}
			}
		});

		// The player area stays hidden until openStream first shows it.
		mPlayerContentGroup.setVisibility(View.GONE);
		mPlayerContentGroup.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A tap on the video toggles the controls only when the channel list is not
				// showing.
				Fragment fr = getSupportFragmentManager().findFragmentByTag("mf_tag");
				if (fr == null) {
					setFullControlsPanelVisibility(!mControlsShown);
				}
			}
		});
		mPlayerContentGroupParent.setVisibility(View.GONE);
		// The flag is set to true first so that the hide call below runs its animation branch and
		// moves the panel off screen.
		mControlsShown = true;
		setFullControlsPanelVisibility(false);

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mSeekHintTextView.getLayoutParams();
		// Keeps the seek hint just above the control panel, one base margin higher.
		flp.bottomMargin = (int) (TVFontSizeUtils.getInstance().videoPanelHeight() + TVFontSizeUtils.getInstance().baseMargin());

		updateColorsForScheme(mPrefs.scheme().get());

		mDescriptionShown = false;
		// Moving the description down by 1.2 screen heights keeps it fully off screen;
		// showDescription slides it back to 0.
		mDescriptionGroup.setTranslationY(1.2f * mMetrics.heightPixels);

		// Start-up order is terms, then the tutorial when its step is 0, then playback; the
		// tutorial path starts nothing here and leaves playback to afterClosingHelp.
		if (mPrefs.termsAccepted().get()) {
			if (mPrefs.tvTutorialStep().get() == 0) {
				HelpDialogFragment_ helpDialogFragment = new HelpDialogFragment_();
				helpDialogFragment.show(getSupportFragmentManager(), "help_tag");
				mSettingsRequiredView.setVisibility(View.GONE);
			} else {
				initPlayback();
			}
		} else {
			showTermsPopup();
		}
	}

	/**
	 * Modal terms dialog. Declining stores false and closes the activity; accepting stores true
	 * and continues with the same tutorial-or-playback choice as onAfterViews.
	 */
	private void showTermsPopup() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.terms_title);
		WebView wv = new WebView(this);
		wv.loadUrl("http://terms.example/terms_and_conditions.html");
		// Links tapped in the terms page are loaded inside the same WebView.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		alert.setView(wv);
		alert.setNegativeButton(R.string.no_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				mPrefs.termsAccepted().put(false);
				finish();
			}
		});
		alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mPrefs.termsAccepted().put(true);
				if (mPrefs.tvTutorialStep().get() == 0) {
					HelpDialogFragment_ helpDialogFragment = new HelpDialogFragment_();
					helpDialogFragment.show(getSupportFragmentManager(), "help_tag");
					mSettingsRequiredView.setVisibility(View.GONE);
				} else {
					initPlayback();
				}
			}
		});
		alert.show();
	}

	/**
	 * Steps to the next or previous channel of the selected category, wrapping at both ends. For
	 * example, with 10 channels, "next" from index 9 goes to 10 and is reset to 0. It only runs
	 * for live playback (mArchive null) with valid indexes.
	 */
	private void openChannelFromCurrentCategory(boolean next) {
		if (mChannel != null && mArchive == null && OTTPApp_.get().getItems() != null
				&& OTTPApp_.get().getSelectedCategoryIndex() >= 0
				&& OTTPApp_.get().getItems().size() > OTTPApp_.get().getSelectedCategoryIndex()
				&& OTTPApp_.get().getSelectedChannelIndex() >= 0
				&& OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() > OTTPApp_.get().getSelectedChannelIndex()) {
			OTTPApp_.get().setSelectedChannelIndex(OTTPApp_.get().getSelectedChannelIndex() + (next ? 1 : -1));
			if (OTTPApp_.get().getSelectedChannelIndex() >= OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size()) {
				OTTPApp_.get().setSelectedChannelIndex(0);
			} else if (OTTPApp_.get().getSelectedChannelIndex() < 0) {
				OTTPApp_.get().setSelectedChannelIndex(OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() - 1);
			}
			Channel otherChannel = OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(OTTPApp_.get().getSelectedChannelIndex());
			// Shows a short toast with the new channel's name before opening it, because the
			// controls are hidden when this path runs.
			Toast.makeText(this, getString(R.string.opening, otherChannel.getTvgName()), Toast.LENGTH_SHORT).show();
			confirmedChannelOpen(otherChannel);
		}
	}

	/**
	 * Needs a finished first run and a playlist URL; otherwise settings open with the
	 * settings-required hint. When online, a valid archived selection resumes that archive
	 * program, and anything else opens the channel list if it is not already shown.
	 */
	private void initPlayback() {
		if (!mPrefs.firstRun().get() && !TextUtils.isEmpty(mPrefs.playlistUrl().get())) {
			FragmentManager fm = getSupportFragmentManager();
			if (OTTPApp_.get().isOnline()) {
				// Every index is bounds-checked against the shared lists, because they may be
				// stale; any failure falls through to the channel list.
				if (OTTPApp_.get().getPlayingArchivedItems().size() > 0 && OTTPApp_.get().getPlayingArchivedItem() >= 0
						&& OTTPApp_.get().getItems().size() > 0 && OTTPApp_.get().getSelectedCategoryIndex() >= 0
						&& OTTPApp_.get().getSelectedCategoryIndex() < OTTPApp_.get().getItems().size()
						&& OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() > 0
						&& OTTPApp_.get().getSelectedChannelIndex() >= 0
						&& OTTPApp_.get().getSelectedChannelIndex() < OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size()) {
					mChannel = OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(
									OTTPApp_.get().getSelectedChannelIndex());
					mArchive = OTTPApp_.get().getPlayingArchivedItems().get(OTTPApp_.get().getPlayingArchivedItem());
					ArchiveEntry nextEntry = null;
					// The following archived program, if any, feeds the "next" labels.
					if (OTTPApp_.get().getPlayingArchivedItems().size() > (OTTPApp_.get().getPlayingArchivedItem() + 1)) {
						nextEntry = OTTPApp_.get().getPlayingArchivedItems().get(OTTPApp_.get().getPlayingArchivedItem() + 1);
					}
					openArchive(mChannel, mArchive, nextEntry);
				} else {
					Fragment fr = fm.findFragmentByTag("mf_tag");
					if (fr == null) {
						openList(true);
					}
				}
			}

		} else {
			showSettingsDialog();
			mSettingsRequiredView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts playback after the help is dismissed, but only when the tutorial step is 1.
	 */
	private void afterClosingHelp() {
		if (mPrefs.tvTutorialStep().get() == 1) {
			initPlayback();
		}
	}

	/**
	 * In touch mode a tap target stays visible while there is a description to open again.
	 */
	private void hideDescription() {
		if (mMenuButton.isInTouchMode() && !TextUtils.isEmpty(mDescriptionName.getText().toString())) {
			mDescriptionTouch.setVisibility(View.VISIBLE);
		} else {
			mDescriptionTouch.setVisibility(View.GONE);
		}

		// Slides the top panel up, drops the clock background and, with the clock off, slides the
		// clock group up too; the description then slides below the screen.
		mTopPanelGroup.animate().translationY(0 - mTopPanelHeight).setDuration(300).start();
		hideClockBackground();
		if (!mPrefs.clockEnabled().get()) {
			mTopClockGroup.animate().translationY(0 - mTopPanelHeight).setDuration(300).start();
		}
		mDescriptionGroup.animate().translationY(1.2f * mMetrics.heightPixels).setDuration(200).start();
		mDescriptionShown = false;
	}

	/**
	 * Does nothing when there is no program name. Otherwise it slides in the top panel and the
	 * description, and when the clock setting is off it also slides the clock group into view.
	 */
	private void showDescription() {
		if (!TextUtils.isEmpty(mDescriptionName.getText().toString())) {
			mDescriptionTouch.setVisibility(View.GONE);
			mTopPanelGroup.animate().translationY(0).setDuration(300).start();
			hideClockBackground();
			if (!mPrefs.clockEnabled().get()) {
				mTopClockGroup.animate().translationY(0).setDuration(300).start();
			}
			mDescriptionGroup.animate().translationY(0).setDuration(200).start();
			mDescriptionShown = true;
		}
	}

	/**
	 * Channel switching happens on key up. Left and right change the channel only when no
	 * settings, no list and no controls are showing; a break falls through to return true, which
	 * consumes the key.
	 */
	@Override public boolean onKeyUp(int keycode, KeyEvent e) {
		FragmentManager fm = getSupportFragmentManager();

		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyUp(keycode, e);
			}

			Fragment fr = fm.findFragmentByTag("mf_tag");
			if (fr instanceof TvPagerFragment_) {
				break;
			}

			if (fr == null) {
				if (!mControlsShown) {
					mLastUserAction = System.currentTimeMillis();
					openChannelFromCurrentCategory(true);
					break;
				}
			}
			// With controls or a non-pager fragment showing, the key goes on to normal handling so
			// focus can move between controls.
			return super.onKeyUp(keycode, e);
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyUp(keycode, e);
			}

			fr = fm.findFragmentByTag("mf_tag");
			if (fr instanceof TvPagerFragment_) {
				break;
			}

			if (fr == null) {
				if (!mControlsShown) {
					mLastUserAction = System.currentTimeMillis();
					openChannelFromCurrentCategory(false);
					break;
				}
			}
			return super.onKeyUp(keycode, e);
		default:
			return super.onKeyUp(keycode, e);
		}

		return true;
	}

	/**
	 * Key routing for the remote. The settings fragment gets its keys through super, the list
	 * fragment gets left and right as page moves, and on the bare player the keys cycle between
	 * hidden controls, the control panel and the description.
	 */
	@Override public boolean onKeyDown(int keycode, KeyEvent e) {
		FragmentManager fm = getSupportFragmentManager();
		switch (keycode) {
		// go up
		case KeyEvent.KEYCODE_DPAD_UP:
			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyDown(keycode, e);
			}

			// Up with nothing shown opens the controls and focuses the menu button. With controls
			// shown on live TV, or with the seek bar focused during an archive, up switches to the
			// description.
			if (fm.findFragmentByTag("mf_tag") == null) {
				if (!mControlsShown && !mDescriptionShown) {
					setFullControlsPanelVisibility(true);
					mMenuButton.requestFocusFromTouch();
					return true;
				}
				
				if (mControlsShown && !mDescriptionShown) {
					if (mArchive == null || mTimeSeek.hasFocus()) {
						setFullControlsPanelVisibility(false);
						showDescription();
						return true;
					} else {
						// During an archive with focus elsewhere on the panel, returning false
						// leaves the key unhandled here.
						return false;
					}
				}

				return true;
			}

			break;
		// go down
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyDown(keycode, e);
			}

			// if fragment is not displayed
			if (fm.findFragmentByTag("mf_tag") == null) {
				if (mControlsShown) {
					mLastUserAction = System.currentTimeMillis();

				}
				// Down cancels an unfinished seek preview without applying it, and restarts the
				// refresh loop so the bar jumps back to the real position.
				if (mCurrentName != null) {
					mDurationTextView.setText(getString(R.string.remaining) + " "
							+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
					mCurrentName = null;
					mIsSeeking = false;
					mTimeSeek.setSelected(false);
					mSeekHintTextView.animate().alpha(0).setDuration(300).start();
					startRefreshing(1);
				}

				// Down from the description returns to the control panel.
				if (mDescriptionShown) {
					hideDescription();
					setFullControlsPanelVisibility(true);
					return true;
				}

				if (mControlsShown) {
					// With the seek bar focused the key is left unhandled here; otherwise the
					// panel is hidden.
					if (mTimeSeek.hasFocus()) {
						return false;
					} else {
						setFullControlsPanelVisibility(false);
						return true;
					}
				}
			}

			break;
		// go left
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyDown(keycode, e);
			}

			Fragment fr = fm.findFragmentByTag("mf_tag");
			// With the list showing, left and right page it; on Android TV, right with the list's
			// settings button focused is left unhandled.
			if (fr instanceof TvPagerFragment_) {
				((TvPagerFragment_)fr).goLeft();
				return true;
			}

			// Left and right on the player only count as activity for the auto-hide timer; channel
			// switching is done in onKeyUp.
			if (fr != null || mControlsShown) {
				if (mControlsShown) {
					mLastUserAction = System.currentTimeMillis();
				}
				break;
			}
			break;
		// go right
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyDown(keycode, e);
			}

			fr = fm.findFragmentByTag("mf_tag");
			if (fr instanceof TvPagerFragment_) {
				if (OTTPApp_.get().isAndroidTv() && ((TvPagerFragment_) fr).isSettingsButtonFocused()) {
					return false;
				}
				((TvPagerFragment_)fr).goRight();
				return true;
			}

			if (fr != null || mControlsShown) {
				if (mControlsShown) {
					mLastUserAction = System.currentTimeMillis();
				}
				break;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:

			if (fm.findFragmentByTag("dlg_tag") instanceof TvSettingsFragment) {
				return super.onKeyDown(keycode, e);
			}

			// Enter on the focused seek bar commits the preview. The bar's own key listener
			// returns false once a preview is running, so the key arrives here.
			if (mTimeSeek.hasFocus()) {
				mLastUserAction = System.currentTimeMillis();
				mTimeSeek.setEnabled(true);
				mTimeSeek.setSelected(false);
				if (mCurrentName != null) {
					mDurationTextView.setText(getString(R.string.remaining) + " "
							+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
					try {
						// A timeshifted program reopens the stream at the chosen offset unless the
						// bar is at 0, which only clears the seek end; a recorded program seeks
						// the player.
						if (mArchive != null && mArchive.isCurrent()) {
							mTimeshiftSeek = mTimeSeek.getProgress();
							if (mTimeshiftSeek == 0) {
								mTimeshiftSeekEnd = 0;
							} else {
								mTimeSeek.setEnabled(false);
								openStream();
							}
						} else {
							try {
								mPlayer.seekTo(mTimeSeek.getProgress() * 1000);
								mTimeSeek.setEnabled(false);
							} catch (IllegalStateException ise) {
								ise.printStackTrace();
							}
						}
					} catch (IllegalStateException ise) {
						ise.printStackTrace();
					}

					mSeekHintTextView.animate().alpha(0).setDuration(300).start();
				}
				return true;
			}

			// On the bare player, Enter closes the description if it is open; otherwise it hides
			// the controls and opens the channel list, or settings if no playlist is set up yet.
			if (fm.findFragmentByTag("mf_tag") == null) {
				if (mDescriptionShown) {
					hideDescription();
					return true;
				}

				setFullControlsPanelVisibility(false);

				if (!mPrefs.firstRun().get() && !TextUtils.isEmpty(mPrefs.playlistUrl().get())) {
					openList(false);
				} else {
					showSettingsDialog();
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// Menu drops any seek preview, restarts the refresh loop and opens settings.
			if (mCurrentName != null) {
				mDurationTextView.setText(getString(R.string.remaining) + " "
						+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
				mCurrentName = null;
				startRefreshing(1);
			}
			setFullControlsPanelVisibility(false);
			onSettingsClicked();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// Reuses the on-screen button's handler so the button state stays in step with
			// playback.
			mPlayPauseButton.callOnClick();
			return true;
		}
		return super.onKeyDown(keycode, e);
	}

	/**
	 * Shows settings dialog.
	 */
	public void onSettingsClicked() {
		// Hides the dark overlay before adding the settings fragment.
		mDarkOverlayGroup.setVisibility(View.GONE);

		showSettingsDialog();
	}

	/**
	 * Adds the settings fragment over whatever is in the container instead of replacing it, with a
	 * back stack entry; commitAllowingStateLoss lets this run even after the state has been saved.
	 */
	public void showSettingsDialog() {
		FragmentManager fm = getSupportFragmentManager();
		mSettingsFragment = new TvSettingsFragment_();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.container, mSettingsFragment, "dlg_tag");
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Closes settings only when the fragment reports it can leave. A stored playlist URL removes
	 * the settings-required hint and, on the first run, opens the list once before clearing the
	 * first-run flag.
	 */
	@Override public void dialogClosed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fr = fm.findFragmentByTag("dlg_tag");
		if (fr instanceof TvSettingsFragment_) {
			if (((TvSettingsFragment_) fr).canLeave()) {
				getSupportFragmentManager().popBackStackImmediate();

				if (!TextUtils.isEmpty(mPrefs.playlistUrl().get())) {

					mSettingsRequiredView.setVisibility(View.GONE);

					if (mPrefs.firstRun().get()) {
						openList(true);
					}

					mPrefs.firstRun().put(false);

				}

				fr = fm.findFragmentByTag("mf_tag");

				if (fr != null) {
					// The list fragment sits under the settings fragment, so it is told directly
					// to resume and can pick up changed settings.
					fr.onResume();
				}
			}
		}
	}

	/**
	 * Dismisses the help only if the fragment under the "dlg_tag" tag is a help dialog.
	 */
	@Override public void helpClosed() {
		Fragment fr = getSupportFragmentManager().findFragmentByTag("dlg_tag");
		if (fr != null) {
			if (fr instanceof HelpDialogFragment_) {
				((HelpDialogFragment_) fr).dismiss();
			}
		}
	}

	@Override public void selected(Channel item, boolean isArchive) {
	}

	/**
	 * Replaces the container with the channel pager tagged "mf_tag", only if none is showing. The
	 * flag is passed to the fragment as its argument and, when true, also shows the dark overlay.
	 */
	private void openList(boolean shouldClose) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fr = fm.findFragmentByTag("mf_tag");
		if (fr == null) {
			if (shouldClose) {
				mDarkOverlayGroup.setVisibility(View.VISIBLE);
			}
			TvPagerFragment_ f = new TvPagerFragment_();
			Bundle args = new Bundle();
			args.putBoolean(TvPagerFragment.ARG_SHOULD_CLOSE, shouldClose);
			f.setArguments(args);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.container, f, "mf_tag");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
			// Running the transaction at once means later findFragmentByTag calls in the same
			// event see the list.
			fm.executePendingTransactions();
		}
	}

	/**
	 * Switches to live playback of the given channel. It clears all archive and timeshift state,
	 * including the shared archived list and index, so the completion and refresh code cannot
	 * advance into archived programs.
	 */
	private void confirmedChannelOpen(Channel channel) {
		mChannel = channel;
		mArchive = null;
		OTTPApp_.get().getPlayingArchivedItems().clear();
		OTTPApp_.get().setPlayingArchivedItem(-1);
		mChannelNextProgram = null;
		mTimeshiftSeek = 0;
		mTimeshiftCurrent = 0;
		mTimeshiftSeekEnd = 0;

		// Saving the last channel is wrapped so a failure there cannot stop playback from
		// starting.
		try {
			mPrefs.lastChannel().put(mChannel.getTvgId());
			mPrefs.lastCategory().put(mChannel.getGroupTitle());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		openStream();

		FragmentManager fm = getSupportFragmentManager();
		TvPagerFragment_ frList = (TvPagerFragment_) fm.findFragmentByTag("mf_tag");

		// Picking a channel closes the list, by popping its back stack entry, and removes the
		// overlay.
		if (frList != null) {
			fm.popBackStackImmediate();

			mDarkOverlayGroup.setVisibility(View.GONE);
		}

	}

	@UiThread
	protected void askParentalPassword(final Channel item) {
		LinearLayout editFields = new LinearLayout(this);
		editFields.setOrientation(LinearLayout.VERTICAL);
		editFields.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		EditText passwordEditText = new EditText(this);

		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.general_double_padding);
		lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.general_double_padding);

		passwordEditText.setLayoutParams(lp);
		// The watcher below enables OK only on an exact match, so the dialog's OK handler does not
		// need to check the password again.
		passwordEditText.addTextChangedListener(mPasswordInputTextWatcher);

		editFields.addView(passwordEditText);
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.blocked).setMessage(R.string.enter_password)
				.setView(editFields).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						confirmedChannelOpen(item);
						mParentalAsked = true;
					}
				}).setNegativeButton(R.string.cancel, null).create();

		alertDialog.show();
		// AlertDialog creates its buttons when shown, so the button is fetched after show() and
		// starts disabled.
		mPasswordPositiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		mPasswordPositiveButton.setEnabled(false);
	}

	private TextWatcher mPasswordInputTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Compares the whole text with the stored password on every edit; any mismatch
			// disables OK again.
			if (s.toString().equals(mPrefs.parentalPassword().get())) {
				mPasswordPositiveButton.setEnabled(true);
			} else {
				mPasswordPositiveButton.setEnabled(false);
			}
		}
	};

	/**
	 * Asks for the parental password only for channels whose adult flag is "1", when parental
	 * control is on and not already passed in this session.
	 */
	@Override public void open(Channel item) {
		if ("1".equals(item.getTvgAdult()) && mPrefs.parentalEnabled().get() && !mParentalAsked) {
			askParentalPassword(item);
		} else {
			confirmedChannelOpen(item);
		}
	}

	/**
	 * Makes the next adult channel ask for the password again.
	 */
	public void resetParentalAccess() {
		mParentalAsked = false;
	}

	/**
	 * Opening channel, that will be played in archive
	 *
	 * @param item channel to play
	 * @param entry archived channel program
	 * @param nextEntry next archived program
	 */
	public void openArchive(Channel item, ArchiveEntry entry, ArchiveEntry nextEntry) {
		// Like confirmedChannelOpen but for an archive entry. It resets the timeshift offsets,
		// turns the optional next entry into a Channel used only for the "next" labels, saves the
		// last channel and closes the list.
		mArchive = entry;
		mChannel = item;
		mTimeshiftSeek = 0;
		mTimeshiftCurrent = 0;
		mTimeshiftSeekEnd = 0;
		mChannelNextProgram = null;
		if (nextEntry != null) {
			mChannelNextProgram = new Channel();
			mChannelNextProgram.setProgramName(nextEntry.getName());
			mChannelNextProgram.setTimeFrom(nextEntry.getTimeFrom());
			mChannelNextProgram.setTimeTo(nextEntry.getTimeTo());
		}
		mPrefs.lastChannel().put(mChannel.getTvgId());
		mPrefs.lastCategory().put(mChannel.getGroupTitle());

		openStream();

		FragmentManager fm = getSupportFragmentManager();
		TvPagerFragment_ frList = (TvPagerFragment_) fm.findFragmentByTag("mf_tag");

		if (frList != null) {
			fm.popBackStackImmediate();

			mDarkOverlayGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Back acts on the topmost layer: it hides the keyboard, cancels a seek preview and hides
	 * controls, leaves automatic settings or closes settings, dismisses help, asks before leaving
	 * when nothing is stacked, and otherwise pops the back stack.
	 */
	@Override public void onBackPressed() {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		FragmentManager fm = getSupportFragmentManager();

		if (mControlsShown) {
			// Same preview cancel as Down in onKeyDown: restore the remaining time, clear the seek
			// state and restart the refresh loop.
			if (mCurrentName != null) {
				mDurationTextView.setText(getString(R.string.remaining) + " "
						+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
				mCurrentName = null;
				mIsSeeking = false;
				mTimeSeek.setSelected(false);
				mSeekHintTextView.animate().alpha(0).setDuration(300).start();
				startRefreshing(1);
			}
			setFullControlsPanelVisibility(false);
		} else {
			Fragment fr = fm.findFragmentByTag("dlg_tag");

			if (fr instanceof TvSettingsFragment_) {

				if (((TvSettingsFragment) fr).isAutoSettings()) {
					((TvSettingsFragment) fr).exitFromAutoSettings();
				} else {
					dialogClosed();

					mDarkOverlayGroup.setVisibility(View.GONE);
				}

			} else {
				fr = fm.findFragmentByTag("help_tag");

				if (fr instanceof HelpDialogFragment) {
					((HelpDialogFragment) fr).dismissAllowingStateLoss();
					// Closing help through back may start playback, as the help close path does.
					afterClosingHelp();
				} else {
					if (fm.getBackStackEntryCount() == 0) {
						// With an empty back stack, back asks for confirmation and only then runs
						// the default back action.
						new AlertDialog.Builder(this).setTitle(R.string.are_you_sure)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										TvActivity.super.onBackPressed();
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
					} else {
						// Scheme and clock settings are applied again before the pop, since
						// settings shown from the stack can change them.
						updateColorsForScheme(mPrefs.scheme().get());
						if (mPrefs.clockEnabled().get()) {
							mTopClockGroup.setTranslationY(0);
							showClockBackground();
						} else {
							mTopClockGroup.setTranslationY(0 - mTopPanelHeight);
							hideClockBackground();
						}
						super.onBackPressed();
					}
				}
			}
		}
	}

	/**
	 * Runs the clock background transition forward and tags the group true, so hideClockBackground
	 * knows there is a transition to reverse.
	 */
	private void showClockBackground() {
		((TransitionDrawable)mTopClockGroup.getBackground()).startTransition(300);
		mTopClockGroup.setTag(true);
	}

	private void hideClockBackground() {
		TransitionDrawable transition = (TransitionDrawable) mTopClockGroup.getBackground();
		// Reverses only when the tag says the forward transition ran, so repeated hides do not
		// flip the drawable back to its shown state.
		if (mTopClockGroup.getTag() instanceof Boolean) {
			transition.reverseTransition(300);
			mTopClockGroup.setTag(null);
		}
	}

	/**
	 * Updates colors and sizes of the playback controls
	 * @param scheme used color scheme
	 */
	private void updateColorsForScheme(int scheme) {
		// Schemes 1 to 7 select their own logo, accent color, progress and thumb drawables and
		// button selectors; 0 and any unknown value use the default set.
		switch (scheme) {
			case 1:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme2);

				mFocusedColor = getResources().getColor(R.color.cherryColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress2));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector2);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector2);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector2);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector2);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector2_tv));
				break;
			case 2:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme3);

				mFocusedColor = getResources().getColor(R.color.blueColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress3));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector3);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector3);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector3);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector3);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector3_tv));
				break;
			case 3:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme4);

				mFocusedColor = getResources().getColor(R.color.redColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress4));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector4);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector4);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector4);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector4);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector4_tv));
				break;
			case 4:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme5);

				mFocusedColor = getResources().getColor(R.color.yellowColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress5));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector5);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector5);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector5);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector5);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector5_tv));
				break;
			case 5:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme6);

				mFocusedColor = getResources().getColor(R.color.orangeColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress6));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector6);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector6);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector6);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector6);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector6_tv));
				break;
			case 6:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme7);

				mFocusedColor = getResources().getColor(R.color.purpleColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress7));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector7);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector7);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector7);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector7);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector7_tv));
				break;
			case 7:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme8);

				mFocusedColor = getResources().getColor(R.color.paleRedColor);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress8));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector8);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector8);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector8);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector8);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector8_tv));
				break;

			case 0:
			default:
				mAppLogoImageView.setImageResource(R.drawable.im_logo_scheme1);

				mFocusedColor = getResources().getColor(R.color.green_text_color);

				mTimeSeek.setProgressDrawable(getResources().getDrawable(R.drawable.tv_progress));
				mMenuButton.setImageResource(R.drawable.ic_tv_panel_menu_selector);
				mPlayPauseButton.setImageResource(R.drawable.ic_tv_panel_play_selector);
				mResizeButton.setImageResource(R.drawable.ic_tv_panel_mode_selector);
				mFavoritesButton.setImageResource(R.drawable.ic_tv_panel_star_selector);

				mTimeSeek.setThumb(getResources().getDrawable(R.drawable.thumb_selector_tv));
				break;
		}

		// The accent color goes to the current program's times and name, not to the next program's
		// labels.
		mTimeFromTextView.setTextColor(mFocusedColor);
		mDashTextView.setTextColor(mFocusedColor);
		mTimeToTextView.setTextColor(mFocusedColor);
		mNameTextView.setTextColor(mFocusedColor);


		// Text sizes, and the sizes of the buttons, seek bar and description image, all come from
		// TVFontSizeUtils. Buttons are square at the channel row height h, the description image
		// is 3h wide and 1.5h high, and the seek bar has 0.2h of side padding.
		mDurationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mTimeFromTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mDashTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mTimeToTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

		mTimeFromNextTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mDashNextTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mTimeToNextTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mNameNextTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

		mSmallClockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
		mSmallDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().tinyFontSize(0));
		mDescriptionName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize() * 1.5f);
		mDescriptionTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
		mDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());
		((LinearLayout.LayoutParams)mDescriptionImage.getLayoutParams()).height = (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 1.5);
		((LinearLayout.LayoutParams)mDescriptionImage.getLayoutParams()).width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 3;
		TVFontSizeUtils.getInstance().adjustAppLogoSize(mAppLogoImageView);
		TVFontSizeUtils.getInstance().adjustClockSize(mTopClockGroup);
		mTimeSeek.setPadding((int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 0.2f), 0, (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 0.2f), 0);
		((LinearLayout.LayoutParams)mTimeSeek.getLayoutParams()).leftMargin = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
		((LinearLayout.LayoutParams)mTimeSeek.getLayoutParams()).rightMargin = ((LinearLayout.LayoutParams)mTimeSeek.getLayoutParams()).leftMargin;
		((LinearLayout.LayoutParams)mTimeSeek.getLayoutParams()).topMargin = 0 - (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 0.1f);
		((LinearLayout.LayoutParams)mPlayerInfoGroup.getLayoutParams()).leftMargin = (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 0.8f);
		((LinearLayout.LayoutParams)mPlayerInfoGroup.getLayoutParams()).rightMargin = ((LinearLayout.LayoutParams)mPlayerInfoGroup.getLayoutParams()).leftMargin;
		((LinearLayout.LayoutParams)mPlayerInfoGroup.getLayoutParams()).topMargin = 0 - (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 0.3f);
		((LinearLayout.LayoutParams)mPlayerTextsGroup.getLayoutParams()).leftMargin = TVFontSizeUtils.getInstance().baseMargin();

		((LinearLayout.LayoutParams)mPlayPauseButton.getLayoutParams()).height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
		((LinearLayout.LayoutParams)mPlayPauseButton.getLayoutParams()).width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);

		((LinearLayout.LayoutParams)mMenuButton.getLayoutParams()).height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
		((LinearLayout.LayoutParams)mMenuButton.getLayoutParams()).width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);

		((LinearLayout.LayoutParams)mResizeButton.getLayoutParams()).height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
		((LinearLayout.LayoutParams)mResizeButton.getLayoutParams()).width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);

		((LinearLayout.LayoutParams)mFavoritesButton.getLayoutParams()).height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
		((LinearLayout.LayoutParams)mFavoritesButton.getLayoutParams()).width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
	}

	/**
	 * Opens stream
	 */
	private void openStream() {
		// Shows the player area, disables play/pause until the player is prepared, and loads the
		// channel logo from the logo URL prefix plus the channel's logo path.
		mDarkOverlayGroup.setVisibility(View.GONE);
		mPlayerContentGroup.setVisibility(View.VISIBLE);
		mPlayerContentGroupParent.setVisibility(View.VISIBLE);
		mPlayPauseButton.setEnabled(false);

		ImageLoader.getInstance().displayImage(mPrefs.urlLogo().get() + mChannel.getTvgLogo(), mChannelLogo, options);

		Uri vidUri;

		// Uses the channel's stored resize mode; any value other than the two checked stays aspect
		// fill. The mode is passed to switchVideoMode through the VideoView tag.
		VideoUtils.ResizeMode mode = VideoUtils.ResizeMode.ASPECT_FILL;
		String channelMode = OTTPApp_.get().getModeForChannel(mChannel.getTvgId());
		if (channelMode.equals(VideoUtils.ResizeMode.ASPECT_FILL.value)) {
			mode = VideoUtils.ResizeMode.ASPECT_FILL;
		} else if (channelMode.equals(VideoUtils.ResizeMode.FIT_TO_SCREEN.value)) {
			mode = VideoUtils.ResizeMode.FIT_TO_SCREEN;
		}
		mVideoView.setTag(mode.value);
		VideoUtils.switchVideoMode(mVideoView);
		if (mArchive == null) {
			// Live URI: the channel URL with each {KEY} replaced by the stored key.
			vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get()));
		} else {
			mSeekHintTextView.setText(getString(R.string.live_zero));
			mSeekHintTextView.setVisibility(View.VISIBLE);
			mSeekHintTextView.setAlpha(0);
			// Timeshift: mTimeshiftCurrent is the time since the program began, so the timeshift
			// parameter works out to the program start plus the seek end. For example, a start of
			// 1000 and a seek end of 600 give timeshift=1600 whatever the current time is.
			if (mArchive.isCurrent()) {
				long timenow = System.currentTimeMillis() / 1000;
				mTimeshiftCurrent = timenow - mArchive.getTimeFrom();
				vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get())
						+ String.format(Locale.ENGLISH, "?timeshift=%d&timenow=%d",
								timenow - mTimeshiftCurrent + mTimeshiftSeekEnd, timenow));
			} else {
				// Recorded program: the whole program window is requested by its start and end
				// times in epoch seconds.
				vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get())
						+ String.format(Locale.ENGLISH, "?archive=%d&archive_end=%d", mArchive.getTimeFrom(), mArchive.getTimeTo()));
			}
		}

		// The favorites button shows whether the channel is saved as a favorite.
		if (FavoritesService.getInstance().isFavorite(mChannel)) {
			mFavoritesButton.setSelected(true);
		} else {
			mFavoritesButton.setSelected(false);
		}

		// A player in a bad state can throw here; the error is only logged and start() is still
		// called.
		try {
			mVideoView.setVideoURI(vidUri);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}

		mVideoView.start();

		if (mArchive != null && OTTPApp_.get().getPlayingArchivedItem() >= -1) {
			// When a timeshifted program finishes, playback drops to live. A recorded one moves on
			// to the next archived item if there is one; if an index is out of range, it also
			// drops to live.
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						if (mArchive != null && mArchive.isCurrent()) {
							mArchive = null;
							openStream();
						} else {
							if (OTTPApp_.get().getPlayingArchivedItems() != null && OTTPApp_.get().getPlayingArchivedItems().size() > (OTTPApp_.get().getPlayingArchivedItem() + 1)) {
								OTTPApp_.get().setPlayingArchivedItem(OTTPApp_.get().getPlayingArchivedItem() + 1);
								mArchive = OTTPApp_.get().getPlayingArchivedItems().get(OTTPApp_.get().getPlayingArchivedItem());
								mChannelNextProgram = null;
								ArchiveEntry nextEntry = TvArchiveFragment.getNextEntry(OTTPApp_.get().getPlayingArchivedItems(),
										OTTPApp_.get().getPlayingArchivedItem());
								if (nextEntry != null) {
									mChannelNextProgram = new Channel();
									mChannelNextProgram.setProgramName(nextEntry.getName());
									mChannelNextProgram.setTimeFrom(nextEntry.getTimeFrom());
									mChannelNextProgram.setTimeTo(nextEntry.getTimeTo());
								}
								openStream();
							}

						}
					} catch (IndexOutOfBoundsException ex) {
						mArchive = null;
						openStream();
					}
				}
			});

		}

		// Runs once the stream is ready: it stores the MediaPlayer, re-enables the seek and play
		// controls, sets the bar range, counts the start as user activity and starts the refresh
		// loop.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mp) {
				mIsSeeking = false;
				mTimeSeek.setSelected(false);
				if (mArchive != null) {
					mTimeSeek.setEnabled(true);
					mCurrentName = null;
				}
				mPlayer = mp;
				// Applies a logarithmic volume curve on one device model. For example, a stored
				// volume of 90 gives 1 - log(10)/log(100) = 0.5 on both channels.
				if (Build.MODEL.equals("Nexus Player")) {
					// Formula:  vol = 1 - (log(MAX_VOLUME - vol)/log(MAX_VOLUME))
					float log1 = (float) (Math.log(MAX_VOLUME - mVolume) / Math.log(MAX_VOLUME));
					float currVolume = 1 - log1;
					mPlayer.setVolume(currVolume, currVolume);
				}
				// After each seek the preview is cleared and the refresh loop restarts;
				// stopRefreshing had halted it when seeking began.
				mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						mIsSeeking = false;
						if (mArchive != null) {
							mTimeSeek.setEnabled(true);
						}
						mCurrentName = null;
						startRefreshing(1);
					}
				});
				mPlayPauseButton.setEnabled(true);

				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				flp.gravity = Gravity.CENTER_HORIZONTAL;
				mPlayerWrapperGroup.setLayoutParams(flp);

				// Bar range in seconds: a timeshifted program uses its scheduled length, and a
				// recorded one uses the media duration, which is in milliseconds and is divided by
				// 1000.
				if (mArchive != null) {
					if (mArchive.isCurrent()) {
						mTimeSeek.setMax((int) (mArchive.getTimeTo() - mArchive.getTimeFrom()));
					} else {
						mTimeSeek.setMax(mp.getDuration() / 1000);
					}
				}

				mLastUserAction = System.currentTimeMillis();
				mPlayPauseButton.setSelected(true);
				startRefreshing(1);
			}
		});

		if (mArchive != null) {
			mTimeSeek.setEnabled(true);

			// Remote seeking on the focused bar. The first left or right press starts a preview
			// and later presses step it by 1% each. Both actions of these keys are consumed, so
			// they never reach onKeyDown while the bar has focus.
			mTimeSeek.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (mCurrentName == null) {
									if (mTimeSeek.hasFocus()) {
										mLastUserAction = System.currentTimeMillis();
										startSeeking();
										seekProgress(1);
									}
								} else {
									seekProgress(1);
								}
							}
							return true;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (mCurrentName == null) {
									if (mTimeSeek.hasFocus()) {
										mLastUserAction = System.currentTimeMillis();
										startSeeking();
										seekProgress(-1);
									}
								} else {
									seekProgress(-1);
								}
							}
							return true;
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							mLastUserAction = System.currentTimeMillis();
							// Enter starts a preview only when none is running; otherwise it
							// returns false so onKeyDown commits the seek.
							if (mTimeSeek.hasFocus() && mCurrentName == null) {
								startSeeking();
								return true;
							}
							return false;
					}
					return false;
				}
			});

			mTimeSeek.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// Leaving the bar fades out the hint but keeps any preview state.
						mSeekHintTextView.animate().alpha(0).setDuration(300).start();
					}
				}
			});

			mTimeSeek.setOnSeekBarChangeListener(mSeekListener);
		} else {
			// The seek bar is disabled for live TV.
			mTimeSeek.setEnabled(false);
		}

		// Live TV fetches the program guide; an archive fills the labels from the entry at once.
		if (mArchive == null) {
			loadNextProgramInfo();
		} else {
			populateArchiveViews();
		}
	}

	/**
	 * Timeshift offsets in seconds. mTimeshiftSeek is the bar position when a seek began,
	 * mTimeshiftCurrent is the time from the program start to when the stream was opened, and
	 * mTimeshiftSeekEnd is the chosen offset for the next open. mCurrentName is non-null only
	 * during a seek preview.
	 */
	private long mTimeshiftSeek, mTimeshiftCurrent, mTimeshiftSeekEnd;
	private String mCurrentName;

	/**
	 * Moves the bar by 1% of its range per step, with integer division. For example, a range of
	 * 3600 moves 36 seconds per press. The bar keeps its progress inside 0 to max, and the hint
	 * and remaining time then follow the new position.
	 */
	private void seekProgress(int steps) {
		Log.d("SEEK", "seeking " + steps);

		int delta = steps * (mTimeSeek.getMax() / 100);
		mTimeSeek.setProgress(mTimeSeek.getProgress() + delta);

		if (mTimeSeek.getMax() > 0) {
			int width = mTimeSeek.getWidth() - mTimeSeek.getPaddingLeft() - mTimeSeek.getPaddingRight();
			int thumbPos = mTimeSeek.getPaddingLeft() + mTimeSeek.getProgress() * width / mTimeSeek.getMax();
			mSeekHintTextView.setTranslationX(thumbPos);
		}
		fillHintLabel();

		if (mCurrentName != null) {
			mDurationTextView.setText(getString(R.string.remaining) + " "
					+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
		}
	}

	/**
	 * Enters remote seek-preview mode: it selects the bar, stops the refresh loop, shows the hint,
	 * records the start point for a timeshifted program and saves the name that marks the preview
	 * as active.
	 */
	private void startSeeking() {
		mTimeSeek.setSelected(true);
		mIsSeeking = true;
		stopRefreshing();
		mSeekHintTextView.animate().alpha(1).setDuration(300).start();
		if (mArchive != null && mArchive.isCurrent()) {
			mTimeshiftSeek = mTimeSeek.getProgress();
		} else {
			mSeekHintTextView.setText(R.string.live_zero);
		}
		mCurrentName = mNameTextView.getText().toString();
		mDurationTextView.setText(getString(R.string.remaining) + " "
				+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));
	}

	/**
	 * Loads program description for current channel
	 */
	private void loadNextProgramInfo() {
		// Asks the EPG service for the channel's program list, takes the program whose start and
		// end strictly enclose now, copies it into mChannel and keeps the following one as the
		// next program.
		if (mChannel != null && mServiceEPG != null) {
			mServiceEPG.getArchive("channel/" + mChannel.getTvgId(), new retrofit.Callback<String>() {
				@Override public void failure(RetrofitError error) {
				}

				@Override public void success(String json, Response response) {
					List< ArchiveEntry > playlist = PlaylistService.getInstance().parseChannelArchive(json);

					for (int i = 0; i < playlist.size(); i++) {
						if (playlist.get(i).getTimeFrom() < (System.currentTimeMillis() / 1000) && playlist.get(i).getTimeTo() > (System.currentTimeMillis() / 1000)) {
							mChannel.setDescription(playlist.get(i).getDescr());
							mChannel.setTimeFrom(playlist.get(i).getTimeFrom());
							mChannel.setTimeTo(playlist.get(i).getTimeTo());
							mChannel.setProgramName(playlist.get(i).getName());
							// The group title of both entries is set to the stored last category.
							mChannel.setGroupTitle(mPrefs.lastCategory().get());
							mChannel.setTvgLogo(playlist.get(i).getImg());

							if (playlist.size() > (i + 1)) {
								mChannelNextProgram = new Channel();
								mChannelNextProgram.setDescription(playlist.get(i + 1).getDescr());
								mChannelNextProgram.setTimeFrom(playlist.get(i + 1).getTimeFrom());
								mChannelNextProgram.setTimeTo(playlist.get(i + 1).getTimeTo());
								mChannelNextProgram.setProgramName(playlist.get(i + 1).getName());
								mChannelNextProgram.setGroupTitle(mPrefs.lastCategory().get());
								mChannelNextProgram.setTvgLogo(playlist.get(i + 1).getImg());
							} else {
								mChannelNextProgram = null;
							}

							break;
						}
					}
					// The views are refreshed even when no program matched, so they then show
					// whatever mChannel already held.
					populateProgramViews();
				}
			});
		}
	}

	/**
	 * For live TV the bar is not focusable and shows time since the program start. For example, a
	 * program from 20:00 to 21:00 viewed at 20:15 gives max 3600 and progress 900, so 2700 seconds
	 * remain.
	 */
	private void populateProgramViews() {
		mTimeSeek.setFocusable(false);
		mNameTextView.setText(mChannel.getProgramName());
		mTimeFromTextView.setText(SDF_TIME.format(new Date(mChannel.getTimeFrom() * 1000)));
		mTimeToTextView.setText(SDF_TIME.format(new Date(mChannel.getTimeTo() * 1000)));
		mTimeSeek.setMax((int) (mChannel.getTimeTo() - mChannel.getTimeFrom()));
		mTimeSeek.setProgress((int) ((System.currentTimeMillis() / 1000) - mChannel.getTimeFrom()));
		mDurationTextView.setText(getString(R.string.remaining) + " "
				+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));

		if (mChannelNextProgram != null) {
			mNameNextTextView.setText(mChannelNextProgram.getProgramName());
			mTimeFromNextTextView.setText(SDF_TIME.format(new Date(mChannelNextProgram.getTimeFrom() * 1000)));
			mTimeToNextTextView.setText(SDF_TIME.format(new Date(mChannelNextProgram.getTimeTo() * 1000)));
		} else {
			mNameNextTextView.setText("");
			mTimeFromNextTextView.setText("");
			mTimeToNextTextView.setText("");
		}

		ImageLoader.getInstance().displayImage(mPrefs.urlLogo().get() + mChannel.getTvgLogo(), mDescriptionImage, options);


		mDescriptionName.setText(mChannel.getProgramName());
		mDescriptionTime.setText(mTimeFromTextView.getText().toString() + " - " + mTimeToTextView.getText().toString());

		if (!TextUtils.isEmpty(mChannel.getDescr())) {
			mDescriptionText.setText(mChannel.getDescr());
		} else {
			mDescriptionText.setText(R.string.no_description);
		}

	}

	/**
	 * Fills the same labels from the archive entry; the seek bar is focusable here. A recorded
	 * program starts the bar at 0, while a timeshifted one keeps its progress.
	 */
	private void populateArchiveViews() {
		mTimeSeek.setFocusable(true);
		mNameTextView.setText(mArchive.getName());
		mTimeFromTextView.setText(SDF_TIME.format(new Date(mArchive.getTimeFrom() * 1000)));
		mTimeToTextView.setText(SDF_TIME.format(new Date(mArchive.getTimeTo() * 1000)));
		mTimeSeek.setMax((int) (mArchive.getTimeTo() - mArchive.getTimeFrom()));
		if (!mArchive.isCurrent()) {
			mTimeSeek.setProgress(0);
		}

		mDurationTextView.setText(mArchive.getDurationString());
		mDurationTextView.setText(getString(R.string.remaining) + " "
				+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));

		if (mChannelNextProgram != null) {
			mNameNextTextView.setText(mChannelNextProgram.getProgramName());
			mTimeFromNextTextView.setText(SDF_TIME.format(new Date(mChannelNextProgram.getTimeFrom() * 1000)));
			mTimeToNextTextView.setText(SDF_TIME.format(new Date(mChannelNextProgram.getTimeTo() * 1000)));
		} else {
			mNameNextTextView.setText("");
			mTimeFromNextTextView.setText("");
			mTimeToNextTextView.setText("");
		}

		ImageLoader.getInstance().displayImage(mPrefs.urlLogo().get() + mChannel.getTvgLogo(), mDescriptionImage, options);

		mDescriptionName.setText(mArchive.getName());
		mDescriptionTime.setText(mTimeFromTextView.getText().toString() + " - " + mTimeToTextView.getText().toString());

		if (!TextUtils.isEmpty(mArchive.getDescr())) {
			mDescriptionText.setText(mArchive.getDescr());
		} else {
			mDescriptionText.setText(R.string.no_description);
		}
	}

	/**
	 * Shows/hides bottom controls panel.
	 *
	 * @param visible If true shows controls panel, hides otherwise
	 */
	protected void setFullControlsPanelVisibility(boolean visible) {
		// A touch tap target for the description shows only in touch mode when a program name
		// exists.
		if (mMenuButton.isInTouchMode() && !TextUtils.isEmpty(mDescriptionName.getText().toString())) {
			mDescriptionTouch.setVisibility(View.VISIBLE);
		} else {
			mDescriptionTouch.setVisibility(View.GONE);
		}

		if (!visible) {

			// Hiding animates only if the panel was shown. The top panel goes up, the clock either
			// keeps its background or leaves with the panel, and the bottom panel slides down by
			// its own height and becomes GONE when the animation ends.
			if (mControlsShown) {
				mTopPanelGroup.animate().translationY(0 - mTopPanelHeight).setDuration(300).start();
				if (mPrefs.clockEnabled().get()) {
					showClockBackground();
				} else {
					hideClockBackground();
					mTopClockGroup.animate().translationY(0 - mTopPanelHeight).setDuration(300).start();
				}

				ObjectAnimator an = ObjectAnimator.ofFloat(mLargeControlsGroup, "translationY", TVFontSizeUtils.getInstance().videoPanelHeight() );
				an.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mLargeControlsGroup.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				an.setDuration(300).start();
			}

			mControlsShown = false;
		} else {
			// Showing counts as user activity. If the panel was hidden, it is first moved off
			// screen with no animation and then slid up to 0, so it always enters from below.
			mLastUserAction = System.currentTimeMillis();
			mLargeControlsGroup.setVisibility(View.VISIBLE);

			if (!mControlsShown) {
				mLargeControlsGroup.bringToFront();
				mLargeControlsGroup.requestFocus();
				ObjectAnimator.ofFloat(mLargeControlsGroup, "translationY", TVFontSizeUtils.getInstance().videoPanelHeight() ).setDuration(0).start();

				ObjectAnimator.ofFloat(mLargeControlsGroup, "translationY", 0).setDuration(300).start();
				mTopPanelGroup.animate().translationY(0).setDuration(300).start();

				if (mPrefs.clockEnabled().get()) {
					hideClockBackground();
				} else {
					hideClockBackground();
					mTopClockGroup.animate().translationY(0).setDuration(300).start();
				}
				mMenuButton.setVisibility(View.VISIBLE);
			}
			mControlsShown = true;
		}
	}

	/**
	 * Starts refreshing of time seek bar of player and channels status.
	 */
	private void startRefreshing(int delay) {
		if (mPlayer != null) {
			if (mScheduledFuture != null) {
				mScheduledFuture.cancel(true);
			}
			if (mScheduledExecutorService != null) {
				mScheduledExecutorService.shutdown();
				mScheduledExecutorService = null;
			}
			mScheduledExecutorService = Executors.newScheduledThreadPool(3);
			mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
				@Override
				public void run() {
					refreshProgress();
				}
			}, delay, TimeUnit.SECONDS);
		}
	}

	/**
	 * Cancels the pending task and shuts the executor down but keeps the field set; only
	 * startRefreshing creates a new executor.
	 */
	private void stopRefreshing() {
		if (mScheduledFuture != null) {
			mScheduledFuture.cancel(true);
		}
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
		}
	}

	/**
	 * Registers the on and off broadcast receiver while the activity is in the foreground and
	 * restarts the refresh loop. After a broadcast has been seen, it seeks back to the saved
	 * position and restarts the paused video; otherwise it reopens the current stream.
	 */
	@Override public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("org.dorvonix.ru.broadcast.on");
		filter.addAction("org.dorvonix.ru.broadcast.off");
		registerReceiver(mReceiver, filter);
		startRefreshing(1);

		try {
			if (mHasHdmiCallbacks) {
				if (mVideoView != null &&  mWasPlaying && !mVideoView.isPlaying()) {
					mPlayPauseButton.setSelected(true);
					if (mArchiveProgress > 0) {
						mVideoView.seekTo(mArchiveProgress);
					}
					mVideoView.start();
				}
			} else {
				if (mChannel != null) {
					openStream();
				}
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * Saves whether the video was playing and where the player was, then stops playback unless the
	 * broadcast receiver has ever fired.
	 */
	@Override public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		stopRefreshing();
		try {
			if (mVideoView != null) {
				mWasPlaying = mVideoView.isPlaying();
			}
			if (mPlayer != null) {
				mArchiveProgress = mPlayer.getCurrentPosition();
			}
			if (!mHasHdmiCallbacks) {
				mVideoView.stopPlayback();
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	@UiThread
	protected void refreshProgress() {
		if (!mIsSeeking && mChannel != null) {
			if (mArchive == null) {
				// Live: progress is now minus the program start. When it reaches the program
				// length, the loop stops and refreshCurrentChannel fetches the next program and
				// restarts it.
				mTimeSeek.setProgress((int) ((System.currentTimeMillis() / 1000) - mChannel.getTimeFrom()));
				if (mTimeSeek.getMax() <= mTimeSeek.getProgress()) {
					stopRefreshing();
					refreshCurrentChannel();
					return;
				}
			} else {
				if (mCurrentPositionCorrelation == -1) {
					try {
						if (mPlayer.getCurrentPosition() > mPlayer.getDuration()) {
							mCurrentPositionCorrelation = mPlayer.getCurrentPosition() / 1000;
						} else {
							mCurrentPositionCorrelation = 0;
						}
					} catch (IllegalStateException e) {
						mCurrentPositionCorrelation = 0;
					}
				}

				// Timeshift: progress is the time since the stream was opened plus the seek end.
				// For example, with a seek end of 600, 30 seconds after opening the bar shows 630,
				// minus the correlation.
				if (mArchive != null && mArchive.isCurrent()) {
					long nowTime = System.currentTimeMillis() / 1000;

					if (mTimeshiftCurrent != 0) {
						nowTime = nowTime - mTimeshiftCurrent;
					}

					long progress = nowTime - mArchive.getTimeFrom() + mTimeshiftSeekEnd;
					Log.d("TAG", "progress = " + progress);

					mTimeSeek.setProgress((int) progress - mCurrentPositionCorrelation);
				} else {
					// Recorded: the player position in whole seconds, minus the correlation.
					mTimeSeek.setProgress(mPlayer.getCurrentPosition() / 1000 - mCurrentPositionCorrelation);
				}

				if (mTimeSeek.getMax() > 0) {
					int width = mTimeSeek.getWidth() - mTimeSeek.getPaddingLeft() - mTimeSeek.getPaddingRight();
					int thumbPos = mTimeSeek.getPaddingLeft() + mTimeSeek.getProgress() * width / mTimeSeek.getMax();
					mSeekHintTextView.setTranslationX(thumbPos);
				}

				// A timeshifted program that has reached its end moves on to the next archived
				// item, marked as current. With none left, playback drops to live. Both cases
				// reopen the stream and end this tick without scheduling another.
				if (mArchive.isCurrent() && mTimeSeek.getProgress() >= mTimeSeek.getMax()) {
					if (OTTPApp_.get().getPlayingArchivedItems() != null && OTTPApp_.get().getPlayingArchivedItems().size() > (OTTPApp_.get().getPlayingArchivedItem() + 1)) {
						int currentPlayingArchiveItem = OTTPApp_.get().getPlayingArchivedItem();
						mTimeshiftSeek = 0;
						mTimeshiftCurrent = 0;
						mTimeshiftSeekEnd = 0;
						OTTPApp_.get().setPlayingArchivedItem(currentPlayingArchiveItem + 1);
						mArchive = OTTPApp_.get().getPlayingArchivedItems().get(OTTPApp_.get().getPlayingArchivedItem());
						mArchive.setIsCurrent(true);
						mChannelNextProgram = null;
						ArchiveEntry nextEntry = TvArchiveFragment.getNextEntry(OTTPApp_.get().getPlayingArchivedItems(),
								OTTPApp_.get().getPlayingArchivedItem());
						if (nextEntry != null) {
							mChannelNextProgram = new Channel();
							mChannelNextProgram.setProgramName(nextEntry.getName());
							mChannelNextProgram.setTimeFrom(nextEntry.getTimeFrom());
							mChannelNextProgram.setTimeTo(nextEntry.getTimeTo());
						}
						openStream();
						return;
					} else {
						mArchive = null;
						stopRefreshing();
						openStream();
						return;
					}
				}
			}

			mDurationTextView.setText(getString(R.string.remaining) + " "
					+ Channel.getDurationString(mTimeSeek.getMax() - mTimeSeek.getProgress()));

			// Autohide controls after inactivity of 10 secs
			if (mLastUserAction + 10000 < System.currentTimeMillis()) {
				if (mControlsShown) {
					setFullControlsPanelVisibility(false);
				}
			}

			mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
				@Override
				public void run() {
					refreshProgress();
				}
			}, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Builds a Retrofit client on the stored EPG URL with a plain-string converter and asks for
	 * what is on now. The answer is a JSON object keyed by channel id, whose matching entry fills
	 * the current program's name, times and description.
	 */
	private void refreshCurrentChannel() {
		String path = mPrefs.urlEpg().get();
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(path).setConverter(new StringConverter()).build();
		mServiceEPG = restAdapter.create(OTTPService.class);
		mServiceEPG.getChannelNow(new retrofit.Callback<String>() {
			// On failure the loop stopped by refreshProgress is restarted.
			@Override public void failure(RetrofitError error) {
				startRefreshing(1);
			}

			@Override public void success(String json, Response response) {
				if (mChannel != null && json != null) {
					try {
						JSONObject jo = new JSONObject(json);
						Iterator<String> keys = jo.keys();
						String key;
						while (keys.hasNext()) {
							key = keys.next();
							if (key.equals(mChannel.getTvgId())) {
								JSONObject ch = jo.getJSONObject(key);
								mChannel.setProgramName(ch.getString("name"));
								mChannel.setTimeFrom(ch.getLong("time"));
								mChannel.setTimeTo(ch.getLong("time_to"));
								mChannel.setDescription(ch.getString("descr"));
								break;
							}
						}
						
					} catch(JSONException jex) {
						// A malformed reply leaves mChannel unchanged; the guide reload and the
						// loop restart below still run.
						jex.printStackTrace();
					}
				}
				// The program list is always reloaded and the loop restarted, even when no entry
				// matched.
				loadNextProgramInfo();
				startRefreshing(1);
			}
		});
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Clears the shared archive index and unregisters the time receiver registered in
		// onCreate.
		OTTPApp_.get().setPlayingArchivedItem(-1);
		unregisterReceiver(mTimeChangedReceiver);
	}

	private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The time tick arrives every minute, so the clock label is up to date to the minute.
			if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
					|| action.equals(Intent.ACTION_TIME_TICK)) {
				updateTime();
			}
		}
	};

	/**
	 * Updates the small clock and date, then passes the tick on to the list and settings fragments
	 * when they implement TimeListener.
	 */
	private void updateTime() {
		if (mSmallClockTextView != null) {
			Date date = new Date();
			mSmallClockTextView.setText(SDF_TIME.format(date));
			mSmallDateTextView.setText(SDF_DATE.format(date));
		}

		FragmentManager fm = getSupportFragmentManager();
		Fragment fr = fm.findFragmentByTag("mf_tag");
		if (fr instanceof TimeListener) {
			((TimeListener)fr).updateTime();
		}

		fr = fm.findFragmentByTag("dlg_tag");
		if (fr instanceof TimeListener) {
			((TimeListener)fr).updateTime();
		}
	}

	/**
	 * Passes the selection on to the list fragment when it is showing.
	 */
	@Override public void categorySelected() {
		Fragment fr = getSupportFragmentManager().findFragmentByTag("mf_tag");
		if (fr instanceof CategorySelector) {
			((CategorySelector) fr).categorySelected();
		}
	}

	/**
	 * Passes the selection on to the list fragment when it reports itself as a CategorySelector.
	 */
	@Override public void channelSelected() {
		Fragment fr = getSupportFragmentManager().findFragmentByTag("mf_tag");
		if (fr instanceof CategorySelector) {
			((ChannelSelector) fr).channelSelected();
		}
	}

	/*
	 * Touch event listeners
	 */

	@Click(R.id.iv_description_touch) protected void onDescriptionTouchClicked() {
		setFullControlsPanelVisibility(false);
		showDescription();
	}

	/**
	 * switchFavorite returns the new state, which sets the button and picks the added or removed
	 * hint. The hint fades in over 100 ms and fades out two seconds after that.
	 */
	@Click(R.id.ib_favorites) protected void onFavoritesClicked() {
		mLastUserAction = System.currentTimeMillis();
		if (mChannel != null) {
			if (FavoritesService.getInstance().switchFavorite(mChannel)) {
				mFavoritesButton.setSelected(true);

				mFavoriteHintTextView.setAlpha(0);
				mFavoriteHintTextView.setText(R.string.added_to_favorites);
				mFavoriteHintTextView.setVisibility(View.VISIBLE);
				ObjectAnimator animator = ObjectAnimator.ofFloat(mFavoriteHintTextView, "alpha", 1f).setDuration(100);
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						mHandler.postDelayed(new Runnable() {
							@Override public void run() {
								mFavoriteHintTextView.animate().alpha(0).setDuration(300);
							}
						}, 2000);
					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
				animator.start();
			} else {
				mFavoritesButton.setSelected(false);

				mFavoriteHintTextView.setAlpha(0);
				mFavoriteHintTextView.setText(R.string.removed_from_favorites);
				mFavoriteHintTextView.setVisibility(View.VISIBLE);
				ObjectAnimator animator = ObjectAnimator.ofFloat(mFavoriteHintTextView, "alpha", 1f).setDuration(100);
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						mHandler.postDelayed(new Runnable() {
							@Override public void run() {
								mFavoriteHintTextView.animate().alpha(0).setDuration(300);
							}
						}, 2000);
					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
				animator.start();
			}
		}
	}

	@Click(R.id.ib_menu) protected void onMenuClicked() {
		// Hides the controls and opens the list without the dark overlay.
		setFullControlsPanelVisibility(false);
		openList(false);
	}

	@Click(R.id.ib_resize) protected void onResizeClicked() {
		chooseNextSize();
	}

	/**
	 * Passes the archive position on to the list fragment when it reports itself as a
	 * CategorySelector.
	 */
	@Override public void channelArchiveSelected(int position) {
		Fragment fr = getSupportFragmentManager().findFragmentByTag("mf_tag");
		if (fr instanceof CategorySelector) {
			((ChannelSelector) fr).channelArchiveSelected(position);
		}
	}

	@Override protected void onStop() {
		super.onStop();
	}

	/**
	 * Chooses next appropriate screen size mode.
	 */
	private void chooseNextSize() {
		if (mChannel != null && mChannel.getTvgId() != null) {
			VideoUtils.ResizeMode mode = VideoUtils.ResizeMode.ASPECT_FILL;
			if (mVideoView.getTag() == null) {
				mode = VideoUtils.ResizeMode.ASPECT_FILL;
			} else if (mVideoView.getTag().toString().equals(VideoUtils.ResizeMode.CENTER_CROP.value)) {
				mode = VideoUtils.ResizeMode.ASPECT_FILL;
			} else if (mVideoView.getTag().toString().equals(VideoUtils.ResizeMode.ASPECT_FILL.value)) {
				mode = VideoUtils.ResizeMode.FIT_TO_SCREEN;
			} else if (mVideoView.getTag().toString().equals(VideoUtils.ResizeMode.FIT_TO_SCREEN.value)) {
				mode = VideoUtils.ResizeMode.CENTER_CROP;
			}
			mVideoView.setTag(mode.value);
			OTTPApp_.get().setModeForChannel(mChannel.getTvgId(), mode.value);
			mPrefs.resizeMode().put(mode.value);
			VideoUtils.switchVideoMode(mVideoView);
		}
	}

	/**
	 * Applies the global resize preference to the current channel; unknown values fall back to
	 * aspect fill.
	 */
	public void refreshSize() {
		if (mChannel != null && mChannel.getTvgId() != null) {
			VideoUtils.ResizeMode mode = VideoUtils.ResizeMode.ASPECT_FILL;
			if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.ASPECT_FILL.value)) {
				mode = VideoUtils.ResizeMode.ASPECT_FILL;
			} else if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.FIT_TO_SCREEN.value)) {
				mode = VideoUtils.ResizeMode.FIT_TO_SCREEN;
			} else if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.CENTER_CROP.value)) {
				mode = VideoUtils.ResizeMode.CENTER_CROP;
			}

			OTTPApp_.get().setModeForChannel(mChannel.getTvgId(), mode.value);
			mVideoView.setTag(mode.value);
			VideoUtils.switchVideoMode(mVideoView);
		}
	}

	/**
	 * Simple dialog with the advertising title and message and an OK button that closes it.
	 */
	public void showIncorrectPlaylistFormatAlert() {
		new AlertDialog.Builder(this).setTitle(R.string.advertising).setMessage(getString(R.string.try_ottclub_tv))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				}).create().show();
	}
}
