/*
 * Supplies one row per Socket for a list view; each row is a LinearLayout holding the inflated
 * item layout, and the row's SocketPanelGroupItem with id item is bound to the socket at that
 * position.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Socket;

import java.util.List;

public class SocketNodeAdapter extends ArrayAdapter<Socket> {

    int _resource;

    public SocketNodeAdapter(Context context, int resource, List<Socket> objects) {
        super(context, resource, objects);

        _resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout itemView;

        // A recycled row is reused as it is and only rebound; the layout is inflated only for a
        // new row, attached to its LinearLayout wrapper.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(_resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        // The item layout must contain a SocketPanelGroupItem with this id.
        SocketPanelGroupItem gitem = (SocketPanelGroupItem) itemView.findViewById(R.id.item);

        gitem.setSocket(getItem(position));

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
