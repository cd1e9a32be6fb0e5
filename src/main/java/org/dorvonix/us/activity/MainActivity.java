/*
 * Hosts a TV channel browser whose content lives in fragments. On phones they are swapped one at a
 * time in a single container. On tablets, left, right and top containers are resized, slid and
 * shown or hidden to suit the orientation. Fragments report back through the callback interfaces
 * (selection, open, settings dialog, rotation), and each report becomes a fragment transaction:
 * "mf_tag" marks the main container, "top_tag" the player, "right_tag" the archive pane and
 * "dlg_tag" the settings dialog. Shared state is mIsArchiveOpened plus the selected state of the
 * program and archive buttons, which together decide which tablet pane is visible.
 */
package org.dorvonix.us.activity;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.fragment.ArchiveFragment;
import org.dorvonix.us.fragment.ArchiveFragment_;
import org.dorvonix.us.fragment.ChannelFragment;
import org.dorvonix.us.fragment.ChannelFragment_;
import org.dorvonix.us.fragment.ChannelListFragment;
import org.dorvonix.us.fragment.ChannelListFragment_;
import org.dorvonix.us.fragment.SettingsDialogFragment;
import org.dorvonix.us.fragment.SettingsDialogFragment_;
import org.dorvonix.us.fragment.SettingsFragment_;
import org.dorvonix.us.listener.ChannelSelectorCallback;
import org.dorvonix.us.listener.CustomActionbarCallback;
import org.dorvonix.us.listener.PlayerListener;
import org.dorvonix.us.listener.SettingsDialogCaller;
import org.dorvonix.us.model.Channel;

@EActivity(R.layout.ac_main)
public class MainActivity extends FragmentActivity implements CustomActionbarCallback, ChannelSelectorCallback, SettingsDialogCaller, PlayerListener {

    /**
     * Set true once a channel has been opened into the tablet panes and saved with the instance
     * state; it decides whether a landscape open animates and whether list rotations realign the
     * containers.
     */
    @InstanceState
    protected boolean mIsArchiveOpened;

    /**
     * Holds the "mf_tag" fragment: the channel list, settings, or, on phones, the archive or
     * channel screens.
     */
    @ViewById(R.id.container)
    protected ViewGroup mLeftContainer;

    /**
     * Null when the layout has no container_right, and several methods use that null as their
     * phone-versus-tablet test.
     */
    @ViewById(R.id.container_right)
    protected ViewGroup mRightContainer;

    /**
     * Holds the channel player under "top_tag" on tablets.
     */
    @ViewById(R.id.container_top)
    protected ViewGroup mTopContainer;

    @ViewById(R.id.vg_all_containers)
    protected ViewGroup mAllContainers;

    @ViewById(R.id.iv_bg)
    protected ImageView mBgImageView;

    @ViewById(R.id.tv_description_port)
    protected TextView mDescriptionPortTextView;

    @ViewById(R.id.vg_player_content)
    protected ViewGroup mPlayerContent;

    /**
     * Only the firstRun flag is read and written here.
     */
    @Pref
    protected OTTPPrefs_ mPrefs;

    /**
     * Both are looked up in the custom action bar view in onAfterViews and stay null until then,
     * which is why setButtonsVisibility checks them.
     */
    private Button mSettingsButton;
    private Button mBackButton;

    /**
     * May be absent from the custom view; their selected state records which right-pane group is
     * showing, and each toggle clears the other button so at most one is selected.
     */
    private Button mProgramButton;
    private Button mArchiveButton;

