/*
 * Renders ChannelGroup rows for a TV-style category list and recycles them through a GroupHolder
 * tag. setScheme builds the shared text ColorStateList and row height from the scheme colour and
 * TVFontSizeUtils, stores the colour index and refreshes the list. The constructor calls it, so
 * both values exist before any getView. getView applies that state to each row. The row whose
 * title matches the settings string, ignoring case, also gets a right-hand drawable chosen by the
 * colour index.
 */
package org.dorvonix.us.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.dorvonix.us.R;
import org.dorvonix.us.model.ChannelGroup;
import org.dorvonix.us.utils.TVFontSizeUtils;

public class CategoriesTVListAdapter
    extends ArrayAdapter<ChannelGroup>
{

    private LayoutInflater mInflater;
    private ColorStateList mFocusedColorList;
    private AbsListView.LayoutParams mRowLayoutParams;
    /**
     * Chooses among eight settings drawables in getView, for values 0 to 7.
     */
    private int mColorIndex;

    public CategoriesTVListAdapter(Context context, List<ChannelGroup> objects, int schemeColor, int colorIndex)
    {
        super(context, R.layout.li_tv_channel_group, objects);

        mInflater = LayoutInflater.from(context);

        setScheme(schemeColor, colorIndex);
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        GroupHolder holder;

        ChannelGroup item = getItem(position);

        if (convertView == null)
        {
            holder = new GroupHolder();

            convertView = mInflater.inflate(R.layout.li_tv_channel_group, parent, false);

            holder.rootRoot = ((ViewGroup) convertView.findViewById(R.id.vg_root_root));

            holder.root = ((ViewGroup) convertView.findViewById(R.id.vg_root));

            holder.title = ((TextView) convertView.findViewById(R.id.tv_title));

            convertView.setTag(holder);
        }
        else
        {
            holder = (GroupHolder) convertView.getTag();
        }

        // The position tags are set on every bind because a recycled view would otherwise keep the
        // position of its previous row.
        holder.root.setTag(position);
        holder.title.setTag(position);

        holder.title.setText(item.getTitle());

        holder.title.setTextColor(mFocusedColorList);

        // One LayoutParams instance is shared by every row, so all rows take the height computed
        // in setScheme.
        holder.rootRoot.setLayoutParams(mRowLayoutParams);

        // COMPLEX_UNIT_PX treats the size as raw pixels, with no density scaling.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, TVFontSizeUtils.getInstance().baseFontSize());

        if (getContext().getString(R.string.action_settings).equalsIgnoreCase(item.getTitle()))
        {
            // An index outside 0 to 7 sets no drawable in this branch.
            if (mColorIndex == 0)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector, 0);
            else if (mColorIndex == 1)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector2, 0);
            else if (mColorIndex == 2)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector3, 0);
            else if (mColorIndex == 3)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector4, 0);
            else if (mColorIndex == 4)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector5, 0);
            else if (mColorIndex == 5)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector6, 0);
            else if (mColorIndex == 6)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector7, 0);
            else if (mColorIndex == 7)
             holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tv_settings_selector8, 0);
        }
        else
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        return convertView;
    }

    private static class GroupHolder
    {
        ViewGroup root;

        ViewGroup rootRoot;

        TextView title;
    }

    /**
     * Can be called again after construction to switch colours; it rebuilds both shared objects
     * and rebinds the visible rows.
     */
    public void setScheme(int schemeColor, int colorIndex)
    {
        mColorIndex = colorIndex;
        // ColorStateList uses the first state set that matches. A selected, focused or pressed row
        // gets the scheme colour; only the other unselected rows get white.
        int[][] states = new int[][]
        {
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_selected}
        };

        // Each colour pairs with the state set at the same index. For example, a focused but
        // unselected row matches the second set and gets schemeColor, while an idle row falls
        // through to the fourth set and gets white.
        int[] colors = new int[]
                {
                        schemeColor,
                        schemeColor,
                        schemeColor,
                        getContext().getResources().getColor(R.color.tv_text_white)
                };

        mFocusedColorList = new ColorStateList(states, colors);

        // The width fills the list and the height comes from TVFontSizeUtils in pixels.
        mRowLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, TVFontSizeUtils.getInstance().adjustedCategoryRowHeight());

        // Makes visible rows rebind with the new colour list and height; when called from the
        // constructor it only refreshes the initial list.
        notifyDataSetChanged();
    }

}
