/*
 * Renders a flat list of channels as TV rows with a logo, a programme or channel name, a time or
 * duration text, a progress bar and a play icon. Layout sizes come from the TVFontSizeUtils
 * singleton. The constructor fixes the scheme index and the display mode, which set the row's look
 * and its time text. Row setup that never changes, such as picking one of eight progress bars and
 * the play icon, wiring the archive click and setting sizes, happens only when a row is inflated.
 * Every bind refreshes texts, progress, the logo and the last-channel marker. It also tracks the
 * widest measured name, which getNameWidth returns.
 */
package org.dorvonix.us.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.R;
import org.dorvonix.us.listener.AnimateFirstDisplayListener;
import org.dorvonix.us.listener.ChannelSelector;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.utils.TVFontSizeUtils;
import org.dorvonix.us.utils.Utils;

public class ChannelTVListAdapter extends ArrayAdapter<Channel> {

	private LayoutInflater mInflater;
	private String mUrlPrefix;

	/**
	 * Text colours built by setScheme: the first is for names, the grey one for time and duration.
	 */
	private ColorStateList mFocusedColorList;
	private ColorStateList mFocusedGreyColorList;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * One params object shared by all row roots, with the height taken from the font-size util at
	 * construction.
	 */
	private AbsListView.LayoutParams mRowLayoutParams;

	private boolean mIsTouch;
	/**
	 * Set from the constructor's index argument, not its scheme argument. Values 0 to 7 pick the
	 * visible progress bar and the play icon.
	 */
	private int mScheme;
	/**
	 * 0 shows the time range, 1 the time left, 2 the elapsed progress; any other value hides both
	 * texts.
	 */
	private int mMode;
	/**
	 * The largest measured name width seen so far. It only grows.
	 */
	private int mNameWidth;

	private static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	private static class ChildHolder {
		ImageView logo;
		TextView time;
		ImageView icon;
		ViewGroup root;
		ViewGroup rootRoot;
		TextView name;
		TextView duration;
		ImageView archive;
		ProgressBar progress1;
		ProgressBar progress2;
		ProgressBar progress3;
		ProgressBar progress4;
		ProgressBar progress5;
		ProgressBar progress6;
		ProgressBar progress7;
		ProgressBar progress8;
	}

	/**
	 * scheme is a colour int used for the text colour lists. index picks which of the eight styled
	 * progress bars and play icons appear. touch enables the archive button.
	 */
	public ChannelTVListAdapter(Context context, List<Channel> items, String urlPrefix, boolean touch, int scheme,
			int index, int mode) {

		super(context, R.layout.li_tv_channel, items);
		mInflater = LayoutInflater.from(context);
		mUrlPrefix = urlPrefix;
		// Resource 0 means no image is shown while loading. The placeholder appears only for an
		// empty URI.
		options = new DisplayImageOptions.Builder().showImageOnLoading(0)
				.showImageForEmptyUri(R.drawable.im_channel_placeholder).cacheInMemory(true).cacheOnDisk(true)
				.build();
		mIsTouch = touch;
		mScheme = index;
		mMode = mode;

		mRowLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				TVFontSizeUtils.getInstance().adjustedChannelRowHeight());
		// Must run in the constructor because each inflated row reads the colour lists built here.
		setScheme(scheme);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Channel item = getItem(position);
		final ChildHolder holder;
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = mInflater.inflate(R.layout.li_tv_channel, parent, false);
			holder.rootRoot = (ViewGroup) convertView.findViewById(R.id.vg_root_root);
			holder.root = (ViewGroup) convertView.findViewById(R.id.vg_root);
			holder.logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.progress1 = (ProgressBar) convertView.findViewById(R.id.pb_progress1);
			holder.progress2 = (ProgressBar) convertView.findViewById(R.id.pb_progress2);
			holder.progress3 = (ProgressBar) convertView.findViewById(R.id.pb_progress3);
			holder.progress4 = (ProgressBar) convertView.findViewById(R.id.pb_progress4);
			holder.progress5 = (ProgressBar) convertView.findViewById(R.id.pb_progress5);
			holder.progress6 = (ProgressBar) convertView.findViewById(R.id.pb_progress6);
			holder.progress7 = (ProgressBar) convertView.findViewById(R.id.pb_progress7);
			holder.progress8 = (ProgressBar) convertView.findViewById(R.id.pb_progress8);

