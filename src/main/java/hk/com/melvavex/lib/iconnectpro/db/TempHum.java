/*
 * Temperature-and-humidity sensor that splits a raw byte frame into a TempInfo and a HumInfo with
 * SensorHelper decoders, after the base Sensor update.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.R;

public class TempHum extends Sensor {

	private String TAG = "TempHum";
	
	public TempInfo temp = null;
	public HumInfo hum = null;
	
	public TempHum(int channel_no, Context context) {
		super(channel_no, SensorHelper.TYPE_TEMP_HUM);
		
		name = String.format("%s - Ch %d", 
								context.getString(R.string.thermometer),
								channel_no);
		default_img_id = R.drawable.house;
		setImagePath(null, context);
		temp = new TempInfo();
		hum = new HumInfo();
	}

	@Override
	protected void updateData(byte[] data) {
		super.updateData(data);
		
		SensorHelper helper = SensorHelper.getInstance();
		
		temp.temp = helper.getTempFromData(data[0], data[1]);
		temp.min_temp = helper.getTempFromData(data[2], data[3]);
		temp.max_temp = helper.getTempFromData(data[4], data[5]);
		hum.heatindex = helper.getHeatIndexFromData(data[6]);
		hum.min_heatindex = helper.getHeatIndexFromData(data[7]);
		hum.max_heatindex = helper.getHeatIndexFromData(data[8]);
		hum.dewpoint = helper.getDewpointFromData(data[9]);
		hum.min_dewpoint = helper.getDewpointFromData(data[10]);
		hum.max_dewpoint = helper.getDewpointFromData(data[11]);
		// Humidity bytes are copied as signed Java bytes with no decoder.
		hum.humidity = data[12];
		hum.min_humidity = data[13];
		hum.max_humidity = data[14];
		temp.temp_trend = helper.getTrendFromData(data[15]);
		hum.humidity_trend  = helper.getTrendFromData(data[16]);
	}
	
}
