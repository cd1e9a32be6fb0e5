/*
 * Shows the app-wide list of categories in a grid, with the colour and type size taken from the
 * current scheme and font settings. A click stores the chosen category index in the application
 * object and tells the activity if it implements CategorySelector. In non-touch (key) mode it
 * keeps focus on the grid and re-selects the stored category after layout. getFocusedPosition
 * reports the category of the focused or selected cell from the Integer tag on its title view.
 */
package org.dorvonix.us.fragment.tv;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.adapter.CategoriesTVListAdapter;
import org.dorvonix.us.listener.CategorySelector;
import org.dorvonix.us.utils.SchemeUtils;
import org.dorvonix.us.utils.TVFontSizeUtils;

@EFragment(R.layout.fr_tv_categories)

public class TvCategoriesFragment extends Fragment {
	
	private CategoriesTVListAdapter mCategoriesAdapter; 
	/**
	 * Static, so every instance shares one Handler, created when the class is first initialised.
	 */
	private static final Handler mHandler = new Handler();
	
	@ViewById(R.id.gv_categories)
	protected GridView mCategoriesListView;

	@ViewById(R.id.tv_categories_page_title)
	protected TextView mPageTitle;
	
	@ViewById(R.id.tv_pagination)
	protected TextView mPaginationTextView;
	
	@FragmentArg("is_touch")
	protected boolean mIsTouch;
	
	@Pref
	protected OTTPPrefs_ mPrefs;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@AfterViews
    protected void onAfterViews() {
		mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,TVFontSizeUtils.getInstance().smallFontSize());
		mPaginationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,TVFontSizeUtils.getInstance().smallFontSize());
		
		OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "TV Categories" ).build());
	
		mPaginationTextView.setVisibility(View.INVISIBLE);
		
		mCategoriesListView.setOnItemClickListener(new OnItemClickListener() {
		
		@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Picking a different category resets the channel index to 0, while clicking the
				// current one keeps it; for example, with category 2 selected, a click on 5 sets
				// channel 0 and category 5.
				if (position!= OTTPApp_.get().getSelectedCategoryIndex()) {
					//new category selected
					OTTPApp_.get().setSelectedChannelIndex(0);
				}
				OTTPApp_.get().setSelectedCategoryIndex(position);
				if (getActivity() instanceof CategorySelector) {
					((CategorySelector) getActivity()).categorySelected();
				}
				
			}
		});
	
	refreshCategoriesAdapter();
	
	}
	
	
	  @Override
	  public void onResume() {
	  super.onResume();
			
			// Font sizes and the adapter's scheme are reapplied on every resume so settings
			// changed elsewhere show up on return. The adapter is null only before the first
			// refresh.
			mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,TVFontSizeUtils.getInstance().smallFontSize());
			mPaginationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,TVFontSizeUtils.getInstance().smallFontSize());
			
			if (mCategoriesAdapter!=null)
				mCategoriesAdapter.setScheme(SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()), mPrefs.scheme().get());
			
			if (!mIsTouch) {
				mCategoriesListView.requestFocus();
	        	mCategoriesListView.requestFocusFromTouch();
			}
		
	}
	  
	  
	public void refreshCategoriesAdapter() {
		// Each call builds a new adapter over the current app items and replaces the old one.
		mCategoriesAdapter = new CategoriesTVListAdapter(getActivity(), OTTPApp_.get().getItems(), SchemeUtils.getColorForScheme(getContext(), mPrefs.scheme().get()), mPrefs.scheme().get());
		mCategoriesListView.setAdapter(mCategoriesAdapter);
		if (mIsTouch)
		{
			mCategoriesListView.setSelector(getResources().getDrawable(R.drawable.tv_list_selector));
		}
		
		focusTitle();
	}
	
	public void focusTitle() {
	if (!mIsTouch)		
		{			
			mCategoriesListView.setFocusableInTouchMode(true);
			
			// select the current category once the grid has been laid out
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCategoriesListView.setSelection(OTTPApp_.get().getSelectedCategoryIndex());
					mCategoriesListView.requestFocusFromTouch();
					mCategoriesListView.requestFocus();
					}
				}
			, 50);
		}
	}
	

	public int getFocusedPosition() {
	
		int i;
		int first = mCategoriesListView.getFirstVisiblePosition();
		
		// Child views are indexed from the first visible position: with first = 8, position 10 is
		// child 2. The result is the title's tag value, not the grid position.
		for (i = first; i <= mCategoriesListView.getLastVisiblePosition(); i++) {
			View v = mCategoriesListView.getChildAt(i - first);
			if (v != null && v.hasFocus()) {
				TextView tv = (TextView)v.findViewById(R.id.tv_title);

				if (tv != null && tv.getTag() != null && tv.getTag() instanceof Integer) {
					return ((Integer) tv.getTag()).intValue();
				}
			}
		}
		
		// With no focused visible cell, the grid's selected view is tried next, and -1 means
		// neither one has an Integer tag.
		View v = mCategoriesListView.getSelectedView();
		
		if (v!=null) {
			TextView tv = (TextView)v.findViewById(R.id.tv_title);

			if (tv != null && tv.getTag() != null && tv.getTag() instanceof Integer) {
			
				return ((Integer) tv.getTag()).intValue();
			}
		}
		return -1;  
	}
	
}
