/*
 * Power-socket sensor named from a localized label plus its channel number, whose on state is set
 * from a single data byte.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.R;

public class Socket extends Sensor {

	public boolean on;
	
	public Socket(int channel_no, Context context) {
		super(channel_no, SensorHelper.TYPE_SOCKET);
		
		name = String.format("%s %d", context.getString(R.string.power_socket), 
										channel_no);
		
		default_img_id = R.drawable.socket_2;
		setImagePath(null, context);
	}
	
	public void updateData(byte data) {
		// Bytes other than 0 or 1 are ignored, leaving on and the base data update untouched.
		if(data == 0 || data == 1) {
			on = (data == 1) ? true:false;
			super.updateData(null);
		}
	}
}
