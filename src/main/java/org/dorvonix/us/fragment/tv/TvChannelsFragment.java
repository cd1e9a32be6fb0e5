/*
 * Shows the channels of the selected category in a grid, either as one scrolling list in touch
 * mode or, for key navigation, as fixed pages of mLinesPerPage rows. In paged mode the key
 * listener catches up and down at a page edge, refills mPageItems with the neighbouring page,
 * moves a scroller thumb and updates a page label. Row positions become absolute channel indexes
 * by adding mCurrentPage * mLinesPerPage. The selected category and channel live in the
 * application object, which the click handler updates before asking the activity to open the
 * channel. Program names wider than the adapter's name width are shown in a ticker after a delay.
 */
package org.dorvonix.us.fragment.tv;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.adapter.ChannelTVListAdapter;
import org.dorvonix.us.listener.ChannelSelectorCallback;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.utils.SchemeUtils;
import org.dorvonix.us.utils.TVFontSizeUtils;

@EFragment(R.layout.fr_tv_channels)
public class TvChannelsFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares it; pending ticker callbacks are cancelled
     * by passing the same runnable object to removeCallbacks.
     */
    private static final Handler mHandler = new Handler();
    @Pref
    protected OTTPPrefs_ mPrefs;
    @FragmentArg("is_touch")
    protected boolean mIsTouch;
    @ViewById(R.id.gv_channels)
    protected GridView mChannelsListView;
    @ViewById(R.id.tv_name_ticker)
    protected TextView mTickerTextView;
    @ViewById(R.id.tv_channels_page_title)
    protected TextView mPageTitle;
    @ViewById(R.id.tv_pagination)
    protected TextView mPaginationTextView;
    @ViewById(R.id.v_scroll)
    protected View mScrollerView;
    @ViewById(R.id.v_scroll_track)
    protected View mScrollerTrackView;
    private ChannelTVListAdapter mChannelsAdapter;
    /**
     * Fades the ticker in over 300 ms; showTicker posts it 1500 ms after setting the text, and
     * showTicker and hideTicker both cancel any pending post first.
     */
    private Runnable mTickerRunnable = new Runnable() {
        @Override
        public void run() {
            mTickerTextView.animate().alpha(1).setDuration(300).start();
        }
    };
    /**
     * Zero-based page shown in paged mode, or -1 before the first page is loaded and in touch
     * mode, where refreshChannelsAdapter sets it back to -1.
     */
    private int mCurrentPage;
    /**
     * Number of pages, rounded up from channel count / mLinesPerPage; zero when the category has
     * no channels.
     */
    private int mTotalPages;
    private int mLinesPerPage;
    /**
     * The list given to the adapter: the whole category in touch mode, or only the current page's
     * channels in paged mode, cleared and refilled in place on each page change.
     */
    private List<Channel> mPageItems;
    private ShowTickerRunnable mShowTickerRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    protected void onAfterViews() {
        // Marks that no page is loaded yet, so the first refreshChannelsAdapter call picks the
        // page that holds the selected channel.
        mCurrentPage = -1;
        mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
        mPaginationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
        mTickerTextView.setTextColor(SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()));
        mTickerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

        // Sends a screen view hit whose "&cd" field carries the screen name.
        OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "TV Channels").build());

        // Rows per page depend on the font mode preference: mode 1 gives 12, mode 2 gives 10, and
        // any other value gives 15.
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
        // Stays hidden until refreshChannelsAdapter finds more channels than fit on one page.
        mPaginationTextView.setVisibility(View.INVISIBLE);
        mChannelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mIsTouch) {
                    // In paged mode the grid only holds the current page, so the row is offset to
                    // an absolute index; for example page 2 with 15 rows per page turns row 4 into
                    // channel 34.
                    position = mCurrentPage * mLinesPerPage + position;
                }
                OTTPApp_.get().setSelectedChannelIndex(position);
                if (getActivity() instanceof ChannelSelectorCallback) {
                    // Any archive playback state is dropped before a live channel is opened.
                    OTTPApp_.get().getPlayingArchivedItems().clear();
                    OTTPApp_.get().setPlayingArchivedItem(-1);
                    // The category and channel indexes are checked against the current lists, so a
                    // stale index opens nothing instead of throwing.
                    if (OTTPApp_.get().getItems() != null && OTTPApp_.get().getItems().size() > OTTPApp_.get().getSelectedCategoryIndex()) {
                        if (OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels() != null && OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() > position) {
                            ((ChannelSelectorCallback) getActivity()).open(OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(position));
                        }
                    }
                }
            }
        });
        if (mIsTouch) {
            mScrollerTrackView.setVisibility(View.GONE);
            mChannelsListView.setSelector(getResources().getDrawable(R.drawable.tv_list_selector));
            mChannelsListView.setVerticalScrollBarEnabled(true);
        } else {
            mScrollerTrackView.setVisibility(View.VISIBLE);
            mChannelsListView.setVerticalScrollBarEnabled(false);
            mChannelsListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Returning false lets the grid handle confirm keys itself, which leads to
                        // the item click handler.
                        if (isConfirmButton(event)) {
                            return false;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            hideTicker();
                            int nextRow = mChannelsListView.getSelectedItemPosition() + 1;
                            int nextItemPosition = mCurrentPage * mLinesPerPage + nextRow;
                            // The label is computed from the absolute position before any page
                            // switch, so it already shows the page being entered.
                            refreshPageCounter(nextItemPosition);
                            // Only when moving past the last row and a next page exists is the
                            // event consumed; otherwise the grid moves the selection itself and
                            // the ticker may show the next row's program name.
                            if (nextRow >= mLinesPerPage && loadNextPage()) {
                                mChannelsAdapter.notifyDataSetChanged();
                                mChannelsListView.setSelection(0);
                                mChannelsListView.requestFocusFromTouch();
                                mChannelsListView.requestFocus();
                                return true;
                            } else {
                                // The nextRow bound check keeps getItem from reading past the last
                                // row of a short final page.
                                if (nextRow < mChannelsAdapter.getCount() && isMarqueed(mChannelsAdapter.getItem(nextRow).getProgramName(), mChannelsAdapter.getNameWidth())) {
                                    showTicker(mChannelsAdapter.getItem(nextRow).getProgramName());
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            hideTicker();
                            int nextRow = mChannelsListView.getSelectedItemPosition() - 1;
                            int nextItemPosition = mCurrentPage * mLinesPerPage + nextRow;
                            refreshPageCounter(nextItemPosition);
                            // Moving above row 0 loads the previous page and selects its last row;
                            // page 0 has no previous page, so the key falls through to the grid.
                            if (nextRow < 0 && loadPreviousPage()) {
                                mChannelsAdapter.notifyDataSetChanged();
                                mChannelsListView.setSelection(mLinesPerPage - 1);
                                mChannelsListView.requestFocusFromTouch();
                                mChannelsListView.requestFocus();
                                return true;
                            } else {
                                if (nextRow >= 0 && isMarqueed(mChannelsAdapter.getItem(nextRow).getProgramName(), mChannelsAdapter.getNameWidth())) {
                                    showTicker(mChannelsAdapter.getItem(nextRow).getProgramName());
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }

        mScrollerView.setVisibility(View.GONE);
    }

    private void loadItemsForPage() {
        // Copies the channels whose index lies in [mCurrentPage * mLinesPerPage, (mCurrentPage +
        // 1) * mLinesPerPage); for page 1 with 15 rows per page that is indexes 15 to 29, fewer on
        // the last page.
        for (int i = 0; i < OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size(); i++) {
            if (i >= mCurrentPage * mLinesPerPage && i < (mCurrentPage + 1) * mLinesPerPage) {
                mPageItems.add(OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().get(i));
            }
        }
    }

    private boolean loadPreviousPage() {
        // Returns false at the first page so callers leave the selection to the grid.
        if (mCurrentPage == 0) {
            return false;
        }
        mPageItems.clear();
        mCurrentPage--;
        if (mTotalPages > 0) {
            // The thumb moves by its own height per page: with 15 rows, a row height of 40 and 3
            // pages it is 200 high and sits at 400 on page 2.
            mScrollerView.animate().translationY(mCurrentPage * mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages).setDuration(200).start();
        }
        loadItemsForPage();
        return true;
    }

    private boolean loadNextPage() {
        // Returns false on the last page; with zero pages this check never matches.
        if (mCurrentPage == mTotalPages - 1) {
            return false;
        }
        mPageItems.clear();
        mCurrentPage++;
        if (mTotalPages > 0) {
            mScrollerView.animate().translationY(mCurrentPage * mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages).setDuration(200).start();
        }
        loadItemsForPage();
        return true;
    }

    private void refreshPageCounter(int newPosition) {
        if (isAdded()) {
            // Subtracting 0.5 before rounding gives the floor for non-negative positions: 29 / 15
            // - 0.5 = 1.43 rounds to page 1, while 30 / 15 - 0.5 = 1.5 rounds to page 2.
            int currentPage = Math.round((float) newPosition / mLinesPerPage - 0.5f);
            if (currentPage < 0) {
                currentPage = 0;
            } else if (currentPage > mTotalPages - 1) {
                currentPage = mTotalPages - 1;
            }
            Spannable spanRange = new SpannableString(String.format(Locale.ENGLISH, "Страница %d из %d", (currentPage + 1), mTotalPages));

            // The prefix before the first number is nine characters long, so indexes 9 to 11 color
            // the current page number in the scheme color.
            spanRange.setSpan(new ForegroundColorSpan(SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get())), 9, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPaginationTextView.setText(spanRange);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no categories loaded there is nothing to show, and refreshChannelsAdapter would
        // index an empty list.
        if (OTTPApp_.get().getItems().size() > 0) {
            refreshChannelsAdapter();
        }
    }

    public void refreshChannelsAdapter() {
        mPageTitle.setText(OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getTitle());
        mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
        mPaginationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
        // The page label only matters in paged mode with more than one page of channels.
        if (!mIsTouch && OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() > mLinesPerPage) {
            mPaginationTextView.setVisibility(View.VISIBLE);
        } else {
            mPaginationTextView.setVisibility(View.INVISIBLE);
        }
        // The pages, item list and adapter are built once per view. Later calls only refresh the
        // existing rows.
        if (mChannelsListView.getAdapter() == null) {
            // Adding 0.49999 before rounding makes this a ceiling: 31 channels at 15 per page
            // gives 2.07 + 0.49999, rounded to 3, while 30 gives exactly 2.
            mTotalPages = Math.round((float) OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels().size() / mLinesPerPage + 0.49999f);
            mPageItems = new ArrayList<Channel>();
            if (mIsTouch) {
                mPageItems.addAll(OTTPApp_.get().getItems().get(OTTPApp_.get().getSelectedCategoryIndex()).getChannels());
                mCurrentPage = -1;
            } else {
                if (mTotalPages > 0) {
                    // The thumb height is the page height divided by the page count, so the thumb
                    // fills the track exactly once at full scroll.
                    int h = mLinesPerPage * TVFontSizeUtils.getInstance().adjustedChannelRowHeight() / mTotalPages;
                    mScrollerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
                    mScrollerView.setVisibility(View.VISIBLE);
                } else {
                    mScrollerView.setVisibility(View.INVISIBLE);
                }
                if (mCurrentPage == -1) {
                    int currentPage = getPageForPosition(OTTPApp_.get().getSelectedChannelIndex());
                    // Starting one page early lets loadNextPage do the increment, scroller move
                    // and item load in one place.
                    mCurrentPage = currentPage - 1;
                    loadNextPage();
                }
            }

            mChannelsAdapter = new ChannelTVListAdapter(getActivity(), mPageItems, mPrefs.urlLogo().get(), mIsTouch, SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()), mPrefs.scheme().get(), mPrefs.listMode().get());
            mChannelsListView.setAdapter(mChannelsAdapter);

            // Runs only when the adapter is first set, placing the selection on the stored
            // channel.
            focusTitle();
        } else {
            mChannelsAdapter.notifyDataSetChanged();
        }
    }

    private int getPageForPosition(int position) {
        // Same floor-and-clamp as refreshPageCounter; when mTotalPages is 0 the clamp yields -1.
        int currentPage = Math.round((float) position / mLinesPerPage - 0.5f);
        if (currentPage < 0) {
            currentPage = 0;
        } else if (currentPage > mTotalPages - 1) {
            currentPage = mTotalPages - 1;
        }
        return currentPage;
    }

    private void focusTitle() {
        if (!mIsTouch) {
            mChannelsListView.setFocusableInTouchMode(true);
        }
        // Posted so the selection is applied after the grid has taken in the new adapter.
        mChannelsListView.post(new Runnable() {
            @Override
            public void run() {
                if (mIsTouch) {
                    // Touch mode holds every channel, so the absolute index is used directly;
                    // focus follows after 300 ms.
                    mChannelsListView.setSelection(OTTPApp_.get().getSelectedChannelIndex());
                    mChannelsListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mChannelsListView.requestFocusFromTouch();
                            mChannelsListView.requestFocus();
                        }
                    }, 300);
                } else {
                    // Paged mode converts the absolute index to a row on the current page, the
                    // reverse of the click handler's offset.
                    mChannelsListView.setSelection(OTTPApp_.get().getSelectedChannelIndex() - mCurrentPage * mLinesPerPage);
                    refreshPageCounter(OTTPApp_.get().getSelectedChannelIndex());
                    mChannelsListView.requestFocusFromTouch();
                    mChannelsListView.requestFocus();
                }
            }
        });
    }

    /**
     * Returns an absolute channel index read from the Integer tag on the focused row's name view,
     * falling back to the selected row and then to 0.
     */
    public int getFocusedPosition() {
        for (int i = mChannelsListView.getFirstVisiblePosition(); i <= mChannelsListView.getLastVisiblePosition(); i++) {
            View v = mChannelsListView.getChildAt(i - mChannelsListView.getFirstVisiblePosition());
            if (v != null && v.hasFocus()) {
                TextView tv = (TextView) v.findViewById(R.id.tv_name);
                if (tv != null && tv.getTag() != null && tv.getTag() instanceof Integer) {
                    int result = (Integer) tv.getTag();
                    if (!mIsTouch) {
                        // Tags are read as row numbers within the adapter, so paged mode adds the
                        // page offset as in the click handler.
                        result += mCurrentPage * mLinesPerPage;
                    }
                    return result;
                }
            }

        }
        View v = mChannelsListView.getSelectedView();
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.tv_name);
            if (tv != null && tv.getTag() != null && tv.getTag() instanceof Integer) {
                int result = (Integer) tv.getTag();
                if (!mIsTouch) {
                    result += mCurrentPage * mLinesPerPage;
                }
                return result;
            }
        }
        return 0;
    }

    /**
     * Treats gamepad A, D-pad center and Enter as confirm keys.
     */
    public static boolean isConfirmButton(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
        }
        return false;
    }

    private void showTicker(String text) {
        if (mTickerRunnable != null) {
            mHandler.removeCallbacks(mTickerRunnable);
        }
        // Text that fits needs no ticker, so the ticker is left empty and hidden.
        if (isMarqueed(text, mChannelsAdapter.getNameWidth())) {
            mTickerTextView.setText(text);
            mTickerTextView.setSelected(true);
            // The ticker takes focus so its marquee can run while selected.
            mTickerTextView.requestFocus();
            mHandler.postDelayed(mTickerRunnable, 1500);
        }
    }

    private void hideTicker() {
        if (mTickerRunnable != null) {
            mHandler.removeCallbacks(mTickerRunnable);

        }
        // Cleared and faded out over 100 ms, so a fade-in still running from a showTicker call is
        // overridden.
        mTickerTextView.setText("");
        mTickerTextView.setSelected(false);
        mTickerTextView.animate().alpha(0).setDuration(100).start();
    }

    /**
     * Measures with a copy of the ticker's paint; null text gives false, and a width of zero or
     * less gives true.
     */
    private boolean isMarqueed(String text, int maxWidth) {
        Paint testPaint = new Paint();
        testPaint.set(mTickerTextView.getPaint());
        if (text == null) {
            return false;
        } else if (maxWidth > 0) {
            float textWidth = testPaint.measureText(text);
            // Truncating to int means text must be at least one pixel narrower to fit: with
            // maxWidth 300, width 280.4 leaves 19 and fits, but 299.5 leaves 0 and counts as too
            // wide.
            int rightBorder = (int) (maxWidth - textWidth);
            if (rightBorder > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the row that lost selection to ellipsized text and cancels the last queued marquee
     * start.
     */
    public void refreshPreviousView(View viewPrevious) {
        if (viewPrevious != null) {
            View nameTextView = viewPrevious.findViewById(R.id.tv_name);
            ((TextView) nameTextView).setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setSelected(false);
            if (mShowTickerRunnable != null) {
                mHandler.removeCallbacks(mShowTickerRunnable);
            }
        }
    }

    public void refreshNextView(View viewNext) {
        if (viewNext != null) {
            View nameTextView = viewNext.findViewById(R.id.tv_name);
            mShowTickerRunnable = new ShowTickerRunnable(nameTextView);
            // The row's name switches to marquee only if it stays selected for 1000 ms, since
            // refreshPreviousView removes the runnable held in mShowTickerRunnable.
            mHandler.postDelayed(mShowTickerRunnable, 1000);
        }
    }

    /**
     * Holds one row's name view and, when run, turns its ellipsis into a scrolling marquee by
     * selecting and focusing it.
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
}
