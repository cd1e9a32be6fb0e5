/*
 * Implements the TV settings screen as an AndroidAnnotations fragment with two panes that take
 * turns being visible. The manual pane holds option rows: video resize mode, eight color schemes,
 * channel list layout, font size, and switches for parental control, clock, autostart and TV
 * interface emulation. The auto pane fills in a playlist URL and key by PIN pairing with a REST
 * service. A click writes the setting to the injected OTTPPrefs_ object, then an update method
 * rereads it to set the selected button, the value label and the D-pad focus links; focus
 * listeners preview an option without storing it. Pairing runs onChangeClicked, requestPin, then
 * pinLabelStatus, which may ask again, start a five-second poller, or save and leave; the poller's
 * executor and future are shared fields stopped on failure, on leaving auto mode and in onDestroy.
 */
package org.dorvonix.us.fragment.tv;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.util.Date;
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
import org.dorvonix.us.activity.TvActivity;
import org.dorvonix.us.listener.TimeListener;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.TVFontSizeUtils;
import org.dorvonix.us.utils.VideoUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.fr_tv_settings)
public class TvSettingsFragment extends Fragment implements TimeListener {

    /**
     * Top panel views. onAfterViews sizes them from TVFontSizeUtils, and updateColorsForScheme
     * swaps the logo and tints the two side lines with the scheme's accent color.
     */
    @ViewById(R.id.vg_top_panel_logo)
    protected ImageView mLogoImageView;
    @ViewById(R.id.tv_settings_title)
    protected TextView mTitleTextView;
    @ViewById(R.id.v_left_line)
    protected View mLeftLine;
    @ViewById(R.id.v_right_line)
    protected View mRightLine;

    /**
     * Root of the manual settings pane. Its visibility is the opposite of mAutoView:
     * onChangeClicked hides it and shows the auto pane, and exitFromAutoSettings does the reverse.
     */
    @ViewById(R.id.sv_manual_settings)
    protected View mManualView;
    @ViewById(R.id.vg_scheme)
    protected ViewGroup mSchemeGroup;
    /**
     * Prefix labels in front of each option row. They are only resized in onAfterViews and keep
     * their layout text.
     */
    @ViewById(R.id.tv_mode_prefix)
    protected TextView mModePrefixTextView;
    @ViewById(R.id.tv_scheme_prefix)
    protected TextView mSchemePrefixTextView;
    @ViewById(R.id.tv_list_prefix)
    protected TextView mListPrefixTextView;
    @ViewById(R.id.tv_font_prefix)
    protected TextView mFontPrefixTextView;

    /**
     * Value labels that name the selected option, or the focused one while a focus listener
     * previews it. updateColorsForScheme draws them in the accent color.
     */
    @ViewById(R.id.tv_mode)
    protected TextView mModeTextView;
    @ViewById(R.id.tv_scheme)
    protected TextView mSchemeTextView;
    @ViewById(R.id.tv_list)
    protected TextView mListTextView;
    @ViewById(R.id.tv_font)
    protected TextView mFontTextView;

    /**
     * One button per video resize mode. Whichever button has its selected state set marks the
     * stored mode, and the mode focus listener reads that state to restore its label.
     */
    @ViewById(R.id.ib_mode1)
    protected ImageButton mMode1Button;
    @ViewById(R.id.ib_mode2)
    protected ImageButton mMode2Button;
    @ViewById(R.id.ib_mode3)
    protected ImageButton mMode3Button;
    @ViewById(R.id.vg_mode)
    protected ViewGroup mModeGroup;

    /**
     * Eight color scheme swatches; the swatch at position n matches stored scheme value n - 1, so
     * the first swatch is scheme 0. They are declared as plain View because only click, focus,
     * selection and sizing are used on them.
     */
    @ViewById(R.id.ib_scheme1)
    protected View mScheme1Button;
    @ViewById(R.id.ib_scheme2)
    protected View mScheme2Button;
    @ViewById(R.id.ib_scheme3)
    protected View mScheme3Button;
    @ViewById(R.id.ib_scheme4)
    protected View mScheme4Button;
    @ViewById(R.id.ib_scheme5)
    protected View mScheme5Button;
    @ViewById(R.id.ib_scheme6)
    protected View mScheme6Button;
    @ViewById(R.id.ib_scheme7)
    protected View mScheme7Button;
    @ViewById(R.id.ib_scheme8)
    protected View mScheme8Button;

    /**
     * Channel list layout buttons. The first is list mode 0, the second 1 and the third 2.
     */
    @ViewById(R.id.ib_list3)
    protected ImageButton mList3Button;
    @ViewById(R.id.ib_list2)
    protected ImageButton mList2Button;
    @ViewById(R.id.ib_list1)
    protected ImageButton mList1Button;
    @ViewById(R.id.vg_list)
    protected ViewGroup mListGroup;

    /**
     * Flipper whose children 0, 1 and 2 show a sample of the matching list mode; the update method
     * and the list focus listener switch it with setDisplayedChild.
     */
    @ViewById(R.id.vf_list_modes)
    protected ViewFlipper mListFlipper;
    @ViewById(R.id.tv_list_mode1_1)
    protected TextView mListMode1_1;
    @ViewById(R.id.tv_list_mode1_2)
    protected TextView mListMode1_2;
    @ViewById(R.id.tv_list_mode2_1)
    protected TextView mListMode2_1;
    @ViewById(R.id.tv_list_mode2_2)
    protected TextView mListMode2_2;
    @ViewById(R.id.tv_list_mode3_1)
    protected TextView mListMode3_1;
    @ViewById(R.id.tv_list_mode3_2)
    protected TextView mListMode3_2;

    /**
     * Font size buttons for font modes 0, 1 and 2, plus the sample row whose height and text sizes
     * follow the selected or focused level.
     */
    @ViewById(R.id.bt_font3)
    protected Button mFont3Button;
    @ViewById(R.id.bt_font2)
    protected Button mFont2Button;
    @ViewById(R.id.bt_font1)
    protected Button mFont1Button;
    @ViewById(R.id.vg_font)
    protected ViewGroup mFontGroup;
    @ViewById(R.id.vg_font_size)
    protected View mFontSampleGroup;
    @ViewById(R.id.tv_font_size_sample_time)
    protected TextView mFontSampleTime;
    @ViewById(R.id.tv_font_size_sample_name)
    protected TextView mFontSampleName;

    /**
     * Each switch row uses a Button as the clickable switch, a track view, a thumb view that
     * slides between two positions, and a value label. The switch's selected state mirrors the
     * stored flag and is what the click listeners read to decide the new value.
     */
    @ViewById(R.id.bt_parent_switch)
    protected Button mParentalSwitch;
    @ViewById(R.id.v_parent_track)
    protected View mParentalSwitchTrack;
    @ViewById(R.id.v_parent_thumb)
    protected View mParentalSwitchThumb;
    @ViewById(R.id.tv_parental)
    protected TextView mParentalTextView;
    @ViewById(R.id.tv_parental_prefix)
    protected TextView mParentalPrefixTextView;
    @ViewById(R.id.vg_parental)
    protected ViewGroup mParentalGroup;

    @ViewById(R.id.bt_autostart_switch)
    protected Button mAutostartSwitch;
    @ViewById(R.id.v_autostart_track)
    protected View mAutostartSwitchTrack;
    @ViewById(R.id.v_autostart_thumb)
    protected View mAutostartSwitchThumb;
    @ViewById(R.id.tv_autostart)
    protected TextView mAutostartTextView;
    @ViewById(R.id.tv_autostart_prefix)
    protected TextView mAutostartPrefixTextView;
    @ViewById(R.id.vg_tv_autostart)
    protected ViewGroup mAutostartGroup;
    @ViewById(R.id.vg_autostart_margin)
    protected ViewGroup mAutostartMarginGroup;

    /**
     * Emulation switch row; onAfterViews hides its group on Android TV devices.
     */
    @ViewById(R.id.bt_emulation_switch)
    protected Button mEmulationSwitch;
    @ViewById(R.id.v_emulation_track)
    protected View mEmulationSwitchTrack;
    @ViewById(R.id.v_emulation_thumb)
    protected View mEmulationSwitchThumb;
    @ViewById(R.id.tv_emulation)
    protected TextView mEmulationTextView;
    @ViewById(R.id.tv_emulation_prefix)
    protected TextView mEmulationPrefixTextView;
    @ViewById(R.id.vg_tv_emulation)
    protected ViewGroup mEmulationGroup;
    @ViewById(R.id.vg_emulation_margin)
    protected ViewGroup mEmulationMarginGroup;

    @ViewById(R.id.bt_clock_switch)
    protected Button mClockSwitch;
    @ViewById(R.id.v_clock_track)
    protected View mClockSwitchTrack;
    @ViewById(R.id.v_clock_thumb)
    protected View mClockSwitchThumb;
    @ViewById(R.id.tv_clock)
    protected TextView mClockTextView;
    @ViewById(R.id.tv_clock_prefix)
    protected TextView mClockPrefixTextView;
    @ViewById(R.id.vg_clock)
    protected ViewGroup mClockSwitchGroup;

