/*
 * Temperature sensor holding a TempInfo and named from the app-wide context; it uses the
 * TYPE_TEMP_HUM type and defines no data parsing of its own.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.R;

public class Temp extends Sensor {
	
	public TempInfo temp = null;
	
	public Temp(int channel_no) {
		super(channel_no, SensorHelper.TYPE_TEMP_HUM);
		
		name = String.format("%s - Ch %d", App.appContext.getString(R.string.thermometer), channel_no);
		default_img_id = R.drawable.house;
		temp = new TempInfo();
	}
}
