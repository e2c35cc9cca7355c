/*
 * Adapter that draws each SelectImageItem as a row with an optional image, a title, a background
 * chosen by the item's type and a dot for its selected flag. Only the four SELECT types accept
 * clicks.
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

public class SelectImageItemAdapter extends ArrayAdapter<SelectImageItem>
{
	int _resource;
	
	public SelectImageItemAdapter(Context context, int resource, List<SelectImageItem> items)
	{
		super(context, resource, items);
		this._resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout itemView;
		
		SelectImageItem item = getItem(position);
		String title = item.getTitle();
		
		// A new row is inflated into a fresh LinearLayout. Otherwise convertView is reused and
		// cast, so it must be a row this adapter built.
		if (convertView == null)
		{
			itemView = new LinearLayout(getContext());
			String serviceName = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) getContext().getSystemService(serviceName);
			li.inflate(_resource, itemView, true);
		}
		else
		{
			itemView = (LinearLayout) convertView;
		}
		
		// image
		ImageView icon = (ImageView) itemView.findViewById(R.id.item);
		if (item.getImage() != null)
		{
			icon.setImageBitmap(item.getImage());			
			// A recycled row may have been hidden for an item without an image.
			icon.setVisibility(View.VISIBLE);
		}
		else
		{
			// Clearing the drawable stops a reused row from showing the previous item's bitmap,
			// and INVISIBLE keeps the icon's space in the layout.
			icon.setImageDrawable(null);
			icon.setVisibility(View.INVISIBLE);
		}
		
		// title
		TextView vTitle = (TextView) itemView.findViewById(R.id.row_title);
		// An item whose type matches none of the five below keeps whatever background a reused row
		// already had.
		vTitle.setText(title);
		
		// background by item type: first, middle, last, single or space
		if (BaseItem.ITEM_TYPE_TOP_SELECT == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_item_t);
		else if (BaseItem.ITEM_TYPE_MIDDLE_SELECT == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_item_m);
		else if (BaseItem.ITEM_TYPE_BOTTOM_SELECT == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_item_b);
		else if (BaseItem.ITEM_TYPE_ONE_SELECT == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_one_item);
		else if (BaseItem.ITEM_TYPE_SPACE == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_space_item);
		
		// selected or not
		ImageView img = (ImageView) itemView.findViewById(R.id.row_select_dot);
		img.setImageResource(item.selected ? R.drawable.dot_blue : R.drawable.dot_black);
		return itemView;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the ListView call isEnabled for each position, so spacer rows
		// ignore clicks.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		boolean ret;
		SelectImageItem item = getItem(position);
		// TOP, MIDDLE, BOTTOM and ONE select types are clickable. ITEM_TYPE_SPACE and any other
		// type fall to default and are not.
		switch (item.getType())
		{
		case BaseItem.ITEM_TYPE_TOP_SELECT:
		case BaseItem.ITEM_TYPE_MIDDLE_SELECT:
		case BaseItem.ITEM_TYPE_BOTTOM_SELECT:
		case BaseItem.ITEM_TYPE_ONE_SELECT:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}
}
