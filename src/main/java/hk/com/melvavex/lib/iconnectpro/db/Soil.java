/*
 * Soil sensor that keeps its readings in a SoilInfo and fills it from a raw byte frame through
 * SensorHelper decoders, after the base Sensor update has run.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.R;

public class Soil extends Sensor {
	private final static String TAG = "[Soil] ";
	private final static App.Logger logger = App.logger;
	
	public SoilInfo soil = null;
	public int set_warning_level;	// the warning level set by user
	public int set_ref_plant_index;	// the ref plant set by user to check the warning
	
	public Soil(int channel_no, Context context) {
		super(channel_no, SensorHelper.TYPE_SOIL);
		
		name = String.format("%s - %s %d", 
								context.getString(R.string.soil_sensor),
								context.getString(R.string.channel),
								channel_no);
		default_img_id = R.drawable.leaf;
		setImagePath(null, context);
		soil = new SoilInfo();
		// Warning level 2 applies until the user picks another.
		set_warning_level = 2;	// default
		// -1 means no reference plant has been chosen.
		set_ref_plant_index = -1;	// invalid
	}
	
	@Override
	protected void updateData(byte[] data) {
		super.updateData(data);
		
		logger.debug(TAG + "updateData ...");
		SensorHelper helper = SensorHelper.getInstance();
		
		soil.air_temp = helper.getTempFromData(data[0], data[1]);
		soil.min_air_temp = helper.getTempFromData(data[2], data[3]);
		soil.max_air_temp = helper.getTempFromData(data[4], data[5]);
		soil.soil_temp = helper.getTempFromData(data[6], data[7]);
		soil.min_soil_temp = helper.getTempFromData(data[8], data[9]);
		soil.max_soil_temp = helper.getTempFromData(data[10], data[11]);
		soil.air_temp_trend = helper.getTrendFromData(data[12]);
		soil.soil_temp_trend = helper.getTrendFromData(data[13]);
		
		// Byte 14 is shifted up by one, so a raw 0 becomes warning level 1 and a raw 2 becomes
		// level 3.
		soil.warning_level = data[14] + 1 ;
		logger.debug(TAG + "updateData: warning_level = " + soil.warning_level);
	}
}
