/*
 * Shows IconItem rows in a list. getView reuses or builds a LinearLayout that holds the inflated
 * row layout, fills in the title, picks a background drawable from the row's type and picks a
 * signal icon from icon_status. areAllItemsEnabled and isEnabled together let the list accept
 * clicks only on rows whose type carries an arrow.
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

import java.util.ArrayList;

// ======================================================================
// class definition
// ======================================================================
public class IconItemAdapter extends ArrayAdapter<IconItem> {

    // constructor -----------------------------------------------------------
    public IconItemAdapter(Context context, int textViewResourceId, ArrayList<IconItem> items) {
        super(context, textViewResourceId, items);
        // Kept so getView can inflate the same row layout into each new LinearLayout it builds.
        _resource = textViewResourceId;
    }

    // methods -----------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IconItem item = getItem(position);

        LinearLayout itemView;
        // Every view this adapter returns is the LinearLayout made here, which is what makes the
        // cast in the else branch hold for recycled views.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            final String infService = Context.LAYOUT_INFLATER_SERVICE;
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);
            // Attaching to itemView makes the inflated layout its child, so the findViewById calls
            // below search it for row_title and row_icon.
            li.inflate(_resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        final TextView vTitle = (TextView)itemView.findViewById(R.id.row_title);
        vTitle.setText(item.getTitle());

        // With rows from Common.buildIconItemList, one name gives ITEM_TYPE_ONE_ARROW. Three names
        // give TOP_ARROW, then the middle and the bottom arrow types, and each maps to its own
        // drawable below.
        switch (item.getType()) {
        case BaseItem.ITEM_TYPE_TOP:
            itemView.setBackgroundResource(R.drawable.setting_item_t);
            break;
        case BaseItem.ITEM_TYPE_MIDDLE:
            itemView.setBackgroundResource(R.drawable.setting_item_m);
            break;
        case BaseItem.ITEM_TYPE_BOTTOM:
            itemView.setBackgroundResource(R.drawable.setting_item_b);
            break;
        case BaseItem.ITEM_TYPE_TOP_ARROW:
            itemView.setBackgroundResource(R.drawable.setting_item_t_w_arrow);
            break;
        case BaseItem.ITEM_TYPE_MIDDLE_ARROW:
            itemView.setBackgroundResource(R.drawable.setting_item_m_w_arrow);
            break;
        case BaseItem.ITEM_TYPE_BOTTOM_ARROW:
            itemView.setBackgroundResource(R.drawable.setting_item_b_w_arrow);
            break;
        case BaseItem.ITEM_TYPE_ONE:
            itemView.setBackgroundResource(R.drawable.setting_one_item);
            break;
        case BaseItem.ITEM_TYPE_ONE_ARROW:
            itemView.setBackgroundResource(R.drawable.setting_one_item_w_arrow);
            break;
        case BaseItem.ITEM_TYPE_SPACE:
            itemView.setBackgroundResource(R.drawable.setting_space_item);
            break;
        }

        // Set on every call: rows are recycled and the list is redrawn on each status poll.
        ImageView icon = (ImageView)itemView.findViewById(R.id.row_icon);
        icon.setImageResource(item.icon_status == IconItem.ICON_OK
                ? R.drawable.signal_ok : R.drawable.signal_warning);

        return itemView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled row by row instead of treating every row as
        // clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int pos) {
        // Only the arrow types can be clicked, as in the other adapters.
        switch (getItem(pos).getType()) {
        case BaseItem.ITEM_TYPE_TOP_ARROW:
        case BaseItem.ITEM_TYPE_MIDDLE_ARROW:
        case BaseItem.ITEM_TYPE_BOTTOM_ARROW:
        case BaseItem.ITEM_TYPE_ONE_ARROW:
            return true;
        default:
            return false;
        }
    }

    // private members -----------------------------------------------------
    int _resource;
}
