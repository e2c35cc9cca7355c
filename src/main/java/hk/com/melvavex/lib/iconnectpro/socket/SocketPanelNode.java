/*
 * Shows a panel for one socket node: setNode turns the node's channel into a Socket and shows its
 * name, image and on/off state. updateChannel refreshes the switch only for a matching channel,
 * and disables it when the socket reports a lost link. Moving the switch sends that single channel
 * to the hosting SocketActivity.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.control.SlideSwitch1;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Socket;
import hk.com.melvavex.lib.iconnectpro.db.SocketNode;

public class SocketPanelNode extends LinearLayout {
	/**
	 * Shared by all instances; the first constructor to run fills it from App.getLogger().
	 */
	protected static App.Logger logger = null;
	
	private SocketNode node;
	
	private SlideSwitch1 onOff;
	private TextView name;
	private ImageView image;
	
	public SocketPanelNode(Context context) {
		super(context);
		if (logger == null) {
			logger = App.getLogger();
		}
		loadViews();
	}

	public SocketPanelNode(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (logger == null) {
			logger = App.getLogger();
		}
		loadViews();
	}
	
	/**
	 * Must run before updateChannel or a switch change, because both read `node`.
	 */
	public void setNode(SocketNode nd) {
		node = nd;
		
		SensorHelper helper = SensorHelper.getInstance();
		int no = nd.getChannelForNode();
		// Two-step lookup: the channel number gives an index into the socket sensors, and the
		// index gives the Socket.
		int idx = helper.getSensorIndex(SensorHelper.TYPE_SOCKET, no);
		Socket s = (Socket)helper.getSensorByIndex(SensorHelper.TYPE_SOCKET, idx);
		name.setText(s.name);
		image.setImageBitmap(s.getImage());
		onOff.setChecked(s.on);
	}
	
	public void updateChannel(int channel) {
		int no = node.getChannelForNode();
		if (no == channel) {
			SensorHelper helper = SensorHelper.getInstance();
			int idx = helper.getSensorIndex(SensorHelper.TYPE_SOCKET, no);
			Socket s = (Socket)helper.getSensorByIndex(SensorHelper.TYPE_SOCKET, idx);
			// This is an equality test, not a bit test, so the switch is disabled only when
			// status_mask equals STATUS_LOST_LINK exactly.
			boolean enabled = s.status_mask != Sensor.STATUS_LOST_LINK;
			onOff.setEnabled(enabled);
			onOff.setChecked(s.on);
		}
	}
	
	private void loadViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.socket_panel_node,  this, true);
		
		onOff = (SlideSwitch1)findViewById(R.id.switch_button);
		onOff.setOnCheckedChangeListener(new SlideSwitch1.OnCheckedChangeListener() {
			public void onCheckedChanged(SlideSwitch1 view, boolean checked) {
				setOnOff(checked);
            }
        });
		name = (TextView)findViewById(R.id.name);
		image = (ImageView)findViewById(R.id.sensor_image);
	}

	private void setOnOff(boolean checked) {
		logger.debug("SocketPanelNode: setOnOff");
		SocketActivity activity = (SocketActivity)getContext();
		int [] channels = new int[1];
		// The channel is read from the node when the switch changes, not cached from setNode.
		channels[0] = node.getChannelForNode();
		activity.setChannelsOnOff(channels, checked);
	}
}
