/*
 * Plays one channel, either live or as an archived recording, in a VideoView, and keeps the
 * labels, seek bars, volume and brightness sliders and program lists around it in step with
 * playback. onAfterViews wires every listener and builds the stream URI from the channel's URL
 * template and the saved key. It then fills the labels and, where the layout has the swipe list,
 * loads program and archive entries through Retrofit into app-wide lists. Once the player is
 * prepared, startRefreshing schedules refreshProgress, which updates the seek bars and reschedules
 * itself each second until stopRefreshing, a seek or the end of the live program interrupts it.
 * Entering fullscreen saves the prior layout parameters, system UI flags and orientation so that
 * leaving restores them, and the system brightness mode is forced to manual and put back in
 * onDestroy.
 */
package org.dorvonix.us.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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
import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.MainActivity;
import org.dorvonix.us.adapter.ArchiveListAdapter;
import org.dorvonix.us.fragment.ArchiveFragment.Mode;
import org.dorvonix.us.listener.CustomActionbarCallback;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.VideoUtils;
import org.dorvonix.us.utils.VideoUtils.ResizeMode;
import org.dorvonix.us.view.VerticalSeekBar;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The annotation processor generates a ChannelFragment_ subclass that injects the arguments, views
 * and preferences below; the completion handler creates that subclass for the next entry.
 */
