/*
 * Shows one row in a group's socket list: a socket's name, image and on/off switch. Moving the
 * switch asks the hosting SocketActivity to switch only that socket's channel. updateChannel
 * re-syncs the switch when its channel is the one reported.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.control.SlideSwitch1;
import hk.com.melvavex.lib.iconnectpro.db.Socket;

public class SocketPanelGroupItem extends LinearLayout {
	private Socket socket;
	
	private SlideSwitch1 onOff;
	private TextView name;
	private ImageView image;
	
	public SocketPanelGroupItem(Context context) {
		super(context);
		loadViews();
	}

	public SocketPanelGroupItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}
	
	/**
	 * setChecked only shows the state; the listener (an on/off request) fires on the user's touch.
	 */
	public void setSocket(Socket s) {
		socket = s;
		name.setText(socket.name);
		image.setImageBitmap(socket.getImage());
		onOff.setChecked(s.on);
	}

	public void updateChannel(int channel) {
		// Reads `on` from the Socket object given to setSocket, so the switch shows whatever state
		// that object holds at this moment.
		if (socket.channel_no == channel) {
			onOff.setChecked(socket.on);
		}
	}
	
	private void loadViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.socket_panel_group_row, this, true);
		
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
		// The context must be a SocketActivity; the request always carries exactly one channel.
		SocketActivity activity = (SocketActivity)getContext();
		int [] channels = new int[1];
		channels[0] = socket.channel_no;
		activity.setChannelsOnOff(channels, checked);
	}
}
