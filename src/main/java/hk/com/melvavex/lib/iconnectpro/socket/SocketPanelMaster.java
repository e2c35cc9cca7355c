/*
 * Provides a master control that turns all known sockets on or off at once, with the two buttons
 * guarded by an unlock switch. Turning the switch on enables the buttons and posts a 5-second
 * timer that turns them off again if the switch is still on. Each button builds the channel list
 * from every socket in AllSensors and sends it to the hosting SocketActivity.
 */
package hk.com.melvavex.lib.iconnectpro.socket;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.control.SlideSwitch;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;
import hk.com.melvavex.lib.iconnectpro.db.Socket;

public class SocketPanelMaster extends LinearLayout {
	private static final App.Logger logger = App.logger;
	
	ImageButton btnOn;
	ImageButton btnOff;
	SlideSwitch unlock;
	TextView label2;
	/**
	 * Created on the thread that builds the view, so timer callbacks run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	public SocketPanelMaster(Context context) {
		super(context);
		loadViews();
	}

	public SocketPanelMaster(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}
	
	private void loadViews() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.socket_panel_master, this, true);
		
		btnOn = (ImageButton)findViewById(R.id.btn_on);
		btnOn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setOnOff(true);
			}
		});
		btnOff = (ImageButton)findViewById(R.id.btn_off);
		btnOff.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setOnOff(false);
			}
		});
		
		unlock = (SlideSwitch)findViewById(R.id.switch_button);
		unlock.setOnCheckedChangeListener(new SlideSwitch.OnCheckedChangeListener() {
			public void onCheckedChanged(SlideSwitch view, boolean checked) {
				setLock(checked);
            }
        });
		// The panel starts locked with both buttons disabled.
		setLockSwitch(false);
		
		label2 = (TextView)findViewById(R.id.label2);
		logger.debug("SocketPanelMaster: view loaded");
	}
	
	/**
	 * Moves the switch and also applies the matching button state directly.
	 */
	private void setLockSwitch(boolean checked) {
		unlock.setChecked(checked);
		setLock(checked);
	}
	
	private void setLock(boolean checked) {
		btnOn.setEnabled(checked);
		btnOff.setEnabled(checked);
		if (checked) {
			// Each unlock posts a new 5000 ms timer and none is removed on relock, so a timer from
			// an earlier unlock still fires and relocks if the switch is on at that moment.
			handler.postDelayed(timeExpired, 5000);	
		}
	}
	
	private Runnable timeExpired = new Runnable() {
		public void run() {
			// Relocks only if the switch is still unlocked; a manual relock makes the timer do
			// nothing.
			if (unlock.isChecked()) {
				setLockSwitch(false);
			}
		}
    };
    
    private void setOnOff(boolean checked) {
		SocketActivity activity = (SocketActivity)getContext();
		AllSensors all = AllSensors.getInstance();
		Sensors<Socket> sockets = all.socket;
		// One entry per socket in AllSensors, in list order; e.g. three sockets give three channel
		// numbers in one request.
		int [] channels = new int[sockets.list.size()];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = sockets.getSensorByIndex(i).channel_no;
		}
		activity.setChannelsOnOff(channels, checked);
	}
}