@EFragment(R.layout.fr_channel)
public class ChannelFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	public static final String ARG_ARCHIVE = "arg_name";
	public static final String ARG_ARCHIVE_INDEX = "arg_index";
	public static final String ARG_FULLSCREEN = "arg_full";
	public static final String ARG_ORIENTATION = "arg_orientation";
	/**
	 * Stored as an int: -2 (the field default) means unset, 1 means the previous instance was
	 * fullscreen and 0 means it was not; alignViews skips requesting landscape only when it is 1.
	 */
	public static final String ARG_WAS_FULLSCREEN = "arg_orientation2";
	/**
	 * Shared clock and date formatters for the populate methods; they format in the device's
	 * default time zone, and entry times are passed in as seconds multiplied by 1000.
	 */
	private static final SimpleDateFormat mSDF_to = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	private static final SimpleDateFormat mSDF_date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	/**
	 * Milliseconds the volume or brightness readout stays up after the last slider change before
	 * mHideTuningRunnable fades it.
	 */
	public static final long TUNING_DELAY = 3000;
	/**
	 * One handler for all instances, used only to post and cancel the delayed fade of the tuning
	 * readout.
	 */
	private static final Handler mHandler = new Handler();
	public static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 111;

	@FragmentArg(ARG_ARCHIVE)
	protected ArchiveEntry mArchive;

	/**
	 * Position of mArchive in the app-wide archived list; -1 means the live stream is playing, and
	 * a finished recording moves on to the entry at this index plus one.
	 */
	@FragmentArg(ARG_ARCHIVE_INDEX)
	protected int mArchiveIndex = -1;

	@FragmentArg("arg_channel")
	protected Channel mChannel;

	@FragmentArg(ARG_FULLSCREEN)
	protected boolean mIsFullscreen;
	
	/**
	 * Filled from the system setting in onAfterViews or writeSettingsPermissionsGranted, and then
	 * kept equal to the brightness slider's position.
	 */
	@FragmentArg
	protected int mBrightness;
	
	/**
	 * Replaced by the current music stream volume in onAfterViews, and then kept equal to the
	 * volume slider's position.
	 */
	@FragmentArg
	protected int mVolume;
	
	/**
	 * -2 until onSizeButtonClicked records the activity's requested orientation before forcing
	 * landscape; leaving fullscreen requests this value again.
	 */
	@FragmentArg(ARG_ORIENTATION)
	protected int mOriginalOrientation = -2;

	@FragmentArg(ARG_WAS_FULLSCREEN)
	protected int mWasFullscreen = -2;

	@ViewById(R.id.vg_tabs)
	protected ViewGroup mTabsGroup;

	@ViewById(R.id.vg_player_content)
	protected ViewGroup mPlayerContentGroup;

	@ViewById(R.id.vg_root)
	protected ViewGroup mRootGroup;

	/**
	 * Shown on entering fullscreen and hidden on leaving it; on tablets onAfterViews replaces it
	 * with the activity's view of the same id.
	 */
	@ViewById(R.id.vg_player_content_parent)
	protected ViewGroup mPlayerContentGroupParent;

	@ViewById(R.id.vg_player_wrapper)
	protected ViewGroup mPlayerWrapperGroup;

	@ViewById(R.id.vg_controls_small)
	protected ViewGroup mSmallControlsGroup;

	@ViewById(R.id.vg_controls_large)
	protected ViewGroup mLargeControlsGroup;

	/**
	 * Shows the dragged time while a seek bar is touched; its alpha is swapped with
	 * mNameTextView2's during the drag.
	 */
	@ViewById(R.id.tv_seeker)
	protected TextView mSeekerTextView;

	/**
	 * Views whose names end in 1 and 2 show the same values in two control sets, so most updates
	 * write both to keep whichever set is visible current.
	 */
	@ViewById(R.id.sb_time2)
	protected SeekBar mTimeSeek2;

	@ViewById(R.id.sb_time)
	protected SeekBar mTimeSeek1;

	@ViewById(R.id.tv_title)
	protected TextView mTitleTextView;

	@ViewById(R.id.vg_phone_buttons)
	protected ViewGroup mPhoneButtonsGroup;

	@ViewById(R.id.vg_tuning)
	protected ViewGroup mTuningGroup;

	@ViewById(R.id.tv_tuning)
	protected TextView mTuningTextView;

	@ViewById(R.id.tv_name1)
	protected TextView mNameTextView1;

	@ViewById(R.id.tv_name2)
	protected TextView mNameTextView2;

	@ViewById(R.id.tv_from)
	protected TextView mTimeFromTextView1;

	@ViewById(R.id.tv_from2)
	protected TextView mTimeFromTextView2;

	@ViewById(R.id.tv_duration2)
	protected TextView mDurationTextView2;

	@ViewById(R.id.tv_duration)
	protected TextView mDurationTextView1;

	@ViewById(R.id.tv_date)
	protected TextView mDateTextView1;

	@ViewById(R.id.tv_date2)
	protected TextView mDateTextView2;

	@ViewById(R.id.tv_to2)
	protected TextView mTimeToTextView2;

	@ViewById(R.id.tv_to)
	protected TextView mTimeToTextView1;

	/**
	 * Its tag holds the current resize mode value string, which onDoubleTap reads to pick the next
	 * mode.
	 */
	@ViewById(R.id.vv_content)
	protected VideoView mVideoView;

	@ViewById(R.id.bt_program_port)
	protected Button mProgramPortButton;

	@ViewById(R.id.bt_back_port)
	protected Button mBackPortButton;

	@ViewById(R.id.bt_archive_port)
	protected Button mArchivePortButton;

	@ViewById(R.id.bt_program_phone)
	protected Button mProgramPhoneButton;

	@ViewById(R.id.bt_archive_phone)
	protected Button mArchivePhoneButton;

	@ViewById(R.id.tv_description_tablet)
	protected TextView mTabletDescriptionTextView;

	@ViewById(R.id.ib_play_pause2)
	protected ImageButton mPlayPauseButton2;

	@ViewById(R.id.ib_play_pause)
	protected ImageButton mPlayPauseButton1;

	@ViewById(R.id.ib_size2)
	protected ImageButton mSizeButton2;

	@ViewById(R.id.ib_size)
	protected ImageButton mSizeButton1;

	@ViewById(R.id.lv_archive)
	protected ListView mArchiveListView;

	@ViewById(R.id.iv_volume)
	protected ImageView mVolumeImage;

	@ViewById(R.id.iv_brightness)
	protected ImageView mBrightnessImage;

	/**
	 * Both vertical sliders stay at alpha 0; each change shows its percentage in the tuning
	 * readout instead.
	 */
	@ViewById(R.id.sb_volume)
	protected VerticalSeekBar mVolumeSeekbar;

	@ViewById(R.id.sb_brightness)
	protected VerticalSeekBar mBrightnessSeekbar;
	
	/**
	 * Supplies the stream key, the EPG base URL and the last chosen resize mode.
	 */
	@Pref
	protected OTTPPrefs_ mPrefs;

	/**
	 * May be null; when it is, onAfterViews skips the whole program and archive list setup.
	 */
	@ViewById(R.id.swipe_container)
	protected SwipeRefreshLayout mSwipeLayout;

	/**
	 * Highest STREAM_MUSIC index; it is the volume slider's maximum and the divisor for the
	 * percentage.
	 */
	private int mMaxVolume;
	/**
	 * Retrofit service whose endpoint is the EPG base URL plus "channel"; refreshArchive calls it.
	 */
	private OTTPService mService;
	/**
	 * Set to 255 once the brightness could be read; until then it stays 0, which is also the
	 * brightness slider's maximum.
	 */
	private int mMaxBrightness;
	private GestureDetector mGestureDetector;
	private AudioManager mAudioManager;
	/**
	 * -1 until alignViews first reads the action bar height outside fullscreen; fullscreen sizing
	 * subtracts it from the display height.
	 */
	private int mInitialActionBarHeight = -1;
	/**
	 * Set by onPrepared; while it is null, startRefreshing and onSizeButtonClicked do nothing.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Each startRefreshing replaces this pool; mScheduledFuture is the pending refreshProgress run
	 * that cancel targets.
	 */
	private ScheduledExecutorService mScheduledExecutorService;
	private ScheduledFuture<?> mScheduledFuture;
	/**
	 * Offset in seconds subtracted from the player position during archive playback, fixed at the
	 * first archive tick; -1 means not yet computed. If the player first reports 7,200,000 ms
	 * against a 3,600,000 ms duration, the offset becomes 7200 and the bar starts at 0.
	 */
	private int mCurrentPositionCorrelation = -1;
	private ArchiveListAdapter mArchiveAdapter;
	/**
	 * List bound to the current adapter; it is null until the first successful refreshArchive
	 * response, so fastRefresh does nothing before then.
	 */
	private List<ArchiveEntry> mItems;
	private String mPath;
	/**
	 * Rebuilt on each refreshCurrentChannel call, with the EPG base URL as endpoint and no path
	 * suffix.
	 */
	private OTTPService mServiceEPG;
	/**
	 * Width-to-height ratio used to size the player outside fullscreen: a 1040 px wide player gets
	 * 1040 / 1.76 = 590 px of height.
	 */
	private float mVideoRatio = 1.76f;
	/**
	 * True from the start of a seek-bar drag until the player reports the seek complete; while it
	 * is set, refreshProgress neither updates nor reschedules.
	 */
	private boolean mIsSeeking;
	/**
	 * One listener shared by both time seek bars.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener;
	/**
	 * Player content layout saved on entering fullscreen and put back on leaving it.
	 */
	private FrameLayout.LayoutParams mPlayerContentLayoutParams;
	/**
	 * Decor view UI flags saved on entering fullscreen; leaving restores them, and the visibility
	 * listener compares against them.
	 */
	private int mSystemUiVisibility;
	/**
	 * Whether the large control panel is slid in; it keeps show and hide from replaying their
	 * animations.
	 */
	private boolean mControlsShown = false;
	/**
	 * Time in milliseconds of the last play, pause, resize or panel show; refreshProgress hides
	 * the fullscreen controls 5000 ms after it.
	 */
	private long mLastUserAction = 0;

	/**
	 * -100 means the brightness mode was never read, and onDestroy then leaves the system mode
	 * alone.
	 */
	@FragmentArg
	protected int mOriginalBrightnessMode = -100;

	/**
	 * Runs once the views are injected. The view lookups and slider setup come first, the player
	 * setup depends on mChannel, and the list setup selects the program tab before calling
	 * onRefresh, which reads that selection.
	 */
	@AfterViews
	protected void onAfterViews() {
		// On phones, a host that implements CustomActionbarCallback is asked to set the visibility
		// of its action bar buttons.
		if (getActivity() instanceof CustomActionbarCallback && !getResources().getBoolean(R.bool.isTablet)) {
			((CustomActionbarCallback) getActivity()).setButtonsVisibility(true, false);
		}
		
		// On tablets these views live in the activity's layout, so they replace the injected
		// references; because they are different view objects, the two large buttons get their
		// click listeners here by hand.
		if (getResources().getBoolean(R.bool.isTablet)) {
			mPlayerContentGroupParent = (ViewGroup) getActivity().findViewById(R.id.vg_player_content_parent);
			mLargeControlsGroup = (ViewGroup) getActivity().findViewById(R.id.vg_controls_large);
			mNameTextView2 = (TextView) getActivity().findViewById(R.id.tv_name2);
			mPlayPauseButton2 = (ImageButton) getActivity().findViewById(R.id.ib_play_pause2);
			mPlayPauseButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPlayPause2ButtonClicked(v);
				}
			});
			mTimeFromTextView2 = (TextView) getActivity().findViewById(R.id.tv_from2);
			mTimeSeek2 = (SeekBar) getActivity().findViewById(R.id.sb_time2);
			mTimeToTextView2 = (TextView) getActivity().findViewById(R.id.tv_to2);
			mSizeButton2 = (ImageButton) getActivity().findViewById(R.id.ib_size2);
			mSizeButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSize2ButtonClicked(v);
				}
			});
			mDurationTextView2 = (TextView) getActivity().findViewById(R.id.tv_duration2);
			mDateTextView2 = (TextView) getActivity().findViewById(R.id.tv_date2);

			mPlayerContentGroup = (ViewGroup) getActivity().findViewById(R.id.vg_player_content);
			mPlayerWrapperGroup = (ViewGroup) getActivity().findViewById(R.id.vg_player_wrapper);
			mVideoView = (VideoView) getActivity().findViewById(R.id.vv_content);
			mPlayerContentGroup.setVisibility(View.VISIBLE);

			mTuningGroup = (ViewGroup) getActivity().findViewById(R.id.vg_tuning);
			mVolumeImage = (ImageView) getActivity().findViewById(R.id.iv_volume);
			mBrightnessImage = (ImageView) getActivity().findViewById(R.id.iv_brightness);
			mTuningTextView = (TextView) getActivity().findViewById(R.id.tv_tuning);
			mSeekerTextView = (TextView) getActivity().findViewById(R.id.tv_seeker);
			mVolumeSeekbar = (VerticalSeekBar) getActivity().findViewById(R.id.sb_volume);
			mBrightnessSeekbar = (VerticalSeekBar) getActivity().findViewById(R.id.sb_brightness);
		}

		// Reads the music stream's current and maximum volume so the volume slider starts at the
		// real level.
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		try {
			// On Android 6.0 and later without the write-settings grant, a dialog is shown whose
			// OK button opens the system grant screen. The brightness then stays unread, and
			// mMaxBrightness stays 0 until writeSettingsPermissionsGranted runs from onResume.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
				showMessageOKCancel("\u0415\u0441\u043b\u0438 \u0432\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u043c\u0438 \u044f\u0440\u043a\u043e\u0441\u0442\u0438 \u0412\u0430\u043c \u043d\u0430\u0434\u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestWriteSettingsPermissions();
							}
						});
			} else {
				// Unlike writeSettingsPermissionsGranted, this path stores the current mode in
				// mOriginalBrightnessMode every time before switching to manual.
				mBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				mOriginalBrightnessMode = Settings.System.getInt(getActivity().getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				if (mBrightness < 0) {
					mBrightness = 0;
				}
				// 255 is the top of the SCREEN_BRIGHTNESS scale, so slider progress maps directly
				// onto the setting.
				mMaxBrightness = 255;
			}
		} catch (Settings.SettingNotFoundException e) {
			// getInt throws this when the setting is missing; the brightness fields then keep
			// their previous values.
			e.printStackTrace();
		}

		// hide
		mTuningGroup.setAlpha(0f);
		// Alpha 0 hides the slider but leaves it in the layout, where it can still take touches.
		mVolumeSeekbar.setMax(mMaxVolume);
		mVolumeSeekbar.setProgress(mVolume);
		mVolumeSeekbar.setAlpha(0f);
		mVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The listener ignores fromUser, so any progress change sets the system music
				// volume, with flag 0 so no system volume UI appears.
				mVolume = progress;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
				Log.d("TAG", "Volume = " + mVolume);

				mVolumeImage.setVisibility(View.VISIBLE);
				mBrightnessImage.setVisibility(View.GONE);
				// Percentage of the maximum, truncated: level 7 of 15 gives 7 * 100 / 15 = 46.67,
				// shown as 46%.
				mTuningTextView.setText(String.format(Locale.getDefault(), "%d%%", (int) (mVolume * 100.0f / mMaxVolume)));
				if (mTuningGroup.getAlpha() == 0) {
					mTuningGroup.setAlpha(1.0f);
				}
				// Removing the pending fade before posting a new one restarts the 3 s countdown,
				// so continuous dragging keeps the readout visible.
				mHandler.removeCallbacks(mHideTuningRunnable);
				mHandler.postDelayed(mHideTuningRunnable, TUNING_DELAY);
			}
		});

		mBrightnessSeekbar.setMax(mMaxBrightness);
		mBrightnessSeekbar.setProgress(mBrightness);
		mBrightnessSeekbar.setAlpha(0f);
		mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Both getActivity calls need the fragment attached. On Android 6.0 and later the
				// write grant is checked on every change; without it the change is ignored and the
				// readout is not shown.
				if (isAdded()) {
					boolean canWrite = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						canWrite = Settings.System.canWrite(getActivity());
					}

					if (canWrite) {
						mBrightness = progress;
						Log.d("TAG", "Brightness = " + mBrightness);

						mVolumeImage.setVisibility(View.GONE);
						mBrightnessImage.setVisibility(View.VISIBLE);
						// The setting is written for the whole system, while the window attribute
						// applies the level to this window at once as a fraction: progress 128 of
						// 255 gives about 0.50 and a readout of 50%.
						Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
								mBrightness);
						LayoutParams layoutParams = getActivity().getWindow().getAttributes();
						layoutParams.screenBrightness = ((float) mBrightness) / mMaxBrightness;
						getActivity().getWindow().setAttributes(layoutParams);
						mTuningTextView.setText(String.format(Locale.getDefault(), "%d%%", (int) (mBrightness * 100.0f
								/ mMaxBrightness)));
						if (mTuningGroup.getAlpha() == 0) {
							mTuningGroup.setAlpha(1.0f);
						}
						mHandler.removeCallbacks(mHideTuningRunnable);
						mHandler.postDelayed(mHideTuningRunnable, TUNING_DELAY);
					}
				}
			}
		});

		// Receives every touch on the video view through the touch listener below.
		mGestureDetector = new GestureDetector(getActivity(), new GestureListener());

		// Everything that plays or describes a stream is set up only when a channel was passed.
		if (mChannel != null) {
			// Screen name sent to analytics, naming the channel and either the archive entry or
			// the current program.
			String name = "Channel: " + mChannel.getTvgName();
			Spannable ss;
			if (mArchive != null) {
				mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_archive, 0, 0, 0);
				ss = new SpannableString(mChannel.getTvgName() + " > " + getString(R.string.action_archive));
				name += ", Archive: " + mArchive.getName();
			}
			else {
				mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_program, 0, 0, 0);
				ss = new SpannableString(mChannel.getTvgName() + " > " + getString(R.string.action_program));
				name += ", Program: " + mChannel.getProgramName();
			}
			// Breadcrumb styling by character index. For a four-letter name such as "News",
			// indices 0 to 3 are white, the image replaces the ">" and the space after it at
			// indices 5 and 6, and green starts with the label at index 7.
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_text_color)), 0,
					mChannel.getTvgName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ImageSpan(getActivity(), R.drawable.ic_bread), mChannel.getTvgName().length() + 1, mChannel
					.getTvgName().length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text_color)),
					mChannel.getTvgName().length() + 3, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mTitleTextView.setText(ss);
			
			// Sends an app view hit whose screen name is given by the "&cd" parameter.
			OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", name).build());
			
			// Play and size controls stay disabled until onPrepared has a player for them to act
			// on.
			mPlayPauseButton1.setEnabled(false);
			mPlayPauseButton2.setEnabled(false);
			mSizeButton1.setEnabled(false);
			mSizeButton2.setEnabled(false);

			Uri vidUri;
			// Every "{KEY}" in the channel URL is replaced with the saved key; a live URL carries
			// nothing else.
			if (mArchive == null) {
				vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get()));
			}
			else {
				// Archive playback appends the entry's start and end seconds as query parameters:
				// start 1000 and end 4600 give "?archive=1000&archive_end=4600".
				vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get())
						+ String.format(Locale.ENGLISH, "?archive=%d&archive_end=%d", mArchive.getTimeFrom(), mArchive.getTimeTo()));
			}
			// A failed setVideoURI is only logged; start is still called.
			try {
				mVideoView.setVideoURI(vidUri);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
			mVideoView.start();
			// The completion handler is attached only for archive playback, so a finished
			// recording moves on to the next entry of the app-wide archived list.
			if (mArchive != null && mArchiveIndex >= -1) {
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Nothing happens when the list is missing, has no entry after this index,
						// or the fragment is detached: at index 2, a list of 4 plays entry 3 while
						// a list of 3 stops.
						if (OTTPApp_.get().getArchivedItems() != null && OTTPApp_.get().getArchivedItems().size() > mArchiveIndex + 1
								&& isAdded()) {
							mArchive = OTTPApp_.get().getArchivedItems().get(mArchiveIndex + 1);
							// The new instance receives the channel, the next entry and its index,
							// and the fullscreen state; ARG_WAS_FULLSCREEN is 1 when playing
							// fullscreen, so the new instance's alignViews does not request
							// landscape again.
							Bundle args = new Bundle();
							Fragment fr = new ChannelFragment_();
							args.putParcelable("arg_channel", mChannel);
							args.putParcelable(ChannelFragment.ARG_ARCHIVE, mArchive);
							args.putInt(ChannelFragment.ARG_ARCHIVE_INDEX, mArchiveIndex + 1);
							args.putBoolean(ChannelFragment.ARG_FULLSCREEN, mIsFullscreen);
							args.putInt(ChannelFragment.ARG_ORIENTATION, mOriginalOrientation);
							args.putInt(ChannelFragment.ARG_WAS_FULLSCREEN, mIsFullscreen ? 1 : 0);
							fr.setArguments(args);

							FragmentManager fm = getFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							// Tablets swap only the top container and add no back-stack entry;
							// phones replace the main container and add one.
							if (getResources().getBoolean(R.bool.isTablet)) {
								ft.replace(R.id.container_top, fr, "top_tag");								
							}
							else {
								ft.replace(R.id.container, fr, "mf_tag");
								ft.addToBackStack(null);
							}
							// commitAllowingStateLoss lets the swap go through even if completion
							// arrives after the activity saved its state, where commit would
							// throw.
							ft.commitAllowingStateLoss();
						}
					}
				});
			}
			// Runs when the stream is ready. It hands over the MediaPlayer, enables the controls,
			// may re-enter fullscreen, sets the archive seek range, applies the resize mode and
			// starts the progress loop.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mPlayer = mp;
					// Clears the seeking flag, re-enables the archive seek bars that
					// onStopTrackingTouch disabled, and restarts the progress loop after 3
					// seconds.
					mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mIsSeeking = false;
							if (mArchive != null) {
								mTimeSeek2.setEnabled(true);
								if (getResources().getBoolean(R.bool.isTablet)) {
									mTimeSeek1.setEnabled(true);
								}
							}
							startRefreshing(3);
						}
					});
					// Tablets use the big pause icon on the small control set and phones the
					// regular one; the large set uses the big icon on both.
					mPlayPauseButton1.setEnabled(true);
					if(getResources().getBoolean(R.bool.isTablet)) {
						mPlayPauseButton1.setImageResource(R.drawable.ic_pause_big);
					}
					else {
						mPlayPauseButton1.setImageResource(R.drawable.ic_pause);						
					}

					mPlayPauseButton2.setEnabled(true);
					mPlayPauseButton2.setImageResource(R.drawable.ic_pause_big);

					mSizeButton1.setEnabled(true);
					mSizeButton2.setEnabled(true);
					// An instance opened for a later archive entry while fullscreen re-enters
					// fullscreen here, repeating onSizeButtonClicked's steps except saving and
					// changing the orientation.
					if (mArchiveIndex > 0 && mIsFullscreen) {
						if (mTabletDescriptionTextView != null) {
							mTabletDescriptionTextView.setVisibility(View.INVISIBLE);
						}
						mPlayerContentLayoutParams = (FrameLayout.LayoutParams) mPlayerContentGroup.getLayoutParams();
						mIsFullscreen = true;
						if (isAdded()) {
							getActivity().getActionBar().hide();
							mSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
							// Before Jelly Bean only the window flag is used; KitKat and later add
							// immersive mode to the fullscreen, hide-navigation and low-profile
							// flags, and the versions in between use those three alone.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
							else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								getActivity().getWindow()
										.getDecorView()
										.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
												| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
							else {
								getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						}
						mSizeButton1.setEnabled(false);
						mSizeButton2.setEnabled(false);
						mPlayerContentGroupParent.setVisibility(View.VISIBLE);
						mSmallControlsGroup.setVisibility(View.GONE);
						setFullControlsPanelVisibility(true);
						// Sized to the display but capped at the display height less the action
						// bar height: a 1920 x 1080 display with a 96 px bar gives 1920 x 984.
						// While the bar height is still -1, the cap is one pixel above the display
						// height and never applies.
						WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(display.getWidth(), display.getHeight());
						if (lp.height > display.getHeight() - mInitialActionBarHeight) {
							lp.height = display.getHeight() - mInitialActionBarHeight;
						}
						if (lp.height == 0) {
							lp.height = display.getHeight() - mInitialActionBarHeight;
						}
						lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
						mPlayerContentGroup.setLayoutParams(lp);
						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						flp.gravity = Gravity.CENTER_HORIZONTAL;
						mPlayerWrapperGroup.setLayoutParams(flp);
						mSizeButton1.setEnabled(true);
						mSizeButton2.setEnabled(true);
					}

					// Archive entries after the first take their seek range from the stream length
					// in seconds, so 5,400,000 ms gives 5400; index 0 keeps the range set by
					// populateArchiveViews.
					if (mArchive != null && mArchiveIndex > 0) {
						mTimeSeek1.setMax(mp.getDuration() / 1000);
						mTimeSeek2.setMax(mp.getDuration() / 1000);
					}

					// Applies the resize mode held in the video view's tag.
					VideoUtils.switchVideoMode(mVideoView);
					startRefreshing(1);
				}
			});
			// The detector's answer is returned, and because onDown returns true, the view keeps
			// sending the rest of each gesture to it.
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Handle touch
					return mGestureDetector.onTouchEvent(event);
				}
			});

			// When the flags return to the saved pre-fullscreen value while still in fullscreen,
			// the saved flags are applied again and both control sets are shown.
			mPlayerContentGroup.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (mIsFullscreen && visibility == mSystemUiVisibility) {
						getActivity().getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
						mSmallControlsGroup.setVisibility(View.VISIBLE);
						setFullControlsPanelVisibility(true);
					}

				}
			});
			
			// In fullscreen, a tap on the player content toggles the controls: an INVISIBLE small
			// set means they are hidden, so they are shown; otherwise they are hidden.
			mPlayerContentGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mIsFullscreen && getActivity() != null && !getActivity().isFinishing()) {
						if (mSmallControlsGroup.getVisibility() == View.INVISIBLE) {
							enableSystemFullScreenMode(false);
						}
						else {
							enableSystemFullScreenMode(true);
						}
					}
				}
			});

			// The large bar is enabled only for archive playback; on tablets the small bar is
			// enabled a few steps below.
			mTimeSeek1.setEnabled(false);
			if (mArchive != null) {
				mTimeSeek2.setEnabled(true);
			}
			else {
				mTimeSeek2.setEnabled(false);
			}
			// Dropping the thumb past the end of the first archive entry's recording switches to
			// the live stream: with a 3,600,000 ms duration, a drop at 3700 s leaves the archive.
			// Any other drop seeks to progress * 1000 ms and disables both bars until the seek
			// completes.
			mSeekListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						if (mArchive != null
								&& mArchiveIndex == 0
								&& (mPlayer.getDuration() / 1000 < seekBar.getProgress())) {
							try {
								mArchiveIndex = -1;
								mArchive = null;

								Uri vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get()));
								mVideoView.stopPlayback();
								mVideoView.setVideoURI(vidUri);
								mVideoView.start();
								mTimeSeek2.setEnabled(false);
								populateProgramViews();
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						else {
							mPlayer.seekTo(seekBar.getProgress() * 1000);
							mTimeSeek2.setEnabled(false);
							mTimeSeek1.setEnabled(false);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Runs after either branch, even after a logged exception, fading the seeker
					// label out and the program name back in over 300 ms.
					ObjectAnimator.ofFloat(mSeekerTextView, "alpha", 0).setDuration(300).start();
					ObjectAnimator.ofFloat(mNameTextView2, "alpha", 1).setDuration(300).start();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Stops the progress loop so periodic updates do not move the thumb under the
					// finger.
					mIsSeeking = true;
					stopRefreshing();
					ObjectAnimator.ofFloat(mSeekerTextView, "alpha", 1).setDuration(300).start();
					ObjectAnimator.ofFloat(mNameTextView2, "alpha", 0).setDuration(300).start();
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags update the label; for an entry that is still airing, it adds the
					// stream_from_future text.
					if (fromUser) {
						if (mArchive != null && mArchive.isCurrent()) {
							mSeekerTextView.setText(Channel.getDurationString(seekBar.getProgress()) + " "
									+ getString(R.string.stream_from_future));
						}
						else {
							mSeekerTextView.setText(Channel.getDurationString(seekBar.getProgress()));
						}
					}
				}
			};
			mTimeSeek2.setOnSeekBarChangeListener(mSeekListener);
			// Tablets let the small bar seek too, through the same listener.
			if (getResources().getBoolean(R.bool.isTablet)) {
				mTimeSeek1.setEnabled(true);
				mTimeSeek1.setOnSeekBarChangeListener(mSeekListener);
			}

			// The layout is fixed before the labels are filled; the populate call then picks live
			// or archive data.
			alignViews();
			if (mArchive == null) {
				populateProgramViews();
			}
			else {
				populateArchiveViews();
			}

			// The tablet archive button keeps its natural width only when getTvgRec() is "1";
			// otherwise its width is set to 0.
			if (getResources().getBoolean(R.bool.isTablet)) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mArchivePortButton.getLayoutParams();
				if ("1".equals(mChannel.getTvgRec())) {
					lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				else {
					lp.width = 0;
				}

				mArchivePortButton.setLayoutParams(lp);
			}
		}

		if (mSwipeLayout != null) {
			// The list service uses the EPG base URL plus "channel", and StringConverter hands
			// each response to the callback as a String.
			mPath = mPrefs.urlEpg().get() + "channel";
			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(mPath).setConverter(new StringConverter()).build();
			mService = restAdapter.create(OTTPService.class);

			mSwipeLayout.setOnRefreshListener(this);

			mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
					android.R.color.holo_orange_light, android.R.color.holo_red_light);

			// Selecting the program tab first makes the onRefresh call below load upcoming
			// entries.
			mProgramPhoneButton.setSelected(true);

			onRefresh();

			// A click stops the progress loop, and onPrepared restarts it for a new stream. On the
			// program tab only the first row switches back to live; on the archive tab the
			// position indexes the app-wide archived list, which mItems mirrors in that mode.
			mArchiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					stopRefreshing();
					if (mProgramPhoneButton.isSelected()) {
						if (position <= 0) {
							try {
								mArchiveIndex = -1;
								mArchive = null;

								Uri vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get()));
								mVideoView.stopPlayback();
								mVideoView.setVideoURI(vidUri);
								mVideoView.start();
								mTimeSeek2.setEnabled(false);
								populateProgramViews();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					else {
						try {
							mArchiveIndex = position;
							mArchive = OTTPApp_.get().getArchivedItems().get(mArchiveIndex);
							Uri vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get())
									+ String.format(Locale.ENGLISH, "?archive=%d&archive_end=%d", mArchive.getTimeFrom(),
											mArchive.getTimeTo()));
							mVideoView.stopPlayback();
							mVideoView.setVideoURI(vidUri);
							mVideoView.start();
							mTimeSeek2.setEnabled(true);
							populateArchiveViews();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}

		// Per-channel resize mode, defaulting to ASPECT_FILL; a stored value other than
		// ASPECT_FILL or FIT_TO_SCREEN also ends up as ASPECT_FILL.
		ResizeMode mode = ResizeMode.ASPECT_FILL;
		String channelMode = OTTPApp_.get().getModeForChannel(mChannel.getTvgId());
		if (channelMode.equals(ResizeMode.ASPECT_FILL.value)) {
			mode = ResizeMode.ASPECT_FILL;
		}
		else if (channelMode.equals(ResizeMode.FIT_TO_SCREEN.value)) {
			mode = ResizeMode.FIT_TO_SCREEN;
		}

		// onDoubleTap reads this tag to choose the next mode.
		mVideoView.setTag(mode.value);
	}

	/**
	 * Handles pull-to-refresh and the first load: the program tab asks for upcoming entries, and
	 * otherwise archived ones are loaded.
	 */
	@Override
	public void onRefresh() {
		refreshArchive(mProgramPhoneButton.isSelected() ? Mode.NEW : Mode.OLD);
	}

	/**
	 * Does nothing without a channel or a connection; otherwise it shows the spinner and requests
	 * the channel's entries.
	 */
	private void refreshArchive(final Mode mode) {
		if (mChannel != null && OTTPApp_.get().isOnline()) {
			mSwipeLayout.setRefreshing(true);
			mService.getArchive(mChannel.getTvgId(), new Callback<String>() {
				@Override
				public void success(String result, Response rawResponse) {
					// The app-wide lists are cleared only once a response arrives, so a failed
					// request leaves the previous entries in place.
					OTTPApp_.get().getArchivedItems().clear();
					OTTPApp_.get().getProgramItems().clear();

					mItems = new ArrayList<ArchiveEntry>();
					List<ArchiveEntry> otherItems = new ArrayList<ArchiveEntry>();
					try {
						// The response is a JSON object whose values are entries; each one is
						// turned back into text and parsed by Gson.
						JSONObject jo = new JSONObject(result);
						Iterator<String> keys = jo.keys();
						while (keys.hasNext()) {
							String key = keys.next();

							JSONObject item = jo.getJSONObject(key);
							Gson gs = new Gson();
							ArchiveEntry entry = gs.fromJson(item.toString(), ArchiveEntry.class);
							// Entry times are in seconds, so an entry ending at 5000 s ends at
							// 5,000,000 ms. If that is before now, the entry goes to the archived
							// list; otherwise, still airing or upcoming, it goes to the program
							// list.
							if (entry.getTimeTo() * 1000 < System.currentTimeMillis()) {
								otherItems.add(entry);
							}
							else {
								mItems.add(entry);
							}
						}
					} catch (Exception jex) {
						// A parse error ends the loop; entries read before it are still sorted and
						// kept.
						jex.printStackTrace();
					}
					// ArchiveEntry doubles as a comparator and is constructed with a different
					// flag for each list.
					Collections.sort(mItems, new ArchiveEntry(false));
					Collections.sort(otherItems, new ArchiveEntry(true));
					

					// The sorted lists become the app-wide copies; mItems is then refilled from
					// the one matching the mode, so fastRefresh can later switch tabs without a
					// request.
					OTTPApp_.get().getProgramItems().addAll(mItems);
					OTTPApp_.get().getArchivedItems().addAll(otherItems);

					mItems.clear();
					otherItems.clear();

					if (mode == Mode.NEW) {
						mItems.addAll(OTTPApp_.get().getProgramItems());
					}
					else if (mode == Mode.OLD) {
						mItems.addAll(OTTPApp_.get().getArchivedItems());
					}
					// The adapter is rebuilt only while attached, but the spinner is stopped
					// either way.
					if (isAdded()) {
						mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mode);
						mArchiveListView.setAdapter(mArchiveAdapter);
					}

					mSwipeLayout.setRefreshing(false);
				}

				@Override
				public void failure(RetrofitError error) {
					// On failure only the spinner stops.
					mSwipeLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Fills both label sets from the channel's current program. The seek range is the program
	 * length in seconds and the progress is the time elapsed: a program from 1000 to 4600 s, shown
	 * at 2800 s, gets a range of 3600 and progress 1800.
	 */
	private void populateProgramViews() {
		if (isAdded()) {
			mNameTextView1.setText(mChannel.getProgramName());
			mNameTextView2.setText(mChannel.getProgramName());
			mTimeFromTextView1.setText(mSDF_to.format(new Date(mChannel.getTimeFrom() * 1000)));
			mTimeFromTextView2.setText(mSDF_to.format(new Date(mChannel.getTimeFrom() * 1000)));
			mTimeToTextView1.setText(mSDF_to.format(new Date(mChannel.getTimeTo() * 1000)));
			mTimeToTextView2.setText(mSDF_to.format(new Date(mChannel.getTimeTo() * 1000)));
			mTimeSeek1.setMax((int) (mChannel.getTimeTo() - mChannel.getTimeFrom()));
			mTimeSeek2.setMax((int) (mChannel.getTimeTo() - mChannel.getTimeFrom()));
			mTimeSeek1.setProgress((int) (System.currentTimeMillis() / 1000 - mChannel.getTimeFrom()));
			mTimeSeek2.setProgress((int) (System.currentTimeMillis() / 1000 - mChannel.getTimeFrom()));
			mDurationTextView1.setText(mChannel.getDurationString());
			mDurationTextView2.setText(mChannel.getDurationString());
			mDateTextView1.setText(mSDF_date.format(new Date(mChannel.getTimeFrom() * 1000)));
			mDateTextView2.setText(mSDF_date.format(new Date(mChannel.getTimeFrom() * 1000)));

			// A finished program shows both times in green; otherwise the end time is white and
			// the start time green.
			if ((int) (System.currentTimeMillis() / 1000) > mChannel.getTimeTo()) {
				mTimeFromTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
				mTimeFromTextView2.setTextColor(getResources().getColor(R.color.green_text_color));

				mTimeToTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
				mTimeToTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
			}
			else {
				mTimeToTextView1.setTextColor(getResources().getColor(R.color.white_text_color));
				mTimeToTextView2.setTextColor(getResources().getColor(R.color.white_text_color));

				mTimeFromTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
				mTimeFromTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
			}
		}
	}

	/**
	 * Fills both label sets from the archive entry with progress 0, and shows every time in green.
	 */
	private void populateArchiveViews() {
		if (isAdded()) {
			mNameTextView1.setText(mArchive.getName());
			mNameTextView2.setText(mArchive.getName());
			
			Calendar timeFrom = Calendar.getInstance();
			timeFrom.setTimeInMillis(mArchive.getTimeFrom() * 1000);
			int hours = timeFrom.get(Calendar.HOUR_OF_DAY);
			int minutes = timeFrom.get(Calendar.MINUTE);
			
			// Both labels are shifted back by the start's hour and minute, so they read as time
			// into the recording: an entry from 14:30 to 16:05 shows 00:00 and 01:35.
			mTimeFromTextView1.setText(mSDF_to.format(new Date(mArchive.getTimeFrom() * 1000 - hours * 60 * 60 * 1000 - minutes * 60 * 1000)));
			mTimeFromTextView2.setText(mSDF_to.format(new Date(mArchive.getTimeFrom() * 1000 - hours * 60 * 60 * 1000 - minutes * 60 * 1000)));
			mTimeToTextView1.setText(mSDF_to.format(new Date(mArchive.getTimeTo() * 1000 - hours * 60 * 60 * 1000 - minutes * 60 * 1000)));
			mTimeToTextView2.setText(mSDF_to.format(new Date(mArchive.getTimeTo() * 1000 - hours * 60 * 60 * 1000 - minutes * 60 * 1000)));
			// The seek range is the entry length in seconds; onPrepared may replace it with the
			// stream duration for later entries.
			mTimeSeek1.setMax((int) (mArchive.getTimeTo() - mArchive.getTimeFrom()));
			mTimeSeek2.setMax((int) (mArchive.getTimeTo() - mArchive.getTimeFrom()));
			mTimeSeek1.setProgress(0);
			mTimeSeek2.setProgress(0);
			mDurationTextView1.setText(mArchive.getDurationString());
			mDurationTextView2.setText(mArchive.getDurationString());
			mDateTextView1.setText(mSDF_date.format(new Date(mArchive.getTimeFrom() * 1000)));
			mDateTextView2.setText(mSDF_date.format(new Date(mArchive.getTimeFrom() * 1000)));

			mTimeFromTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
			mTimeFromTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
			mTimeToTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
			mTimeToTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
		}
	}

	/**
	 * Restarts the progress loop, which does nothing until a player exists. With the write grant
	 * on Android 6.0 and later, the brightness is read again, which covers a return from the grant
	 * screen, and onPlayPauseButtonClicked then flips playback from its current state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startRefreshing(1);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getActivity()) ) {
			writeSettingsPermissionsGranted();
			try {
				onPlayPauseButtonClicked();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Schedules one refreshProgress after delay seconds, and that run reschedules itself. The
	 * previous future is cancelled and its executor shut down before a new pool is created.
	 */
	private void startRefreshing(final int delay) {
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
	 * Cancels the pending run and shuts the executor down but keeps the reference; startRefreshing
	 * replaces it later.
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
	 * The loop stops while the fragment is paused, and onResume restarts it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopRefreshing();
	}

	/**
	 * The annotation makes the generated subclass run this on the UI thread, since the executor
	 * calls it from a worker thread. While seeking, or without a channel, it returns without
	 * rescheduling, and onSeekComplete restarts the loop.
	 */
	@UiThread
	protected void refreshProgress() {
		if (!mIsSeeking && mChannel != null) {
			if (mArchive == null) {
				// During live playback, progress is the seconds since the program started, so the
				// bar follows the wall clock rather than the player.
				mTimeSeek1.setProgress((int) (System.currentTimeMillis() / 1000 - mChannel.getTimeFrom()));
				mTimeSeek2.setProgress((int) (System.currentTimeMillis() / 1000 - mChannel.getTimeFrom()));
				if ((int) (System.currentTimeMillis() / 1000) > mChannel.getTimeTo()) {
					mTimeFromTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
					mTimeToTextView1.setTextColor(getResources().getColor(R.color.green_text_color));

					mTimeFromTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
					mTimeToTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
				}
				else {
					mTimeToTextView1.setTextColor(getResources().getColor(R.color.white_text_color));
					mTimeToTextView2.setTextColor(getResources().getColor(R.color.white_text_color));

					if (mArchive != null) {
						mTimeFromTextView1.setTextColor(getResources().getColor(R.color.green_text_color));
						mTimeFromTextView2.setTextColor(getResources().getColor(R.color.green_text_color));
					}
					else {
						mTimeFromTextView1.setTextColor(getResources().getColor(R.color.white_text_color));
						mTimeFromTextView2.setTextColor(getResources().getColor(R.color.white_text_color));
					}
				}

				// Once progress reaches the range (for example, range 3600 and progress 3600), the
				// program has ended: the loop stops, and refreshCurrentChannel fetches the next
				// program and restarts it.
				if (mTimeSeek1.getMax() <= mTimeSeek2.getProgress()) {
					stopRefreshing();
					refreshCurrentChannel();
					return;
				}
			}
			else {
				// The offset is taken once per instance: if the reported position already exceeds
				// the duration, that position becomes zero on the bar.
				if (mCurrentPositionCorrelation == -1) {
					if (mPlayer.getCurrentPosition() > mPlayer.getDuration()) {
						mCurrentPositionCorrelation = mPlayer.getCurrentPosition() / 1000;
					}
					else {
						mCurrentPositionCorrelation = 0;
					}
				}
				mTimeSeek1.setProgress(mPlayer.getCurrentPosition() / 1000 - mCurrentPositionCorrelation);
				mTimeSeek2.setProgress(mPlayer.getCurrentPosition() / 1000 - mCurrentPositionCorrelation);
				// The seeker label shows the player position without the offset.
				mSeekerTextView.setText(Channel.getDurationString(mPlayer.getCurrentPosition() / 1000));

				// A still-airing entry played past its range switches to the live stream: with a
				// range of 3600, a position of 3,601,000 ms gives 3601 and triggers the switch.
				if (mArchive != null && mArchive.isCurrent() && mPlayer.getCurrentPosition() / 1000 > mTimeSeek2.getMax()) {
					stopRefreshing();
					try {
						mArchiveIndex = -1;
						mArchive = null;

						Uri vidUri = Uri.parse(mChannel.getTvgUrl().replaceAll("\\{KEY\\}", mPrefs.key().get()));
						mVideoView.stopPlayback();
						mVideoView.setVideoURI(vidUri);
						mVideoView.start();
						mTimeSeek2.setEnabled(false);
						populateProgramViews();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
			}
			// In fullscreen, controls that have been shown for more than 5 seconds since the last
			// user action are hidden.
			if (mLastUserAction + 5000 < System.currentTimeMillis() && mIsFullscreen && mControlsShown) {
				enableSystemFullScreenMode(true);
			}
			// The next tick runs in one second on the current executor.
			mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
				@Override
				public void run() {
					refreshProgress();
				}
			}, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Requests now-playing data, a JSON object keyed by channel id, and copies this channel's
	 * entry into mChannel. Success and failure both end with startRefreshing(1), so while the
	 * program stays over, refreshProgress calls this again about once a second.
	 */
	private void refreshCurrentChannel() {
		String path = mPrefs.urlEpg().get();
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(path).setConverter(new StringConverter()).build();
		mServiceEPG = restAdapter.create(OTTPService.class);

		mServiceEPG.getChannelNow(new Callback<String>() {
			@Override
			public void success(String response, Response rawResponse) {
				if (isAdded()) {
					// A null body skips the parse, and the labels are refilled with the existing
					// data.
					if (response != null) {
						try {
							JSONObject jo = new JSONObject(response);

							Iterator<String> keys = jo.keys();
							while (keys.hasNext()) {
								String key = keys.next();

								// Only the matching key is read, taking its "name", "time",
								// "time_to" and "descr" fields; a missing field throws
								// JSONException, which is logged, and the fields set so far are
								// kept.
								if (key.equals(mChannel.getTvgId())) {
									JSONObject ch = jo.getJSONObject(key);
									mChannel.setProgramName(ch.getString("name"));
									mChannel.setTimeFrom(ch.getLong("time"));
									mChannel.setTimeTo(ch.getLong("time_to"));
									mChannel.setDescription(ch.getString("descr"));
									break;
								}
							}
						}
						catch (JSONException jex) {
							jex.printStackTrace();
						}
					}
					populateProgramViews();
					// The description in the tablet view and the host follows the archive entry
					// when one is playing, and the program otherwise; blank text clears both.
					if (mArchive == null) {
						if (mChannel.getDescr() != null && mChannel.getDescr().trim().length() != 0) {
							if (mTabletDescriptionTextView != null) {
								mTabletDescriptionTextView.setText(mChannel.getDescr());
							}
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).setDescriptionText(mChannel.getDescr());
							}
						}
						else {
							if (mTabletDescriptionTextView != null) {
								mTabletDescriptionTextView.setText("");
							}
							
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).setDescriptionText("");
							}
						}
					}
					else {
						if (mArchive.getDescr() != null && mArchive.getDescr().trim().length() != 0) {
							if (mTabletDescriptionTextView != null) {
								mTabletDescriptionTextView.setText(mArchive.getDescr());
							}
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).setDescriptionText(mArchive.getDescr());
							}
						}
						else {
							if (mTabletDescriptionTextView != null) {
								mTabletDescriptionTextView.setText("");
							}
							
							if (getActivity() instanceof MainActivity) {
								((MainActivity) getActivity()).setDescriptionText("");
							}
						}
					}

					// Same visibility rules as alignViews: extra-large landscape tablets show the
					// description beside the player, while other tablets show an info icon and
					// hide it.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (getResources().getBoolean(R.bool.isTablet)) {
							if (getResources().getBoolean(R.bool.isExtraLarge)) {
								mNameTextView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								mTabletDescriptionTextView.setVisibility(View.VISIBLE);
							}
							else {
								mNameTextView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info, 0);
								mTabletDescriptionTextView.setVisibility(View.GONE);
							}
						}
					}
					else {
						if (getResources().getBoolean(R.bool.isTablet)) {
							mTabletDescriptionTextView.setVisibility(View.GONE);
						}
					}
					startRefreshing(1);
				}
			}
				@Override
				public void failure(RetrofitError error) {
					if (isAdded()) {
						startRefreshing(1);
					}
			}
		});
	}

	/**
	 * Sizes and positions the player and its controls for the current mode and orientation; it
	 * runs from onAfterViews, from onConfigurationChanged and when leaving fullscreen.
	 */
	private void alignViews() {
		if (mIsFullscreen) {
			if (isAdded()) {
				// Landscape is requested unless the previous instance was already fullscreen, so a
				// follow-up instance does not request it again.
				if (mWasFullscreen != 1) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mPlayerWrapperGroup.setLayoutParams(flp);
			}
		}
		else {
			// The action bar height is measured once, while the bar is still shown, and is reused
			// by fullscreen sizing.
			if (mInitialActionBarHeight == -1) {
				mInitialActionBarHeight = getActivity().getActionBar().getHeight();
			}

			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Usable width is the display width less one padding on each side.
			int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				FrameLayout.LayoutParams lp;
				if (getResources().getBoolean(R.bool.isTablet)) {
					if (getResources().getBoolean(R.bool.isExtraLarge)) {
						mNameTextView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						mTabletDescriptionTextView.setVisibility(View.VISIBLE);
					}
					else {
						mNameTextView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info, 0);
						mTabletDescriptionTextView.setVisibility(View.GONE);
					}
					// Landscape tablets put the player in the right three fifths, beside a
					// two-fifths column: a width of 1200 with padding 16 gives a 704 x 400 player
					// with a 496 px left margin.
					float playerWidth = width / 5.0f * 3 - getResources().getDimensionPixelSize(R.dimen.general_padding);
					lp = new FrameLayout.LayoutParams((int) playerWidth, (int) (playerWidth / mVideoRatio));
					lp.leftMargin = (int) (width / 5.0f * 2) + getResources().getDimensionPixelSize(R.dimen.general_padding);
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) playerWidth, (int) (playerWidth / mVideoRatio));
					lp.topMargin = getResources().getDimensionPixelSize(R.dimen.player_frame_top_margin_extra) + mInitialActionBarHeight;
					mPlayerWrapperGroup.setLayoutParams(flp);

					if (mArchive == null) {
						if (mChannel.getDescr() != null && mChannel.getDescr().trim().length() != 0) {
							mTabletDescriptionTextView.setText(mChannel.getDescr());
							((MainActivity) getActivity()).setDescriptionText(mChannel.getDescr());
						}
						else {
							((MainActivity) getActivity()).setDescriptionText("");
						}
					}
					else {
						if (mArchive.getDescr() != null && mArchive.getDescr().trim().length() != 0) {
							mTabletDescriptionTextView.setText(mArchive.getDescr());
							((MainActivity) getActivity()).setDescriptionText(mArchive.getDescr());
						}
						else {
							((MainActivity) getActivity()).setDescriptionText("");
						}
					}

					// Tabs are hidden, the root fills the height, and the small controls sit just
					// below the player.
					mTabsGroup.setVisibility(View.GONE);
					((LinearLayout.LayoutParams) mRootGroup.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

					((LinearLayout.LayoutParams) mSmallControlsGroup.getLayoutParams()).topMargin =
							getResources().getDimensionPixelSize(R.dimen.controls_frame_top_margin_extra) + (int) (playerWidth / mVideoRatio);
				}
				else {
					// Landscape phones use a fixed small player size from dimension resources.
					lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							getResources().getDimensionPixelSize(R.dimen.player_small_height));
					lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.general_padding);
					lp.topMargin = getResources().getDimensionPixelSize(R.dimen.player_frame_top_margin_extra) + mInitialActionBarHeight;
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(
							R.dimen.player_small_width), getResources().getDimensionPixelSize(R.dimen.player_small_height));
					flp.gravity = Gravity.CENTER_HORIZONTAL;
					mPlayerWrapperGroup.setLayoutParams(flp);

					((LinearLayout.LayoutParams) mSmallControlsGroup.getLayoutParams()).topMargin =
							getResources().getDimensionPixelSize(R.dimen.controls_frame_top_margin_extra) +
							getResources().getDimensionPixelSize(R.dimen.player_small_height);
				}
				lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.general_padding);
				mPlayerContentGroup.setLayoutParams(lp);
			}
			else {
				// Portrait fills the width and derives the height from mVideoRatio: a width of
				// 1040 gives 590 px.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (width / mVideoRatio));
				if (getResources().getBoolean(R.bool.isTablet)) {
					mNameTextView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info, 0);
					lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;
					lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

					mTabsGroup.setVisibility(View.VISIBLE);
					mBackPortButton.setVisibility(View.VISIBLE);
					// Makes sure one tab is selected, defaulting to program.
					if (mArchivePortButton.isSelected() || mProgramPortButton.isSelected()) {

					}
					else {
						mProgramPortButton.setSelected(true);
					}
					((LinearLayout.LayoutParams) mRootGroup.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;

				}
				else {
					lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.general_padding);
					lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.general_padding);
				}

				lp.topMargin = getResources().getDimensionPixelSize(R.dimen.player_frame_top_margin_extra) + mInitialActionBarHeight;
				mPlayerContentGroup.setLayoutParams(lp);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mPlayerWrapperGroup.setLayoutParams(flp);

				((LinearLayout.LayoutParams) mSmallControlsGroup.getLayoutParams()).topMargin =
						getResources().getDimensionPixelSize(R.dimen.controls_frame_top_margin_extra) + (int) (width / mVideoRatio);

				// In portrait, a blank archive description leaves the host's text unchanged.
				if (mArchive == null) {
					if (mChannel.getDescr() != null && mChannel.getDescr().trim().length() != 0) {
						((MainActivity) getActivity()).setDescriptionText(mChannel.getDescr());
					}
					else {
						((MainActivity) getActivity()).setDescriptionText("");
					}
				}
				else {
					if (mArchive.getDescr() != null && mArchive.getDescr().trim().length() != 0) {
						((MainActivity) getActivity()).setDescriptionText(mArchive.getDescr());
					}
				}

				if (getResources().getBoolean(R.bool.isTablet)) {
					mTabletDescriptionTextView.setVisibility(View.GONE);
				}
			}
		}

		// Phones hide the tab buttons and the list in landscape, leaving room for the player.
		if (mPhoneButtonsGroup != null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mPhoneButtonsGroup.setVisibility(View.GONE);
				mSwipeLayout.setVisibility(View.GONE);
			}
			else {
				mPhoneButtonsGroup.setVisibility(View.VISIBLE);
				mSwipeLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs only when the activity handles configuration changes itself; the layout is then
	 * recomputed instead of the fragment being recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		alignViews();
	}

	/**
	 * Toggles playback and the icons of both control sets, with big icons on the tablet's small
	 * set. Recording the time keeps the fullscreen controls visible for another 5 seconds.
	 */
	@Click(R.id.ib_play_pause)
	protected void onPlayPauseButtonClicked() {
		try {
			if (mVideoView != null) {
				if (mVideoView.isPlaying()) {
					if(getResources().getBoolean(R.bool.isTablet)) {
						mPlayPauseButton1.setImageResource(R.drawable.ic_play_big);
					}
					else {
						mPlayPauseButton1.setImageResource(R.drawable.ic_play);
					}

					mPlayPauseButton2.setImageResource(R.drawable.ic_play_big);

					mVideoView.pause();
				}
				else {
					if(getResources().getBoolean(R.bool.isTablet)) {
						mPlayPauseButton1.setImageResource(R.drawable.ic_pause_big);
					}
					else {
						mPlayPauseButton1.setImageResource(R.drawable.ic_pause);
					}

					mPlayPauseButton2.setImageResource(R.drawable.ic_pause_big);

					mVideoView.start();
				}
				mLastUserAction = System.currentTimeMillis();
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * Enters or leaves fullscreen; does nothing before the player is prepared.
	 */
	@Click(R.id.ib_size)
	protected void onSizeButtonClicked() {
		if (mPlayer != null) {
			if (!mIsFullscreen) {
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				if (mTabletDescriptionTextView != null) {
					mTabletDescriptionTextView.setVisibility(View.INVISIBLE);
				}
				// Everything needed to undo the change is saved before it is applied: the layout,
				// the requested orientation and the system UI flags.
				mPlayerContentLayoutParams = (FrameLayout.LayoutParams) mPlayerContentGroup.getLayoutParams();
				mIsFullscreen = true;
				if (isAdded()) {
					mOriginalOrientation = getActivity().getRequestedOrientation();
					// Sensor landscape lets the player turn to either landscape direction.
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					getActivity().getActionBar().hide();
					mSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();

					getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// On KitKat and later, the real metrics include the area of the system
							// bars that immersive mode hides, so the player covers the whole
							// screen.
							display.getRealMetrics(metrics);
							width = metrics.widthPixels;
							height = metrics.heightPixels;
							getActivity()
									.getWindow()
									.getDecorView()
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
						else {
							getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					}
				}
				// Both size buttons are disabled while the layout switches and enabled again at
				// the end.
				mSizeButton1.setEnabled(false);
				mSizeButton2.setEnabled(false);
				mPlayerContentGroupParent.setVisibility(View.VISIBLE);
				mSmallControlsGroup.setVisibility(View.GONE);
				setFullControlsPanelVisibility(true);

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				// A zero height falls back to the display height less the action bar height.
				if (lp.height == 0) {
					lp.height = display.getHeight() - mInitialActionBarHeight;
				}
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				mPlayerContentGroup.setLayoutParams(lp);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				flp.gravity = Gravity.CENTER_HORIZONTAL;
				mPlayerWrapperGroup.setLayoutParams(flp);
				mSizeButton1.setEnabled(true);
				mSizeButton2.setEnabled(true);
			}
			else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				// Only an INVISIBLE description, as entering fullscreen leaves it, is shown again;
				// a GONE one set by alignViews stays hidden.
				if (mTabletDescriptionTextView != null && mTabletDescriptionTextView.getVisibility() == View.INVISIBLE) {
					mTabletDescriptionTextView.setVisibility(View.VISIBLE);
				}

				mSizeButton1.setEnabled(false);
				mSizeButton2.setEnabled(false);
				if (isAdded()) {
					getActivity().getActionBar().show();
					getActivity().getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
				}
				mPlayerContentGroupParent.setVisibility(View.GONE);
				mIsFullscreen = false;

				mSmallControlsGroup.setVisibility(View.VISIBLE);
				setFullControlsPanelVisibility(false);

				// The saved layout is restored first, then alignViews recomputes it for the
				// restored orientation.
				if (mPlayerContentLayoutParams != null) {
					mPlayerContentGroup.setLayoutParams(mPlayerContentLayoutParams);
				}

				mSizeButton1.setEnabled(true);
				mSizeButton2.setEnabled(true);

				if (isAdded()) {
					getActivity().setRequestedOrientation(mOriginalOrientation);
					alignViews();
				}
			}
			mLastUserAction = System.currentTimeMillis();
		}
	}

	public boolean isFullscreen() {
		return mIsFullscreen;
	}

	/**
	 * Lets the host leave fullscreen. onSizeButtonClicked toggles it when a player exists, and the
	 * window flag and saved system UI state are restored either way.
	 */
	public void exitFullscreen() {
		if (mIsFullscreen) {
			onSizeButtonClicked();
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
		}
	}

	/**
	 * Slides the large panel by the display height instead of changing its visibility;
	 * mControlsShown keeps repeated calls from restarting the animation.
	 */
	protected void setFullControlsPanelVisibility(boolean visible) {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (!visible) {
			if (mControlsShown) {
				ObjectAnimator.ofFloat(mLargeControlsGroup, "translationY", display.getHeight()).setDuration(300)
						.start();
			}
			mControlsShown = false;
		}
		else {
			// Showing the panel counts as user activity, so refreshProgress waits another 5
			// seconds before hiding it.
			mLastUserAction = System.currentTimeMillis();

			mLargeControlsGroup.setVisibility(View.VISIBLE);
			if (!mControlsShown) {
				mLargeControlsGroup.bringToFront();
				mLargeControlsGroup.requestFocus();
				// A zero-length animation first places the panel off screen, then it slides up
				// over 300 ms.
				ObjectAnimator.ofFloat(mLargeControlsGroup, "translationY", display.getHeight()).setDuration(0)
						.start();
				ObjectAnimator.ofFloat(mLargeControlsGroup, "translationY", 0).setDuration(300).start();
			}
			mControlsShown = true;
		}
	}

	/**
	 * Fades the tuning readout; once it is back at alpha 0, the slider listeners show it again on
	 * the next change.
	 */
	private Runnable mHideTuningRunnable = new Runnable() {
		@Override
		public void run() {
			ObjectAnimator.ofFloat(mTuningGroup, "alpha", 0).setDuration(300).start();
		}
	};

	/**
	 * Turns touches on the video view into tap and double-tap actions.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * Confirmed single taps exclude the first tap of a double tap, so toggling playback or
		 * controls does not also fire on a resize.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!mIsFullscreen) {
				onPlayPauseButtonClicked();
			}
			else {
				if (getActivity() != null && !getActivity().isFinishing()) {					
					if (mSmallControlsGroup.getVisibility() == View.INVISIBLE) {
						enableSystemFullScreenMode(false);
					}
					else {
						enableSystemFullScreenMode(true);
					}
				}
			}
			return true;
		}

		/**
		 * Cycles ASPECT_FILL to FIT_TO_SCREEN to CENTER_CROP and back again; a missing or unknown
		 * tag starts at ASPECT_FILL. The choice is saved as the last mode and for this channel
		 * before it is applied.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			ResizeMode mode = ResizeMode.ASPECT_FILL;
			if (mVideoView.getTag() == null) {
				mode = ResizeMode.ASPECT_FILL;
			}
			else if (mVideoView.getTag().toString().equals(ResizeMode.CENTER_CROP.value)) {
				mode = ResizeMode.ASPECT_FILL;
			}
			else if (mVideoView.getTag().toString().equals(ResizeMode.ASPECT_FILL.value)) {
				mode = ResizeMode.FIT_TO_SCREEN;
			}
			else if (mVideoView.getTag().toString().equals(ResizeMode.FIT_TO_SCREEN.value)) {
				mode = ResizeMode.CENTER_CROP;
			}
			mVideoView.setTag(mode.value);
			mPrefs.resizeMode().put(mode.value);
			OTTPApp_.get().setModeForChannel(mChannel.getTvgId(), mode.value);

			VideoUtils.switchVideoMode(mVideoView);

			return true;
		}
	}

	/**
	 * The large control set's buttons delegate to the small set's handlers.
	 */
	@Click(R.id.ib_size2)
	protected void onSize2ButtonClicked(View v) {
		onSizeButtonClicked();
	}

	@Click(R.id.ib_play_pause2)
	protected void onPlayPause2ButtonClicked(View v) {
		onPlayPauseButtonClicked();
	}

	/**
	 * true hides both control sets and false shows them; INVISIBLE rather than GONE is the state
	 * the tap handlers test.
	 */
	private void enableSystemFullScreenMode(boolean isEnabled) {
		if (isEnabled) {
			mSmallControlsGroup.setVisibility(View.INVISIBLE);
			setFullControlsPanelVisibility(false);
		}
		else {
			mSmallControlsGroup.setVisibility(View.VISIBLE);
			setFullControlsPanelVisibility(true);
		}
	}

	/**
	 * Clears both tab selections and asks a MainActivity host to open the categories.
	 */
	@Click(R.id.bt_back_port)
	protected void onBackPort() {
		mBackPortButton.setVisibility(View.GONE);
		mProgramPortButton.setSelected(false);
		mArchivePortButton.setSelected(false);

		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).openCategories();
		}
	}

	/**
	 * The host opens the archive only when the tab becomes selected, so repeated clicks do nothing
	 * further.
	 */
	@Click(R.id.bt_archive_port)
	protected void onArchivePort() {
		mBackPortButton.setVisibility(View.VISIBLE);
		if (!mArchivePortButton.isSelected()) {
			mArchivePortButton.setSelected(true);

			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).openChannelArchive();
			}
		}
		mProgramPortButton.setSelected(false);
	}

	/**
	 * Switches the list to archived entries from the cached lists, without a network request.
	 */
	@Click(R.id.bt_archive_phone)
	protected void onArchivePhone() {
		if (!mArchivePhoneButton.isSelected()) {
			mArchivePhoneButton.setSelected(true);
			fastRefresh(Mode.OLD);
		}
		mProgramPhoneButton.setSelected(false);
	}

	/**
	 * Same as onArchivePort, but for the program view.
	 */
	@Click(R.id.bt_program_port)
	protected void onProgramPort() {
		mBackPortButton.setVisibility(View.VISIBLE);
		if (!mProgramPortButton.isSelected()) {
			mProgramPortButton.setSelected(true);
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).openChannelProgram();
			}
		}
		mArchivePortButton.setSelected(false);
	}

	/**
	 * Switches the list back to upcoming entries from the cache.
	 */
	@Click(R.id.bt_program_phone)
	protected void onProgramPhone() {
		if (!mProgramPhoneButton.isSelected()) {
			mProgramPhoneButton.setSelected(true);
			fastRefresh(Mode.NEW);
		}
		mArchivePhoneButton.setSelected(false);
	}

	/**
	 * Refills mItems from the app-wide list for the mode and binds a new adapter; before the first
	 * load mItems is null and nothing changes.
	 */
	private void fastRefresh(Mode mode) {
		if (mItems != null) {
			mItems.clear();

			if (mode == Mode.NEW) {
				mItems.addAll(OTTPApp_.get().getProgramItems());
			}
			else if (mode == Mode.OLD) {
				mItems.addAll(OTTPApp_.get().getArchivedItems());
			}
			if (isAdded()) {
				mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mode);
				mArchiveListView.setAdapter(mArchiveAdapter);
			}
		}
	}

	/**
	 * On tablets in portrait, or without the extra-large layout, the title toggles the host's
	 * description; extra-large landscape already shows it beside the player.
	 */
	@Click(R.id.tv_title)
	protected void onTitleClicked() {
		if (getResources().getBoolean(R.bool.isTablet)) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !getResources().getBoolean(R.bool.isExtraLarge)) {
				((MainActivity) getActivity()).changeDescriptionVisibility();
			}
		}
	}

	/**
	 * Puts back the brightness mode saved before manual mode was forced; the brightness level
	 * itself is not restored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mOriginalBrightnessMode != -100) {
			Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				mOriginalBrightnessMode);
		}
	}
	
	/**
	 * Reads the current brightness and, unless already read, the mode, then forces manual mode so
	 * slider changes take effect. Negative readings clamp to 0, and the slider range is 0..255.
	 */
	public void writeSettingsPermissionsGranted() {
		try {
			mBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			// Keeping the first reading stops a later call, made after manual mode was forced,
			// from recording manual as the mode to restore.
			if (mOriginalBrightnessMode == -100) {
				mOriginalBrightnessMode = Settings.System.getInt(getActivity().getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
			}
			Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			if (mBrightness < 0) {
				mBrightness = 0;
			}
			mMaxBrightness = 255;
			// The new range reaches the slider; its listener runs, so the brightness is set again.
			int brightness = mBrightness;
			mBrightnessSeekbar.setMax(mMaxBrightness);
			mBrightnessSeekbar.setProgress(brightness);
		}
		catch (Exception ex) {
			// Any failure, including a missing setting, is logged, and the fields keep their
			// previous values.
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the system screen where the user grants this package permission to change settings,
	 * and onResume picks up the grant on return. If no activity handles the intent, a dialog with
	 * the write_settings_not_supported text is shown.
	 */
	private void requestWriteSettingsPermissions() {
		if (isAdded()) {
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				startActivity(intent);
			} catch(ActivityNotFoundException ex) {
				ex.printStackTrace();
				showMessageOKCancel(getString(R.string.write_settings_not_supported), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * OK runs the given listener; Cancel has no listener and just closes the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
			.setPositiveButton(getString(R.string.ok), okListener)
			.setNegativeButton(getString(R.string.cancel), null).create().show();
	}
}
