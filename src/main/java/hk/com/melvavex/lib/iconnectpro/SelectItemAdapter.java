/*
 * Adapter that draws each SelectItem as a title row, with a background chosen by its type and a
 * blue or black dot for its selected flag. An item of a type none of the branches match keeps the
 * background of a reused row.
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

public class SelectItemAdapter extends ArrayAdapter<SelectItem>
{
	int _resource;
	
	public SelectItemAdapter(Context context, int resource, List<SelectItem> items)
	{
		super(context, resource, items);
		this._resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout itemView;
		
		SelectItem item = getItem(position);
		String title = item.getTitle();
		
		// A new row is inflated into a fresh LinearLayout. A reused convertView is cast back, so
		// it must be a row this adapter built.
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
		
		TextView vTitle = (TextView) itemView.findViewById(R.id.row_title);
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
		// Both branches set the dot, so a reused row never keeps the previous item's state.
		if (item.selected)
			img.setImageResource(R.drawable.dot_blue);
		else
			img.setImageResource(R.drawable.dot_black);
		return itemView;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the ListView call isEnabled for each position, so rows of
		// non-SELECT types ignore clicks.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		boolean ret;
		SelectItem item = getItem(position);
		// Only the SELECT types can be clicked. Every other type cannot.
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