    /**
     * Auto pane: the PIN label, the change and save buttons, and the edit fields for the playlist
     * URL and key. The edit fields hold an uncommitted copy that only onSaveClicked writes to the
     * preferences.
     */
    @ViewById(R.id.vg_auto_settings)
    protected View mAutoView;
    @ViewById(R.id.tv_pin)
    protected TextView mPinTextView;
    @ViewById(R.id.bt_change)
    protected Button mChangeButton;
    @ViewById(R.id.bt_save)
    protected Button mSaveButton;
    @ViewById(R.id.et_key)
    protected EditText mKeyEdit;
    @ViewById(R.id.et_playlist)
    protected EditText mPlaylistEdit;
    @ViewById(R.id.vg_playlist_auto)
    protected ViewGroup mPlaylistAutoGroup;
    @ViewById(R.id.vg_playlist)
    protected ViewGroup mPlaylistGroup;

    /**
     * Read-only labels showing the stored key and playlist URL, set in onAfterViews and refreshed
     * by onSaveClicked, alongside the prefix and auto labels that onAfterViews gives a common
     * width.
     */
    @ViewById(R.id.tv_key)
    protected TextView mKeyTextView;
    @ViewById(R.id.tv_key_prefix)
    protected TextView mKeyPrefixTextView;
    @ViewById(R.id.tv_playlist_prefix)
    protected TextView mPlaylistPrefixTextView;
    @ViewById(R.id.tv_playlist)
    protected TextView mPlaylistTextView;
    @ViewById(R.id.tv_key_auto)
    protected TextView mKeyAutoTextView;
    @ViewById(R.id.tv_playlist_auto)
    protected TextView mPlaylistAutoTextView;
    @ViewById(R.id.tv_pin_help)
    protected TextView mPinHelpTextView;
    @ViewById(R.id.tv_pin_help2)
    protected TextView mPinHelp2TextView;
    @ViewById(R.id.tv_pin_help3)
    protected TextView mPinHelp3TextView;

    /**
     * Both help buttons open the same help dialog.
     */
    @ViewById(R.id.bt_help)
    protected ImageButton mHelpButton;
    @ViewById(R.id.bt_help2)
    protected ImageButton mHelp2Button;

    /**
     * Small clock group in the top panel, hidden while the auto pane is shown.
     */
    @ViewById(R.id.vg_top_panel_clock)
    protected View mClockGroup;
    @ViewById(R.id.tv_small_clock)
    protected TextView mTimeTextView;
    @ViewById(R.id.tv_small_date)
    protected TextView mDateTextView;

    /**
     * Large logo whose image follows the color scheme like the small one.
     */
    @ViewById(R.id.iv_large_logo)
    protected ImageView mLargeLogoImageView;

    /**
     * Scheme display names loaded in onAfterViews from R.array.scheme_names and indexed by scheme
     * value 0 to 7, so the array needs at least eight entries; it stays null until onAfterViews
     * runs.
     */
    private String[] mColorNames;

    /**
     * Injected preferences. Every setting on this screen is read from and written to it, and the
     * update methods reread it each time instead of keeping their own copy.
     */
    @Pref
    protected OTTPPrefs_ mPrefs;

    /**
     * Non-null only while the PIN poller is running. pinLabelStatus checks it to avoid starting a
     * second poller, and each stop path shuts it down and sets it back to null so a later waiting
     * reply can start a fresh one.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Handle of the repeating poll task. cancel(true) stops further runs and interrupts a run in
     * progress; the field is not cleared, and cancelling an already cancelled future changes
     * nothing.
     */
    private ScheduledFuture<?> mScheduledFuture;

    /**
     * Retrofit proxy for the pairing endpoints, rebuilt on each call to onChangeClicked;
     * requestPin and refreshPin use it, so both depend on onChangeClicked having run first.
     */
    private OTTPService mService;
    /**
     * Password field of the parental dialog currently open, replaced each time a dialog is built.
     * The shared text watcher and the OK handlers read whichever instance is newest.
     */
    private EditText mPasswordEditText;
    /**
     * Confirmation field, created only by the dialog that enables parental control; the text
     * watcher reads it only while the switch is off, which is the case in which it exists.
     */
    private EditText mPassword2EditText;

    /**
     * The sample row's own LayoutParams object, captured once in onAfterViews. Code changes its
     * height and passes it back through setLayoutParams, which makes the view lay itself out again
     * with the new height.
     */
    private LinearLayout.LayoutParams mFontSampleGroupParams;

    /**
     * Set by the emulation switch and consumed in onStop, which shows the interface change warning
     * once and clears it.
     */
    private boolean mIsUiChanged = false;

    /**
     * Runs once after view binding, in this order: size views, load scheme names and sample
     * params, report the screen to analytics, fill the clock and stored text, set up each option
     * row, apply the stored scheme's colors, hide the emulation row on Android TV, queue the
     * initial focus, and on first use open the auto pane. Every size here uses the explicit level
     * 0, so only the font sample row changes with the font setting.
     */
    @AfterViews
    protected void onAfterViews() {
        // Both side margins are five and a half row heights, truncated to int, plus the base
        // margin. Worked example: a row height of 41 px and a base margin of 10 px give (int)
        // 225.5 + 10 = 235 px on each side.
        FrameLayout.LayoutParams manualParams = (FrameLayout.LayoutParams) mManualView.getLayoutParams();
        manualParams.leftMargin = (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 5.5f) + TVFontSizeUtils.getInstance().baseMargin();
        manualParams.rightMargin = (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 5.5f) + TVFontSizeUtils.getInstance().baseMargin();
        mManualView.setLayoutParams(manualParams);

        // The auto pane gets the same margins so it occupies the same horizontal space as the
        // manual pane it replaces.
        FrameLayout.LayoutParams autoParams = (FrameLayout.LayoutParams) mAutoView.getLayoutParams();
        autoParams.leftMargin = (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 5.5f) + TVFontSizeUtils.getInstance().baseMargin();
        autoParams.rightMargin = (int) (TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 5.5f) + TVFontSizeUtils.getInstance().baseMargin();
        mAutoView.setLayoutParams(autoParams);

        // The title is made visible here; onChangeClicked hides it to INVISIBLE, which keeps its
        // space, and exitFromAutoSettings shows it again.
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
        mTitleTextView.setVisibility(View.VISIBLE);

        // The auto and prefix labels for the playlist and key all get a width of four row heights,
        // so the fields after them start at the same x; with a 40 px row height each label is 160
        // px wide.
        mPlaylistAutoTextView.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 4;
        mKeyAutoTextView.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 4;
        mPlaylistPrefixTextView.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 4;
        mKeyPrefixTextView.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 4;

        // Icon buttons in the help, mode, list and scheme rows are squares one row height on a
        // side.
        mHelpButton.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mHelpButton.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mHelp2Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mHelp2Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);

