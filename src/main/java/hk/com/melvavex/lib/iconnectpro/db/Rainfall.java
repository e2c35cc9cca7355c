/*
 * Rain-gauge sensor that decodes its payload into RainInfo through SensorHelper. Today's and
 * weekday rainfall come from two bytes each, month and total from three.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.R;

public class Rainfall extends Sensor
{
	public RainInfo		rain = null;

	public Rainfall(int channel, Context context)
	{
		super(channel, SensorHelper.TYPE_RAINFALL);

		// Unlike meters, the name has no channel number, so several gauges share one label.
		this.name = context.getString(R.string.rain_gauge);
		default_img_id = R.drawable.rain_gauge;
		setImagePath(null, context);
		rain = new RainInfo();
	}

	@Override
	protected void updateData(byte[] data)
	{
		super.updateData(data);

		SensorHelper helper = SensorHelper.getInstance();
		rain.today_rainfall = helper.getRainfallFromData(data[0], data[1]);
		rain.weekday_rainfall = helper.getRainfallFromData(data[2], data[3]);
		rain.month_rainfall = helper.getRainfallFromData(data[4], data[5], data[6]);
		rain.total_rainfall = helper.getRainfallFromData(data[7], data[8], data[9]);
	}
}
