/*
 * Extends the shared sensor edit screen with one socket-only setting: a yes/no choice of whether
 * this socket appears as its own node in the socket group list. onUpdateViewInfo sets the choice
 * from the current list, msButtonAction changes it, and onSaved applies it to the list. onDeleted
 * removes the socket's channel from the group list.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorActivity;
import hk.com.melvavex.lib.iconnectpro.db.GroupList;
import hk.com.melvavex.lib.iconnectpro.db.Node;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.SocketNode;

public class SocketSensor extends SensorActivity {
	/**
	 * Holds the pending yes/no choice; the group list changes only in onSaved.
	 */
	private boolean show;
	
	@SuppressWarnings("unused")
	private String TAG = "SocketSensor";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Sets the message id in the base class for this sensor type.
		addMessageId = R.string.add_sensor_msg2;
		setupView();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
	
	private void setupView() {
		LinearLayout sv = (LinearLayout)this.findViewById(R.id.sensor_sv2);
		Common.inflate(R.layout.sensor_socket, sv, this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onUpdateViewInfo() {
		super.onUpdateViewInfo();
		
		// A new sensor (none loaded yet) defaults to being shown as a node.
		if (sensor == null) {
			show = true;
		} else {
			GroupList slist = SensorHelper.getInstance().getSensorGroupList(SensorHelper.TYPE_SOCKET);
			show = slist.isExistNodeForChannel(sensor.channel_no);
		}
		
		// list of socket to group
		View layout = findViewById(R.id.layout_show_socket);
		Button btn = (Button)layout.findViewById(R.id.btn_left);
		btn.setText(R.string.yes);
		// Exactly one of the two buttons is selected, matching `show`.
		btn.setSelected(show);

		btn = (Button)layout.findViewById(R.id.btn_right);
		btn.setText(R.string.no);
		btn.setSelected(!show);
	}
	
	@Override
	protected void onSaved() {
		super.onSaved();
		GroupList list = SensorHelper.getInstance().getSensorGroupList(SensorHelper.TYPE_SOCKET);
		// Checking `exist` first keeps saving from adding a duplicate node or removing one that
		// isn't there.
		boolean exist = list.isExistNodeForChannel(sensor.channel_no);
		if (show) {
			if (!exist) {
				SocketNode node = new SocketNode(Node.NODE_TYPE_NODE);
				node.setChannelForNode(sensor.channel_no);
				// New nodes go before the list's last entry.
				list.addBeforeLast(node);
			}
		} else {
			if (exist) {
				list.deleteNodeChannel(sensor.channel_no);
			}	
		}
	}
	
	@Override
	protected void onDeleted() {
		super.onDeleted();
		GroupList list = SensorHelper.getInstance().getSensorGroupList(SensorHelper.TYPE_SOCKET);
		// Removes the channel from the socket group list so no node or group still refers to the
		// deleted socket.
		list.deleteChannel(sensor.channel_no);
	}

	public void msButtonAction(View v) {
		Button btn = (Button)v;
		LinearLayout layout = (LinearLayout)v.getParent();
		btn.setSelected(true);
		// The choice is decided by comparing the button's text with the localized yes/no strings.
		// The other button is found in the same parent and deselected; a text matching neither
		// only selects the clicked button.
		if (getString(R.string.yes).equals(btn.getText().toString())) {
			show = true;
			btn = (Button)layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (getString(R.string.no).equals(btn.getText().toString())) {
			show = false;
			btn = (Button)layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
		}
	}
}
