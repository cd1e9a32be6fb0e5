/*
 * Shows the programme guide and archive of the selected channel in a grid. In touch mode it is one
 * scrolling list; otherwise it is split into fixed-size pages that D-pad keys move through, with a
 * custom scroll thumb and a page counter. After the views are bound, refreshArchiveAdapter either
 * reuses the archive list kept in the application object, if it belongs to the same channel and is
 * under a minute old, or fetches it through Retrofit, inserts date header rows and stores the
 * result back there. delayedScroll then focuses either the playing archive entry or the first
 * non-archive programme, loading its page. Clicks either open an entry through the hosting
 * activity, passing the full list and the following entry, or switch to the live channel. Paging
 * state is shared by the key handler, the page loaders and the counter.
 */
package org.dorvonix.us.fragment.tv;

import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.TvActivity;
import org.dorvonix.us.adapter.TvArchiveListAdapter;
import org.dorvonix.us.listener.ChannelSelectorCallback;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.PlaylistService;
import org.dorvonix.us.utils.SchemeUtils;
import org.dorvonix.us.utils.TVFontSizeUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.fr_tv_archive)
public class TvArchiveFragment extends Fragment {

    @Pref
    protected OTTPPrefs_ mPrefs;

    @ViewById(R.id.v_scroll)
    protected View mScrollerView;

    @ViewById(R.id.v_scroll_track)
    protected View mScrollerTrackView;

    @ViewById(R.id.tv_name_ticker)
    protected TextView mTickerTextView;

    @ViewById(R.id.tv_archive_page_title)
    protected TextView mPageTitle;

    @ViewById(R.id.iv_archive_page_icon)
    protected ImageView mPageIcon;

    @ViewById(R.id.tv_pagination)
    protected TextView mPaginationTextView;

    @ViewById(R.id.gv_archive)
    protected GridView mArchiveListView;

    @ViewById(R.id.pb_loading)
    protected ProgressBar mLoadingBar;

    /**
     * Channel id of the last successful fetch. Together with mChannelTime it decides whether
     * refreshArchiveAdapter can reuse the cached list.
     */
    @InstanceState
    protected String mChannelId;

    /**
     * Wall-clock milliseconds of the last successful fetch. The cached list is reused only while
     * it is less than one minute old.
     */
    @InstanceState
    protected long mChannelTime;

    /**
     * Index in mItems of the first row that is neither a date header nor an archive entry.
     * Clicking that row plays it with a playlist, while other non-archive rows switch to the live
     * channel. It is left unchanged when no such row exists.
     */
    @InstanceState
    protected int mProgramPosition;

    /**
     * When true the grid holds every row and scrolls natively. When false it shows one page of
     * mLinesPerPage rows, and key events page through the list.
     */
    @FragmentArg("is_touch")
    protected boolean mIsTouch;

    private TvArchiveListAdapter mArchiveAdapter;
    /**
     * Full list in display order, date headers included. Click indexes, mProgramPosition and the
     * shared playlist all count positions in this list.
     */
    private List<ArchiveEntry> mItems;
    /**
     * List given to the adapter. Page changes clear and refill this same list rather than
     * replacing it, then notify the adapter.
     */
    private List<ArchiveEntry> mPageItems;

    /**
     * Stays null when the EPG endpoint preference is blank.
     */
    private OTTPService mServiceEPG;

    /**
     * Both ticker runnables are posted on this handler so that their pending callbacks can be
     * removed.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Fades the ticker in. It is posted 1500 ms after the text is set, so the ticker appears only
     * once the selection rests on a row.
     */
    private Runnable mTickerRunnable = new Runnable() {
        @Override
        public void run() {
            mTickerTextView.animate().alpha(1f).setDuration(300).start();
        }
    };

    /**
     * Ceiling of rows divided by mLinesPerPage, or 0 for an empty list.
     */
    private int mTotalPages;
    /**
     * -1 means no page has been loaded yet. In touch mode it stays -1, so the page offset used by
     * clicks is never applied there.
     */
    private int mCurrentPage;
    private int mLinesPerPage;
    /**
     * Last marquee starter scheduled by refreshNextView. Only this most recent one can be
     * cancelled.
     */
    private ShowTickerRunnable mShowTickerRunnable;