        mMode1Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mMode1Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mMode2Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mMode2Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mMode3Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mMode3Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);

        mList1Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mList1Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mList2Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mList2Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mList3Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mList3Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);

        // Font buttons are two row heights wide; their height is left to the layout.
        mFont1Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 2;
        mFont2Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 2;
        mFont3Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 2;

        mScheme1Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme1Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme2Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme2Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme3Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme3Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme4Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme4Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme5Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme5Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme6Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme6Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme7Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme7Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme8Button.getLayoutParams().height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        mScheme8Button.getLayoutParams().width = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);


        // The PIN label has its own size from pinFontSize; the other auto pane texts use the
        // medium or small level 0 sizes.
        mPinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().pinFontSize());
        mPinHelpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mPinHelp2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
        mPinHelp3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mPlaylistAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mKeyAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
        mChangeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
        mPlaylistEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mKeyEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));

        mPlaylistPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mKeyPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mPlaylistTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mKeyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mFont1Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mFont2Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mFont3Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));

        // The save and change buttons take their height from buttonHeight rather than from the row
        // height.
        mSaveButton.getLayoutParams().height = TVFontSizeUtils.getInstance().buttonHeight();
        mChangeButton.getLayoutParams().height = TVFontSizeUtils.getInstance().buttonHeight();

        mModePrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mSchemePrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mSchemeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mListPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mListTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mFontPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mFontTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mParentalPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mParentalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mClockPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mClockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mAutostartPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mAutostartTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mEmulationPrefixTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));
        mEmulationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize(0));

        // Each list layout sample pairs one small and one base size line, in the order that layout
        // uses.
        mListMode1_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
        mListMode1_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
        mListMode2_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
        mListMode2_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
        mListMode3_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
        mListMode3_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));

        ((LinearLayout.LayoutParams) mListFlipper.getLayoutParams()).height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
        ((LinearLayout.LayoutParams) mSaveButton.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().baseMargin();
        ((LinearLayout.LayoutParams) mChangeButton.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().baseMargin();
        ((LinearLayout.LayoutParams) mPlaylistAutoGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().baseMargin();
        ((LinearLayout.LayoutParams) mPlaylistAutoGroup.getLayoutParams()).bottomMargin = TVFontSizeUtils.getInstance().baseMargin();
        ((LinearLayout.LayoutParams) mPlaylistGroup.getLayoutParams()).bottomMargin = TVFontSizeUtils.getInstance().baseMargin();

        ((LinearLayout.LayoutParams) mModeGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mSchemeGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mListGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mFontGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mParentalGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mClockSwitchGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mAutostartMarginGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();
        ((LinearLayout.LayoutParams) mEmulationMarginGroup.getLayoutParams()).topMargin = TVFontSizeUtils.getInstance().doubleMargin();

        // Logo and clock sizing are left to TVFontSizeUtils, which receives the views themselves.
        TVFontSizeUtils.getInstance().adjustAppLogoSize(mLogoImageView);
        TVFontSizeUtils.getInstance().adjustClockSize(mClockGroup);

        // Must be loaded before updateSchemeButtons runs below, because that method indexes this
        // array.
        mColorNames = getResources().getStringArray(R.array.scheme_names);
        // Captured before updateFontButtons runs below, which writes the sample height into this
        // object; a later capture would leave it null at that point.
        mFontSampleGroupParams = (LinearLayout.LayoutParams) mFontSampleGroup.getLayoutParams();

        // Reports a screen view named TV Settings to the analytics tracker each time the views are
        // built.
        OTTPApp.getTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "TV Settings").build());

        // Fills the clock right away instead of leaving it blank until the next time update.
        updateTime();

        // The labels and the edit fields both start from the stored values; edits stay in the
        // fields until onSaveClicked stores them.
        mPlaylistTextView.setText(mPrefs.playlistUrl().get());
        mKeyTextView.setText(mPrefs.key().get());
        mPlaylistEdit.setText(mPrefs.playlistUrl().get());
        mKeyEdit.setText(mPrefs.key().get());

        // Each row is brought in line with its preference before its listeners are attached, so
        // the selected state and focus links are set before the user can act, and the focus
        // listeners have a selected button to fall back to.
        updateModeButtons();
        mMode1Button.setOnClickListener(mScaleClickListener);
        mMode2Button.setOnClickListener(mScaleClickListener);
        mMode3Button.setOnClickListener(mScaleClickListener);
        mMode1Button.setOnFocusChangeListener(mScaleModeListener);
        mMode2Button.setOnFocusChangeListener(mScaleModeListener);
        mMode3Button.setOnFocusChangeListener(mScaleModeListener);

        // Scheme row: the selected swatch and name come from the stored scheme, and the focus
        // listener recolors the screen as a preview.
        updateSchemeButtons();
        mScheme1Button.setOnClickListener(mSchemeClickListener);
        mScheme2Button.setOnClickListener(mSchemeClickListener);
        mScheme3Button.setOnClickListener(mSchemeClickListener);
        mScheme4Button.setOnClickListener(mSchemeClickListener);
        mScheme5Button.setOnClickListener(mSchemeClickListener);
        mScheme6Button.setOnClickListener(mSchemeClickListener);
        mScheme7Button.setOnClickListener(mSchemeClickListener);
        mScheme8Button.setOnClickListener(mSchemeClickListener);

        mScheme1Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme2Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme3Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme4Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme5Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme6Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme7Button.setOnFocusChangeListener(mSchemeFocusListener);
        mScheme8Button.setOnFocusChangeListener(mSchemeFocusListener);

        // List layout row: the update method also sets which sample the flipper shows.
        updateListButtons();
        mList1Button.setOnClickListener(mListClickListener);
        mList2Button.setOnClickListener(mListClickListener);
        mList3Button.setOnClickListener(mListClickListener);
        mList1Button.setOnFocusChangeListener(mListFocusListener);
        mList2Button.setOnFocusChangeListener(mListFocusListener);
        mList3Button.setOnFocusChangeListener(mListFocusListener);

        // Font row: updateFontButtons writes into mFontSampleGroupParams, which was captured
        // above.
        updateFontButtons();
        mFont1Button.setOnClickListener(mFontClickListener);
        mFont2Button.setOnClickListener(mFontClickListener);
        mFont3Button.setOnClickListener(mFontClickListener);
        mFont1Button.setOnFocusChangeListener(mFontFocusListener);
        mFont2Button.setOnFocusChangeListener(mFontFocusListener);
        mFont3Button.setOnFocusChangeListener(mFontFocusListener);

        // The four switches get click listeners only; unlike the option rows, they show no preview
        // on focus.
        updateParentalButton();
        mParentalSwitch.setOnClickListener(mParentalClickListener);

        updateClockButton();
        mClockSwitch.setOnClickListener(mClockClickListener);

        updateAutostartButton();
        mAutostartSwitch.setOnClickListener(mAutostartClickListener);

        updateEmulationButton();
        mEmulationSwitch.setOnClickListener(mEmulationClickListener);

        // Applies the stored scheme's colors once; later focus previews may change them, but
        // losing focus restores the selected scheme.
        updateColorsForScheme(mPrefs.scheme().get());

        // OTTPApp_.get() is the application instance generated by AndroidAnnotations; only its
        // isAndroidTv answer decides whether the emulation row is shown.
        if (OTTPApp_.get().isAndroidTv()) {
            // скрываем настрйку эмуляции телеинтерфейса
            mEmulationGroup.setVisibility(View.GONE);
        }

        // Queued with a 300 ms delay on the UI thread, so the change button takes focus after the
        // first layout pass.
        focusChangeButton();

        mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
        mDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().tinyFontSize(0));

        // An empty stored playlist URL is treated as first use: the screen opens straight into the
        // auto pane and starts pairing. The 500 ms post runs after the 300 ms focus request above,
        // so the save button ends up focused instead of the change button.
        if (TextUtils.isEmpty(mPrefs.playlistUrl().get())) {
            onChangeClicked();
            // postDelayed runs the Runnable on the UI thread after the delay.
            mAutoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSaveButton.requestFocus();
                }
            }, 500);
        }
    }

    /**
     * Shows the interface change warning when the fragment stops after the emulation switch was
     * toggled. The flag is cleared first, so the toast appears once per change and not on later
     * stops.
     */
    @Override
    public void onStop() {
        if (mIsUiChanged) {
            mIsUiChanged = false;
            Toast.makeText(getActivity(), R.string.change_tv_ui_warning, Toast.LENGTH_LONG).show();
        }
        super.onStop();
    }

    @UiThread(delay = 300)
    protected void focusChangeButton() {
        mChangeButton.requestFocus();
    }

    /**
     * Shown through the child fragment manager under the tag help_tag, so the dialog belongs to
     * this fragment's lifecycle.
     */
    @Click(R.id.bt_help)
    protected void onHelpClicked() {
        HelpDialogFragment_ helpDialogFragment = new HelpDialogFragment_();
        helpDialogFragment.show(getChildFragmentManager(), "help_tag");
    }

    /**
     * The second help button opens the same dialog as the first.
     */
    @Click(R.id.bt_help2)
    protected void onHelp2Clicked() {
        onHelpClicked();
    }

    /**
     * Reached from the save button and from pinLabelStatus on a playlist reply. Stores the trimmed
     * URL and key, puts the field text into the read-only labels, leaves auto mode, which also
     * stops polling, and then closes the screen with a back press.
     */
    @Click(R.id.bt_save)
    protected void onSaveClicked() {
        mPrefs.playlistUrl().put(mPlaylistEdit.getText().toString().trim());
        mPrefs.key().put(mKeyEdit.getText().toString().trim());

        mPlaylistTextView.setText(mPlaylistEdit.getText().toString());
        mKeyTextView.setText(mKeyEdit.getText().toString());

        // Leaving auto mode before the back press restores the manual pane and stops the poller,
        // so no poll keeps running after the screen closes.
        exitFromAutoSettings();
        // getActivity() is null once the fragment is detached, so the back press is only sent
        // while attached.
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Switches to the auto pane and starts a new pairing. It also runs from onAfterViews on first
     * use, and a running poller is stopped before the new PIN request so two pairings can't poll
     * at once.
     */
    @Click(R.id.bt_change)
    protected void onChangeClicked() {
        // Hides the manual pane, logo and clock and shows the auto pane; exitFromAutoSettings
        // undoes each of these changes.
        mTitleTextView.setVisibility(View.INVISIBLE);
        mManualView.setVisibility(View.GONE);
        mLogoImageView.setVisibility(View.GONE);
        mClockGroup.setVisibility(View.GONE);
        mAutoView.setVisibility(View.VISIBLE);
        mSaveButton.requestFocus();

        // Stops polling from an earlier pairing; the PIN it polled with is about to be replaced.
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }

        // A new adapter and service are built on every switch to auto mode; mService is replaced
        // each time. The org.dorvonix.us.api setting points pairing at another server.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("org.dorvonix.us.api", "https://api.tvservice.example/v1/"))
                .setConverter(new StringConverter())
                .build();
        // StringConverter hands each response body over as a String, and the callbacks parse it as
        // JSON themselves.
        mService = restAdapter.create(OTTPService.class);
        // Starts pairing by asking the service for a new code.
        requestPin();
    }

    /**
     * Asks the service for a PIN asynchronously. On success the trimmed body is parsed as a JSON
     * object, its code is shown and the object goes to pinLabelStatus. A parse error or network
     * failure shows a dialog whose retry button calls this method again, with no limit on retries.
     */
    private void requestPin() {
        mService.getPin(new Callback<String>() {
            @Override
            public void success(String body, Response response) {
                // The reply can come after the fragment is detached, and getActivity and getString
                // need it attached, so a late reply is dropped.
                if (isAdded()) {
                    try {
                        // trim strips whitespace around the body; anything that is not a JSON
                        // object throws JSONException and lands in the error dialog.
                        JSONObject jo = new JSONObject(body.trim());
                        pinLabelOk(jo.optString("code"));
                        pinLabelStatus(jo);
                    } catch (JSONException e) {
                        // OK only closes the dialog and leaves the PIN label unchanged; retry, on
                        // the negative button, asks for a new PIN.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.request_pin_error) + "\n" + e.getLocalizedMessage())
                                .setPositiveButton(R.string.ok, null)
                                .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestPin();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    // The message joins the request_pin_error text with the Retrofit error's
                    // localized message on a second line.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.request_pin_error) + "\n" + error.getLocalizedMessage())
                            .setPositiveButton(R.string.ok, null)
                            .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPin();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });
    }

    /**
     * Sends the current code back to the service and handles the reply like requestPin, except
     * that failures are only logged under the PIN tag, so polling continues without dialogs. The
     * label changes only when the reply holds a code, and pinLabelStatus may call this method
     * again at once on a refresh reply.
     */
    private void refreshPin(String pin) {
        mService.refreshPin(pin, new Callback<String>() {
            @Override
            public void success(String body, Response response) {
                if (isAdded()) {
                    try {
                        JSONObject jo = new JSONObject(body.trim());
                        // The null fallback tells an absent code apart from a present one, so a
                        // reply without a code keeps the current label and thus the code the
                        // poller sends.
                        String code = jo.optString("code", null);
                        if (code != null) {
                            pinLabelOk(code);
                        }
                        // Status dispatch runs even when no code came back, so a waiting reply
                        // without a code still starts the poller.
                        pinLabelStatus(jo);
                    } catch (JSONException e) {
                        Log.d("PIN", e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("PIN", error.getMessage());
            }
        });
    }

    /**
     * Puts the generic error text in the PIN label, where the code was; the failed branch stops
     * polling right after.
     */
    private void pinLabelError() {
        mPinTextView.setText(getString(R.string.error));
    }

    /**
     * The label is the only place the current code is kept: the poller reads it back as the code
     * to send, so whatever this writes is what the next poll sends.
     */
    private void pinLabelOk(String code) {
        mPinTextView.setText(code);
    }

    /**
     * Drives the PIN pairing state machine: "refresh" asks again immediately with the returned
     * code, "waiting" starts polling, "playlist" applies the result and saves, and "failed" or
     * "faild" shows an error and stops polling. Any other status is ignored.
     */
    private void pinLabelStatus(JSONObject jo) {
        // optString returns an empty string for a missing status, which matches no branch and
        // changes nothing.
        String status = jo.optString("status");
        if ("refresh".equals(status)) {
            // Requests again immediately with the code from this reply instead of waiting for the
            // poller.
            refreshPin(jo.optString("code"));
        } else if ("waiting".equals(status)) {
            // Starts the poller only when none exists; the repeated waiting replies that later
            // polls bring back find the executor set and do nothing.
            if (mScheduledExecutorService == null) {
                // The pool has three threads, but a single repeating task is scheduled on it.
                mScheduledExecutorService = Executors.newScheduledThreadPool(3);
                mScheduledFuture =
                                mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The code is read from the PIN label at each run, so a
                                        // new code shown by a refresh reply is picked up by the
                                        // next poll.
                                        refreshPin(mPinTextView.getText().toString());
                                    }
                                }, 5, 5, TimeUnit.SECONDS
                        );
            }
        } else if ("playlist".equals(status)) {
            // Copies the received URL and key into the edit fields; a missing key becomes an empty
            // string, which onSaveClicked then stores.
            mPlaylistEdit.setText(jo.optString("playlist_url"));
            mKeyEdit.setText(jo.optString("key"));
            // The success text replaces the code in the label before saving; onSaveClicked stops
            // the poller, so that text is not sent as a code.
            mPinTextView.setText(getString(R.string.successful_pin));

            // Saving here stores the received values, stops polling and closes the screen, just as
            // pressing save would.
            onSaveClicked();

        } else if ("failed".equals(status) || "faild".equals(status)) {
            // Shows the error text and stops polling; pressing the change button again starts a
            // new pairing with a fresh PIN.
            pinLabelError();
            if (mScheduledFuture != null) {
                mScheduledFuture.cancel(true);
            }
            if (mScheduledExecutorService != null) {
                mScheduledExecutorService.shutdown();
                mScheduledExecutorService = null;
            }
        }
    }

    /**
     * Public so the host can leave auto mode without saving. It restores the manual pane, logo,
     * clock and title, stops polling and puts focus back on the change button; the edit fields
     * keep whatever was typed.
     */
    public void exitFromAutoSettings() {
        mTitleTextView.setVisibility(View.VISIBLE);
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
        mManualView.setVisibility(View.VISIBLE);
        mLogoImageView.setVisibility(View.VISIBLE);
        mClockGroup.setVisibility(View.VISIBLE);
        mAutoView.setVisibility(View.GONE);
        mChangeButton.requestFocus();
    }

    /**
     * Stops the poller so no poll requests are sent after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
    }

    /**
     * Compares the stored resize mode string with each ResizeMode value. A match selects that
     * button, sets the label, and points the change button's down link and each scheme swatch's up
     * link at it, so the D-pad lands on the selected mode. Example: a stored FIT_TO_SCREEN value
     * selects the second button, and down from the change button goes to it. An unknown value only
     * blanks the label.
     */
    private void updateModeButtons() {
        if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.ASPECT_FILL.value)) {
            mMode1Button.setSelected(true);
            mMode2Button.setSelected(false);
            mMode3Button.setSelected(false);
            mModeTextView.setText("Сохранить пропорции");
            mChangeButton.setNextFocusDownId(mMode1Button.getId());
            mScheme1Button.setNextFocusUpId(mMode1Button.getId());
            mScheme2Button.setNextFocusUpId(mMode1Button.getId());
            mScheme3Button.setNextFocusUpId(mMode1Button.getId());
            mScheme4Button.setNextFocusUpId(mMode1Button.getId());
            mScheme5Button.setNextFocusUpId(mMode1Button.getId());
            mScheme6Button.setNextFocusUpId(mMode1Button.getId());
            mScheme7Button.setNextFocusUpId(mMode1Button.getId());
            mScheme8Button.setNextFocusUpId(mMode1Button.getId());
        } else if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.FIT_TO_SCREEN.value)) {
            mMode1Button.setSelected(false);
            mMode2Button.setSelected(true);
            mMode3Button.setSelected(false);
            mModeTextView.setText("Полный экран");
            mChangeButton.setNextFocusDownId(mMode2Button.getId());
            mScheme1Button.setNextFocusUpId(mMode2Button.getId());
            mScheme2Button.setNextFocusUpId(mMode2Button.getId());
            mScheme3Button.setNextFocusUpId(mMode2Button.getId());
            mScheme4Button.setNextFocusUpId(mMode2Button.getId());
            mScheme5Button.setNextFocusUpId(mMode2Button.getId());
            mScheme6Button.setNextFocusUpId(mMode2Button.getId());
            mScheme7Button.setNextFocusUpId(mMode2Button.getId());
            mScheme8Button.setNextFocusUpId(mMode2Button.getId());
        } else if (mPrefs.resizeMode().get().equals(VideoUtils.ResizeMode.CENTER_CROP.value)) {
            mMode1Button.setSelected(false);
            mMode2Button.setSelected(false);
            mMode3Button.setSelected(true);
            mModeTextView.setText("Обрезать экран");
            mChangeButton.setNextFocusDownId(mMode3Button.getId());
            mScheme1Button.setNextFocusUpId(mMode3Button.getId());
            mScheme2Button.setNextFocusUpId(mMode3Button.getId());
            mScheme3Button.setNextFocusUpId(mMode3Button.getId());
            mScheme4Button.setNextFocusUpId(mMode3Button.getId());
            mScheme5Button.setNextFocusUpId(mMode3Button.getId());
            mScheme6Button.setNextFocusUpId(mMode3Button.getId());
            mScheme7Button.setNextFocusUpId(mMode3Button.getId());
            mScheme8Button.setNextFocusUpId(mMode3Button.getId());
        } else {
            mModeTextView.setText("");
        }
    }

    /**
     * Maps stored scheme n, from 0 to 7, to swatch n + 1 and name mColorNames[n], and points the
     * mode buttons' down links and the list buttons' up links at that swatch. Example: scheme 3
     * selects the fourth swatch and shows name 3. Any other value blanks the label and leaves
     * selection and focus links unchanged.
     */
    private void updateSchemeButtons() {
        if (mPrefs.scheme().get() == 0) {
            mScheme1Button.setSelected(true);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[0]);
            mMode1Button.setNextFocusDownId(mScheme1Button.getId());
            mMode2Button.setNextFocusDownId(mScheme1Button.getId());
            mMode3Button.setNextFocusDownId(mScheme1Button.getId());
            mList1Button.setNextFocusUpId(mScheme1Button.getId());
            mList2Button.setNextFocusUpId(mScheme1Button.getId());
            mList3Button.setNextFocusUpId(mScheme1Button.getId());
        } else if (mPrefs.scheme().get() == 1) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(true);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[1]);
            mMode1Button.setNextFocusDownId(mScheme2Button.getId());
            mMode2Button.setNextFocusDownId(mScheme2Button.getId());
            mMode3Button.setNextFocusDownId(mScheme2Button.getId());
            mList1Button.setNextFocusUpId(mScheme2Button.getId());
            mList2Button.setNextFocusUpId(mScheme2Button.getId());
            mList3Button.setNextFocusUpId(mScheme2Button.getId());
        } else if (mPrefs.scheme().get() == 2) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(true);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[2]);
            mMode1Button.setNextFocusDownId(mScheme3Button.getId());
            mMode2Button.setNextFocusDownId(mScheme3Button.getId());
            mMode3Button.setNextFocusDownId(mScheme3Button.getId());
            mList1Button.setNextFocusUpId(mScheme3Button.getId());
            mList2Button.setNextFocusUpId(mScheme3Button.getId());
            mList3Button.setNextFocusUpId(mScheme3Button.getId());
        } else if (mPrefs.scheme().get() == 3) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(true);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[3]);
            mMode1Button.setNextFocusDownId(mScheme4Button.getId());
            mMode2Button.setNextFocusDownId(mScheme4Button.getId());
            mMode3Button.setNextFocusDownId(mScheme4Button.getId());
            mList1Button.setNextFocusUpId(mScheme4Button.getId());
            mList2Button.setNextFocusUpId(mScheme4Button.getId());
            mList3Button.setNextFocusUpId(mScheme4Button.getId());
        } else if (mPrefs.scheme().get() == 4) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(true);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[4]);
            mMode1Button.setNextFocusDownId(mScheme5Button.getId());
            mMode2Button.setNextFocusDownId(mScheme5Button.getId());
            mMode3Button.setNextFocusDownId(mScheme5Button.getId());
            mList1Button.setNextFocusUpId(mScheme5Button.getId());
            mList2Button.setNextFocusUpId(mScheme5Button.getId());
            mList3Button.setNextFocusUpId(mScheme5Button.getId());
        } else if (mPrefs.scheme().get() == 5) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(true);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[5]);
            mMode1Button.setNextFocusDownId(mScheme6Button.getId());
            mMode2Button.setNextFocusDownId(mScheme6Button.getId());
            mMode3Button.setNextFocusDownId(mScheme6Button.getId());
            mList1Button.setNextFocusUpId(mScheme6Button.getId());
            mList2Button.setNextFocusUpId(mScheme6Button.getId());
            mList3Button.setNextFocusUpId(mScheme6Button.getId());
        } else if (mPrefs.scheme().get() == 6) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(true);
            mScheme8Button.setSelected(false);
            mSchemeTextView.setText(mColorNames[6]);
            mMode1Button.setNextFocusDownId(mScheme7Button.getId());
            mMode2Button.setNextFocusDownId(mScheme7Button.getId());
            mMode3Button.setNextFocusDownId(mScheme7Button.getId());
            mList1Button.setNextFocusUpId(mScheme7Button.getId());
            mList2Button.setNextFocusUpId(mScheme7Button.getId());
            mList3Button.setNextFocusUpId(mScheme7Button.getId());
        } else if (mPrefs.scheme().get() == 7) {
            mScheme1Button.setSelected(false);
            mScheme2Button.setSelected(false);
            mScheme3Button.setSelected(false);
            mScheme4Button.setSelected(false);
            mScheme5Button.setSelected(false);
            mScheme6Button.setSelected(false);
            mScheme7Button.setSelected(false);
            mScheme8Button.setSelected(true);
            mSchemeTextView.setText(mColorNames[7]);
            mMode1Button.setNextFocusDownId(mScheme8Button.getId());
            mMode2Button.setNextFocusDownId(mScheme8Button.getId());
            mMode3Button.setNextFocusDownId(mScheme8Button.getId());
            mList1Button.setNextFocusUpId(mScheme8Button.getId());
            mList2Button.setNextFocusUpId(mScheme8Button.getId());
            mList3Button.setNextFocusUpId(mScheme8Button.getId());
        } else {
            mSchemeTextView.setText("");
        }
    }

    /**
     * List mode 0, 1 or 2 selects the matching button, sets the label and flipper child, and
     * points each scheme swatch's down link and each font button's up link at it; other values
     * only blank the label.
     */
    private void updateListButtons() {
        if (mPrefs.listMode().get() == 0) {
            mList1Button.setSelected(true);
            mList2Button.setSelected(false);
            mList3Button.setSelected(false);
            mListTextView.setText("Стандарт");
            mListFlipper.setDisplayedChild(0);
            mScheme1Button.setNextFocusDownId(mList1Button.getId());
            mScheme2Button.setNextFocusDownId(mList1Button.getId());
            mScheme3Button.setNextFocusDownId(mList1Button.getId());
            mScheme4Button.setNextFocusDownId(mList1Button.getId());
            mScheme5Button.setNextFocusDownId(mList1Button.getId());
            mScheme6Button.setNextFocusDownId(mList1Button.getId());
            mScheme7Button.setNextFocusDownId(mList1Button.getId());
            mScheme8Button.setNextFocusDownId(mList1Button.getId());
            mFont1Button.setNextFocusUpId(mList1Button.getId());
            mFont2Button.setNextFocusUpId(mList1Button.getId());
            mFont3Button.setNextFocusUpId(mList1Button.getId());
        } else if (mPrefs.listMode().get() == 1) {
            mList1Button.setSelected(false);
            mList2Button.setSelected(true);
            mList3Button.setSelected(false);
            mListTextView.setText("Детальный");
            mListFlipper.setDisplayedChild(1);
            mScheme1Button.setNextFocusDownId(mList2Button.getId());
            mScheme2Button.setNextFocusDownId(mList2Button.getId());
            mScheme3Button.setNextFocusDownId(mList2Button.getId());
            mScheme4Button.setNextFocusDownId(mList2Button.getId());
            mScheme5Button.setNextFocusDownId(mList2Button.getId());
            mScheme6Button.setNextFocusDownId(mList2Button.getId());
            mScheme7Button.setNextFocusDownId(mList2Button.getId());
            mScheme8Button.setNextFocusDownId(mList2Button.getId());
            mFont1Button.setNextFocusUpId(mList2Button.getId());
            mFont2Button.setNextFocusUpId(mList2Button.getId());
            mFont3Button.setNextFocusUpId(mList2Button.getId());
        } else if (mPrefs.listMode().get() == 2) {
            mList1Button.setSelected(false);
            mList2Button.setSelected(false);
            mList3Button.setSelected(true);
            mListTextView.setText("Полный");
            mListFlipper.setDisplayedChild(2);
            mScheme1Button.setNextFocusDownId(mList3Button.getId());
            mScheme2Button.setNextFocusDownId(mList3Button.getId());
            mScheme3Button.setNextFocusDownId(mList3Button.getId());
            mScheme4Button.setNextFocusDownId(mList3Button.getId());
            mScheme5Button.setNextFocusDownId(mList3Button.getId());
            mScheme6Button.setNextFocusDownId(mList3Button.getId());
            mScheme7Button.setNextFocusDownId(mList3Button.getId());
            mScheme8Button.setNextFocusDownId(mList3Button.getId());
            mFont1Button.setNextFocusUpId(mList3Button.getId());
            mFont2Button.setNextFocusUpId(mList3Button.getId());
            mFont3Button.setNextFocusUpId(mList3Button.getId());
        } else {
            mListTextView.setText("");
        }
    }

    /**
     * Sizes the sample row through the no-argument TVFontSizeUtils overloads first, then selects
     * the font button for stored mode 0, 1 or 2 and points the list buttons' down links at it. The
     * sample height takes effect through setLayoutParams only in these three cases; other values
     * just blank the label.
     */
    private void updateFontButtons() {
        mFontSampleGroupParams.height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight();
        mFontSampleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
        mFontSampleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

        if (mPrefs.fontMode().get() == 0) {
            mFont1Button.setSelected(true);
            mFont2Button.setSelected(false);
            mFont3Button.setSelected(false);
            mFontTextView.setText("Маленький");
            mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
            mList1Button.setNextFocusDownId(mFont1Button.getId());
            mList2Button.setNextFocusDownId(mFont1Button.getId());
            mList3Button.setNextFocusDownId(mFont1Button.getId());

        } else if (mPrefs.fontMode().get() == 1) {
            mFont1Button.setSelected(false);
            mFont2Button.setSelected(true);
            mFont3Button.setSelected(false);
            mFontTextView.setText("Средний");
            mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
            mList1Button.setNextFocusDownId(mFont2Button.getId());
            mList2Button.setNextFocusDownId(mFont2Button.getId());
            mList3Button.setNextFocusDownId(mFont2Button.getId());
        } else if (mPrefs.fontMode().get() == 2) {
            mFont1Button.setSelected(false);
            mFont2Button.setSelected(false);
            mFont3Button.setSelected(true);
            mFontTextView.setText("Большой");
            mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
            mList1Button.setNextFocusDownId(mFont3Button.getId());
            mList2Button.setNextFocusDownId(mFont3Button.getId());
            mList3Button.setNextFocusDownId(mFont3Button.getId());

        } else {
            mFontTextView.setText("");
        }
    }

    /**
     * Copies the stored parental flag into the switch and track selected states, the ON or OFF
     * text and the value label, and slides the thumb over 300 ms to the
     * tv_switch_thumb_translation offset or back to 0. The click listener and
     * confirmParentalChange read the switch's selected state, so this must run after each change
     * of the flag.
     */
    private void updateParentalButton() {
        mParentalSwitch.setSelected(mPrefs.parentalEnabled().get());
        mParentalSwitchTrack.setSelected(mPrefs.parentalEnabled().get());
        if (mPrefs.parentalEnabled().get()) {
            mParentalSwitch.setText("ON");
            mParentalTextView.setText("Включен");
            mParentalSwitchThumb.animate().translationX(getResources().getDimension(R.dimen.tv_switch_thumb_translation)).setDuration(300).start();
        } else {
            mParentalSwitch.setText("OFF");
            mParentalTextView.setText("Выключен");
            mParentalSwitchThumb.animate().translationX(0).setDuration(300).start();
        }
    }

    /**
     * Same drawing as the parental switch, driven by the stored clock flag.
     */
    private void updateClockButton() {
        mClockSwitch.setSelected(mPrefs.clockEnabled().get());
        mClockSwitchTrack.setSelected(mPrefs.clockEnabled().get());
        if (mPrefs.clockEnabled().get()) {
            mClockSwitch.setText("ON");
            mClockTextView.setText("Включен");
            mClockSwitchThumb.animate().translationX(getResources().getDimension(R.dimen.tv_switch_thumb_translation)).setDuration(300).start();
        } else {
            mClockSwitch.setText("OFF");
            mClockTextView.setText("Выключен");
            mClockSwitchThumb.animate().translationX(0).setDuration(300).start();
        }
    }

    /**
     * Same drawing as the parental switch, driven by the stored autostart flag.
     */
    private void updateAutostartButton() {
        mAutostartSwitch.setSelected(mPrefs.autostart().get());
        mAutostartSwitchTrack.setSelected(mPrefs.autostart().get());
        if (mPrefs.autostart().get()) {
            mAutostartSwitch.setText("ON");
            mAutostartTextView.setText("Включен");
            mAutostartSwitchThumb.animate().translationX(getResources().getDimension(R.dimen.tv_switch_thumb_translation)).setDuration(300).start();
        } else {
            mAutostartSwitch.setText("OFF");
            mAutostartTextView.setText("Выключен");
            mAutostartSwitchThumb.animate().translationX(0).setDuration(300).start();
        }
    }

    /**
     * Same drawing as the parental switch, driven by the stored isTv flag, which the emulation
     * switch edits.
     */
    private void updateEmulationButton() {
        mEmulationSwitch.setSelected(mPrefs.isTv().get());
        mEmulationSwitchTrack.setSelected(mPrefs.isTv().get());
        if (mPrefs.isTv().get()) {
            mEmulationSwitch.setText("ON");
            mEmulationTextView.setText("Включен");
            mEmulationSwitchThumb.animate().translationX(getResources().getDimension(R.dimen.tv_switch_thumb_translation)).setDuration(300).start();
        } else {
            mEmulationSwitch.setText("OFF");
            mEmulationTextView.setText("Выключен");
            mEmulationSwitchThumb.animate().translationX(0).setDuration(300).start();
        }
    }


    /**
     * Formats the current time and date with TvActivity's shared SDF_TIME and SDF_DATE formats;
     * the null checks let a call made before view binding do nothing.
     */
    @Override
    public void updateTime() {
        Date now = new Date();
        if (mTimeTextView != null) {
            mTimeTextView.setText(TvActivity.SDF_TIME.format(now));
        }
        if (mDateTextView != null) {
            mDateTextView.setText(TvActivity.SDF_DATE.format(now));
        }
    }


    // Обработчик выбора режима масштабирования
    private View.OnClickListener mScaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stores the ResizeMode value for whichever mode button was clicked; a click from any
            // other view stores nothing but still redraws the row.
            if (view.getId() == R.id.ib_mode1) {
                mPrefs.resizeMode().put(VideoUtils.ResizeMode.ASPECT_FILL.value);
            } else if (view.getId() == R.id.ib_mode2) {
                mPrefs.resizeMode().put(VideoUtils.ResizeMode.FIT_TO_SCREEN.value);
            } else if (view.getId() == R.id.ib_mode3) {
                mPrefs.resizeMode().put(VideoUtils.ResizeMode.CENTER_CROP.value);
            }

            // The redraw rereads the stored mode, so selection, label and focus links follow what
            // was saved.
            updateModeButtons();
        }
    };

    /**
     * While a mode button has focus, the label names that mode without storing it. When focus
     * leaves, the label falls back to the selected button's name, or goes blank if none is
     * selected.
     */
    private View.OnFocusChangeListener mScaleModeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (view.getId() == R.id.ib_mode1 && isFocused) {
                mModeTextView.setText("Сохранить пропорции");
            } else if (view.getId() == R.id.ib_mode2 && isFocused) {
                mModeTextView.setText("Полный экран");
            } else if (view.getId() == R.id.ib_mode3 && isFocused) {
                mModeTextView.setText("Обрезать экран");
            } else {
                if (mMode1Button.isSelected()) {
                    mModeTextView.setText("Сохранить пропорции");
                } else if (mMode2Button.isSelected()) {
                    mModeTextView.setText("Полный экран");
                } else if (mMode3Button.isSelected()) {
                    mModeTextView.setText("Обрезать экран");
                } else {
                    mModeTextView.setText("");
                }
            }
        }
    };


    // Обработчик клика по цветовой гамме
    private View.OnClickListener mSchemeClickListener = new View.OnClickListener() {
        // Stores the clicked swatch's scheme value, 0 for the first swatch through 7 for the
        // eighth, applies its colors, then moves the selection and focus links with
        // updateSchemeButtons.
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ib_scheme1) {
                mPrefs.scheme().put(0);
                updateColorsForScheme(0);
            } else if (view.getId() == R.id.ib_scheme2) {
                mPrefs.scheme().put(1);
                updateColorsForScheme(1);
            } else if (view.getId() == R.id.ib_scheme3) {
                mPrefs.scheme().put(2);
                updateColorsForScheme(2);
            } else if (view.getId() == R.id.ib_scheme4) {
                mPrefs.scheme().put(3);
                updateColorsForScheme(3);
            } else if (view.getId() == R.id.ib_scheme5) {
                mPrefs.scheme().put(4);
                updateColorsForScheme(4);
            } else if (view.getId() == R.id.ib_scheme6) {
                mPrefs.scheme().put(5);
                updateColorsForScheme(5);
            } else if (view.getId() == R.id.ib_scheme7) {
                mPrefs.scheme().put(6);
                updateColorsForScheme(6);
            } else if (view.getId() == R.id.ib_scheme8) {
                mPrefs.scheme().put(7);
                updateColorsForScheme(7);
            }

            // The redraw reads the value just stored, so the selected swatch and its name follow
            // the click.
            updateSchemeButtons();
        }
    };

    /**
     * Focusing a swatch previews its name and recolors the whole screen through
     * updateColorsForScheme without storing anything. When focus leaves, the selected swatch's
     * name and colors come back, so moving along the row with the D-pad recolors the screen live
     * and only a click keeps the change.
     */
    private View.OnFocusChangeListener mSchemeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (view.getId() == R.id.ib_scheme1 && isFocused) {
                mSchemeTextView.setText(mColorNames[0]);
                updateColorsForScheme(0);
            } else if (view.getId() == R.id.ib_scheme2 && isFocused) {
                mSchemeTextView.setText(mColorNames[1]);
                updateColorsForScheme(1);
            } else if (view.getId() == R.id.ib_scheme3 && isFocused) {
                mSchemeTextView.setText(mColorNames[2]);
                updateColorsForScheme(2);
            } else if (view.getId() == R.id.ib_scheme4 && isFocused) {
                mSchemeTextView.setText(mColorNames[3]);
                updateColorsForScheme(3);
            } else if (view.getId() == R.id.ib_scheme5 && isFocused) {
                mSchemeTextView.setText(mColorNames[4]);
                updateColorsForScheme(4);
            } else if (view.getId() == R.id.ib_scheme6 && isFocused) {
                mSchemeTextView.setText(mColorNames[5]);
                updateColorsForScheme(5);
            } else if (view.getId() == R.id.ib_scheme7 && isFocused) {
                mSchemeTextView.setText(mColorNames[6]);
                updateColorsForScheme(6);
            } else if (view.getId() == R.id.ib_scheme8 && isFocused) {
                mSchemeTextView.setText(mColorNames[7]);
                updateColorsForScheme(7);
            } else {
                // The fallback uses the swatch whose selected state was set from the stored
                // scheme; if none is selected, only the name is blanked and the last previewed
                // colors remain.
                if (mScheme1Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[0]);
                    updateColorsForScheme(0);
                } else if (mScheme2Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[1]);
                    updateColorsForScheme(1);
                } else if (mScheme3Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[2]);
                    updateColorsForScheme(2);
                } else if (mScheme4Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[3]);
                    updateColorsForScheme(3);
                } else if (mScheme5Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[4]);
                    updateColorsForScheme(4);
                } else if (mScheme6Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[5]);
                    updateColorsForScheme(5);
                } else if (mScheme7Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[6]);
                    updateColorsForScheme(6);
                } else if (mScheme8Button.isSelected()) {
                    mSchemeTextView.setText(mColorNames[7]);
                    updateColorsForScheme(7);
                } else {
                    mSchemeTextView.setText("");
                }
            }
        }
    };


    // Обработчик выбора макета списка
    private View.OnClickListener mListClickListener = new View.OnClickListener() {
        // Stores list mode 0, 1 or 2 for the clicked button and redraws the row from the stored
        // value.
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ib_list1) {
                mPrefs.listMode().put(0);
            } else if (view.getId() == R.id.ib_list2) {
                mPrefs.listMode().put(1);
            } else if (view.getId() == R.id.ib_list3) {
                mPrefs.listMode().put(2);
            }

            updateListButtons();
        }
    };

    /**
     * Focusing a list button shows its name and sample in the flipper without storing it; when
     * focus leaves, the selected button's name and sample come back.
     */
    private View.OnFocusChangeListener mListFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (view.getId() == R.id.ib_list1 && isFocused) {
                mListTextView.setText("Стандарт");
                mListFlipper.setDisplayedChild(0);
            } else if (view.getId() == R.id.ib_list2 && isFocused) {
                mListTextView.setText("Детальный");
                mListFlipper.setDisplayedChild(1);
            } else if (view.getId() == R.id.ib_list3 && isFocused) {
                mListTextView.setText("Полный");
                mListFlipper.setDisplayedChild(2);
            } else {
                // If no list button is selected, the label is blanked and the flipper stays on the
                // last sample shown.
                if (mList1Button.isSelected()) {
                    mListTextView.setText("Стандарт");
                    mListFlipper.setDisplayedChild(0);
                } else if (mList2Button.isSelected()) {
                    mListTextView.setText("Детальный");
                    mListFlipper.setDisplayedChild(1);
                } else if (mList3Button.isSelected()) {
                    mListTextView.setText("Полный");
                    mListFlipper.setDisplayedChild(2);
                } else {
                    mListTextView.setText("");
                }
            }
        }
    };


    // Обработчик выбора шрифта
    private View.OnClickListener mFontClickListener = new View.OnClickListener() {
        // Stores font mode 0, 1 or 2 for the clicked button; the redraw then resizes the sample
        // from the stored mode.
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bt_font1) {
                mPrefs.fontMode().put(0);
            } else if (view.getId() == R.id.bt_font2) {
                mPrefs.fontMode().put(1);
            } else if (view.getId() == R.id.bt_font3) {
                mPrefs.fontMode().put(2);
            }

            updateFontButtons();
        }
    };

    private View.OnFocusChangeListener mFontFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            // Focused buttons preview their size and row height with an explicit level 0..2; on
            // focus loss the sample reverts to the stored mode through the no-argument overloads.
            mFontSampleGroupParams.height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight();

            // Example: focusing the third button sizes the sample row and both sample texts with
            // level 2 values, while the stored font mode stays as it was.
            if (view.getId() == R.id.bt_font1 && isFocused) {
                mFontTextView.setText("Маленький");
                mFontSampleGroupParams.height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0);
                mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
                mFontSampleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(0));
                mFontSampleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
            } else if (view.getId() == R.id.bt_font2 && isFocused) {
                mFontTextView.setText("Средний");
                mFontSampleGroupParams.height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(1);
                mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
                mFontSampleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(1));
                mFontSampleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(1));
            } else if (view.getId() == R.id.bt_font3 && isFocused) {
                mFontTextView.setText("Большой");
                mFontSampleGroupParams.height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight(2);
                mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
                mFontSampleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize(2));
                mFontSampleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(2));
            } else {
                // The reverted height reaches the view through setLayoutParams only in the
                // branches below that find a selected button; with none selected, only the label
                // is blanked.
                mFontSampleGroupParams.height = TVFontSizeUtils.getInstance().adjustedChannelRowHeight();
                mFontSampleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
                mFontSampleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

                // Each selected branch names the stored size and passes the reverted height to the
                // sample row.
                if (mFont1Button.isSelected()) {
                    mFontTextView.setText("Маленький");
                    mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
                } else if (mFont2Button.isSelected()) {
                    mFontTextView.setText("Средний");
                    mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
                } else if (mFont3Button.isSelected()) {
                    mFontTextView.setText("Большой");
                    mFontSampleGroup.setLayoutParams(mFontSampleGroupParams);
                } else {
                    mFontTextView.setText("");
                }
            }
        }
    };


    /**
     * Attached to every password field the parental dialogs create; after each edit it
     * re-evaluates the whole dialog and enables or disables its OK button, whichever field
     * changed.
     */
    private TextWatcher mPasswordInputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // mPasswordPositiveButton is assigned only after show(), so this watcher must not
            // fire before the dialog is shown.
            if (mParentalSwitch.isSelected()) {
                // Turning control off: OK is enabled only while the trimmed input equals the
                // stored password exactly; with stored password "1234", typing " 1234 " enables
                // OK.
                if (mPasswordEditText.getText().toString().trim().equals(mPrefs.parentalPassword().get())) {
                    mPasswordPositiveButton.setEnabled(true);
                } else {
                    mPasswordPositiveButton.setEnabled(false);
                }
            } else {
                // Turning control on: OK needs a first field that isn't blank after trimming and
                // two fields equal as typed, untrimmed. Example: "12 " in both enables OK and
                // stores "12"; "12" and "12 " keep it disabled.
                if (mPasswordEditText.getText().toString().trim().length() == 0) {
                    mPasswordPositiveButton.setEnabled(false);
                } else if (!mPasswordEditText.getText().toString().equals(mPassword2EditText.getText().toString())) {
                    mPasswordPositiveButton.setEnabled(false);
                } else {
                    mPasswordPositiveButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * OK button of the parental dialog currently open, taken from the dialog after show() and
     * enabled or disabled by the text watcher.
     */
    private Button mPasswordPositiveButton;

    // parental control switch click listener
    private View.OnClickListener mParentalClickListener = new View.OnClickListener() {
        // Opens one of two password dialogs depending on the switch's current state; the stored
        // flag only changes when the dialog's OK button is pressed.
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bt_parent_switch) {
                // The switch is on, so the dialog asks for the existing password before control
                // can be turned off.
                if (mParentalSwitch.isSelected()) {
                    // требуется ввести пароль для отключения родительского контроля
                    LinearLayout editFields = new LinearLayout(getActivity());
                    editFields.setOrientation(LinearLayout.VERTICAL);
                    editFields.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Password input hides the typed characters; DONE is the keyboard action
                    // because this dialog has one field.
                    mPasswordEditText = new EditText(getActivity());
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mPasswordEditText.addTextChangedListener(mPasswordInputTextWatcher);
                    LinearLayout.LayoutParams fieldLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    fieldLP.leftMargin = getResources().getDimensionPixelSize(R.dimen.general_double_padding);
                    fieldLP.rightMargin = getResources().getDimensionPixelSize(R.dimen.general_double_padding);
                    mPasswordEditText.setLayoutParams(fieldLP);
                    editFields.addView(mPasswordEditText);

                    // OK clears the stored password and then flips the flag through
                    // confirmParentalChange; cancel leaves both the password and the flag
                    // unchanged.
                    AlertDialog passwordDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.remove_password)
                            .setMessage(R.string.input_password2)
                            .setView(editFields)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The password is cleared before the flag flips, so turning
                                    // control off also removes the password.
                                    mPrefs.parentalPassword().put("");
                                    confirmParentalChange();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .create();
                    // The dialog is shown before its button is looked up, since AlertDialog
                    // creates its buttons when shown; OK starts disabled until the watcher sees a
                    // matching password.
                    passwordDialog.show();
                    mPasswordPositiveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    mPasswordPositiveButton.setEnabled(false);
                } else {
                    // требуется ввести пароль и подтверждение для включения родительского контроля
                    LinearLayout editFields = new LinearLayout(getActivity());
                    editFields.setOrientation(LinearLayout.VERTICAL);
                    editFields.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    // The switch is off, so the dialog asks for a new password and a confirmation.
                    // NEXT on the first field's keyboard moves input to the second, whose DONE
                    // ends entry.
                    mPasswordEditText = new EditText(getActivity());
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mPasswordEditText.addTextChangedListener(mPasswordInputTextWatcher);
                    mPassword2EditText = new EditText(getActivity());
                    mPassword2EditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPassword2EditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mPassword2EditText.addTextChangedListener(mPasswordInputTextWatcher);
                    LinearLayout.LayoutParams fieldLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    fieldLP.leftMargin = getResources().getDimensionPixelSize(R.dimen.general_double_padding);
                    fieldLP.rightMargin = getResources().getDimensionPixelSize(R.dimen.general_double_padding);
                    mPasswordEditText.setLayoutParams(fieldLP);
                    // Both fields use the same LayoutParams object, so they get the same width and
                    // side margins.
                    mPassword2EditText.setLayoutParams(fieldLP);
                    editFields.addView(mPasswordEditText);
                    editFields.addView(mPassword2EditText);

                    AlertDialog passwordDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.create_password)
                            .setMessage(R.string.input_password)
                            .setView(editFields)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Stores the trimmed first field as the new password, then
                                    // turns control on.
                                    mPrefs.parentalPassword().put(mPasswordEditText.getText().toString().trim());
                                    confirmParentalChange();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .create();
                    // As in the other dialog, OK starts disabled until the two fields hold
                    // matching, non-blank text.
                    passwordDialog.show();
                    mPasswordPositiveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    mPasswordPositiveButton.setEnabled(false);
                }
            }
        }
    };


    /**
     * Writes the opposite of the switch's current state, then redraws from the stored flag; with
     * the switch showing ON, a click stores false and the redraw shows OFF.
     */
    private View.OnClickListener mClockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bt_clock_switch) {
                mPrefs.clockEnabled().put(!mClockSwitch.isSelected());
            }

            updateClockButton();
        }
    };


    /**
     * Toggles the stored autostart flag the same way and redraws the switch from it.
     */
    private View.OnClickListener mAutostartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bt_autostart_switch) {
                mPrefs.autostart().put(!mAutostartSwitch.isSelected());
            }

            updateAutostartButton();
        }
    };


    /**
     * Toggles the stored isTv flag like the other switches, and also flags the change so onStop
     * shows the interface change warning.
     */
    private View.OnClickListener mEmulationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bt_emulation_switch) {
                mPrefs.isTv().put(!mEmulationSwitch.isSelected());
                mIsUiChanged = true;
            }

            updateEmulationButton();
        }
    };

    /**
     * Before resuming, hides the soft keyboard that an edit field or a password dialog may have
     * left open, using the focused view's window token; when nothing has focus there is no token
     * and the step is skipped.
     */
    @Override
    public void onResume(){
        if (getActivity().getWindow().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }
        super.onResume();
    }

    /**
     * Lets the host ask whether the screen may be left; this implementation answers true in every
     * state.
     */
    public boolean canLeave() {
        return true;
    }

    /**
     * Stores the opposite of the switch's current state and redraws it; the password dialogs' OK
     * handlers call it after updating the stored password.
     */
    private void confirmParentalChange() {
        mPrefs.parentalEnabled().put(!mParentalSwitch.isSelected());
        updateParentalButton();
    }


    /**
     * Applies the look of scheme 0 to 7: logo images, button icon selectors and one accent color,
     * which then recolors the change and save buttons, the font buttons' text, the switch tracks,
     * the side lines and the value labels. It runs on scheme clicks, on swatch focus previews and
     * once in onAfterViews.
     */
    private void updateColorsForScheme(int scheme) {
        int color;
        switch (scheme) {
            // default sits before case 0, so any other value, such as 9 or -1, gets scheme 0's
            // look, while updateSchemeButtons blanks the scheme name for the same value.
            default:
            case 0:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme1);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme1);
                color = getResources().getColor(R.color.green_text_color);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector);
                mHelpButton.setImageResource(R.drawable.help_selector);
                mHelp2Button.setImageResource(R.drawable.help_selector);
                break;
            case 1:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme2);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme2);
                color = getResources().getColor(R.color.cherryColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector2);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector2);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector2);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector2);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector2);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector2);
                mHelpButton.setImageResource(R.drawable.help_selector2);
                mHelp2Button.setImageResource(R.drawable.help_selector2);
                break;
            case 2:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme3);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme3);
                color = getResources().getColor(R.color.blueColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector3);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector3);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector3);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector3);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector3);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector3);
                mHelpButton.setImageResource(R.drawable.help_selector3);
                mHelp2Button.setImageResource(R.drawable.help_selector3);
                break;
            case 3:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme4);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme4);
                color = getResources().getColor(R.color.redColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector4);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector4);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector4);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector4);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector4);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector4);
                mHelpButton.setImageResource(R.drawable.help_selector4);
                mHelp2Button.setImageResource(R.drawable.help_selector4);
                break;
            case 4:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme5);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme5);
                color = getResources().getColor(R.color.yellowColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector5);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector5);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector5);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector5);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector5);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector5);
                mHelpButton.setImageResource(R.drawable.help_selector5);
                mHelp2Button.setImageResource(R.drawable.help_selector5);
                break;
            case 5:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme6);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme6);
                color = getResources().getColor(R.color.orangeColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector6);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector6);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector6);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector6);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector6);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector6);
                mHelpButton.setImageResource(R.drawable.help_selector6);
                mHelp2Button.setImageResource(R.drawable.help_selector6);
                break;
            case 6:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme7);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme7);
                color = getResources().getColor(R.color.purpleColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector7);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector7);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector7);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector7);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector7);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector7);
                mHelpButton.setImageResource(R.drawable.help_selector7);
                mHelp2Button.setImageResource(R.drawable.help_selector7);
                break;
            case 7:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme8);
                mLargeLogoImageView.setImageResource(R.drawable.im_logo_scheme8);
                color = getResources().getColor(R.color.paleRedColor);
                mMode1Button.setImageResource(R.drawable.tv_button_mode1_selector8);
                mMode2Button.setImageResource(R.drawable.tv_button_mode2_selector8);
                mMode3Button.setImageResource(R.drawable.tv_button_mode3_selector8);
                mList1Button.setImageResource(R.drawable.tv_button_list1_selector8);
                mList2Button.setImageResource(R.drawable.tv_button_list2_selector8);
                mList3Button.setImageResource(R.drawable.tv_button_list3_selector8);
                mHelpButton.setImageResource(R.drawable.help_selector8);
                mHelp2Button.setImageResource(R.drawable.help_selector8);
                break;
        }

        // A StateListDrawable uses the first state set that matches, so the wildcard entry goes
        // last: pressed, focused or selected draw an accent stroke, and every other state draws a
        // white stroke with the same radius.
        StateListDrawable changeDrawable = new StateListDrawable();
        GradientDrawable coloredDrawable = new GradientDrawable();
        coloredDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.stroke_width), color);
        coloredDrawable.setCornerRadius(TVFontSizeUtils.getInstance().buttonRadius());
        GradientDrawable whiteDrawable = new GradientDrawable();
        whiteDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.stroke_width), getResources().getColor(R.color.white_text_color));
        whiteDrawable.setCornerRadius(TVFontSizeUtils.getInstance().buttonRadius());

        // Pressed is checked before focused, and both use the accent drawable, so a focused button
        // that is pressed looks the same as a focused one.
        changeDrawable.addState(new int[]{android.R.attr.state_pressed}, coloredDrawable);
        changeDrawable.addState(new int[]{android.R.attr.state_focused}, coloredDrawable);
        changeDrawable.addState(new int[]{android.R.attr.state_selected}, coloredDrawable);
        // StateSet.WILD_CARD matches any state and acts as the fallback.
        changeDrawable.addState(StateSet.WILD_CARD, whiteDrawable);
        mChangeButton.setBackgroundDrawable(changeDrawable);

        // The save button gets its own drawable objects, since a drawable keeps the bounds and
        // state of the one view it is drawn in.
        StateListDrawable saveDrawable = new StateListDrawable();
        GradientDrawable coloredDrawableSave = new GradientDrawable();
        coloredDrawableSave.setStroke(getResources().getDimensionPixelSize(R.dimen.stroke_width), color);
        coloredDrawableSave.setCornerRadius(TVFontSizeUtils.getInstance().buttonRadius());
        GradientDrawable whiteDrawableSave = new GradientDrawable();
        whiteDrawableSave.setStroke(getResources().getDimensionPixelSize(R.dimen.stroke_width), getResources().getColor(R.color.white_text_color));
        whiteDrawableSave.setCornerRadius(TVFontSizeUtils.getInstance().buttonRadius());

        saveDrawable.addState(new int[]{android.R.attr.state_pressed}, coloredDrawableSave);
        saveDrawable.addState(new int[]{android.R.attr.state_focused}, coloredDrawableSave);
        saveDrawable.addState(new int[]{android.R.attr.state_selected}, coloredDrawableSave);
        saveDrawable.addState(StateSet.WILD_CARD, whiteDrawableSave);
        mSaveButton.setBackgroundDrawable(saveDrawable);

        // A ColorStateList also takes the first matching entry: pressed or focused text is in the
        // accent color, and text without focus is white.
        int[][] buttonStates = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{-android.R.attr.state_focused}
        };
        // The colors line up by index with the three state sets above.
        int[] buttonColors = new int[]{color, color, getResources().getColor(R.color.tv_text_white)};
        ColorStateList stateList = new ColorStateList(buttonStates, buttonColors);
        mChangeButton.setTextColor(stateList);
        mSaveButton.setTextColor(stateList);

        // A selected font button shows its text in the accent color; the others stay white.
        int[][] fontStates = new int[][]{
                new int[]{-android.R.attr.state_selected},
                new int[]{android.R.attr.state_selected},
        };
        int[] fontColors = new int[]{getResources().getColor(R.color.tv_text_white), color};
        ColorStateList stateList2 = new ColorStateList(fontStates, fontColors);
        mFont1Button.setTextColor(stateList2);
        mFont2Button.setTextColor(stateList2);
        mFont3Button.setTextColor(stateList2);

        // Each switch track's background must be a StateListDrawable whose first child is a
        // GradientDrawable, or the casts throw. The code fills that first child with the accent
        // color through the drawable's constant state, then sets the background again so the view
        // redraws it.
        StateListDrawable backgroundDrawable = (StateListDrawable) mParentalSwitchTrack.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) backgroundDrawable.getConstantState();
        // getChildren() returns the child drawables in their state-list order; index 0 is the one
        // recolored.
        GradientDrawable gradientChild = (GradientDrawable) dcs.getChildren()[0];
        gradientChild.setColor(color);
        mParentalSwitchTrack.setBackgroundDrawable(backgroundDrawable);

        // The clock, autostart and emulation tracks get the same recoloring of their first child.
        backgroundDrawable = (StateListDrawable) mClockSwitchTrack.getBackground();
        dcs = (DrawableContainer.DrawableContainerState) backgroundDrawable.getConstantState();
        gradientChild = (GradientDrawable) dcs.getChildren()[0];
        gradientChild.setColor(color);
        mClockSwitchTrack.setBackgroundDrawable(backgroundDrawable);

        backgroundDrawable = (StateListDrawable) mAutostartSwitchTrack.getBackground();
        dcs = (DrawableContainer.DrawableContainerState) backgroundDrawable.getConstantState();
        gradientChild = (GradientDrawable) dcs.getChildren()[0];
        gradientChild.setColor(color);
        mAutostartSwitchTrack.setBackgroundDrawable(backgroundDrawable);

        backgroundDrawable = (StateListDrawable) mEmulationSwitchTrack.getBackground();
        dcs = (DrawableContainer.DrawableContainerState) backgroundDrawable.getConstantState();
        gradientChild = (GradientDrawable) dcs.getChildren()[0];
        gradientChild.setColor(color);
        mEmulationSwitchTrack.setBackgroundDrawable(backgroundDrawable);

        // The side lines in the top panel take the accent color as a solid fill.
        mLeftLine.setBackgroundColor(color);
        mRightLine.setBackgroundColor(color);

        // The value labels, the PIN label and the switch labels are all drawn in the accent color.
        mModeTextView.setTextColor(color);
        mSchemeTextView.setTextColor(color);
        mListTextView.setTextColor(color);
        mFontTextView.setTextColor(color);

        mParentalTextView.setTextColor(color);
        mClockTextView.setTextColor(color);
        mPinTextView.setTextColor(color);
        mAutostartTextView.setTextColor(color);
        mEmulationTextView.setTextColor(color);
    }

    /**
     * Tells the host whether the auto pane is showing; it answers false before view binding, when
     * mAutoView is still null.
     */
    public boolean isAutoSettings() {
        return mAutoView != null && mAutoView.getVisibility() == View.VISIBLE;
    }
}
