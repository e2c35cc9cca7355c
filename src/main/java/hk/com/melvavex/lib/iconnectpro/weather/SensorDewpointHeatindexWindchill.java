/*
 * Shows one weather sensor's dew point, heat index and wind chill, and lets the user ask for its
 * min/max values to be reset. The sensor is chosen by pos, an index into the shared
 * WeatherSensorList, taken from the launching intent or from saved state. initData sets up the
 * static parts and placeholders, then fillDataIfNeeded redraws the values only when the sensor's
 * dataUpdateTime has moved past lastDataTime. While the activity is started, a BgGetData loop
 * polls the gateway, and the volatile reset_mm flag carries the reset request from the UI thread
 * to that loop.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.AppCommon;
import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.CheckCommand;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

public class SensorDewpointHeatindexWindchill extends BaseActivity {
	/**
	 * Null means no task is running, so onStart starts one and onStop cancels it and clears this
	 * field.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	/**
	 * Data time of the values now on screen; a newer sensor dataUpdateTime triggers a redraw.
	 */
	private Time lastDataTime;
	private Time lastInfoTime;
	private WeatherSensorList.Data data;
	private int pos;
	private int tUnitUsed;
	private String TAG = "SensorDewpointHeatindexWindchill";

	/**
	 * Set on the UI thread when the user confirms a reset, and cleared by the background loop just
	 * before it sends the reset.
	 */
	private volatile boolean reset_mm;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.dewpoint_heatindex_windchill);
		setupTitleBar(R.string.sensor);
		// After re-creation the saved index is restored here, and onStart replaces it only if the
		// intent still carries a position extra.
		if (icicle != null)
			pos = icicle.getInt(getString(R.string.position));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(getString(R.string.position), pos);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = getIntent();
		if(intent.hasExtra(getString(R.string.position))) {
			pos = intent.getIntExtra(getString(R.string.position), -1);
			// With the extra removed, later onStart calls keep the current pos instead of reading
			// the intent again.
			intent.removeExtra(getString(R.string.position));
		}		
		
		// initData reads WeatherSensorList at pos, so pos must be a valid index there by this
		// point.
		initData();
			
		if (_bgTask == null) {
			_bgTask = new BgGetData();
			_bgTask.execute();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (_bgTask != null) {
			// cancel(true) may interrupt the worker thread, and the loop also checks isCancelled
			// between steps; nulling the field lets the next onStart launch a fresh task.
			_bgTask.cancel(true);
			_bgTask = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private boolean sensorChanged() {
		Common.logWithTID(TAG, "check if sensor info/data changed ...");	
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();

		if(sensors.size() <= pos) {
			Common.logWithTID(TAG, "sensors.size() <= _pos. WHY???");
			return true;
		}
		
		WeatherSensorList.Data d = sensors.get(pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);
		if(!data.equal(d)) {
			Common.logWithTID(TAG, "sensor changed, get new sensor info");
			return true;
		}
		else {
			if(sensor.infoUpdateTime.after(lastInfoTime)) {
				Common.logWithTID(TAG, "sensor info changed (name, image, etc.)");
				initData();
			}
			else {
				if (tUnitUsed != Gateway.getInstance().getTempUnit()) {
					Common.logWithTID(TAG, "sensor unit changed");
					initData();
				} else {
					Common.logWithTID(TAG, "check if data changed");
					fillDataIfNeeded();
				}
			} 
			return false;
		}
	}

	/**
	 * lastDataTime starts as a new Time, which is the 1970 epoch, so the fillDataIfNeeded call at
	 * the end fills the rows for any sensor that has data.
	 */
	private void initData() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		
		WeatherSensorList.Data d = sensors.get(pos);
		data = sensors.new Data(d.type, d.pos, d.show_type);
		
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);		
		lastDataTime = new Time();
		
		TextView name = (TextView) findViewById(R.id.sensor_name);
		name.setText(sensor.name);

		ImageView photo = (ImageView) findViewById(R.id.sensor_image);
		helper.setImage(sensor, photo, this);
		
		setRowValues(R.id.r1, getString(R.string.dew_point1), "?" + getString(R.string.degree));
		setRowValues(R.id.r2, getString(R.string.heat_index), "?" + getString(R.string.degree));
		setRowValues(R.id.r3, getString(R.string.wind_chill), "?" + getString(R.string.degree));

		reset_mm = false;
		
		setRowValues(R.id.r4, getString(R.string.reset_min_max), " ");
		ViewGroup vg = (ViewGroup) findViewById(R.id.r4);
		TextView tv = (TextView) vg.findViewById(R.id.title);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reset is offered only when the gateway's version is at least the app's;
				// otherwise the click does nothing.
				if(Gateway.getInstance().gatewayVersion >= App.version()) {
					Common.OnReturnListener cb = new Common.OnReturnListener() {
						@Override public void onReturn(Object object) {
							alert = null;
							String title = (String) object;
							if (title.equals(getString(R.string.cancel)))
								return;
							if (title.equals(getString(R.string.ok))) {
								// Only the flag is set here; the background loop sends the actual
								// reset on its next pass.
								reset_mm = true;
							}
						}
					};
					alert = Common.alertUser(SensorDewpointHeatindexWindchill.this, 
							getString(R.string.info1), getString(R.string.reset_min_max) + "?", 
							getString(R.string.cancel), getString(R.string.ok), cb);
				}
			}
		});
		
		lastInfoTime = new Time(sensor.infoUpdateTime);
		
		tUnitUsed = Gateway.getInstance().getTempUnit();
		
		fillDataIfNeeded();
	}

	/**
	 * An equal or older dataUpdateTime means the rows already show this data. After a fill it
	 * stores a copy of that time, so the same data is not drawn twice.
	 */
	private void fillDataIfNeeded() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		
		WeatherSensorList.Data d = sensors.get(pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);		
		
		if (!sensor.dataUpdateTime.after(lastDataTime)) {
			Common.logWithTID(TAG, "sensor.dataUpdateTime <= lastDataTime, no updated data");
		}
		else {
			fillData();
			lastDataTime = new Time(sensor.dataUpdateTime);
		}
	}
	
	private void fillData() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherHelper whelper = WeatherHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();

		WeatherSensorList.Data d = sensors.get(pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);		

		Common.logWithTID(TAG, "has updated data, refresh screen info");

		{
			String val = whelper.getSensorTempInString(this, helper.getTempField(sensor, SensorHelper.HUM_FIELD_DP), 0);			
			setRowValues(R.id.r1, null, val);
		}
		{
			String val = whelper.getSensorTempInString(this, helper.getTempField(sensor, SensorHelper.HUM_FIELD_HI), 0);
			setRowValues(R.id.r2, null, val);
		}
		{
			String s;
			float windspeed = helper.getWindSpeedField(sensor, SensorHelper.WIND_FIELD_AVG);
			// below this wind speed (m/s) the wind chill equals the current temperature
			if (windspeed < 1.333) {
				// At low speed the current temperature is shown as it is, so the formula never
				// runs with near-zero speed.
				s = whelper.getSensorTempInString(this, helper.getCurrentTemp(sensor), 0);
			} else {
				// The formula works in mph and °F, so speed and temperature are converted first
				// and the result is converted back to °C before formatting.
				windspeed = AppCommon.convertWindSpeedFromMPS(Gateway.WINDSPEED_UNIT_MPH, windspeed);
				float tempF = helper.getCurrentTemp(sensor);
				tempF = AppCommon.convertTemp(Gateway.TEMP_UNIT_DEGREE_C, Gateway.TEMP_UNIT_DEGREE_F, tempF);
				// wind chill formula, temperature in Fahrenheit and wind speed in mph
				float windChillF = (float) (35.74 + 0.6215 * tempF - 35.75 * Math.pow(windspeed, 0.16) + 0.4275 * tempF * Math.pow(windspeed, 0.16));
				// Example: 0 °C is 32 °F, and 10 mph gives 10^0.16 ≈ 1.445, so 35.74 + 19.89 −
				// 51.67 + 19.77 ≈ 23.7 °F, about −4.6 °C.
				tempF = AppCommon.convertTemp(Gateway.TEMP_UNIT_DEGREE_F, Gateway.TEMP_UNIT_DEGREE_C, windChillF);
				s = whelper.getSensorTempInString(this, tempF, 0);
			}
			setRowValues(R.id.r3, null, s);
		}
	}
	
	/**
	 * A null title keeps the row's current title and replaces only the value text; each row holds
	 * views with the ids title and value.
	 */
	private void setRowValues(int id, String title, String value) {
		ViewGroup vg = (ViewGroup) findViewById(id);
		if (title != null) {
			TextView txt = (TextView) vg.findViewById(R.id.title);
			txt.setText(title);
		}
		TextView txt = (TextView) vg.findViewById(R.id.value);
		txt.setText(value);
	}
	
	/**
	 * Runs until cancelled. On each pass it sends any pending min/max reset, polls sensor status
	 * when due, then waits for and fetches the next sensor needing a data update. isCancelled and
	 * reset_mm are checked again after each blocking step, so a cancel ends the loop soon and a
	 * reset request restarts it from the top.
	 */
	private class BgGetData extends AsyncTask<Void, Integer, Integer> {
		@SuppressWarnings("unused")
		private final int STATE_DONE = 0;
		private final int STATE_USER_CANCELLED = 1;
		@SuppressWarnings("unused")
		private final int STATE_ERROR = 2;
		private final int PROGRESS_WAIT  = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			GatewayHelper helper = GatewayHelper.getInstance();
			SensorHelper sHelper = SensorHelper.getInstance();
			WeatherSensorList sensors = WeatherSensorList.getInstance();

			Common.logWithTID(TAG, "bg task started");
			while(true) {
				if(reset_mm) {
					WeatherSensorList.Data d = sensors.get(pos);
					Sensor sensor = sHelper.getSensorByIndex(d.type, d.pos);
					// The flag is cleared before the request is sent, so a reset confirmed while
					// the request is in progress is kept for the next pass.
					reset_mm = false;
					helper.resetSensorMinMax(sensor);
				}
				if(isCancelled())
					return STATE_USER_CANCELLED;
				if(sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_TEMP_HUM_WIND) == 0)
					helper.getSensorStatus(SensorHelper.TYPE_TEMP_HUM_WIND);
				if(isCancelled()) {
					Common.logWithTID(TAG, "cancel bg task");
					return STATE_USER_CANCELLED;
				}
				if(reset_mm)
					continue;
				
				// Get time to next update
				final Bundle result = sensors.getSensorWhichDataNeedUpdate();
				// No sensor is due, so it waits up to 5000 ms, ending early on cancel or a reset
				// request, and then starts over.
				if (result == null) {
					Common.waitUntilOrTimeExpired(5000L, 200L, new CheckCommand() {
						public boolean check() {
							return isCancelled() || reset_mm;
						}
					});
					continue;
				}
				if(isCancelled()) {
					Common.logWithTID(TAG, "cancel bg task");
					return STATE_USER_CANCELLED;
				}
				if(reset_mm)
					continue;

				long time = result.getLong("time");
				if (time > 0) {
					Common.logWithTID(TAG, "wait " + time + "ms ...");
					Common.waitUntilOrTimeExpired(time, 200L, new CheckCommand() {
						public boolean check() {
							return isCancelled() || reset_mm;
						}
					});
				}
				if(isCancelled())
					break;
				if(reset_mm)
					continue;

				// Get sensor data
				Sensor sensor = (Sensor) result.getSerializable("sensor");
				Common.logWithTID(TAG, "time to get sensor data");
				Packet reply = helper.getSensorData(sensor);

				// Only a data reply for the sensor shown here, matched on type and channel,
				// refreshes the screen.
				if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
					WeatherSensorList.Data d = sensors.get(pos);
					Sensor s = sHelper.getSensorByIndex(d.type, d.pos);
					if(sensor.type == s.type && sensor.channel_no == s.channel_no) {
						Common.logWithTID(TAG, "refresh screen");
						// publishProgress runs onProgressUpdate on the UI thread, where views may
						// be changed.
						publishProgress(PROGRESS_WAIT);
					}
				}
			}

			Common.logWithTID(TAG, "cancel bg task");
			return STATE_USER_CANCELLED;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			fillDataIfNeeded();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			logger.debug(TAG + ": onPostExecute");
		}
	}
}
