/*
 * Adapter that renders BaseItem rows for a list: each row is the given layout resource inflated
 * into a LinearLayout wrapper, with its two text views filled and a background drawable chosen
 * from the item's type. Only arrow-type rows report themselves enabled, so only they respond to
 * taps.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BaseItemAdapter extends ArrayAdapter<BaseItem> 
{
	int _resource;
	
	public BaseItemAdapter(Context context, int resource, List<BaseItem> items) {
		super(context, resource, items);
		_resource = resource;
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout itemView;
		BaseItem item = getItem(position);
		String title = item.getTitle();
		String subtitle = item.getSubtitle();
				
		// New rows inflate the layout into a fresh LinearLayout with attachToRoot true, so the
		// wrapper is the returned view and a recycled convertView can be cast back to
		// LinearLayout.
		if (convertView == null) {
			itemView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			
			LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(_resource, itemView, true);
		} else {
			itemView = (LinearLayout)convertView;
		}

		// The layout must contain views with ids row_title and row_subtitle.
		TextView vTitle = (TextView) itemView.findViewById(R.id.row_title);
		TextView vSubtitle = (TextView) itemView.findViewById(R.id.row_subtitle);
		vTitle.setText(title);
		vSubtitle.setText(subtitle);
		
		// Select types and unknown codes match no branch and get no background set here.
		if(BaseItem.ITEM_TYPE_TOP == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_item_t);
		} else if(BaseItem.ITEM_TYPE_MIDDLE == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_item_m);
		} else if(BaseItem.ITEM_TYPE_BOTTOM == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_item_b);
		} else if(BaseItem.ITEM_TYPE_TOP_ARROW == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_item_t_w_arrow);
		} else if(BaseItem.ITEM_TYPE_MIDDLE_ARROW == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_item_m_w_arrow);
		} else if(BaseItem.ITEM_TYPE_BOTTOM_ARROW == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_item_b_w_arrow);
		} else if(BaseItem.ITEM_TYPE_ONE == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_one_item);
		} else if(BaseItem.ITEM_TYPE_ONE_ARROW == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_one_item_w_arrow);
		} else if(BaseItem.ITEM_TYPE_SPACE == item.getType()) {
			itemView.setBackgroundResource(R.drawable.setting_space_item);
		} 
		
		return itemView;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position instead of treating every
		// row as clickable.
		return false;		
	}

	@Override
	public boolean isEnabled(int position) 
	{
		BaseItem item = getItem(position);

		boolean enabled = false;
		// The cases fall through, so each of the four arrow types enables the row; every other
		// type stays disabled.
		switch(item.getType()) {
			case BaseItem.ITEM_TYPE_TOP_ARROW:
			case BaseItem.ITEM_TYPE_MIDDLE_ARROW:
			case BaseItem.ITEM_TYPE_BOTTOM_ARROW:
			case BaseItem.ITEM_TYPE_ONE_ARROW:
				enabled = true;
		}
				
		return enabled;
	}	
}
