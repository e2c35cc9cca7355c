/*
 * Wind sensor holding a WindInfo and named from the app-wide context without a channel number; it
 * passes the literal type 1 to Sensor instead of a SensorHelper constant.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.R;

public class Wind extends Sensor {
	
	public WindInfo wind = null;
	
	public Wind(int channel_no) {
		super(channel_no, 1);
		
		name = String.format(App.appContext.getString(R.string.wind_meter));
		default_img_id = R.drawable.wind_meter;
		wind = new WindInfo();
	}
}