    /**
     * Replaced with a fresh instance on every showSettingsDialog call.
     */
    private SettingsDialogFragment mSettingsDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the generated subclass sets the content view, which requestFeature requires;
        // the overlay lets the action bar float above the content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        
        // Phones are locked to portrait; tablets may rotate, and alignContainersForOrientation
        // then rearranges their containers.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Runs after view injection, so the injected containers and the action bar can be used here.
     */
    @AfterViews
    protected void onAfterViews() {
        // Showing only DISPLAY_SHOW_CUSTOM replaces the title and home areas with the ab_custom
        // layout.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.ab_custom);

        mBackButton = (Button)getActionBar().getCustomView().findViewById(R.id.bt_back);
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the button also gets the fullscreen, settings
                // and dialog checks.
                onBackPressed();
            }
        });

        mSettingsButton = (Button)getActionBar().getCustomView().findViewById(R.id.bt_settings);
        mSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phones show settings as a full screen that replaces the main fragment and can be
                // popped with back; tablets use the dialog instead.
                if(mRightContainer == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fr = new SettingsFragment_();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, fr, "mf_tag");
                    ft.addToBackStack(null);
                    // commitAllowingStateLoss lets a click commit even after state has been saved,
                    // at the cost of the transaction possibly not surviving a restore.
                    ft.commitAllowingStateLoss();
                }
                else {
                    showSettingsDialog();
                }
            }
        });

        mProgramButton = (Button)getActionBar().getCustomView().findViewById(R.id.bt_program);
        // Both lookups are null-checked because these buttons may not exist in the custom view.
        if(mProgramButton != null) {
            mProgramButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChannelProgram();
                }
            });
        }

        mArchiveButton = (Button)getActionBar().getCustomView().findViewById(R.id.bt_archive);
        if(mArchiveButton != null) {
            mArchiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChannelArchive();
                }
            });
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the tagged fragment itself, so adding only
        // when the tag is missing avoids stacking a second list on top.
        Fragment fr = fm.findFragmentByTag("mf_tag");
        if(fr == null) {
            fm.beginTransaction().add(R.id.container, new ChannelListFragment_(), "mf_tag").commit();
        }

        // playerOpened is false here, so the start layout shows the list with the right container
        // pushed aside.
        alignContainersForOrientation(getResources().getConfiguration().orientation, false);
    }

    /**
     * Acts only on tablets and derives every size from width, which is the display width minus two
     * general paddings. For example, with a 1280 px display and 16 px padding, width is 1248, so
     * in landscape the left container becomes 1264 wide and the right and top containers become
     * (int)(3 * 249.6) = 748. Zero-duration animators set translationX instantly.
     */
    private void alignContainersForOrientation(int orientation, boolean playerOpened) {
        if(getResources().getBoolean(R.bool.isTablet)) {
            //resize containers when configuration changes
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Kept as a float so that 3*(width/5) keeps the fraction until the final cast.
            float width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //LANDSCAPE
                //widen the left container a bit
                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).width = (int) width + getResources().getDimensionPixelSize(R.dimen.general_padding);
                ((RelativeLayout.LayoutParams) mRightContainer.getLayoutParams()).width = (int) (3*(width / 5));

                //move containers
                ObjectAnimator.ofFloat(mLeftContainer, "translationX", 0).setDuration(0).start();
                // Shifting the right container by the whole width is its closed position. The rule
                // edits that follow (addRule with anchor 0 clears a rule) pin both side containers
                // to the parent top instead of below the top container.
                ObjectAnimator.ofFloat(mRightContainer, "translationX", width).setDuration(0).start();

                ((RelativeLayout.LayoutParams) mTopContainer.getLayoutParams()).width = (int) (3*(width / 5));
                ((RelativeLayout.LayoutParams) mTopContainer.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;

                //align the right and left containers to the parent top
                ((RelativeLayout.LayoutParams) mRightContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
                ((RelativeLayout.LayoutParams) mRightContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);

                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);

                //force opened state if triggered from archive action
                if(playerOpened) {
                    // Forces the opened layout at once: the left width jumps from width+padding to
                    // 2/5 of width (1264 to 499 for width 1248), and the right container slides to
                    // 0 beside it. Both buttons are dereferenced here without a null check.
                    ValueAnimator va = ValueAnimator.ofObject(new WidthEvaluator(mLeftContainer),
                            (int) width + getResources().getDimensionPixelSize(R.dimen.general_padding),
                            (int) (2 * (width / 5)));
                    va.setDuration(0).start();

                    ObjectAnimator.ofFloat(mRightContainer, "translationX", 0).setDuration(0).start();
                    mArchiveButton.setVisibility(View.VISIBLE);
                    mProgramButton.setVisibility(View.VISIBLE);

                    // When neither program nor archive is selected, the player is shown and the
                    // right pane is hidden; otherwise the right pane shows its chosen group in
                    // place of the player.
                    if(!(mArchiveButton.isSelected() || mProgramButton.isSelected())) {
                        mTopContainer.setVisibility(View.VISIBLE);
                        mPlayerContent.setVisibility(View.VISIBLE);
                        mRightContainer.setVisibility(View.GONE);
                    }
                    else {
                        mTopContainer.setVisibility(View.GONE);
                        mPlayerContent.setVisibility(View.GONE);
                        mRightContainer.setVisibility(View.VISIBLE);
                    }
                }

                // Only extra-large tablets hide the portrait description in landscape.
                if(getResources().getBoolean(R.bool.isExtraLarge)) {
                    //very large tablets hide the description here
                    mDescriptionPortTextView.setVisibility(View.GONE);
                }
                else {
                    //all other tablets show the description here
                    mDescriptionPortTextView.setVisibility(View.VISIBLE);
                }

            }
            else {
                //ORIENTATION_PORTRAIT
                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).width = (int) width + getResources().getDimensionPixelSize(R.dimen.general_padding);
                ((RelativeLayout.LayoutParams) mRightContainer.getLayoutParams()).width = (int) width - getResources().getDimensionPixelSize(R.dimen.general_padding);

                //move containers
                ObjectAnimator.ofFloat(mLeftContainer, "translationX", 0).setDuration(0).start();
                // Portrait parks the right container one container-width to the right and, by the
                // rule edits below, places it under the top container. The top height comes from
                // width: with width 752 and 24 px padding it is (int)(752/1.76) = 427, plus 48,
                // plus the control and settings-button heights.
                ObjectAnimator.ofFloat(mRightContainer, "translationX", width - getResources().getDimensionPixelSize(R.dimen.general_padding)).setDuration(0).start();

                //calculate top block height according to width
                int wholePlayerHeight = (int) (width / 1.76) +
                        getResources().getDimensionPixelSize(R.dimen.general_padding) * 2 +
                        getResources().getDimensionPixelSize(R.dimen.large_controls_height) +
                        getResources().getDimensionPixelSize(R.dimen.settings_button_height);
                ((RelativeLayout.LayoutParams) mTopContainer.getLayoutParams()).height = wholePlayerHeight;
                ((RelativeLayout.LayoutParams) mTopContainer.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;

                //toggle widget aligning
                ((RelativeLayout.LayoutParams) mRightContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                ((RelativeLayout.LayoutParams) mRightContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, mTopContainer.getId());

                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

                //force opened state if triggered from archive action
                if(playerOpened) {
                    // In portrait the opened state moves the list fully off to the left and shows
                    // the player above the right pane; the program and archive buttons are hidden
                    // in this orientation.
                    ObjectAnimator.ofFloat(mLeftContainer, "translationX", -width).setDuration(0).start();
                    ObjectAnimator.ofFloat(mRightContainer, "translationX", 0).setDuration(0).start();
                    mArchiveButton.setVisibility(View.GONE);
                    mProgramButton.setVisibility(View.GONE);

                    mTopContainer.setVisibility(View.VISIBLE);
                    mPlayerContent.setVisibility(View.VISIBLE);
                    mRightContainer.setVisibility(View.VISIBLE);
                }

                // The description is always visible in portrait, whatever isExtraLarge says.
                mDescriptionPortTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showSettingsDialog() {
        // The dialog is tagged "dlg_tag" so that onBackPressed and dialogClosed can find it again.
        mSettingsDialogFragment = new SettingsDialogFragment_();
        mSettingsDialogFragment.show(getSupportFragmentManager(), "dlg_tag");
    }

    @Override
    public void setButtonsVisibility(boolean back, boolean settings) {
        if(mBackButton != null) {
            if(back) {
                mBackButton.setVisibility(View.VISIBLE);
            }
            else {
                mBackButton.setVisibility(View.GONE);
            }
        }

        if(mSettingsButton != null) {
            if(settings) {
                mSettingsButton.setVisibility(View.VISIBLE);
            }
            else {
                mSettingsButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void selected(Channel item, boolean isArchive) {
        FragmentManager fm = getSupportFragmentManager();
        Bundle args = new Bundle();

        Fragment fr = new ArchiveFragment_();

        if(isArchive) {
            args.putSerializable("arg_mode", ArchiveFragment.Mode.OLD);
        }
        else {
            args.putSerializable("arg_mode", ArchiveFragment.Mode.NEW);
        }

        args.putParcelable("arg_channel", item);
        fr.setArguments(args);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fr, "mf_tag");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Setting the resource again resolves the background drawable against the new
        // configuration.
        mBgImageView.setImageResource(R.drawable.im_bg);
    }

    /**
     * Order matters, and each step either consumes the press or falls through. The keyboard is
     * hidden first. A fullscreen main channel leaves fullscreen. A settings screen blocks back
     * until canLeave, then clears firstRun. With any other main fragment, an open settings dialog
     * is handed to dialogClosed. A fullscreen top player leaves fullscreen. Only after all of
     * these does the default back run.
     */
    @Override
    public void onBackPressed() {
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fr = fm.findFragmentByTag("mf_tag");
        if(fr != null && fr instanceof ChannelFragment) {
            if(((ChannelFragment)fr).isFullscreen()) {
                ((ChannelFragment)fr).exitFullscreen();
                return;
            }
        }
        else if(fr != null && fr instanceof SettingsFragment_) {
            boolean canLeave = ((SettingsFragment_)fr).canLeave();
            if(canLeave) {
                // Leaving the settings screen successfully ends first-run mode.
                mPrefs.firstRun().put(false);
            }
            else {
                return;
            }
        }
        else {
            // The dialog is looked up only when the main fragment is neither a ChannelFragment nor
            // the settings screen.
            fr = fm.findFragmentByTag("dlg_tag");
            if(fr instanceof SettingsDialogFragment) {
                // The press is consumed even when dialogClosed refuses to dismiss because settings
                // cannot be left.
                dialogClosed();
                return;
            }
        }

        // The tablet player in the top container gets the same fullscreen check as the phone
        // channel screen.
        fr = fm.findFragmentByTag("top_tag");
        if(fr != null && fr instanceof ChannelFragment) {
            if(((ChannelFragment)fr).isFullscreen()) {
               ((ChannelFragment)fr).exitFullscreen();
                return;
            }
        }

        // With nothing consumed above, the default pops the last back-stack entry or finishes the
        // activity.
        super.onBackPressed();
    }

    @Override
    public void open(final Channel item) {
        if(mRightContainer != null) {
            item.setSelected(true);

            animateChannelOpenForTablet(item, getResources().getConfiguration().orientation, true);
        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            Bundle args = new Bundle();

            Fragment fr = new ChannelFragment_();
            args.putParcelable("arg_channel", item);
            fr.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fr, "mf_tag");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The landscape test reads the current configuration. In landscape, the first open shrinks the
     * left width over 300 ms from width+padding to (width/5)*2, with integer division (1248 gives
     * 249*2 = 498), while the right container slides in. In portrait, the left container slides
     * out by width as the right one slides in.
     */
    private void animateChannelOpenForTablet(final Channel item, int orientation, boolean isOpen) {
        if(getResources().getBoolean(R.bool.isTablet)) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //animate only if left with default width was opened
                if(!mIsArchiveOpened) {
                    ValueAnimator va = ValueAnimator.ofObject(new WidthEvaluator(mLeftContainer),
                            width + getResources().getDimensionPixelSize(R.dimen.general_padding),
                            (width / 5) * 2);
                    va.setDuration(300).start();

                    ObjectAnimator an = ObjectAnimator.ofFloat(mRightContainer, "translationX", 0);
                    an.addListener(new ObjectAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Fragments are swapped in only when the slide has finished.
                            openItemAfterAnimation(item);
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
                else {
                    //no need to animate
                    openItemAfterAnimation(item);

                    // Marking the button selected first makes openChannelProgram take its deselect
                    // path, which in landscape shows the top container and player and hides the
                    // right pane.
                    mProgramButton.setSelected(true);
                    openChannelProgram();
                }

                // INVISIBLE keeps the right container's layout space while its content is being
                // replaced. Both buttons are then shown and cleared in either case.
                mRightContainer.setVisibility(View.INVISIBLE);
                mArchiveButton.setVisibility(View.VISIBLE);
                mProgramButton.setVisibility(View.VISIBLE);
                mArchiveButton.setSelected(false);
                mProgramButton.setSelected(false);
            }
            else {
                if(isOpen) {
                    // The list slides left by the whole width as the right container slides to 0;
                    // the fragments are installed when that slide ends.
                    ObjectAnimator.ofFloat(mLeftContainer, "translationX", -width).setDuration(300).start();

                    ObjectAnimator an = ObjectAnimator.ofFloat(mRightContainer, "translationX", 0);
                    an.addListener(new ObjectAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            openItemAfterAnimation(item);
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
                else {
                    // Reverse slide: the list returns to 0 and the right container moves one width
                    // off to the right.
                    ObjectAnimator.ofFloat(mLeftContainer, "translationX", 0).setDuration(300).start();
                    ObjectAnimator.ofFloat(mRightContainer, "translationX", width).setDuration(300).start();
                }

                mArchiveButton.setSelected(false);
                mProgramButton.setSelected(false);
            }
        }
    }

    /**
     * A null item does nothing. Otherwise mIsArchiveOpened is set and the archive button keeps its
     * natural width only when getTvgRec is exactly "1"; any other value, null included, sets its
     * width to 0.
     */
    private void openItemAfterAnimation(Channel item) {
        if(item != null) {
            mIsArchiveOpened = true;

            //resize archive button appropriately
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                    mArchiveButton.getLayoutParams();

            //change DISPLAY option of archive button when needed
            if("1".equals(item.getTvgRec())) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else {
                lp.width = 0;
            }
            mArchiveButton.setLayoutParams(lp);

            FragmentManager fm = getSupportFragmentManager();
            Bundle archiveArgs = new Bundle();

            Fragment archiveFragment = new ArchiveFragment_();
            // The archive pane gets Mode.BOTH and the player gets the same channel. Both
            // replacements share one transaction, so they appear together, and it is not added to
            // the back stack, so back does not undo it.
            archiveArgs.putSerializable("arg_mode", ArchiveFragment.Mode.BOTH);
            archiveArgs.putParcelable("arg_channel", item);
            archiveFragment.setArguments(archiveArgs);

            Bundle channelArgs = new Bundle();

            Fragment channelFragment = new ChannelFragment_();
            channelArgs.putParcelable("arg_channel", item);
            channelFragment.setArguments(channelArgs);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container_right, archiveFragment, "right_tag");
            ft.replace(R.id.container_top, channelFragment, "top_tag");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void dialogClosed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fr = fm.findFragmentByTag("dlg_tag");
        if(fr != null && fr instanceof SettingsDialogFragment_) {
            boolean canLeave = ((SettingsDialogFragment_)fr).canLeave();
            if(canLeave) {
                // On first run the list opened settings instead of loading, so a new one takes its
                // place. Otherwise the existing list is reset to pick up changed settings.
                if(mPrefs.firstRun().get()) {
                    fm.beginTransaction().replace(R.id.container, new ChannelListFragment_(), "mf_tag").commit();
                }
                else {
                    ChannelListFragment frList = (ChannelListFragment)fm.findFragmentByTag("mf_tag");
                    if(frList != null) {
                        frList.clearGroups(true);
                    }
                }

                // Cleared only after the firstRun check above has been read, because that check
                // needs the old value.
                mPrefs.firstRun().put(false);
               ((SettingsDialogFragment_) fr).dismiss();
            }
            else {
                return;
            }
        }
    }

    /**
     * Required by SettingsDialogCaller; nothing happens here.
     */
    @Override
    public void helpClosed() {
    }

    /**
     * Toggles the program group and needs mProgramButton to be non-null. Selecting it asks the
     * "right_tag" archive fragment to show its program group; landscape then swaps the player for
     * the right pane, and portrait slides the list out and the right pane in. Deselecting it
     * restores the player, hiding the right pane in landscape and showing all three in portrait.
     * The archive button is always cleared at the end.
     */
    public void openChannelProgram() {
        if(!mProgramButton.isSelected()) {
            mProgramButton.setSelected(true);

            Fragment fr = getSupportFragmentManager().findFragmentByTag("right_tag");
            if(fr instanceof ArchiveFragment_) {
                ((ArchiveFragment_) fr).programGroupSelected();
            }

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTopContainer.setVisibility(View.GONE);
                mPlayerContent.setVisibility(View.GONE);
                mRightContainer.setVisibility(View.VISIBLE);
            }
            else {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

                ObjectAnimator.ofFloat(mLeftContainer, "translationX", -width).setDuration(300).start();
                ObjectAnimator.ofFloat(mRightContainer, "translationX", 0).setDuration(300).start();
            }
        }
        else {
            mProgramButton.setSelected(false);

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTopContainer.setVisibility(View.VISIBLE);
                mRightContainer.setVisibility(View.GONE);
                mPlayerContent.setVisibility(View.VISIBLE);
            }
            else {
                mTopContainer.setVisibility(View.VISIBLE);
                mRightContainer.setVisibility(View.VISIBLE);
                mPlayerContent.setVisibility(View.VISIBLE);

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

                ObjectAnimator.ofFloat(mLeftContainer, "translationX", -width).setDuration(300).start();
                ObjectAnimator.ofFloat(mRightContainer, "translationX", 0).setDuration(300).start();
            }
        }

        mArchiveButton.setSelected(false);
    }

    /**
     * Mirrors openChannelProgram for the archive group and clears the program button at the end,
     * so at most one of the two stays selected.
     */
    public void openChannelArchive() {
        if(!mArchiveButton.isSelected()) {
            mArchiveButton.setSelected(true);

            Fragment fr = getSupportFragmentManager().findFragmentByTag("right_tag");
            if(fr instanceof ArchiveFragment_) {
                ((ArchiveFragment_) fr).archiveGroupSelected();
            }

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTopContainer.setVisibility(View.GONE);
                mPlayerContent.setVisibility(View.GONE);
                mRightContainer.setVisibility(View.VISIBLE);
            }
            else {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

                ObjectAnimator.ofFloat(mLeftContainer, "translationX", -width).setDuration(300).start();
                ObjectAnimator.ofFloat(mRightContainer, "translationX", 0).setDuration(300).start();
            }
        }
        else {
            mArchiveButton.setSelected(false);

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTopContainer.setVisibility(View.VISIBLE);
                mPlayerContent.setVisibility(View.VISIBLE);
                mRightContainer.setVisibility(View.GONE);
            }
            else {
                mTopContainer.setVisibility(View.VISIBLE);
                mPlayerContent.setVisibility(View.VISIBLE);
                mRightContainer.setVisibility(View.VISIBLE);

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

                ObjectAnimator.ofFloat(mLeftContainer, "translationX", -width).setDuration(300).start();
                ObjectAnimator.ofFloat(mRightContainer, "translationX", 0).setDuration(300).start();
            }
        }

        mProgramButton.setSelected(false);
    }

    /**
     * Does nothing on phones or in landscape. In portrait tablets it anchors the list below the
     * top container and slides it back in, moving the right pane one width off to the right.
     */
    public void openCategories() {
        if(getResources().getBoolean(R.bool.isTablet)) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.general_padding) * 2;

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //LANDSCAPE mode must NOT react
                return;
            }
            else {
                //ORIENTATION_PORTRAIT
                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                ((RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, mTopContainer.getId());

                ObjectAnimator.ofFloat(mLeftContainer, "translationX", 0).setDuration(300).start();
                ObjectAnimator.ofFloat(mRightContainer, "translationX", width).setDuration(300).start();
            }
        }
    }

    /**
     * A rotation while an archive is showing re-creates the opened layout.
     */
    public void archiveFragmentRotated(Configuration newConfig) {
        alignContainersForOrientation(newConfig.orientation, true);
    }

    /**
     * Once a channel has been opened, list rotations leave the layout to archiveFragmentRotated.
     */
    public void listFragmentRotated(Configuration newConfig) {
        if(!mIsArchiveOpened) {
            alignContainersForOrientation(newConfig.orientation, false);
        }
    }

    /**
     * Null-checked because the description view may be missing from the current layout.
     */
    public void setDescriptionText(String text) {
        if(mDescriptionPortTextView != null) {
            mDescriptionPortTextView.setText(text);
        }
    }

    /**
     * Fades between alpha 0 and 1 over 300 ms; any alpha other than exactly 0, including one
     * caught mid-fade, fades out.
     */
    public void changeDescriptionVisibility() {
        if(mDescriptionPortTextView != null) {
            if(mDescriptionPortTextView.getAlpha() == 0) {
                ObjectAnimator.ofFloat(mDescriptionPortTextView, "alpha", 1).setDuration(300).start();
            }
            else {
                ObjectAnimator.ofFloat(mDescriptionPortTextView, "alpha", 0).setDuration(300).start();
            }
        }
    }

    /**
     * A plain error alert whose single button only dismisses it.
     */
    public void showIncorrectPlaylistFormatAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.format_incorrect)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Works as an IntEvaluator that also writes each interpolated value into the view's width on
     * every frame. With fraction 0.5 from 1264 to 498 it returns (int)(1264 + 0.5 * -766) = 881,
     * and a zero-duration animator jumps straight to the end value.
     */
    private class WidthEvaluator extends IntEvaluator {
        private View view;

        public WidthEvaluator(View view) {
            this.view = view;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int width = super.evaluate(fraction, startValue, endValue);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            // Setting the params again is what makes the new width trigger a relayout.
            view.setLayoutParams(params);

            return width;
        }
    }

}
