/*
 * Renders archive entries as list rows for a TV archive screen, where each entry becomes either a
 * date header or a programme row with a time range, a name and a status icon. The constructor
 * stores the touch flag and scheme index, then calls setScheme to build the row size and four
 * colour lists that getView reads when it inflates or rebinds rows. Programme rows are styled by
 * comparing the current Unix time in seconds with the entry's start and end, and the scheme index
 * picks the icon drawable set. getView also tracks the widest measured name so far, which
 * getNameWidth returns to callers.
 */
package org.dorvonix.us.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.R;
import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.utils.TVFontSizeUtils;

public class TvArchiveListAdapter extends ArrayAdapter<ArchiveEntry> {
    /**
     * Formats start and end times as 24-hour hours and minutes in the device's default time zone.
     */
    private static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    public static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    private LayoutInflater mInflater;
    /**
     * Full-width row size at the adjusted channel row height, applied to both the date header and
     * the programme line on every bind.
     */
    private LinearLayout.LayoutParams mRowLayoutParams;
    /**
     * The four colour lists differ only in their unselected colour: white for names, black for
     * dates, grey for times and dark grey for future programmes.
     */
    private ColorStateList mFocusedColorList;
    private ColorStateList mFocusedDateColorList;
    private ColorStateList mFocusedGreyColorList;
    private ColorStateList mFocusedDarkGreyColorList;
    /**
     * When true, getView sets the selected state of name, time and icon on each programme row;
     * otherwise that state is left as it was.
     */
    private boolean mIsTouch;
    /**
     * Index 0 to 7 picks one of eight icon drawable sets; any other value leaves the icon's
     * current image unchanged.
     */
    private int mSchemeIndex;
    /**
     * Only grows; read before new text is set, so it holds widths from earlier layout passes of
     * recycled rows.
     */
    private int mNameWidth;

    /**
     * setScheme must run before any getView call because getView reads the colour lists and row
     * layout params it builds.
     */
    public TvArchiveListAdapter(Context c, List<ArchiveEntry> items, boolean isTouch, int currentColor, int schemeIndex) {
        super(c, R.layout.li_tv_archive, items);
        mIsTouch = isTouch;
        mSchemeIndex = schemeIndex;
        mInflater = LayoutInflater.from(c);
        setScheme(currentColor);
    }

