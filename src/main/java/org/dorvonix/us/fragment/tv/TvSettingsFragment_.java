/*
 * Adds the Android lifecycle wiring to TvSettingsFragment. onCreate builds mPrefs before the
 * superclass's onCreate. onCreateView keeps the superclass's view, or inflates fr_tv_settings if
 * that is null. onViewCreated then binds every widget field by id, attaches four button click
 * handlers and finally calls onAfterViews. The stored root view contentView_ is the shared state
 * that findViewById searches, so lookups made before onCreateView return null. focusChangeButton
 * is deferred through a Handler, and the nested builder creates instances with an argument bundle.
 */
package org.dorvonix.us.fragment.tv;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;

public final class TvSettingsFragment_
    extends TvSettingsFragment
{

    /**
     * Root view kept from onCreateView; all widget lookups search only inside it, so it must be
     * set before afterSetContentView_ runs.
     */
    private View contentView_;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the fragment;
     * focusChangeButton posts its delayed work here.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mPrefs is created before super.onCreate so that code running in the superclass's
        // onCreate can already use it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        mPrefs = new OTTPPrefs_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply the view; the layout is inflated only
        // when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fr_tv_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By this point onCreateView has stored contentView_, so the id lookups below can resolve.
        afterSetContentView_();
    }

    /**
     * Each cast assumes the layout's widget type; a view of another type would throw
     * ClassCastException, while a missing id just leaves that field null.
     */
    private void afterSetContentView_() {
        mEmulationSwitch = (Button) findViewById(R.id.bt_emulation_switch);
        mAutostartSwitch = (Button) findViewById(R.id.bt_autostart_switch);
        mListPrefixTextView = (TextView) findViewById(R.id.tv_list_prefix);
        mChangeButton = (Button) findViewById(R.id.bt_change);
        mPlaylistPrefixTextView = (TextView) findViewById(R.id.tv_playlist_prefix);
        mFont1Button = (Button) findViewById(R.id.bt_font1);
        mEmulationSwitchThumb = findViewById(R.id.v_emulation_thumb);
        mParentalGroup = ((ViewGroup) findViewById(R.id.vg_parental));
        mScheme6Button = findViewById(R.id.ib_scheme6);
        mClockTextView = (TextView) findViewById(R.id.tv_clock);
        mClockGroup = findViewById(R.id.vg_top_panel_clock);
        mLogoImageView = (ImageView) findViewById(R.id.vg_top_panel_logo);
        mModeGroup = ((ViewGroup) findViewById(R.id.vg_mode));
        mSchemeTextView = (TextView) findViewById(R.id.tv_scheme);
        mListMode3_1 = (TextView) findViewById(R.id.tv_list_mode3_1);
        mKeyTextView = (TextView) findViewById(R.id.tv_key);
        mPlaylistGroup = ((ViewGroup) findViewById(R.id.vg_playlist));
        mEmulationSwitchTrack = findViewById(R.id.v_emulation_track);
        mMode3Button = (ImageButton) findViewById(R.id.ib_mode3);
        mListMode3_2 = (TextView) findViewById(R.id.tv_list_mode3_2);
        mRightLine = findViewById(R.id.v_right_line);
        mParentalPrefixTextView = (TextView) findViewById(R.id.tv_parental_prefix);
        mAutoView = findViewById(R.id.vg_auto_settings);
        mModePrefixTextView = (TextView) findViewById(R.id.tv_mode_prefix);
        mListTextView = (TextView) findViewById(R.id.tv_list);
        mKeyPrefixTextView = (TextView) findViewById(R.id.tv_key_prefix);
        mAutostartSwitchThumb = findViewById(R.id.v_autostart_thumb);
        mList1Button = (ImageButton) findViewById(R.id.ib_list1);
        mScheme2Button = findViewById(R.id.ib_scheme2);
        mPinHelp3TextView = (TextView) findViewById(R.id.tv_pin_help3);
        mMode1Button = (ImageButton) findViewById(R.id.ib_mode1);
        mFont2Button = (Button) findViewById(R.id.bt_font2);
        mListMode2_1 = (TextView) findViewById(R.id.tv_list_mode2_1);
        mScheme7Button = findViewById(R.id.ib_scheme7);
        mList3Button = (ImageButton) findViewById(R.id.ib_list3);
        mModeTextView = (TextView) findViewById(R.id.tv_mode);
        mClockPrefixTextView = (TextView) findViewById(R.id.tv_clock_prefix);
        mParentalSwitchTrack = findViewById(R.id.v_parent_track);
        mClockSwitchTrack = findViewById(R.id.v_clock_track);
        mKeyAutoTextView = (TextView) findViewById(R.id.tv_key_auto);
        mScheme1Button = findViewById(R.id.ib_scheme1);
        mLargeLogoImageView = (ImageView) findViewById(R.id.iv_large_logo);
        mFontSampleTime = (TextView) findViewById(R.id.tv_font_size_sample_time);
        mClockSwitchThumb = findViewById(R.id.v_clock_thumb);
        mListFlipper = (ViewFlipper) findViewById(R.id.vf_list_modes);
        mScheme5Button = findViewById(R.id.ib_scheme5);
        mSaveButton = (Button) findViewById(R.id.bt_save);
        mSchemePrefixTextView = (TextView) findViewById(R.id.tv_scheme_prefix);
        mAutostartPrefixTextView = (TextView) findViewById(R.id.tv_autostart_prefix);
        mManualView = findViewById(R.id.sv_manual_settings);
        mEmulationTextView = (TextView) findViewById(R.id.tv_emulation);
        mAutostartGroup = ((ViewGroup) findViewById(R.id.vg_tv_autostart));
        mListMode1_1 = (TextView) findViewById(R.id.tv_list_mode1_1);
        mPinHelp2TextView = (TextView) findViewById(R.id.tv_pin_help2);
        mPlaylistEdit = (EditText) findViewById(R.id.et_playlist);
        mList2Button = (ImageButton) findViewById(R.id.ib_list2);
        mClockSwitch = (Button) findViewById(R.id.bt_clock_switch);
        mScheme3Button = findViewById(R.id.ib_scheme3);
        mScheme4Button = findViewById(R.id.ib_scheme4);
        mFont3Button = (Button) findViewById(R.id.bt_font3);
        mPlaylistAutoTextView = (TextView) findViewById(R.id.tv_playlist_auto);
        mHelpButton = (ImageButton) findViewById(R.id.bt_help);
        mLeftLine = findViewById(R.id.v_left_line);
        mScheme8Button = findViewById(R.id.ib_scheme8);
        mHelp2Button = (ImageButton) findViewById(R.id.bt_help2);
        mTitleTextView = (TextView) findViewById(R.id.tv_settings_title);
        mParentalTextView = (TextView) findViewById(R.id.tv_parental);
        mFontSampleName = (TextView) findViewById(R.id.tv_font_size_sample_name);
        mListGroup = ((ViewGroup) findViewById(R.id.vg_list));
        mParentalSwitchThumb = findViewById(R.id.v_parent_thumb);
        mFontSampleGroup = findViewById(R.id.vg_font_size);
        mTimeTextView = (TextView) findViewById(R.id.tv_small_clock);
        mPinTextView = (TextView) findViewById(R.id.tv_pin);
        mEmulationPrefixTextView = (TextView) findViewById(R.id.tv_emulation_prefix);
        mAutostartSwitchTrack = findViewById(R.id.v_autostart_track);
        mKeyEdit = (EditText) findViewById(R.id.et_key);
        mFontGroup = ((ViewGroup) findViewById(R.id.vg_font));
        mDateTextView = (TextView) findViewById(R.id.tv_small_date);
        mPlaylistTextView = (TextView) findViewById(R.id.tv_playlist);
        mMode2Button = (ImageButton) findViewById(R.id.ib_mode2);
        mEmulationGroup = ((ViewGroup) findViewById(R.id.vg_tv_emulation));
        mPinHelpTextView = (TextView) findViewById(R.id.tv_pin_help);
        mListMode2_2 = (TextView) findViewById(R.id.tv_list_mode2_2);
        mParentalSwitch = (Button) findViewById(R.id.bt_parent_switch);
        mListMode1_2 = (TextView) findViewById(R.id.tv_list_mode1_2);
        mClockSwitchGroup = ((ViewGroup) findViewById(R.id.vg_clock));
        mAutostartMarginGroup = ((ViewGroup) findViewById(R.id.vg_autostart_margin));
        mAutostartTextView = (TextView) findViewById(R.id.tv_autostart);
        mPlaylistAutoGroup = ((ViewGroup) findViewById(R.id.vg_playlist_auto));
        mFontTextView = (TextView) findViewById(R.id.tv_font);
        mSchemeGroup = ((ViewGroup) findViewById(R.id.vg_scheme));
        mEmulationMarginGroup = ((ViewGroup) findViewById(R.id.vg_emulation_margin));
        mFontPrefixTextView = (TextView) findViewById(R.id.tv_font_prefix);
        {
            // Each listener block looks the view up again and skips it when absent, so a layout
            // without this button simply gets no handler instead of a NullPointerException.
            View view = findViewById(R.id.bt_change);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onChangeClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_help2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onHelp2Clicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_save);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onSaveClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_help);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onHelpClicked();
                    }

                }
                );
            }
        }
        // Called last, so the superclass sees every field bound and every click handler attached.
        onAfterViews();
    }

    /**
     * Returns null when no root view has been stored yet or when the id is not in its tree;
     * callers must handle both.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    /**
     * Creation goes through this builder, which yields this subclass and so includes the lifecycle
     * wiring above.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void focusChangeButton() {
        // The superclass behaviour runs 300 ms later on the handler's thread, not on return from
        // this call. A RuntimeException it throws is logged rather than propagated, so it does not
        // escape into the Looper.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    TvSettingsFragment_.super.focusChangeButton();
                } catch (RuntimeException e) {
                    Log.e("TvSettingsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        , 300L);
    }

    public static class FragmentBuilder_ {

        /**
         * Bundle passed to the fragment as its arguments; no method shown adds entries, so it
         * stays empty.
         */
        private Bundle args_;

        /**
         * The constructor is private, so builder() is the only way to obtain one.
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public TvSettingsFragment build() {
            TvSettingsFragment_ fragment_ = new TvSettingsFragment_();
            // One builder hands the same Bundle instance to every fragment it builds.
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