			// Every progress bar gets the same width and right margin from the font-size util, so
			// whichever one is visible lines up the same.
			holder.progress1.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress2.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress3.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress4.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress5.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress6.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress7.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();
			holder.progress8.getLayoutParams().width = TVFontSizeUtils.getInstance().progressWidth();

			((LinearLayout.LayoutParams) holder.progress1.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress2.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress3.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress4.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress5.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress6.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress7.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();
			((LinearLayout.LayoutParams) holder.progress8.getLayoutParams()).rightMargin = TVFontSizeUtils
					.getInstance().baseMargin();

			holder.archive = (ImageView) convertView.findViewById(R.id.iv_archive);

			// Exactly one bar is made visible for schemes 0 to 7. With any other index, visibility
			// and the icon stay as the layout defines them.
			if (mScheme == 0) {
				holder.progress1.setVisibility(View.VISIBLE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector);
			} else if (mScheme == 1) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.VISIBLE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector2);
			} else if (mScheme == 2) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.VISIBLE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector3);
			} else if (mScheme == 3) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.VISIBLE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector4);
			} else if (mScheme == 4) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.VISIBLE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector5);
			} else if (mScheme == 5) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.VISIBLE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector6);
			} else if (mScheme == 6) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.VISIBLE);
				holder.progress8.setVisibility(View.GONE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector7);
			} else if (mScheme == 7) {
				holder.progress1.setVisibility(View.GONE);
				holder.progress2.setVisibility(View.GONE);
				holder.progress3.setVisibility(View.GONE);
				holder.progress4.setVisibility(View.GONE);
				holder.progress5.setVisibility(View.GONE);
				holder.progress6.setVisibility(View.GONE);
				holder.progress7.setVisibility(View.GONE);
				holder.progress8.setVisibility(View.VISIBLE);

				holder.icon.setImageResource(R.drawable.row_icon_play_selector8);
			}

			// The play icon is a square one third of the height returned by
			// adjustedChannelRowHeight(0), centred vertically.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) / 3, TVFontSizeUtils.getInstance()
							.adjustedChannelRowHeight(0) / 3);
			lp.gravity = Gravity.CENTER_VERTICAL;
			holder.icon.setLayoutParams(lp);

			holder.name.setTextColor(mFocusedColorList);
			holder.time.setTextColor(mFocusedGreyColorList);
			holder.duration.setTextColor(mFocusedGreyColorList);

			// The logo is 5/3 of the row height wide, with integer division done first. For
			// example, a height of 100 gives 33 * 5 = 165 pixels.
			LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(TVFontSizeUtils.getInstance()
					.adjustedChannelRowHeight() / 3 * 5, ViewGroup.LayoutParams.MATCH_PARENT);
			logoLp.rightMargin = TVFontSizeUtils.getInstance().baseMargin();
			logoLp.topMargin = TVFontSizeUtils.getInstance().baseMargin() / 5;
			logoLp.bottomMargin = TVFontSizeUtils.getInstance().baseMargin() / 5;
			holder.logo.setLayoutParams(logoLp);

			holder.rootRoot.setLayoutParams(mRowLayoutParams);

			// Only touch mode shows the archive button. The listener reads the row position from
			// the button's tag at click time, because each bind updates that tag when views are
			// reused.
			if (mIsTouch) {
				holder.archive.setClickable(true);
				holder.archive.setVisibility(View.VISIBLE);
				holder.archive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag() != null && v.getTag() instanceof Integer) {
							// The position is passed on only when the adapter's context implements
							// ChannelSelector.
							if (getContext() instanceof ChannelSelector) {
								int position = (Integer) v.getTag();
								((ChannelSelector) getContext()).channelArchiveSelected(position);
							}
						}
					}
				});
			}

			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		if (holder != null && holder.time != null) {

			if (mMode == 0) {
				// Epg
				holder.time.setVisibility(View.VISIBLE);
				holder.duration.setVisibility(View.GONE);
			} else if (mMode == 1) {
				// Time left
				holder.time.setVisibility(View.GONE);
				holder.duration.setVisibility(View.VISIBLE);
				// Time left is the end time in milliseconds minus now, turned back into seconds.
				// For example, an end at 5000 s with now at 4,400,000 ms leaves 600 seconds.
				long timeLeft = (item.getTimeTo() * 1000) - System.currentTimeMillis();
				holder.duration.setText(Utils.getTimeLeft(timeLeft / 1000));
			} else if (mMode == 2) {
				// Progress
				holder.time.setVisibility(View.GONE);
				holder.duration.setVisibility(View.VISIBLE);
				// Elapsed is now minus the start, in milliseconds, then divided into seconds. The
				// duration is already in seconds because both times are epoch seconds.
				long elapsed = System.currentTimeMillis() - item.getTimeFrom() * 1000;
				long duration = item.getTimeTo() - item.getTimeFrom();
				holder.duration.setText(Utils.getTimeProgress(elapsed / 1000, duration));
			} else {
				// No display
				holder.time.setVisibility(View.GONE);
				holder.duration.setVisibility(View.GONE);
			}

			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());
			holder.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
			holder.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
			holder.duration.getLayoutParams().width = TVFontSizeUtils.getInstance().durationWidth();
			holder.archive.setTag(position);
			holder.name.setTag(position);

			// The measured width comes from the view's last layout pass, so a newly inflated row
			// still reports 0 here.
			if (holder.name.getMeasuredWidth() > mNameWidth) {
				mNameWidth = holder.name.getMeasuredWidth();
			}
			ImageLoader.getInstance().displayImage(mUrlPrefix + item.getTvgLogo(), holder.logo, options,
					animateFirstListener);
			// When the programme name matches this fixed string, ignoring case, the channel name
			// is shown instead.
			if ("нет данных".equalsIgnoreCase(item.getProgramName())) {
				holder.name.setText(item.getTvgName());
			} else {
				holder.name.setText(item.getProgramName());
			}
			String timeRange = SDF_TIME.format(new Date(item.getTimeFrom() * 1000)) + " - "
					+ SDF_TIME.format(new Date(item.getTimeTo() * 1000));
			holder.time.setText(timeRange);

			// Max is the programme length and progress is the seconds since its start. For
			// example, 1000 to 4600 with now at 2800 gives 1800 of 3600. All eight bars are
			// updated, so the visible one is always current.
			int max = (int) (item.getTimeTo() - item.getTimeFrom());
			int progress = (int) ((System.currentTimeMillis() / 1000) - item.getTimeFrom());

			holder.progress1.setMax(max);
			holder.progress1.setProgress(progress);
			holder.progress2.setMax(max);
			holder.progress2.setProgress(progress);
			holder.progress3.setMax(max);
			holder.progress3.setProgress(progress);
			holder.progress4.setMax(max);
			holder.progress4.setProgress(progress);
			holder.progress5.setMax(max);
			holder.progress5.setProgress(progress);
			holder.progress6.setMax(max);
			holder.progress6.setProgress(progress);
			holder.progress7.setMax(max);
			holder.progress7.setProgress(progress);
			holder.progress8.setMax(max);
			holder.progress8.setProgress(progress);

			// The play icon marks only the channel whose tvg id matches the last channel stored in
			// prefs, and the row root is tagged with that id. Other rows keep the icon's space but
			// hide it and clear the tag.
			if (item.getTvgId() != null && item.getTvgId().equals(OTTPApp_.get().getPrefs().lastChannel().get())) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.root.setTag(item.getTvgId());
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
				holder.root.setTag(null);
			}
		}

		return convertView;
	}

	private void setScheme(int schemeColor) {

		// ColorStateList uses the first entry whose states match. A view that is not selected
		// matches the first entry and gets white or grey, and a selected view gets the scheme
		// colour.
		int[][] states = new int[][] { new int[] { -android.R.attr.state_selected }, new int[] { android.R.attr.state_selected },
				new int[] { android.R.attr.state_focused }, new int[] { android.R.attr.state_pressed } };
		int[] colors = new int[] {

		getContext().getResources().getColor(R.color.tv_text_white), schemeColor, schemeColor, schemeColor };
		mFocusedColorList = new ColorStateList(states, colors);

		int[] greyColors = new int[] { getContext().getResources().getColor(R.color.tv_text_grey), schemeColor, schemeColor,
				schemeColor };
		mFocusedGreyColorList = new ColorStateList(states, greyColors);
	}

	/**
	 * Returns the widest name measured across all rows bound so far.
	 */
	public int getNameWidth() {
		return mNameWidth;
	}
}
