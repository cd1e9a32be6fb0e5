/*
 * Binds a list of channel groups to an expandable list that can animate its expansion. Each group
 * row shows a title, an icon picked from that title, and an arrow that is rotated by the expanded
 * state. Each channel row shows a logo, the channel and programme names, start and end times, and
 * a read-only seek bar for programme progress. A row's views are found once when it is inflated
 * and kept in its tag for reuse. Each group's rotating flag is shared with the list: the arrow is
 * only turned while the flag is false, and stopAnimation clears it.
 */
package org.dorvonix.us.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.R;
import org.dorvonix.us.listener.AnimateFirstDisplayListener;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;

public class ChannelListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

	/**
	 * Used for resource lookups: the tablet flag in child rows and the category strings matched
	 * against group titles.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Put in front of each channel's logo path to build the URL passed to the image loader.
	 */
	private String mUrlPrefix;
	// Data
	private List<ChannelGroup> mItems;
	/**
	 * Shows the channel placeholder while loading and for an empty URI, and caches images in
	 * memory and on disk.
	 */
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Channel times are in epoch seconds, so they are multiplied by 1000 before formatting. The
	 * result is 24-hour HH:mm in the default time zone.
	 */
	private static final SimpleDateFormat mSDF_time = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	/**
	 * Caches the views of an inflated child row so that recycled rows skip the findViewById calls.
	 */
	private static class ChildHolder {
		ImageView logo;
		TextView title;
		TextView name;
		TextView timeFrom;
		TextView timeTo;
		SeekBar seek;
		ViewGroup root;
	}

	private static class GroupHolder {
		TextView title;
		ImageView icon;
	}

	/**
	 * A null context is replaced by the application context, for the inflater and for the row and
	 * group views.
	 */
	public ChannelListAdapter(Context context, List<ChannelGroup> items, String urlPrefix) {

		mContext = context;
		if (context != null) {
			mInflater = LayoutInflater.from(context);
		} else {
			mContext = OTTPApp.get().getApplicationContext();
			mInflater = LayoutInflater.from(mContext);
		}
		mItems = items;

		mUrlPrefix = urlPrefix;

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.im_channel_placeholder)
				.showImageForEmptyUri(R.drawable.im_channel_placeholder).cacheInMemory(true).cacheOnDisk(true)
				.build();
	}

	@Override
	public Channel getChild(int groupPosition, int childPosition) {
		// An index out of range gives a fresh empty Channel instead of an exception, so
		// getRealChildView always has an object to bind.
		return mItems.size() > groupPosition && mItems.get(groupPosition).getChannels().size() > childPosition ? mItems
				.get(groupPosition).getChannels().get(childPosition) : new Channel();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		Channel item = getChild(groupPosition, childPosition);
		final ChildHolder holder;
		// The row is inflated only when there is no view to recycle. Otherwise the holder comes
		// back from the view's tag.
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = mInflater.inflate(R.layout.li_channel, parent, false);
			holder.root = (ViewGroup) convertView.findViewById(R.id.vg_root);
			holder.logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.timeFrom = (TextView) convertView.findViewById(R.id.tv_from);
			holder.timeTo = (TextView) convertView.findViewById(R.id.tv_to);
			holder.seek = (SeekBar) convertView.findViewById(R.id.sb_time);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		if (holder != null && holder.title != null) {
			holder.title.setText(item.getTvgName());
			ImageLoader.getInstance().displayImage(mUrlPrefix + item.getTvgLogo(), holder.logo, options,
					animateFirstListener);
			holder.name.setText(item.getProgramName());
			holder.timeFrom.setText(mSDF_time.format(new Date(item.getTimeFrom() * 1000)));
			holder.timeTo.setText(mSDF_time.format(new Date(item.getTimeTo() * 1000)));
			// The bar's max is the programme length in seconds. For example, from 1000 to 4600
			// gives a max of 3600, and at 2800 seconds the progress is 1800, half full.
			// ProgressBar clamps values outside 0..max, so times before the start or after the end
			// show an empty or full bar.
			holder.seek.setMax((int) (item.getTimeTo() - item.getTimeFrom()));
			holder.seek.setProgress((int) ((System.currentTimeMillis() / 1000) - item.getTimeFrom()));
			// The bar only shows progress and cannot be dragged.
			holder.seek.setEnabled(false);

			// Highlighting only happens on tablets. The selected row gets the dark background and
			// its root is tagged with the channel's tvg id. Other rows get the light background
			// and the tag is cleared. On other devices the background is not touched.
			if (item.isSelected() && mContext.getResources() != null
					&& mContext.getResources().getBoolean(R.bool.isTablet)) {
				holder.root.setBackgroundResource(R.color.dark_bg);
				holder.root.setTag(item.getTvgId());
			} else if (!item.isSelected() && mContext.getResources() != null
					&& mContext.getResources().getBoolean(R.bool.isTablet)) {

				holder.root.setBackgroundResource(R.color.light_bg);
				holder.root.setTag(null);
			}
		}

		return convertView;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		// Unlike getChild, this has no bounds check, so an invalid group index throws.
		return mItems.get(groupPosition).getChannels().size();
	}

	@Override
	public ChannelGroup getGroup(int groupPosition) {
		return mItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return mItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		ChannelGroup item = getGroup(groupPosition);
		final GroupHolder holder;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = mInflater.inflate(R.layout.li_channel_group, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_details);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		holder.title.setText(item.getTitle());

		// The title is compared, ignoring case, against localized category strings. The first
		// match picks the left icon, and a title that matches none gets the general icon.
		if (mContext.getString(R.string.sport).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sport, 0, 0, 0);
		} else if (mContext.getString(R.string.movie).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_movie, 0, 0, 0);
		} else if (mContext.getString(R.string.music).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_music, 0, 0, 0);
		} else if (mContext.getString(R.string.children).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_children, 0, 0, 0);
		} else if (mContext.getString(R.string.cognitive).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cognitive, 0, 0, 0);
		} else if (mContext.getString(R.string.adult).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_adult, 0, 0, 0);
		} else if (mContext.getString(R.string.news).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_news, 0, 0, 0);
		} else if (mContext.getString(R.string.foreign).equalsIgnoreCase(item.getTitle())) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_world, 0, 0, 0);
		} else {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_general, 0, 0, 0);
		}

		// While the group is rotating, the arrow is left alone so a running animation is not
		// overwritten. Otherwise the arrow is set to 90 degrees when expanded and 0 when
		// collapsed.
		if (!item.isRotating()) {

			if (isExpanded) {
				holder.icon.setRotation(90);
			} else {
				holder.icon.setRotation(0);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	@Override
	public void stopAnimation(int groupPosition) {

		super.stopAnimation(groupPosition);
		// The rotating flag is cleared after the base class stops the animation, so the next
		// getGroupView sets the arrow from the expanded state again.
		getGroup(groupPosition).setRotating(false);

	}
}
