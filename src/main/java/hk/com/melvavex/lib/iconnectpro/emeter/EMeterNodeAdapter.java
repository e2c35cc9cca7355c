/*
 * Binds each Meter in the list to an EMeterPanelGroupItem row. getView either reuses the recycled
 * row or inflates the given layout into a new LinearLayout. It then finds the view with id item in
 * that row and gives it the Meter at that position.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Meter;

import java.util.List;

public class EMeterNodeAdapter extends ArrayAdapter<Meter> {

	int _resource;
	
	public EMeterNodeAdapter(Context context, int resource, List<Meter> items) {
		super(context, resource, items);
		// Kept so getView can inflate the same layout resource for each new row.
		_resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
		
		if (convertView == null) {
			itemView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
			// With attachToRoot true, the inflated layout becomes a child of the new LinearLayout;
			// a recycled convertView is therefore expected to be one of these wrappers.
			li.inflate(_resource, itemView, true);
		} else {
			itemView = (LinearLayout)convertView;
		}

		EMeterPanelGroupItem gitem = (EMeterPanelGroupItem)itemView.findViewById(R.id.item);
		gitem.setMeter(getItem(position));
		return itemView;
	}
    
    @Override
    public boolean areAllItemsEnabled() {
    	return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
