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

/**
 * Adapter for selectable text rows, with a background chosen by item type.
 */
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
		
		// A recycled view is reused as it is, so the title, background and dot are all set again
		// below.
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
		
		// background by item type: 8 first, 9 middle, 10 last, 13 single, 1 space
		if (8 == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_item_t);
		else if (9 == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_item_m);
		else if (10 == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_item_b);
		else if (13 == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_one_item);
		else if (1 == item.getType())
			itemView.setBackgroundResource(R.drawable.setting_space_item);
		
		// selected or not
		ImageView img = (ImageView) itemView.findViewById(R.id.row_select_dot);
		if (item.selected)
			img.setImageResource(R.drawable.dot_blue);
		else
			img.setImageResource(R.drawable.dot_black);
		return itemView;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// This makes the list call isEnabled for each row, so spacer rows cannot be clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		boolean ret;
		SelectItem item = getItem(position);
		// Only the types 8, 9, 10 and 13 can be clicked. Every other type cannot.
		switch (item.getType())
		{
		case 8:
		case 9:
		case 10:
		case 13:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}
}