    @AfterViews
    protected void onAfterViews() {
        // Marks that no page is loaded yet, so delayedScroll positions the first page itself.
        mCurrentPage = -1;

        // Larger font modes fit fewer rows per page: mode 1 gives 12, mode 2 gives 10 and any
        // other value gives 15.
        switch (mPrefs.fontMode().get()) {
            case 1:
                mLinesPerPage = 12;
                break;

            case 2:
                mLinesPerPage = 10;
                break;

            default:
                mLinesPerPage = 15;
                break;
        }
        // Stays hidden until the list is known to span more than one page.
        mPaginationTextView.setVisibility(View.INVISIBLE);

        String endpoint = mPrefs.urlEpg().get();

        // Without an EPG endpoint the method stops here, so no click or key listener is set and
        // refreshArchiveAdapter is never scheduled.
        if (endpoint == null || endpoint.trim().length() == 0) {
            return;
        }

        // The StringConverter makes the service deliver the response body as a String, which
        // PlaylistService parses on success.
        RestAdapter adapterEPG = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new StringConverter())
                .build();

        mServiceEPG = adapterEPG.create(OTTPService.class);

        mArchiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with a non-empty date are day headers and ignore clicks.
                if (TextUtils.isEmpty(mArchiveAdapter.getItem(position).getDate())) {
                    int index;

                    // In touch mode the adapter holds every row, so its position already indexes
                    // mItems. In paged mode the page offset is added: row 3 on page 2 with 15
                    // lines gives 3 + 2 * 15 = 33.
                    if (mIsTouch) {
                        index = position;
                    } else {
                        index = position + mCurrentPage * mLinesPerPage;
                    }

                    final Channel channel = OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(OTTPApp_.get().getSelectedChannelIndex());
                    final ArchiveEntry archiveEntry = mArchiveAdapter.getItem(position);

                    if (!archiveEntry.isArchive()) {
                        // The current programme is opened like an archive entry. The application's
                        // playlist becomes all of mItems with index as the playing position, the
                        // following programme is passed along (skipping one date header), and the
                        // entry is flagged as current.
                        if (index == mProgramPosition) {
                            OTTPApp_.get().getPlayingArchivedItems().clear();
                            OTTPApp_.get().setPlayingArchivedItem(index);
                            OTTPApp_.get().getPlayingArchivedItems().addAll(mItems);
                            ArchiveEntry nextArchiveItem = getNextEntry(mItems, index);
                            archiveEntry.setIsCurrent(true);
                            ((TvActivity) getActivity()).openArchive(channel, archiveEntry, nextArchiveItem);
                        } else {
                            //переход в канал, не проигрывание архивной записи
                            if (getActivity() instanceof ChannelSelectorCallback) {
                                // Any other non-archive row opens the live channel and clears the
                                // playlist, using -1 as "nothing playing".
                                OTTPApp_.get().getPlayingArchivedItems().clear();
                                OTTPApp_.get().setPlayingArchivedItem(-1);
                                ((ChannelSelectorCallback) getActivity()).open(channel);
                            }
                        }
                    } else {
                        // Archive rows replace the shared playlist the same way and open through
                        // TvActivity.
                        if (getActivity() instanceof TvActivity) {
                            OTTPApp_.get().getPlayingArchivedItems().clear();
                            OTTPApp_.get().setPlayingArchivedItem(index);
                            OTTPApp_.get().getPlayingArchivedItems().addAll(mItems);
                            ArchiveEntry nextArchiveItem = getNextEntry(mItems, index);
                            ((TvActivity) getActivity()).openArchive(channel, mArchiveAdapter.getItem(position), nextArchiveItem);
                        }
                    }
                }
            }
        });

        // Touch mode uses the native scroll bar and a selector drawable. Paged mode hides the
        // native bar and shows the custom track instead.
        if (mIsTouch) {
            mScrollerTrackView.setVisibility(View.GONE);
            mArchiveListView.setSelector(getResources().getDrawable(R.drawable.tv_list_selector));
            mArchiveListView.setVerticalScrollBarEnabled(true);
        } else {
            mScrollerTrackView.setVisibility(View.VISIBLE);
            mArchiveListView.setVerticalScrollBarEnabled(false);
        }

        mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
        mPaginationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());

        mTickerTextView.setTextColor(SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()));
        mTickerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

        // The icon is five thirds as wide as a row is tall. Integer division happens first, so a
        // 100 px row gives 100 / 3 = 33, times 5 = 165 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / 3 * 5, TVFontSizeUtils.getInstance().adjustedChannelRowHeight());
        lp.rightMargin = TVFontSizeUtils.getInstance().baseMargin();
        mPageIcon.setLayoutParams(lp);

        // Title and logo are set only when the selected category and channel indexes fall inside
        // the application's lists.
        if (OTTPApp_.get().getItems().size() > OTTPApp_.get().getSelectedCategoryIndex() && OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() > OTTPApp_.get().getSelectedChannelIndex()) {
            Channel channel = OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(OTTPApp_.get().getSelectedChannelIndex());
            mPageTitle.setText(channel.getTvgName());
            mPageTitle.setSelected(true);

            // Logo URL is the logo prefix preference followed by the channel's logo path.
            String url = mPrefs.urlLogo().get() + channel.getTvgLogo();
            ImageLoader.getInstance().displayImage(url, mPageIcon);
        }

        if (!mIsTouch) {
            mArchiveListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Confirm keys fall through to the final return false, so the grid
                        // performs its own item click.
                        if (isConfirmButton(event)) {
                            // let the list handle confirm keys itself
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            // The listener runs before the grid moves, so position is the row the
                            // selection is about to reach.
                            hideTicker();
                            int position = mArchiveListView.getSelectedItemPosition();

                            position += 1;

                            int absolutePosition = position + mCurrentPage * mLinesPerPage;

                            refreshPageCounter(absolutePosition);

                            // Moving past the last row of a page loads the next page, selects its
                            // first row and consumes the key so the grid does not move again. On
                            // the last page loadNextPage returns false and the grid handles the
                            // key.
                            if (position >= mLinesPerPage) {
                                if (loadNextPage()) {
                                    mArchiveAdapter.notifyDataSetChanged();
                                    mArchiveListView.setSelection(0);
                                    mArchiveListView.requestFocusFromTouch();
                                    mArchiveListView.requestFocus();
                                    return true;
                                }
                            }

                            // The bound check matters on a short last page, where the next row may
                            // not exist.
                            if (position < mArchiveAdapter.getCount()) {
                                ArchiveEntry item = mArchiveAdapter.getItem(position);
                                if (isMarqueed(item.getName(), mArchiveAdapter.getNameWidth())) {
                                    showTicker(mArchiveAdapter.getItem(position).getName());
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            // D-pad up mirrors D-pad down. Moving above the first row loads the
                            // previous page, which is always full, and selects its last row.
                            hideTicker();
                            int position = mArchiveListView.getSelectedItemPosition();

                            position -= 1;

                            int absolutePosition = position + mCurrentPage * mLinesPerPage;

                            refreshPageCounter(absolutePosition);

                            if (position < 0) {
                                if (loadPreviousPage()) {
                                    mArchiveAdapter.notifyDataSetChanged();
                                    mArchiveListView.setSelection(mLinesPerPage - 1);
                                    mArchiveListView.requestFocusFromTouch();
                                    mArchiveListView.requestFocus();
                                    return true;
                                }
                            }

                            // A position of -1 on the first page shows no ticker.
                            if (position >= 0) {
                                if (isMarqueed(mArchiveAdapter.getItem(position).getName(), mArchiveAdapter.getNameWidth())) {
                                    showTicker(mArchiveAdapter.getItem(position).getName());
                                }
                            }
                        }
                    }
                    // Returning false lets the grid move the selection itself.
                    return false;
                }

            });
        }

        refreshArchiveAdapter();
    }

    //формируем список Итемов для отображаемой страницы
    private void loadItemsForPage() {
        for (int i = 0; i < mItems.size(); i++) {
            if (i >= mCurrentPage * mLinesPerPage && i < (mCurrentPage + 1) * mLinesPerPage) {
                mPageItems.add(mItems.get(i));
            }
        }
    }

    /**
     * Returns false on the first page and changes nothing. Otherwise it steps back one page,
     * slides the thumb and refills the page list; the caller notifies the adapter.
     */
    private boolean loadPreviousPage() {
        if (mCurrentPage == 0) {
            return false;
        } else {
            mPageItems.clear();
            mCurrentPage--;
            // The thumb is lines * rowHeight / totalPages tall and moves one thumb height per
            // page. With 15 lines, 60 px rows and 3 pages the thumb is 300 px, and page 2 puts it
            // at 600 px.
            mScrollerView.animate().translationY(mCurrentPage * mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages).setDuration(200).start();
            loadItemsForPage();
            return true;
        }
    }

    /**
     * Mirrors loadPreviousPage. delayedScroll also uses it to load the first shown page, by
     * setting mCurrentPage one below the target.
     */
    private boolean loadNextPage() {
        // The last page is index mTotalPages - 1. Pages are loaded only when there is at least
        // one, as mScrollerView's translation divides by mTotalPages.
        if (mCurrentPage == mTotalPages - 1) {
            return false;
        } else {
            mPageItems.clear();
            mCurrentPage++;
            mScrollerView.animate().translationY(mCurrentPage * mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages).setDuration(200).start();
            loadItemsForPage();
            return true;
        }
    }

    /**
     * Returns the entry after position, skipping a single date header. For example, position 4
     * with a header at 5 returns entry 6. It returns null for a null list or when the list runs
     * out.
     */
    public static ArchiveEntry getNextEntry(List<ArchiveEntry> collection, int position) {
        ArchiveEntry entry = null;

        if (collection != null) {
            if (collection.size() > position + 1) {
                entry = collection.get(position + 1);

                if (!TextUtils.isEmpty(entry.getDate())) {
                    entry = null;

                    if (collection.size() > position + 2) {
                        entry = collection.get(position + 2);
                    }
                }
            }
        }

        return entry;
    }

    /**
     * Works out the page holding an absolute row index and writes it as a "current of total"
     * counter. Nothing happens once the fragment is detached.
     */
    private void refreshPageCounter(int absolutePosition) {
        if (isAdded()) {
            // Subtracting 0.5 before rounding floors non-negative values: 14 / 15 - 0.5 = 0.43
            // rounds to 0, and 15 / 15 - 0.5 = 0.5 rounds to 1. An index of -1 rounds to -1 and is
            // clamped to 0.
            int currentPage = Math.round(((float) absolutePosition / mLinesPerPage) - 0.5f);

            if (currentPage < 0) {
                currentPage = 0;
            } else if (currentPage > mTotalPages-1) {
                currentPage = mTotalPages-1;
            }

            Spannable span = new SpannableString(String.format(Locale.ENGLISH, "Страница %d из %d", currentPage + 1, mTotalPages));
            // Colours the two characters right after the first word and its space, where the
            // current page number is written.
            span.setSpan(new ForegroundColorSpan(SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get())), 9, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPaginationTextView.setText(span);
        }
    }

    /**
     * Uses the same floor-and-clamp as refreshPageCounter but returns the page index, which
     * delayedScroll uses to pick the page holding the row to focus.
     */
    private int getPageForPosition(int position) {
        int currentPage = Math.round(((float) position / mLinesPerPage) - 0.5f);

        if (currentPage < 0) {
            currentPage = 0;
        } else if (currentPage > mTotalPages - 1) {
            currentPage = mTotalPages - 1;
        }

        return currentPage;
    }

    /**
     * AndroidAnnotations runs this on the main thread half a second after the call.
     */
    @UiThread(delay = 500)
    protected void refreshArchiveAdapter() {
        if (isAdded()) {
            final Channel channel = OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(OTTPApp_.get().getSelectedChannelIndex());

            // Reports a screen view to Google Analytics, naming the channel in the screen name.
            OTTPApp_.getTracker().send(MapBuilder
                    .createAppView()
                    .set("&cd", "TV Channel: " + channel.getTvgName() + ", Archive and Program")
                    .build()
            );

            // The cache is reused only for the same channel id, within one minute of the last
            // fetch, and when the shared list is not empty.
            if (channel.getTvgId().equals(mChannelId) && System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS < mChannelTime && OTTPApp_.get().getArchivedItems().size() > 0) {
                mLoadingBar.setVisibility(View.GONE);

                mItems = new ArrayList<>();
                mItems.addAll(OTTPApp_.get().getArchivedItems());

                // Adding 0.49999 before rounding gives the ceiling: 31 rows / 15 = 2.07 gives 3
                // pages, 30 rows gives 2.49999, which rounds to 2, and an empty list gives 0.
                mTotalPages = Math.round(((float) mItems.size() / mLinesPerPage) + 0.49999f);
                mPageItems = new ArrayList<>();

                if (mIsTouch) {
                    mPageItems.addAll(mItems);
                    mCurrentPage = -1;
                } else {
                    // The thumb height divides by mTotalPages, so it is skipped when there are no
                    // pages.
                    if (mTotalPages > 0) {
                        mScrollerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages));
                    }
                }

                mArchiveAdapter = new TvArchiveListAdapter(getActivity(), mPageItems, mIsTouch, SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()), mPrefs.scheme().get());
                mArchiveListView.setAdapter(mArchiveAdapter);

                if (mIsTouch) {
                    mPaginationTextView.setVisibility(View.INVISIBLE);
                } else {
                    // The counter is shown only when the rows span more than one page.
                    if (mItems.size() > mLinesPerPage) {
                        mPaginationTextView.setVisibility(View.VISIBLE);
                    } else {
                        mPaginationTextView.setVisibility(View.INVISIBLE);
                    }
                }

                // Runs after the adapter is attached so the focus row can be selected.
                delayedScroll();
            } else {
                mItems = new ArrayList<>();

                // When offline the list stays empty and no request is made.
                if (OTTPApp_.get().isOnline()) {
                    // The shared list is emptied first so that a successful response rebuilds it
                    // with headers.
                    OTTPApp_.get().getArchivedItems().clear();

                    mLoadingBar.setVisibility(View.VISIBLE);

                    mServiceEPG.getArchive("channel/" + channel.getTvgId(), new Callback<String>() {
                        @Override
                        public void success(String json, Response response) {
                            mLoadingBar.setVisibility(View.GONE);
                            mItems.addAll(PlaylistService.getInstance().parseChannelArchive(json));
                            mChannelId = channel.getTvgId();
                            mChannelTime = System.currentTimeMillis();

                            // Today, yesterday and tomorrow are formatted with the same SDF_DATE
                            // pattern so that they compare equal to entry dates. The calendar
                            // steps back one day, then forward two to reach tomorrow.
                            String today = TvArchiveListAdapter.SDF_DATE.format(new Date());

                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.DATE, -1);
                            String yesterday = TvArchiveListAdapter.SDF_DATE.format(c.getTime());
                            c.add(Calendar.DATE, 2);
                            String tomorrow = TvArchiveListAdapter.SDF_DATE.format(c.getTime());

                            for (int i = 0; i < mItems.size(); i++) {
                                // timeFrom is in seconds and is scaled to milliseconds for Date.
                                String date = TvArchiveListAdapter.SDF_DATE.format(new Date(mItems.get(i).getTimeFrom() * 1000L));
                                ArchiveEntry oldItem = null;

                                if (i > 0) {
                                    oldItem = mItems.get(i - 1);
                                }

                                // The first entry always gets a header showing the plain date,
                                // with no relative word.
                                if (oldItem == null) {
                                    ArchiveEntry dateItem = new ArchiveEntry();

                                    dateItem.setName(date);
                                    dateItem.setDate(date + ":");

                                    OTTPApp_.get().getArchivedItems().add(dateItem);
                                } else {
                                    String oldDate = TvArchiveListAdapter.SDF_DATE.format(new Date(oldItem.getTimeFrom() * 1000L));

                                    // A header is added whenever the date changes between
                                    // consecutive entries. Entries dated yesterday, yesterday,
                                    // today yield header, entry, entry, header for today, entry.
                                    if (!date.equals(oldDate)) {
                                        ArchiveEntry dateItem = new ArchiveEntry();

                                        if (date.equals(today)) {
                                            dateItem.setDate("Сегодня " + date + ":");
                                        } else if (date.equals(yesterday)) {
                                            dateItem.setDate("Вчера " + date + ":");
                                        } else if (date.equals(tomorrow)) {
                                            dateItem.setDate("Завтра " + date + ":");
                                        } else {
                                            dateItem.setDate(date + ":");
                                        }

                                        dateItem.setName(date);

                                        OTTPApp_.get().getArchivedItems().add(dateItem);
                                    }
                                }

                                OTTPApp_.get().getArchivedItems().add(mItems.get(i));
                            }

                            // mItems takes the header-interleaved list, so every index used later
                            // counts the headers too.
                            mItems.clear();
                            mItems.addAll(OTTPApp_.get().getArchivedItems());

                            // When the fragment has been detached the view updates are skipped,
                            // but the shared list and cache fields are still updated.
                            if (isAdded()) {
                                mTotalPages = Math.round(((float) mItems.size() / mLinesPerPage) + 0.49999f);
                                mPageItems = new ArrayList<>();

                                if (mIsTouch) {
                                    mPageItems.addAll(mItems);
                                    mCurrentPage = -1;
                                } else {
                                    if (mTotalPages > 0) {
                                        mScrollerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages));
                                    }
                                }

                                mArchiveAdapter = new TvArchiveListAdapter(getActivity(), mPageItems, mIsTouch, SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()), mPrefs.scheme().get());
                                mArchiveListView.setAdapter(mArchiveAdapter);

                                if (mIsTouch) {
                                    mPaginationTextView.setVisibility(View.INVISIBLE);
                                } else {
                                    if (mItems.size() > mLinesPerPage) {
                                        mPaginationTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        mPaginationTextView.setVisibility(View.INVISIBLE);
                                    }
                                }

                                delayedScroll();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mLoadingBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * AndroidAnnotations runs this on the main thread 100 ms after the call.
     */
    @UiThread(delay = 100)
    protected void delayedScroll() {
        if (!mIsTouch) {
            // Lets requestFocusFromTouch give the grid focus in paged mode.
            mArchiveListView.setFocusableInTouchMode(true);
        }

        for (int i = 0; i < mItems.size(); i++) {
            if (TextUtils.isEmpty(mItems.get(i).getDate()) && !mItems.get(i).isArchive()) {
                mProgramPosition = i;
                break;
            }
        }

        final int finalScroll;
        final Channel channel = OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(OTTPApp_.get().getSelectedChannelIndex());

        // When the application's playing index is valid and that entry belongs to this channel,
        // the matching programme row is focused instead. If no row matches, scrollTo stays 0.
        if (OTTPApp_.get().getPlayingArchivedItem() > -1 && OTTPApp.get().getPlayingArchivedItem() < OTTPApp.get().getPlayingArchivedItems().size() && channel.getTvgId().equals(OTTPApp.get().getPlayingArchivedItems().get(OTTPApp.get().getPlayingArchivedItem()).getChId())) {
            int scrollTo = 0;

            for (int i = 0; i < mItems.size(); i++) {
                if (TextUtils.isEmpty(mItems.get(i).getDate()) && mItems.get(i).equals(OTTPApp_.get().getPlayingArchivedItems().get(OTTPApp_.get().getPlayingArchivedItem()))) {
                    scrollTo = i;
                    OTTPApp_.get().setSelectedArchiveIndex(scrollTo);
                    break;
                }
            }

            finalScroll = scrollTo;
        } else {
            finalScroll = mProgramPosition;
        }

        if (!mIsTouch) {
            if (mTotalPages > 0) {
                mScrollerView.setVisibility(View.VISIBLE);
            }

            // On first display, setting mCurrentPage to one below the target page makes
            // loadNextPage step onto it. targetPage - 1 is never the last page index, so
            // loadNextPage always proceeds.
            if (mCurrentPage == -1 && mTotalPages > 0) {
                int targetPage = getPageForPosition(finalScroll);
                mCurrentPage = targetPage - 1;
                loadNextPage();
            }
            mArchiveAdapter.notifyDataSetChanged();
            refreshPageCounter(finalScroll);
        }

        // Posting lets the grid lay out the new data before the selection is set.
        mArchiveListView.post(new Runnable() {
            @Override
            public void run() {
                if (mIsTouch) {
                    // Touch mode selects by absolute index and requests focus 300 ms later.
                    mArchiveListView.setSelection(finalScroll);

                    OTTPApp_.get().setSelectedArchiveIndex(finalScroll);

                    mArchiveListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mArchiveListView.requestFocusFromTouch();
                            mArchiveListView.requestFocus();
                        }
                    }, 300);
                } else {
                    // Paged selection is relative to the page: row 33 on page 2 with 15 lines
                    // selects row 3.
                    mArchiveListView.setSelection(finalScroll - mCurrentPage * mLinesPerPage);
                    mArchiveListView.requestFocusFromTouch();
                    mArchiveListView.requestFocus();

                    OTTPApp_.get().setSelectedArchiveIndex(finalScroll);
                }
            }
        });
    }

    /**
     * D-pad centre, gamepad A and Enter count as confirm keys.
     */
    public static boolean isConfirmButton(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
                return true;

            default:
                return false;
        }
    }

    /**
     * For the row losing selection: restores end ellipsis, stops its marquee and cancels a marquee
     * still waiting to start.
     */
    public void refreshPreviousView(View previousView) {
        if (previousView != null) {
            final View nameTextView = previousView.findViewById(R.id.tv_name);
            ((TextView) nameTextView).setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setSelected(false);

            if (mShowTickerRunnable != null) {
                mHandler.removeCallbacks(mShowTickerRunnable);
            }
        }
    }

    /**
     * Starts a marquee on the newly selected row after one second, replacing the previously stored
     * starter.
     */
    public void refreshNextView(View nextView) {
        if (nextView != null) {
            final View nameTextView = nextView.findViewById(R.id.tv_name);

            mShowTickerRunnable = new ShowTickerRunnable(nameTextView);
            mHandler.postDelayed(mShowTickerRunnable, 1000);
        }
    }

    /**
     * Cancels a pending fade-in. If the name does not fit, it sets the ticker text, selects the
     * view so it scrolls, and fades it in after 1500 ms.
     */
    private void showTicker(String name) {
        if (mTickerRunnable != null) {
            mHandler.removeCallbacks(mTickerRunnable);
        }

        if (isMarqueed(name, mArchiveAdapter.getNameWidth())) {
            mTickerTextView.setText(name);
            mTickerTextView.setSelected(true);
            mTickerTextView.requestFocus();
            mHandler.postDelayed(mTickerRunnable, 1500);
        }
    }

    /**
     * Cancels a pending fade-in, clears the text and fades the ticker out over 100 ms.
     */
    private void hideTicker() {
        if (mTickerRunnable != null) {
            mHandler.removeCallbacks(mTickerRunnable);
        }

        mTickerTextView.setText("");
        mTickerTextView.setSelected(false);
        mTickerTextView.animate().alpha(0).setDuration(100).start();
    }

    /**
     * Switches a row's name to marquee. A TextView scrolls its marquee only while selected.
     */
    public class ShowTickerRunnable implements Runnable {

        private final View nameTextView;

        ShowTickerRunnable(View nameTextView) {
            this.nameTextView = nameTextView;
        }

        @Override
        public void run() {
            ((TextView) nameTextView).setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nameTextView.setSelected(true);
            nameTextView.requestFocus();
        }
    }

    /**
     * Returns false for a null name or when the text fits with room to spare. It returns true when
     * nameWidth is not positive or the text is at least as wide: a 300 px text in a 300 px slot
     * leaves 0 and returns true.
     */
    private boolean isMarqueed(String name, int nameWidth) {
        Paint paint = new Paint();
        // Measures with a copy of the ticker's paint, so the width reflects its text size and
        // typeface.
        paint.set(mTickerTextView.getPaint());

        if (name == null) {
            return false;
        } else if (nameWidth > 0) {
            int remaining = (int) (nameWidth - paint.measureText(name));
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }
}
