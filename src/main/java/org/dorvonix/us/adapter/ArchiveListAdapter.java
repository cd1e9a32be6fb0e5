/*
 * Renders ArchiveEntry rows and recycles row views through a ViewHolder stored as each view's tag.
 * Entry times are seconds since the epoch, multiplied to milliseconds and formatted as clock times
 * and a date. The look of a row depends on three things: whether the entry has already ended by
 * the current clock, its position, and the fragment's Mode. An ended row, or any row outside NEW
 * mode, gets the done icon, green times and a hidden bar. In NEW mode the first unfinished row
 * gets the play icon and a bar with a thumb, and later rows get the plan icon.
 */
package org.dorvonix.us.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorvonix.us.R;
import org.dorvonix.us.fragment.ArchiveFragment;
import org.dorvonix.us.model.ArchiveEntry;

public class ArchiveListAdapter
        extends ArrayAdapter<ArchiveEntry>
{

    private LayoutInflater mInflater;

    /**
     * These are static, so every adapter instance shares them; they format in the device's default
     * time zone.
     */
    private static final SimpleDateFormat mSDF_time = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private static final SimpleDateFormat mSDF_date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    private final ArchiveFragment.Mode mMode;

    public ArchiveListAdapter(Context context, List<ArchiveEntry> objects, ArchiveFragment.Mode mode)
    {
        // The layout id is passed to super, but getView inflates the row itself.
        super(context, R.layout.li_archive, objects);

        mInflater = LayoutInflater.from(context);
        mMode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        ArchiveEntry item = getItem(position);

        if (convertView == null)
        {
            holder = new ViewHolder();

            // attachToRoot is false: the parent supplies the layout params and the ListView adds
            // the row itself.
            convertView = mInflater.inflate(R.layout.li_archive, parent, false);

            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.from = (TextView) convertView.findViewById(R.id.tv_from);
            holder.to = (TextView) convertView.findViewById(R.id.tv_to);
            holder.duration = (TextView) convertView.findViewById(R.id.tv_duration);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.time = (SeekBar) convertView.findViewById(R.id.sb_time);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.details = (ImageView) convertView.findViewById(R.id.iv_details);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(item.getName());

        // The L suffix keeps the multiplication in long; a value like 1700000000 seconds becomes
        // 1700000000000 ms, which would overflow an int.
        holder.from.setText(mSDF_time.format(new Date(item.getTimeFrom() * 1000L)));
        holder.to.setText(mSDF_time.format(new Date(item.getTimeTo() * 1000L)));

        // The bar's max is the entry length in seconds and its progress is the seconds elapsed
        // since the start. For example, from 3600, to 7200 and now 5400 give max 3600 and progress
        // 1800. ProgressBar clamps the progress into 0..max.
        holder.time.setMax((int) (item.getTimeTo() - item.getTimeFrom()));
        holder.time.setProgress((int) (System.currentTimeMillis() / 1000 - item.getTimeFrom()));
        // Disabled so the bar only shows progress and cannot be dragged.
        holder.time.setEnabled(false);

        holder.duration.setText(item.getDurationString());

        holder.date.setText(mSDF_date.format(new Date(item.getTimeFrom() * 1000L)));

        // An entry whose end time is already past returns early. Recycled rows keep the old
        // styling, so every branch sets the icon, the colours, the thumb and the visibility again.
        if (System.currentTimeMillis() / 1000 > item.getTimeTo())
        {
            holder.icon.setImageResource(R.drawable.ic_done);

            holder.from.setTextColor(getContext().getResources().getColor(R.color.green_text_color));

            holder.to.setTextColor(getContext().getResources().getColor(R.color.green_text_color));

            try
            {
                // Any exception from clearing the thumb is printed and the row is still returned.
                holder.time.setThumb(null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            holder.time.setVisibility(View.INVISIBLE);

            return convertView;
        }

        // Resets the end time to white; the non-NEW branch below turns it green again.
        holder.to.setTextColor(getContext().getResources().getColor(R.color.white_text_color));

        // In NEW mode only the first row shows the play icon and a thumb on the progress bar. The
        // bar is shown again, as a recycled row may have hidden it.
        if (position == 0 && mMode == ArchiveFragment.Mode.NEW)
        {
            holder.icon.setImageResource(R.drawable.ic_play_small);

            holder.time.setVisibility(View.VISIBLE);

            holder.from.setTextColor(getContext().getResources().getColor(R.color.green_text_color));

            try
            {
                holder.time.setThumb(getContext().getResources().getDrawable(R.drawable.ic_thumb));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // Rows that are not first in NEW mode, and every unfinished row in other modes, land
            // here, and all of them get a hidden bar.
            if (mMode == ArchiveFragment.Mode.NEW)
            {
                holder.from.setTextColor(getContext().getResources().getColor(R.color.white_text_color));

                holder.icon.setImageResource(R.drawable.ic_plan);
            }
            else
            {
                holder.from.setTextColor(getContext().getResources().getColor(R.color.green_text_color));

                holder.to.setTextColor(getContext().getResources().getColor(R.color.green_text_color));

                holder.icon.setImageResource(R.drawable.ic_done);
            }

            try
            {
                holder.time.setThumb(null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            holder.time.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Caches the child views of one inflated row so getView does not repeat findViewById on reuse.
     */
    private static class ViewHolder
    {
        TextView name;
        TextView from;
        TextView to;
        SeekBar time;
        TextView duration;
        TextView date;
        ImageView icon;
        ImageView details;
    }
}