    /**
     * Cached on each row's tag so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ViewGroup root;
        ViewGroup line;
        TextView time;
        TextView name;
        ImageView icon;
        TextView date;
        View extraSpace;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ArchiveEntry item = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.li_tv_archive, parent, false);
            holder.root = (ViewGroup) convertView.findViewById(R.id.vg_root);
            holder.line = (ViewGroup) convertView.findViewById(R.id.vg_line);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_check);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.extraSpace = convertView.findViewById(R.id.v_extra_space);
            // Colours set here at inflation act as defaults; programme rows override the name and
            // time colours per time state on every bind.
            holder.name.setTextColor(mFocusedColorList);
            holder.date.setTextColor(mFocusedDateColorList);
            holder.time.setTextColor(mFocusedGreyColorList);
            // The icon is a square half the adjusted row height, centred vertically, with a double
            // margin on its right.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) / 2,
                    TVFontSizeUtils.getInstance().adjustedChannelRowHeight(0) / 2);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.rightMargin = TVFontSizeUtils.getInstance().doubleMargin();
            holder.icon.setLayoutParams(lp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reapplied on every bind so each recycled row keeps the same full width and row height,
        // whether it shows a date or a programme.
        holder.date.setLayoutParams(mRowLayoutParams);
        holder.line.setLayoutParams(mRowLayoutParams);

        // An empty or null date marks a programme row; any non-empty date turns the row into a
        // date header.
        if (TextUtils.isEmpty(getItem(position).getDate())) {
            holder.line.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.GONE);


            // In touch mode, mark the archive entry currently playing on the last channel as selected
            if (mIsTouch) {
                // Both conditions must hold, and a null channel id never matches.
                if (item.getChId() != null && item.getChId().equals(OTTPApp_.get().getPrefs().lastChannel().get()) &&
                        OTTPApp_.get().getSelectedArchiveIndex() == position) {
                    holder.name.setSelected(true);
                    holder.time.setSelected(true);
                    holder.icon.setSelected(true);
                } else {
                    holder.name.setSelected(false);
                    holder.time.setSelected(false);
                    holder.icon.setSelected(false);
                }
            }

            // A freshly inflated view has not been measured yet, so its width reads zero and does
            // not raise the maximum.
            if (holder.name.getMeasuredWidth() > mNameWidth) {
                mNameWidth = holder.name.getMeasuredWidth();
            }
            // Sizes are in raw pixels from TVFontSizeUtils and are reapplied on every bind.
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());
            holder.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().smallFontSize());
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize());

            holder.name.setText(item.getName());
            // Times are Unix seconds multiplied by 1000 for Date; for example, 3600 to 7200 in a
            // UTC zone gives "01:00 - 02:00".
            String timeRange = SDF_TIME.format(new Date(item.getTimeFrom() * 1000L)) + " - " + SDF_TIME.format(new Date(item.getTimeTo() * 1000L));
            holder.time.setText(timeRange);
            // The programme has ended once now, in seconds, is past timeTo; for example, now 7300
            // with timeTo 7200 shows the archive icon.
            if ((int) (System.currentTimeMillis() / 1000) > item.getTimeTo()) {
                holder.name.setTextColor(mFocusedColorList);
                holder.time.setTextColor(mFocusedGreyColorList);
                holder.icon.setVisibility(View.VISIBLE);
                if (mSchemeIndex == 0) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector);
                } else if (mSchemeIndex == 1) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector2);
                } else if (mSchemeIndex == 2) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector3);
                } else if (mSchemeIndex == 3) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector4);
                } else if (mSchemeIndex == 4) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector5);
                } else if (mSchemeIndex == 5) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector6);
                } else if (mSchemeIndex == 6) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector7);
                } else if (mSchemeIndex == 7) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_selector8);
                }
            } else if ((int) (System.currentTimeMillis() / 1000) > item.getTimeFrom()) {
                holder.name.setTextColor(mFocusedColorList);
                holder.time.setTextColor(mFocusedGreyColorList);
                holder.icon.setVisibility(View.VISIBLE);
                if (mSchemeIndex == 0) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector);
                } else if (mSchemeIndex == 1) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector2);
                } else if (mSchemeIndex == 2) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector3);
                } else if (mSchemeIndex == 3) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector4);
                } else if (mSchemeIndex == 4) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector5);
                } else if (mSchemeIndex == 5) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector6);
                } else if (mSchemeIndex == 6) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector7);
                } else if (mSchemeIndex == 7) {
                    holder.icon.setImageResource(R.drawable.ic_tv_archive_current_selector8);
                }
            } else {
                // A future programme gets dark grey text, and its icon is hidden but still takes
                // up space, keeping names aligned.
                holder.name.setTextColor(mFocusedDarkGreyColorList);
                holder.time.setTextColor(mFocusedDarkGreyColorList);
                holder.icon.setVisibility(View.INVISIBLE);
            }

        } else {
            // Date headers hide the programme line and show only the date at medium size.
            holder.line.setVisibility(View.GONE);
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().mediumFontSize());
            holder.date.setText(getItem(position).getDate());

        }
        return convertView;
    }

    /**
     * All four lists share one state table, and matching stops at the first state set that fits,
     * so the colour depends only on the selected state: unselected views take the list's first
     * colour and selected views take currentColor.
     */
    private void setScheme(int currentColor) {
        // The row height is read from TVFontSizeUtils once, at construction.
        mRowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TVFontSizeUtils.getInstance().adjustedChannelRowHeight());

        int[][] states = {
                {-android.R.attr.state_selected},
                {android.R.attr.state_selected},
                {android.R.attr.state_focused},
                {android.R.attr.state_pressed}
        };
        int[] colors = {
                getContext().getResources().getColor(R.color.tv_text_white),
                currentColor,
                currentColor,
                currentColor
        };
        mFocusedColorList = new ColorStateList(states, colors);

        int[] dateColors = {
                getContext().getResources().getColor(android.R.color.black),
                currentColor,
                currentColor,
                currentColor
        };
        mFocusedDateColorList = new ColorStateList(states, dateColors);

        int[] greyColors = {
                getContext().getResources().getColor(R.color.tv_text_grey),
                currentColor,
                currentColor,
                currentColor
        };
        mFocusedGreyColorList = new ColorStateList(states, greyColors);

        int[] darkGreyColors = {
                getContext().getResources().getColor(R.color.tv_text_dark_grey),
                currentColor,
                currentColor,
                currentColor
        };
        mFocusedDarkGreyColorList = new ColorStateList(states, darkGreyColors);
    }

    /**
     * Returns zero until a programme row has been measured and then bound again.
     */
    public int getNameWidth() {
        return mNameWidth;
    }


}
