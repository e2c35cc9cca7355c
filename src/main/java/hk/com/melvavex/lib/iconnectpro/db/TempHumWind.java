/*
 * Combined temperature, humidity and wind sensor. Its frame begins with the same 15-byte
 * temperature and humidity layout as TempHum, then carries wind direction, speeds and windchill,
 * and ends with the trend bytes at 27–28, so it must hold at least 29 bytes.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.R;

public class TempHumWind extends Sensor {
	public TempInfo temp = null;
	public HumInfo hum = null;
	public WindInfo wind = null;
	
	public TempHumWind(int channel_no, Context context) {
		super(channel_no, SensorHelper.TYPE_TEMP_HUM_WIND);
		
		// The name carries no channel number; format is given no arguments here.
		name = String.format(context.getString(R.string.wind_meter));
		default_img_id = R.drawable.wind_meter;
		setImagePath(null, context);
		temp = new TempInfo();
		hum = new HumInfo();
		wind = new WindInfo();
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
		hum.humidity = data[12];
		hum.min_humidity = data[13];
		hum.max_humidity = data[14];
		// Read unsigned, so the no-value marker 255 arrives as WIND_DIR_NO_VALUE.
		wind.wind_direction = data[15] & 0xff;
		// Bytes 16–23 are four two-byte speed pairs: average, average max, gust and gust max; the
		// min speed fields of WindInfo are not set here.
		wind.avg_windspeed = helper.getWindSpeedFromData(data[16], data[17]);
		wind.avg_max_windspeed = helper.getWindSpeedFromData(data[18], data[19]);
		wind.gust_windspeed = helper.getWindSpeedFromData(data[20], data[21]);
		wind.gust_max_windspeed = helper.getWindSpeedFromData(data[22], data[23]);
		
		// The windchill bytes run current, max, then min, which is the reverse of the min/max
		// order used for the other readings.
		wind.windchill = helper.getWindchillFromData(data[24]);
		wind.max_windchill = helper.getWindchillFromData(data[25]);
		wind.min_windchill = helper.getWindchillFromData(data[26]);
		
		temp.temp_trend = helper.getTrendFromData(data[27]);
		hum.humidity_trend  = helper.getTrendFromData(data[28]);
	}
}
