/*
 * Renders ImageItem rows for a ListView: each row shows the item's title, a background chosen by
 * its type (top, middle, bottom, single or spacer, with or without arrow) and its bitmap when it
 * has one. Rows are enabled per item, so only arrow rows react to clicks; the list view learns
 * this through areAllItemsEnabled and isEnabled.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// ======================================================================
// class definition
// ======================================================================
public class ImageItemAdapter extends ArrayAdapter<ImageItem> {

    // constructor -----------------------------------------------------------
    public ImageItemAdapter(Context context, int textViewResourceId, List<ImageItem> items) {
        super(context, textViewResourceId, items);
        // The layout id is kept for getView, which inflates it itself instead of relying on
        // ArrayAdapter's default row.
        _resource = textViewResourceId;
    }

    // methods -----------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageItem item = getItem(position);
        final String title = item.getTitle();

        LinearLayout itemView;
        // A fresh row is a LinearLayout with the layout inflated into it and attached; a recycled
        // row is cast back to LinearLayout, which holds because every row view this adapter hands
        // out is built here.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            final String infService = Context.LAYOUT_INFLATER_SERVICE;
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);
            li.inflate(_resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        final TextView vTitle = (TextView)itemView.findViewById(R.id.row_title);
        vTitle.setText(title);

        // The space, top, middle, bottom and one-row types, with or without arrow, pick a
        // background; any other type keeps whatever background a recycled row already had.
        if (BaseItem.ITEM_TYPE_TOP == item.getType()) {
            // top item
            itemView.setBackgroundResource(R.drawable.setting_item_t);
        } else if (BaseItem.ITEM_TYPE_MIDDLE == item.getType()) {
            // middle item
            itemView.setBackgroundResource(R.drawable.setting_item_m);
        } else if (BaseItem.ITEM_TYPE_BOTTOM == item.getType()) {
            // bottom item
            itemView.setBackgroundResource(R.drawable.setting_item_b);
        } else if (BaseItem.ITEM_TYPE_TOP_ARROW == item.getType()) {
            // top item with arrow
            itemView.setBackgroundResource(R.drawable.setting_item_t_w_arrow);
        } else if (BaseItem.ITEM_TYPE_MIDDLE_ARROW == item.getType()) {
            // middle item with arrow
            itemView.setBackgroundResource(R.drawable.setting_item_m_w_arrow);
        } else if (BaseItem.ITEM_TYPE_BOTTOM_ARROW == item.getType()) {
            // bottom item with arrow
            itemView.setBackgroundResource(R.drawable.setting_item_b_w_arrow);
        } else if (BaseItem.ITEM_TYPE_ONE == item.getType()) {
            // one row
            itemView.setBackgroundResource(R.drawable.setting_one_item);
        } else if (BaseItem.ITEM_TYPE_ONE_ARROW == item.getType()) {
            // one row with arrow
            itemView.setBackgroundResource(R.drawable.setting_one_item_w_arrow);
        } else if (BaseItem.ITEM_TYPE_SPACE == item.getType()) {
            // space between cells (between sections)
            itemView.setBackgroundResource(R.drawable.setting_space_item);
        }

        // The icon is only set when the item has a bitmap; the layout must contain row_title and
        // row_icon views, or the lookups return null.
        ImageView img = (ImageView)itemView.findViewById(R.id.row_icon);
        if (item.getImage() != null) img.setImageBitmap(item.getImage());

        return itemView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position instead of treating
        // every row as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int pos) {
        // For example, an ITEM_TYPE_TOP_ARROW row at position 0 returns true, while an
        // ITEM_TYPE_SPACE row returns false and is not clickable.
        ImageItem item = getItem(pos);
        boolean result;
        // Only the arrow types are clickable; spacers and plain rows ignore taps.
        switch (item.getType()) {
        case BaseItem.ITEM_TYPE_TOP_ARROW:
        case BaseItem.ITEM_TYPE_MIDDLE_ARROW:
        case BaseItem.ITEM_TYPE_BOTTOM_ARROW:
        case BaseItem.ITEM_TYPE_ONE_ARROW:
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    // private members -----------------------------------------------------
    int _resource;
}
