/*
 * Shows one channel's guide entries, split into finished ones (archive) and current or upcoming
 * ones (program). Mode OLD lists the archive, NEW lists the program, and BOTH shows whichever of
 * the two mSubMode names, switched by programGroupSelected and archiveGroupSelected. refresh()
 * fetches the channel's JSON over Retrofit, splits it by end time, sorts each part and stores both
 * in the app-wide lists on OTTPApp_. Every display path copies one of those shared lists into
 * mItems and wraps it in a new ArchiveListAdapter. Clicking an entry opens ChannelFragment_,
 * either in the top container (BOTH) or in the main container with a back-stack entry.
 */
package org.dorvonix.us.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.MainActivity;
import org.dorvonix.us.adapter.ArchiveListAdapter;
import org.dorvonix.us.listener.CustomActionbarCallback;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * AndroidAnnotations generates a subclass that inflates fr_archive and fills the annotated fields,
 * so the view fields are only usable from onAfterViews onward.
 */
@EFragment(R.layout.fr_archive)
public class ArchiveFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key under which the generated builder stores mMode.
     */
    public static final String ARG_MODE = "arg_mode";

    @ViewById(R.id.swipe_container)
    protected SwipeRefreshLayout mSwipeLayout;

    @ViewById(R.id.lv_archive)
    protected ListView mArchiveListView;
    @ViewById(R.id.tv_title)
    protected TextView mTitleTextView;

    /**
     * Read without a null check in onAfterViews for the titles and analytics; only refresh()
     * tolerates null.
     */
    @FragmentArg("arg_channel")
    protected Channel mChannel;

    @Pref
    protected OTTPPrefs_ mPrefs;

    /**
     * Null is treated as OLD in onAfterViews.
     */
    @FragmentArg(ARG_MODE)
    protected Mode mMode;

    /**
     * Saved across recreation; only consulted when mMode is BOTH, where it defaults to NEW.
     */
    @InstanceState
    protected Mode mSubMode;


    /**
     * The list the adapter and the click and scroll listeners index into; it is replaced, not
     * mutated, whenever a new adapter is built.
     */
    private List<ArchiveEntry> mItems;
    private ArchiveListAdapter mArchiveAdapter;
    /**
     * Static, so the pattern and the locale captured at class load are shared by every instance.
     */
    private static final SimpleDateFormat mSDF_date = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    /**
     * Base endpoint built from the EPG URL preference with "channel" appended.
     */
    private String mPath;
    private OTTPService mService;

    /**
     * OLD means finished entries, NEW means entries not yet ended, BOTH means one fragment
     * toggling between the two.
     */
    public enum Mode {
        OLD, NEW, BOTH
    }


    @AfterViews
    protected void onAfterViews() {

        // The action-bar callback is skipped in BOTH mode.
        if (getActivity() instanceof CustomActionbarCallback && mMode != Mode.BOTH)
            ((CustomActionbarCallback) getActivity()).setButtonsVisibility(true, false);

        // Both shared lists are emptied here, so the size checks further down compare against the
        // lists as they stand after this clear.
        OTTPApp_.get().getArchivedItems().clear();
        OTTPApp_.get().getProgramItems().clear();
        // The fragment instance, with mService and mItems, survives configuration changes instead
        // of being rebuilt.
        setRetainInstance(true);

        if (mMode == null)
            mMode = Mode.OLD;


        if (mMode == Mode.OLD) {
            // Inside this branch the ternary always yields ", Archive"; BOTH mode sends no screen
            // view.
            OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "Channel: " + mChannel.getTvgName() + (mMode == Mode.OLD ? ", Archive" : ", Program")).build());   // GA
        } else if (mMode == Mode.NEW) {
            OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "Channel: " + mChannel.getTvgName() + ", Program").build());   // GA
        }

        mPath = mPrefs.urlEpg().get() + "channel";
        // StringConverter makes the callback in refresh() receive the raw response body as a
        // String, which is then parsed by hand.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(mPath)
                .setConverter(new StringConverter())
                .build();
        mService = restAdapter.create(OTTPService.class);

        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // Row positions are used directly as indexes into mItems.
        mArchiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // upcoming program entries other than the first one are not clickable
                if (mMode == Mode.NEW && position > 0 || mMode == Mode.BOTH && mSubMode == Mode.NEW && position > 0)
                    return;

                FragmentManager fm = getFragmentManager();
                Bundle args = new Bundle();
                Fragment fr = new ChannelFragment_();

                args.putParcelable("arg_channel", mChannel);
                // In NEW mode mSubMode is normally null, so only OLD mode or the archive sub-mode
                // passes the selected entry and its index.
                if (mMode == Mode.OLD || mSubMode == Mode.OLD) {
                    args.putParcelable("arg_name", mItems.get(position));
                    args.putInt("arg_index", position);
                    // In BOTH mode MainActivity is told which group was opened before the detail
                    // fragment is placed.
                    if (mMode == Mode.BOTH && getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).openChannelArchive();
                } else if (mMode == Mode.BOTH && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openChannelProgram();

                fr.setArguments(args);
                FragmentTransaction ft = fm.beginTransaction();
                // BOTH replaces the top pane without a back-stack entry; the other modes replace
                // the main container and can be popped with Back.
                if (mMode == Mode.BOTH)
                    ft.replace(R.id.container_top, fr, "top_tag");
                else {
                    ft.replace(R.id.container, fr, "mf_tag");
                    ft.addToBackStack(null);
                }
                // Allowing state loss keeps the commit from throwing if a click arrives after the
                // activity saved its state.
                ft.commitAllowingStateLoss();
            }
        });

        if (mMode == Mode.OLD) {

            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_archive, 0, 0, 0);

            // For a name of length n the text is name, space, '>', space, label; the spans below
            // rely on that layout.
            Spannable ss = new SpannableString(mChannel.getTvgName() + " > " + getString(R.string.action_archive));

            if (OTTPApp_.get().getArchivedItems().size() == 0)
                refresh();
            else {
                mItems = new ArrayList<>();
                mItems.addAll(OTTPApp_.get().getArchivedItems());
                mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mMode);
                mArchiveListView.setAdapter(mArchiveAdapter);
            }

            // With name "BBC" (n=3) in "BBC > Archive", characters 0..3 are white, 4..6 ("> ")
            // become the ic_bread image, and 6..13 are green.
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_text_color)), 0, mChannel.getTvgName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ImageSpan(getActivity(), R.drawable.ic_bread), mChannel.getTvgName().length() + 1, mChannel.getTvgName().length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text_color)), mChannel.getTvgName().length() + 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTitleTextView.setText(ss);


        } else if (mMode == Mode.NEW) {

            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_program, 0, 0, 0);

            Spannable ss = new SpannableString(mChannel.getTvgName() + " > " + getString(R.string.action_program));

            if (OTTPApp_.get().getProgramItems().size() == 0)
                refresh();
            else {
                mItems = new ArrayList<>();
                mItems.addAll(OTTPApp_.get().getProgramItems());
                mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mMode);
                mArchiveListView.setAdapter(mArchiveAdapter);
            }

            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_text_color)), 0, mChannel.getTvgName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ImageSpan(getActivity(), R.drawable.ic_bread), mChannel.getTvgName().length() + 1, mChannel.getTvgName().length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text_color)), mChannel.getTvgName().length() + 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTitleTextView.setText(ss);

        } else if (mMode == Mode.BOTH) {

            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar, 0, 0, 0);

            // The program list is the first shown in BOTH mode unless a saved sub-mode was
            // restored.
            if (mSubMode == null)
                mSubMode = Mode.NEW;

            // Only fetches when both lists are empty, and then shows the program list whatever
            // mSubMode is.
            if (OTTPApp_.get().getProgramItems().size() == 0 && OTTPApp_.get().getArchivedItems().size() == 0)
                refresh();
            else {
                mItems = new ArrayList<>();
                mItems.addAll(OTTPApp_.get().getProgramItems());
                mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mSubMode);
                mArchiveListView.setAdapter(mArchiveAdapter);
            }

            // Cleared here; the scroll listener fills the title with the date of the first visible
            // entry.
            mTitleTextView.setText("");

            mArchiveListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // Guards against positions reported while mItems is null or was swapped for a
                    // shorter list.
                    if (mItems == null || firstVisibleItem >= mItems.size())
                        return;
                    if (mItems.get(firstVisibleItem) == null)
                        return;
                    // title shows the date of the first visible entry
                    Spannable ss = new SpannableString(mChannel.getTvgName() + " > " + mSDF_date.format(new Date(mItems.get(firstVisibleItem).getTimeFrom() * 1000L)));
                    // Unlike the static titles, "> " stays as text and is coloured green along
                    // with the date; getTimeFrom() is in seconds, hence the factor of 1000.
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white_text_color)), 0, mChannel.getTvgName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text_color)), mChannel.getTvgName().length() + 1, mChannel.getTvgName().length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_text_color)), mChannel.getTvgName().length() + 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTitleTextView.setText(ss);
                }
            });

        }
    }

    /**
     * Switches BOTH mode to the program list, reusing the shared list when it already has entries
     * and fetching otherwise.
     */
    public void programGroupSelected() {

        mSubMode = Mode.NEW;

        if (OTTPApp_.get().getProgramItems().size() == 0)
            refresh();
        else {
            mItems = new ArrayList<>();
            mItems.addAll(OTTPApp_.get().getProgramItems());
            mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mSubMode);
            mArchiveListView.setAdapter(mArchiveAdapter);
        }

    }

    /**
     * Same as programGroupSelected but for the archive list.
     */
    public void archiveGroupSelected() {

        mSubMode = Mode.OLD;

        if (OTTPApp_.get().getArchivedItems().size() == 0)
            refresh();
        else {
            mItems = new ArrayList<>();
            mItems.addAll(OTTPApp_.get().getArchivedItems());
            mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mSubMode);
            mArchiveListView.setAdapter(mArchiveAdapter);
        }

    }

    /**
     * Invoked by the swipe layout on a pull gesture.
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * A missing channel or no connection returns before the request; without a connection the
     * spinner that a pull-to-refresh started is stopped.
     */
    private void refresh() {
        if (mChannel == null)
            return;

        if (!OTTPApp_.get().isOnline()) {
            mSwipeLayout.setRefreshing(false);
            return;
        }

        // Shows the spinner for fetches started from code as well, not only for pulls.
        mSwipeLayout.setRefreshing(true);
        mService.getArchive(mChannel.getTvgId(), new Callback<String>() {

            @Override
            public void success(String result, Response rawResponse) {

                // The shared lists are rebuilt from scratch, so a fetch replaces rather than
                // appends.
                OTTPApp_.get().getArchivedItems().clear();
                OTTPApp_.get().getProgramItems().clear();

                mItems = new ArrayList<>();
                List<ArchiveEntry> otherItems = new ArrayList<>();
                try {
                    // The response is one JSON object whose values are the entries; the keys
                    // themselves are ignored.
                    JSONObject jo = new JSONObject(result);
                    Iterator<String> keys = jo.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject item = jo.getJSONObject(key);

                        Gson gs = new Gson();
                        ArchiveEntry entry = gs.fromJson(item.toString(), ArchiveEntry.class);
                        // An entry whose end time (seconds times 1000) is before the current time
                        // goes to the archive; one ending now or later goes to the program.
                        if (entry.getTimeTo() * 1000L < System.currentTimeMillis())
                            otherItems.add(entry);
                        else
                            mItems.add(entry);

                    }
                } catch (Exception jex) {
                    // A parse error stops the loop, but entries already sorted into either list
                    // are kept and still published.
                    jex.printStackTrace();
                }

                // The two parts use ArchiveEntry comparators built with opposite flags, so their
                // orders differ.
                Collections.sort(mItems, new ArchiveEntry(false));
                Collections.sort(otherItems, new ArchiveEntry(true));
                OTTPApp_.get().getProgramItems().addAll(mItems);
                OTTPApp_.get().getArchivedItems().addAll(otherItems);

                // The local lists are cleared only after their contents were copied into the
                // shared lists, and mItems is then refilled for the mode on screen.
                mItems.clear();
                otherItems.clear();

                if (mMode == Mode.NEW)
                    mItems.addAll(OTTPApp_.get().getProgramItems());
                else if (mMode == Mode.OLD)
                    mItems.addAll(OTTPApp_.get().getArchivedItems());
                else if (mSubMode == Mode.NEW)
                    mItems.addAll(OTTPApp_.get().getProgramItems());
                else
                    mItems.addAll(OTTPApp_.get().getArchivedItems());


                // Without this check getActivity() can be null once the fragment is detached
                // before the response arrives.
                if (isAdded()) {

                    if (mMode == Mode.BOTH) {
                        mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mSubMode);
                        mArchiveListView.setAdapter(mArchiveAdapter);
                    } else {
                        mArchiveAdapter = new ArchiveListAdapter(getActivity(), mItems, mMode);
                        mArchiveListView.setAdapter(mArchiveAdapter);
                    }
                }

                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request only stops the spinner; the lists and adapter keep their
                // previous contents.
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only on tablets, per the isTablet resource, is the rotation forwarded, and the cast
        // requires the host to be MainActivity.
        if (getResources().getBoolean(R.bool.isTablet))
            ((MainActivity) getActivity()).archiveFragmentRotated(newConfig);
    }

}
