/*
 * Hosts a three-page TV browser (categories, channels and archive) in one container, swapping
 * child list fragments under the shared tag "list_tag" and tracking the current page in
 * mPageIndex. After views are injected, clearGroups builds a Retrofit service from the saved
 * playlist URL. refresh then downloads the playlist, parses it into the app-wide group list, and
 * adds Favorites and All channels groups in front and a settings group at the end. A second
 * request fetches current programme data and copies it onto matching channels. Several outcomes,
 * such as a null body, a programme-data failure or a finished update, schedule another refresh a
 * minute later on a fresh executor, which onDestroy shuts down.
 */
package org.dorvonix.us.fragment.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.dorvonix.us.IncorrectPlaylistFormatException;
import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.TvActivity;
import org.dorvonix.us.listener.CategorySelector;
import org.dorvonix.us.listener.ChannelSelector;
import org.dorvonix.us.listener.ChannelSelectorCallback;
import org.dorvonix.us.listener.TimeListener;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.FavoritesService;
import org.dorvonix.us.utils.TVFontSizeUtils;
import org.dorvonix.us.utils.Utils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.fr_tv_pager)
public class TvPagerFragment extends Fragment implements TimeListener, CategorySelector, ChannelSelector {

    /**
     * Argument key under which each child list receives whether the next button was in touch mode
     * when its page was opened.
     */
    public static final String ARG_TOUCH = "is_touch";
    /**
     * Fragment argument key that the generated code reads into mShouldClose.
     */
    public static final String ARG_SHOULD_CLOSE = "shouldCLose";
    @Pref
    protected OTTPPrefs_ mPrefs;
    @ViewById(R.id.vg_lists)
    protected ViewGroup mListsPager;
    @ViewById(R.id.bt_previous)
    protected Button mPreviousButton;
    @ViewById(R.id.bt_next)
    protected Button mNextButton;
    @ViewById(R.id.vg_all)
    protected ViewGroup mAllGroup;
    /**
     * Current page: 0 is categories, 1 is channels, 2 is archive. The generated code saves and
     * restores it across recreation.
     */
    @InstanceState
    protected int mPageIndex;
    @ViewById(R.id.vg_top_panel_clock)
    protected ViewGroup mTimeGroup;
    @ViewById(R.id.vg_top_panel_logo)
    protected ImageView mLogoImageView;
    @ViewById(R.id.tv_small_clock)
    protected TextView mTimeTextView;
    @ViewById(R.id.tv_small_date)
    protected TextView mDateTextView;
    /**
     * When true, the pager's view is hidden after layout, and a failed playlist load shows a
     * dialog instead of retrying quietly. After programme data arrives, the last channel is opened
     * directly through the activity.
     */
    @FragmentArg(ARG_SHOULD_CLOSE)
    protected boolean mShouldClose;
    /**
     * Playlist path relative to the service endpoint, set by clearGroups and passed to
     * getPlaylist.
     */
    private String  mPath;
    /**
     * Playlist service whose base URL is only the playlist's scheme and domain.
     */
    private OTTPService     mService;
    /**
     * Programme-data service, rebuilt from the urlEpg preference on each successful playlist
     * response.
     */
    private OTTPService     mServiceEPG;
    /**
     * Executor holding the pending delayed refresh; it is shut down and replaced, not reused, each
     * time a refresh is scheduled.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Handle of the pending delayed refresh, cancelled before any new one is scheduled and in
     * onDestroy.
     */
    private ScheduledFuture<?> mScheduledFuture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the pager opens on the channels page; on
        // recreation the restored mPageIndex is kept.
        if (savedInstanceState == null) {
            mPageIndex = 1;
        }
    }

    /**
     * Runs after views are injected. It records the screen view, keeps the instance, shows the
     * clock and reloads the playlist. It then sizes the side buttons, opens the page given by
     * mPageIndex, and scales the clock, date and logo.
     */
    @SuppressWarnings("all")
    @AfterViews
    protected void onAfterViews() {
        OTTPApp.getTracker().send(MapBuilder.createAppView()
                        .set(Fields.SCREEN_NAME, "TV Pager")
                        .build()
        );
        // A retained instance keeps mService, the executor and the pending refresh across activity
        // recreation instead of building them again.
        setRetainInstance(true);
        updateTime();
        // Empties the shared group list and starts a fresh playlist download; with an unusable URL
        // it sends the user to settings instead.
        clearGroups(true);
        LinearLayout.LayoutParams previousButtonLayout = (LinearLayout.LayoutParams) mPreviousButton.getLayoutParams();
        // Each side button is five and a half channel rows wide; with a row height of 40 px that
        // is (int) 220.0 = 220 px.
        previousButtonLayout.width = (int)(TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 5.5f);
        // Only the outer side gets the base margin, so the previous button sits against the left
        // edge and the next button (below) against the right edge.
        previousButtonLayout.leftMargin = TVFontSizeUtils.getInstance().baseMargin();
        previousButtonLayout.rightMargin = 0;
        mPreviousButton.setCompoundDrawablePadding(TVFontSizeUtils.getInstance().baseMargin() / 2);
        mPreviousButton.setLayoutParams(previousButtonLayout);
        LinearLayout.LayoutParams nextButtonLayout = (LinearLayout.LayoutParams) mNextButton.getLayoutParams();
        nextButtonLayout.width = (int)(TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) * 5.5f);
        nextButtonLayout.rightMargin = TVFontSizeUtils.getInstance().baseMargin();
        nextButtonLayout.leftMargin = 0;
        mNextButton.setCompoundDrawablePadding(TVFontSizeUtils.getInstance().baseMargin() / 2);
        mNextButton.setLayoutParams(nextButtonLayout);
        // Reopens the page that was current before recreation; any other value leaves the
        // container empty.
        switch (mPageIndex) {
            case 0:
                // categories
                openCategoryFragment();
                break;
            case 1:
                // channels
                openChannelFragment();
                break;
            case 2:
                // archive
                openArchiveFragment(false);
                break;

            default:
                break;
        }
        // In close mode the pager stays laid out but invisible.
        if(mShouldClose)
            getView().setVisibility(View.INVISIBLE);

        // The helper's sizes are applied as raw pixels.
        mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize(0));
        mDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().tinyFontSize(0));
        TVFontSizeUtils.getInstance().adjustAppLogoSize(mLogoImageView);
        TVFontSizeUtils.getInstance().adjustClockSize(mTimeGroup);

    }

    @Override
    public void updateTime() {
        // One Date feeds both labels, so time and date come from the same instant. Either view may
        // still be null before injection, so each is checked.
        Date d = new Date();
        if (mTimeTextView != null)
            mTimeTextView.setText(TvActivity.SDF_TIME.format(d));
        if (mDateTextView != null)
            mDateTextView.setText(TvActivity.SDF_DATE.format(d));

    }

    /**
     * Empties the shared group list, derives mPath and the endpoint from the saved playlist URL,
     * and starts the download when refresh is true. If no domain is found, or it is not inside the
     * normalised URL, the user is told the URL is wrong, the first-run flag is set and settings
     * are opened.
     */
    public void clearGroups(boolean refresh) {
        OTTPApp_.get().getItems().clear();
        String normalizedUrl = OTTPApp.normalizedUrl(mPrefs.playlistUrl().get());
        String domain = OTTPApp.getDomainName(normalizedUrl);
        if (domain != null && normalizedUrl.contains(domain)) {
            // The path is the text after the domain and the one character that follows it. With
            // the domain at index 7 and 11 characters long, mPath starts at index 7 + 11 + 1 = 19.
            mPath = OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).substring(normalizedUrl.indexOf(domain)
                    + domain.length() + 1);
            // StringConverter hands the response body over as a String, which refresh splits into
            // lines.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Uri.parse(normalizedUrl).getScheme() + "://" + domain)
                    .setConverter(new StringConverter())
                    .build();
            mService = restAdapter.create(OTTPService.class);
            if(refresh)
                refresh(false);
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.url_incorrect) + " "
                    + mPrefs.playlistUrl().get(), Toast.LENGTH_LONG).show();
            mPrefs.firstRun().put(true);
            ((TvActivity) getActivity()).onSettingsClicked();
        }
    }

    /**
     * Switches to the channels page. If the categories list is showing, its focused row first
     * becomes the selected category. A different category resets the selected channel and archive
     * entry to 0, while re-entering the same category keeps them.
     */
    protected void openChannelFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fr = fm.findFragmentByTag("list_tag");
        if (fr instanceof TvCategoriesFragment_) {
            int p = ((TvCategoriesFragment_)fr).getFocusedPosition();
            if(p >= 0) {
                // The last group is the settings entry appended by refresh, so focusing it opens
                // settings and the page stays as it is.
                if(p == OTTPApp.get().getItems().size() -1) {
                    ((TvActivity) getActivity()).onSettingsClicked();
                    return;
                }
                if(p != OTTPApp_.get().getSelectedCategoryIndex()) {
                    OTTPApp_.get().setSelectedChannelIndex(0);
                    OTTPApp_.get().setSelectedArchiveIndex(0);
                }
                OTTPApp_.get().setSelectedCategoryIndex(p);
            }
        }
        mNextButton.setVisibility(View.VISIBLE);
        mPreviousButton.setVisibility(View.VISIBLE);
        // The label has two lines. The first span (0 to 5) styles the five characters before the
        // newline tiny and grey, and the second (6 to 18) styles the 12 characters after it small.
        // The offsets must change with the text.
        Spannable previousText = new SpannableString("Назад\nк категориям");
        previousText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().tinyFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_grey_selector), null), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        previousText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().smallFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_selector), null), 6, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPreviousButton.setText(previousText);
        // Same scheme: 0 to 6 is the six-character first line, and 7 to 14 the seven characters
        // after the newline.
        Spannable nextText = new SpannableString("Вперед\nв архив");
        nextText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().tinyFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_grey_selector), null), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nextText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().smallFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_selector), null), 7, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mNextButton.setText(nextText);
        FragmentTransaction ft = fm.beginTransaction();
        // The slide direction follows the page being left: from the archive the list enters from
        // the left, from categories from the right. When the old value is already 1, as on a fresh
        // start, no animation is set.
        if (mPageIndex == 2) {
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else if (mPageIndex == 0) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // mPageIndex is updated only after the animation is chosen, because that choice reads the
        // old value.
        mPageIndex = 1;
        Bundle args = new Bundle();
        // Tells the new child list whether the UI was in touch mode at the moment the page opened.
        args.putBoolean(ARG_TOUCH, mNextButton.isInTouchMode());
        Fragment f = new TvChannelsFragment_();
        f.setArguments(args);
        // All three pages use one tag, so findFragmentByTag("list_tag") always returns whichever
        // page is current.
        ft.replace(R.id.vg_lists, f, "list_tag");
        // commitAllowingStateLoss lets the switch happen even after the state has been saved, when
        // commit would throw.
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows the categories page. There is no page before it, so the previous button is made
     * INVISIBLE, which keeps its space in the row, and only next is labelled.
     */
    protected void openCategoryFragment() {
        mPageIndex = 0;
        mNextButton.setVisibility(View.VISIBLE);
        mPreviousButton.setVisibility(View.INVISIBLE);
        Spannable nextText = new SpannableString("Вперед\nк каналам");
        nextText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().tinyFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_grey_selector), null), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Spans 0 to 6 and 7 to 16 split the label at its newline; the second part is nine
        // characters long.
        nextText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().smallFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_selector), null), 7, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNextButton.setText(nextText);
        Bundle args = new Bundle();
        args.putBoolean(ARG_TOUCH, mNextButton.isInTouchMode());
        Fragment f = new TvCategoriesFragment_();
        f.setArguments(args);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Categories always slide in from the left, since the page being left can only lie to its
        // right.
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.vg_lists, f, "list_tag");
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows the archive page for the selected channel. The focused row of a visible channels list
     * becomes the selected channel, but only outside touch mode. This happens when shouldClose is
     * false or no archived item is playing (index -1, or not below the list size). A different
     * channel resets the archive index to 0. With shouldClose true and a valid playing item, the
     * selection is left as it is.
     */
    protected void openArchiveFragment(boolean shouldClose) {
        mPageIndex = 2;
        FragmentManager fm = getChildFragmentManager();
        Fragment fr = fm.findFragmentByTag("list_tag");
        if (!shouldClose || OTTPApp_.get().getPlayingArchivedItem() <= -1 || OTTPApp_.get().getPlayingArchivedItems().size() <= OTTPApp_.get().getPlayingArchivedItem()) {
            if (fr instanceof TvChannelsFragment_ && !mListsPager.isInTouchMode()) {
                int p = ((TvChannelsFragment_)fr).getFocusedPosition();
                if(p >= 0) {
                    if(p != OTTPApp_.get().getSelectedChannelIndex()) {
                        OTTPApp_.get().setSelectedArchiveIndex(0);
                    }
                    OTTPApp_.get().setSelectedChannelIndex(p);
                }
            }
        }
        // The archive is the last page, so next is hidden.
        mNextButton.setVisibility(View.INVISIBLE);
        mPreviousButton.setVisibility(View.VISIBLE);
        Spannable previousText = new SpannableString("Назад\nк каналам");
        previousText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().tinyFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_grey_selector), null), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        previousText.setSpan(new TextAppearanceSpan(null, 0, TVFontSizeUtils.getInstance().smallFontSize(), getResources().getColorStateList(R.color.tv_side_buttons_text_selector), null), 6, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPreviousButton.setText(previousText);
        Bundle args = new Bundle();
        args.putBoolean(ARG_TOUCH, mNextButton.isInTouchMode());
        Fragment f = new TvArchiveFragment_();
        f.setArguments(args);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.vg_lists, f, "list_tag");
        // This method is also reached from the programme-data callback, which can fire after the
        // state is saved; commitAllowingStateLoss avoids the exception commit would throw then.
        ft.commitAllowingStateLoss();
    }

    /**
     * Downloads the playlist when online and rebuilds the shared group list. isScheduled is true
     * for the timed re-runs, which skip restoring the last category and channel. When offline,
     * nothing is requested and no later refresh is scheduled from here.
     */
    private void refresh(boolean isScheduled) {
        if(OTTPApp_.get().isOnline()) {
            mService.getPlaylist(mPath, new Callback<String>() {
                @Override
                public void success(String result, Response rawResponse) {
                    // Responses can arrive after the fragment is detached; state, resources and
                    // child fragments are touched here only while it is attached.
                    if(isAdded()) {
                        // A null body stops the old timer, makes a new executor and schedules one
                        // refresh a minute later.
                        if (result == null) {
                            if(mScheduledFuture != null)
                                mScheduledFuture.cancel(true);
                            if(mScheduledExecutorService != null) {
                                mScheduledExecutorService.shutdown();
                                mScheduledExecutorService = null;
                            }
                            // A new executor is made for each scheduling, after the previous one
                            // was shut down above.
                            mScheduledExecutorService = Executors.newScheduledThreadPool(3);
                            mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
                                public void run() {
                                    refresh(true);
                                }
                            }, 1, TimeUnit.MINUTES);
                            return;
                        }
                        // Splitting on \n with an optional \r before it takes LF and CRLF line
                        // endings alike. A body with only one line after the split is ignored, and
                        // the old items stay, although they were already cleared in clearGroups.
                        String[] lines = result.split("\r?\n");
                        if (lines != null && lines.length > 1) {
                            // The list is cleared again before parsing, so it holds only this
                            // response's groups.
                            OTTPApp_.get().getItems().clear();
                            try {
                                // Fills the shared list with the playlist's groups. On a format
                                // error the activity shows its alert, and nothing is added and no
                                // timer is set.
                                Utils.parsePlaylist(lines, mPrefs, OTTPApp_.get().getItems());
                            } catch (IncorrectPlaylistFormatException e) {
                                if(getActivity() instanceof TvActivity)
                                    ((TvActivity)getActivity()).showIncorrectPlaylistFormatAlert();
                                return;
                            }

                            // Builds Favorites and All channels from new Channel objects made from
                            // every parsed channel. Each new object carries its new group's title.
                            ChannelGroup favGroup = new ChannelGroup();
                            favGroup.setTitle(getString(R.string.favorites));
                            ChannelGroup allChannelsGroup = new ChannelGroup();
                            allChannelsGroup.setTitle(getString(R.string.all_channels));
                            List<Channel> favChannels = new ArrayList<Channel>();
                            List<Channel> allNewChannels = new ArrayList<Channel>();

                            for(ChannelGroup group : OTTPApp_.get().getItems()) {
                                for(Channel ch : group.getChannels()) {

                                    Channel newCh = new Channel(ch);
                                    newCh.setGroupTitle(allChannelsGroup.getTitle());
                                    allNewChannels.add(newCh);

                                    // Favourite status is checked on the new channel; a favourite
                                    // gets a second new Channel for the Favorites group.
                                    if(FavoritesService.getInstance().isFavorite(newCh)) {
                                        Channel newFavCh = new Channel(ch);
                                        newFavCh.setGroupTitle(favGroup.getTitle());
                                        favChannels.add(newFavCh);
                                    }
                                }
                            }
                            allChannelsGroup.getChannels().addAll(allNewChannels);
                            favGroup.getChannels().addAll(favChannels);

                            // Inserting All channels at 0 and then Favorites at 0 gives Favorites
                            // at 0, All channels at 1 and the playlist groups from 2 on. The
                            // programme-data code and the last-channel search below rely on these
                            // indices.
                            OTTPApp_.get().getItems().add(0, allChannelsGroup);
                            OTTPApp_.get().getItems().add(0, favGroup);

                            // The settings group goes last and holds no channels; selecting the
                            // last index opens settings in openChannelFragment and
                            // categorySelected.
                            ChannelGroup settingsGroup = new ChannelGroup();
                            settingsGroup.setTitle(getString(R.string.action_settings));
                            OTTPApp_.get().getItems().add(settingsGroup);
                        }

                        // Only a user-started load restores the saved category by title and the
                        // saved channel by tvg id within that category; timed reloads keep the
                        // current selection.
                        if(!isScheduled) {
                            if(!StringUtils.isEmpty(mPrefs.lastCategory().get())) {
                                for(int i = 0; i < OTTPApp_.get().getItems().size(); i++) {
                                    if(mPrefs.lastCategory().get().equals(OTTPApp_.get().getItems().get(i).getTitle())) {
                                        OTTPApp_.get().setSelectedCategoryIndex(i);
                                        break;
                                    }
                                }
                            }
                            // The size check keeps the selected category index inside the list
                            // before its channels are read.
                            if(!StringUtils.isEmpty(mPrefs.lastChannel().get()) && OTTPApp_.get().getItems().size() > OTTPApp_.get().getSelectedCategoryIndex()) {
                                for(int i = 0; i < OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size(); i++) {
                                    if(mPrefs.lastChannel().get().equals(OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(i).getTvgId())) {
                                        OTTPApp_.get().setSelectedChannelIndex(i);
                                        break;
                                    }
                                }
                            }
                        }
                        // A visible categories list is told to rebind to the new groups.
                        FragmentManager fm = getChildFragmentManager();
                        Fragment fr = fm.findFragmentByTag("list_tag");
                        if (fr instanceof TvCategoriesFragment_) {
                            ((TvCategoriesFragment_)fr).refreshCategoriesAdapter();
                        }

                        String path = mPrefs.urlEpg().get();
                        // Without a programme-data URL the refresh ends here, and no further
                        // refresh is scheduled on this path.
                        if( path==null || path.trim().length()==0) return;
                        // The programme-data URL is used whole as the endpoint.
                        RestAdapter restAdapter = new RestAdapter.Builder()
                                .setEndpoint(path)
                                .setConverter(new StringConverter())
                                .build();
                        mServiceEPG = restAdapter.create(OTTPService.class);
                        mServiceEPG.getChannelNow(new Callback<String>() {
                            @Override
                            public void failure(RetrofitError error) {
                                if(mScheduledFuture != null)
                                    mScheduledFuture.cancel(true);
                                if(mScheduledExecutorService != null) {
                                    mScheduledExecutorService.shutdown();
                                    mScheduledExecutorService = null;
                                }
                                mScheduledExecutorService = Executors.newScheduledThreadPool(3);
                                mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
                                    public void run() {
                                        refresh(true);
                                    }
                                }, 1, TimeUnit.MINUTES);
                            }

                            // The response is a JSON object whose values each describe one
                            // channel: channel_name, name, time, time_to, descr and an optional
                            // category object with a name. Entries without a category are skipped.
                            @Override
                            public void success(String response, Response rawResponse) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    Iterator<String> keys = jo.keys();
                                    while( keys.hasNext() ) {
                                        String key = keys.next();
                                        JSONObject ch = jo.getJSONObject(key);
                                        if(ch.has("category")) {
                                            String categoryName = ch.getJSONObject("category").getString("name");
                                            int index = -1;
                                            // Looks up the group named by the category from index
                                            // 1 on, so Favorites is never matched; index stays -1
                                            // when no group has that title.
                                            for(int g=1;g<OTTPApp_.get().getItems().size();++g) {
                                                if(OTTPApp_.get().getItems().get(g).getTitle().equals(categoryName)) {
                                                    index = g; break;
                                                }
                                            }
                                            // Programme fields go onto the first channel with the
                                            // same tvg name in Favorites (0), All channels (1)
                                            // and, when found, the named group, since each group
                                            // holds separately built Channel objects.
                                            for(int i=0;i<OTTPApp_.get().getItems().get(0).getChannels().size();++i) {
                                                if(OTTPApp_.get().getItems().get(0).getChannels().get(i).getTvgName().equals(ch.getString("channel_name"))) {
                                                    OTTPApp_.get().getItems().get(0).getChannels().get(i).setProgramName(ch.getString("name"));
                                                    OTTPApp_.get().getItems().get(0).getChannels().get(i).setTimeFrom(ch.getLong("time"));
                                                    OTTPApp_.get().getItems().get(0).getChannels().get(i).setTimeTo(ch.getLong("time_to"));
                                                    OTTPApp_.get().getItems().get(0).getChannels().get(i).setDescription(ch.getString("descr"));
                                                    break;
                                                }
                                            }
                                            for(int i=0;i<OTTPApp_.get().getItems().get(1).getChannels().size();++i) {
                                                if(OTTPApp_.get().getItems().get(1).getChannels().get(i).getTvgName().equals(ch.getString("channel_name"))) {
                                                    OTTPApp_.get().getItems().get(1).getChannels().get(i).setProgramName(ch.getString("name"));
                                                    OTTPApp_.get().getItems().get(1).getChannels().get(i).setTimeFrom(ch.getLong("time"));
                                                    OTTPApp_.get().getItems().get(1).getChannels().get(i).setTimeTo(ch.getLong("time_to"));
                                                    OTTPApp_.get().getItems().get(1).getChannels().get(i).setDescription(ch.getString("descr"));
                                                    break;
                                                }
                                            }
                                            if(index >= 0) {
                                                for(int i=0;i<OTTPApp_.get().getItems().get(index).getChannels().size();++i) {
                                                    if(OTTPApp_.get().getItems().get(index).getChannels().get(i).getTvgName().equals(ch.getString("channel_name"))) {
                                                        OTTPApp_.get().getItems().get(index).getChannels().get(i).setProgramName(ch.getString("name"));
                                                        OTTPApp_.get().getItems().get(index).getChannels().get(i).setTimeFrom(ch.getLong("time"));
                                                        OTTPApp_.get().getItems().get(index).getChannels().get(i).setTimeTo(ch.getLong("time_to"));
                                                        OTTPApp_.get().getItems().get(index).getChannels().get(i).setDescription(ch.getString("descr"));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // In normal mode, a still-valid playing archived item stops
                                    // the timer and reopens the archive page, and the method
                                    // returns without rescheduling. Otherwise a visible channels
                                    // list is rebound.
                                    if(!mShouldClose) {
                                        if (OTTPApp_.get().getPlayingArchivedItem() > -1 && OTTPApp_.get().getPlayingArchivedItems().size() > OTTPApp_.get().getPlayingArchivedItem()) {
                                            if(mScheduledFuture != null)
                                                mScheduledFuture.cancel(true);
                                            if(mScheduledExecutorService != null) {
                                                mScheduledExecutorService.shutdown();
                                                mScheduledExecutorService = null;
                                            }
                                            openArchiveFragment(true);
                                            return;
                                        } else {
                                            Fragment fr = getChildFragmentManager().findFragmentByTag("list_tag");
                                            if (fr instanceof TvChannelsFragment_) {
                                                ((TvChannelsFragment_) fr).refreshChannelsAdapter();
                                            }
                                        }
                                    }
                                    else {
                                        // In close mode the activity opens a channel. With no
                                        // saved channel it opens the first one in All channels
                                        // (index 1); otherwise it opens the first channel in the
                                        // playlist groups whose tvg id matches.
                                        if(getActivity() instanceof ChannelSelectorCallback) {
                                            if(StringUtils.isEmpty(mPrefs.lastChannel().get()))
                                                ((ChannelSelectorCallback)getActivity()).open(OTTPApp_.get().getItems().get(1).getChannels().get(0));
                                            else {
                                                // The search starts at 2 so that only real playlist
                                                // groups are searched, skipping Favorites and All
                                                // channels. The break leaves both loops, so a tvg id
                                                // present in several groups opens once.
                                                search:
                                                for(int i=2;i<OTTPApp_.get().getItems().size();++i)
                                                    for(int j=0;j<OTTPApp_.get().getItems().get(i).getChannels().size();++j) {
                                                        if(mPrefs.lastChannel().get().equals(OTTPApp_.get().getItems().get(i).getChannels().get(j).getTvgId())) {
                                                            ((ChannelSelectorCallback)getActivity()).open(OTTPApp_.get().getItems().get(i).getChannels().get(j));
                                                            break search;
                                                        }
                                                    }
                                            }
                                        }
                                    }
                                } catch(Exception jex) {
                                    jex.printStackTrace();
                                }
                                // A completed update, or one stopped by an exception, schedules
                                // the next refresh one minute later.
                                if(mScheduledFuture != null)
                                    mScheduledFuture.cancel(true);
                                if(mScheduledExecutorService != null) {
                                    mScheduledExecutorService.shutdown();
                                    mScheduledExecutorService = null;
                                }
                                mScheduledExecutorService = Executors.newScheduledThreadPool(3);
                                mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
                                    public void run() {
                                        refresh(true);
                                    }
                                }, 1, TimeUnit.MINUTES);
                            };
                        });
                    }
                }
                // A failed playlist request stops any pending refresh. In close mode an attached
                // fragment shows a dialog to change the playlist, retry at once with
                // refresh(false) or cancel; otherwise a retry is scheduled in one minute.
                @Override
                public void failure(RetrofitError error) {
                   if(mScheduledFuture != null)
                       mScheduledFuture.cancel(true);
                    if(mScheduledExecutorService != null) {
                        mScheduledExecutorService.shutdown();
                        mScheduledExecutorService = null;
                    }
                    if(mShouldClose) {
                        if(isAdded()) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.app_name)
                                    .setMessage(getString(R.string.url_incorrect) + " Плейлист: " + mPrefs.playlistUrl().get())
                                    .setPositiveButton(R.string.change_playlist, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ((TvActivity) getActivity()).onSettingsClicked();
                                        }
                                    }).setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    refresh(false);
                                }
                            }).setNeutralButton(R.string.cancel, null)
                                    .create().show();
                        }
                    } else {
                        mScheduledExecutorService = Executors.newScheduledThreadPool(3);
                        mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
                            public void run() {
                                refresh(true);
                            }
                        }, 1, TimeUnit.MINUTES);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The refresh executor is shut down with the fragment, so no refresh runs after it.
        if(mScheduledFuture != null)
            mScheduledFuture.cancel(true);
        if(mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mPageIndex==0) {
            Fragment fr = getChildFragmentManager().findFragmentByTag("list_tag");
            if (fr != null)
                fr.onResume();
        }

        updateColorsForScheme(mPrefs.scheme().get());
    }

    /**
     * Schemes 1 to 7 select the logo numbered one higher, so 3 gives im_logo_scheme4; any other
     * value, including 0, falls back to im_logo_scheme1.
     */
    private void updateColorsForScheme(int scheme) {
        switch (scheme) {
            case 1:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme2);
                break;
            case 2:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme3);
                break;
            case 3:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme4);
                break;
            case 4:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme5);
                break;
            case 5:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme6);
                break;
            case 6:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme7);
                break;
            case 7:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme8);
                break;
            default:
                mLogoImageView.setImageResource(R.drawable.im_logo_scheme1);
                break;
        }
    }

    /**
     * Called when a category is chosen. The last group is the settings entry and opens settings;
     * any other opens the channels page.
     */
    @Override
    public void categorySelected() {
        if(OTTPApp.get().getSelectedCategoryIndex() == OTTPApp_.get().getItems().size()-1) {
            ((TvActivity)getActivity()).onSettingsClicked();
        }
        else
            openChannelFragment();
    }

    /**
     * Steps back one page. From the archive it goes through categorySelected, which also catches
     * the settings index.
     */
    @Click(R.id.bt_previous)
    protected void previousButtonClicked() {
        if(mPageIndex == 1)
            openCategoryFragment();
        else if(mPageIndex == 2)
            categorySelected();
    }

    /**
     * Steps forward: from categories through categorySelected, from channels to the archive. On
     * the archive page the button is hidden.
     */
    @Click(R.id.bt_next)
    protected void nextButtonClicked() {
        if (mPageIndex == 0)
            categorySelected();
        else if(mPageIndex == 1)
            channelSelected();
    }

    /**
     * A channel choice opens the archive with shouldClose false, so a focused channel row outside
     * touch mode becomes the selection.
     */
    @Override
    public void channelSelected() {
        openArchiveFragment(false);
    }

    /**
     * Key navigation to the left. Leaving the channels page first resets parental access on the
     * activity; on the categories page nothing happens.
     */
    public void goLeft() {
        if(mPageIndex != 0 ) {
            if(mPageIndex == 1) {
                ((TvActivity)getActivity()).resetParentalAccess();
                openCategoryFragment();
            }
            else if (mPageIndex == 2) {
                openChannelFragment();
            }
        }
    }

    /**
     * Always false, so the pager never reports a focused settings button.
     */
    public boolean isSettingsButtonFocused() {
        return false;
    }

    /**
     * Key navigation to the right; on the archive page there is no further page and nothing
     * happens.
     */
    public void goRight() {
        if(mPageIndex == 0) {
            openChannelFragment();
        }else if(mPageIndex == 1) {
            openArchiveFragment(false);
        }
        else if(mPageIndex == 2) {

        }
    }

    /**
     * Stores the given position as the selected channel and opens its archive. Outside touch mode,
     * a focused row in a visible channels list can still replace that position inside
     * openArchiveFragment.
     */
    @Override
    public void channelArchiveSelected(int position) {
        OTTPApp_.get().setSelectedChannelIndex(position);
        openArchiveFragment(false);
    }
}
