/*
 * Activity showing dew point and heat index for one WeatherSensorList sensor, plus a row that lets
 * the user reset the sensor's min/max. It repeats the refresh logic of SensorDetailFragment with
 * only the temperature unit tracked: initData records the entry, info time and unit, draws the
 * rows and fills values once the data time has moved on. While started, a background task polls
 * the gateway for temperature/humidity status and sensor data and uses progress updates to have
 * the UI thread refill values. The reset request passes from the dialog to that task through the
 * volatile reset_mm flag; onStart creates the task and onStop cancels it.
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

public class SensorDewpointHeatindex extends BaseActivity {	
	private WeatherSensorList.Data data;
	private Time lastInfoTime;
	private Time lastDataTime;
	private int tUnitUsed;
	/**
	 * Set on the UI thread when the user confirms the reset and cleared by the background task
	 * before it sends the reset, so it is volatile for each thread to see the other's write;
	 * initData also clears it.
	 */
	private volatile boolean reset_mm;
    /**
     * Index into WeatherSensorList, restored from saved state in onCreate and overridden in
     * onStart by an intent extra when one is present.
     */
    private int pos;	
	
	/**
	 * Non-null only between onStart and onStop, so one start runs a single poller.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	private String TAG = "SensorDewpointHeatindex";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		setContentView(R.layout.dewpoint_heatindex);
		setupTitleBar(R.string.sensor);
		
		// On recreation pos comes from the saved bundle; otherwise it stays 0 until onStart reads
		// the intent.
		if (icicle != null) {
			pos = icicle.getInt(getString(R.string.position));
		}		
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
		// The extra is removed once read, so a later onStart keeps the current pos instead of
		// reading it again; a missing int value reads as -1.
		if (intent.hasExtra(getString(R.string.position))) {		
			pos = intent.getIntExtra(getString(R.string.position), -1);
			intent.removeExtra(getString(R.string.position));
		}
			
		// initData runs on every start, redrawing name, image and rows from the current list entry
		// before the poller begins.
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
			_bgTask.cancel(true);
			_bgTask = null;
		}	
	}		
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	/**
	 * Same decision as SensorDetailFragment.sensorChanged, but only the temperature unit is
	 * compared: true when the list is too short or the entry at pos changed, otherwise refresh in
	 * place and false.
	 */
	private boolean sensorChanged() {
		Common.logWithTID(TAG, "check if sensor info/data changed ...");
		
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		if (sensors.size() <= pos) {
			Common.logWithTID(TAG, "sensors.size() <= _pos. WHY???");
		} else {
			WeatherSensorList.Data d = sensors.get(pos);
			Sensor sensor = helper.getSensorByIndex(d.type, d.pos);			
			
			if (!data.equal(d)) {
				Common.logWithTID(TAG, "sensor changed, get new sensor info");
			} else {
				if (sensor.infoUpdateTime.after(lastInfoTime)) {
					Common.logWithTID(TAG, "sensor info changed (name, image, etc.)");
					initData();
				}
				else if (tUnitUsed != Gateway.getInstance().getTempUnit()) {
					Common.logWithTID(TAG, "sensor unit changed");
					initData();
				}
				else {
					Common.logWithTID(TAG, "check if data changed");
					fillDataIfNeeded();
				}
				return false;
			}			
		}
		return true;
	}		
	
	private void initData() {
		SensorHelper helper = SensorHelper.getInstance();		
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		WeatherSensorList.Data d = sensors.get(pos);		
		data = sensors.new Data(d.type, d.pos, d.show_type);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);
		// new Time() starts at the 1970 epoch, so any later sensor data time makes the
		// fillDataIfNeeded call at the end fill the values.
		lastDataTime = new Time();	

		TextView name = (TextView) findViewById(R.id.sensor_name);
		name.setText(sensor.name);
		
		ImageView photo = (ImageView) findViewById(R.id.sensor_image);
		helper.setImage(sensor, photo, this);
		
		setRowValues(R.id.r1, getString(R.string.dew_point1), "?"+getString(R.string.degree));
		setRowValues(R.id.r2, getString(R.string.heat_index), "?"+getString(R.string.degree));
		
		// Drops any reset request still pending from before.
		reset_mm = false;
		// Blank value; this row only offers the reset action through its title.
		setRowValues(R.id.r3, getString(R.string.reset_min_max), " ");
		
		ViewGroup vg = (ViewGroup) findViewById(R.id.r3);
		TextView tv = (TextView) vg.findViewById(R.id.title);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	// The reset is offered only when the gateway version is at least App.version();
	        	// otherwise the tap does nothing.
	        	if (Gateway.getInstance().gatewayVersion >= App.version()) {
	        		Common.OnReturnListener cb = new Common.OnReturnListener() {

						@Override
						public void onReturn(Object object) {
							// Cancel leaves reset_mm unchanged; OK sets it, and the background
							// task picks it up at its next check, including the waits whose check
							// returns true once the flag is set.
							alert = null;
							String result = (String) object;
							if (result.equals(getString(R.string.cancel))) {
								
							}
							else if (result.equals(getString(R.string.ok))) {
								reset_mm = true;
							}
						}};
						
		        	alert = Common.alertUser(SensorDewpointHeatindex.this, getString(R.string.info1),
		        			getString(R.string.reset_min_max)+"?", 
		        			getString(R.string.cancel), 
		        			getString(R.string.ok), cb);
	        	}				
			}
		
		});	
		lastInfoTime = new Time(sensor.infoUpdateTime);
		
		tUnitUsed = Gateway.getInstance().getTempUnit();
		fillDataIfNeeded();		
	}

	private void fillDataIfNeeded() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		WeatherSensorList.Data d = sensors.get(pos);				
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);

		if (!sensor.dataUpdateTime.after(lastDataTime)) {
			Common.logWithTID(TAG, "sensor.dataUpdateTime <= lastDataTime, no updated data");
		} else {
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

		// Both values are read as temperature fields through SensorHelper and formatted as text by
		// WeatherHelper.
		String dp = whelper.getSensorTempInString(this, helper.getTempField(sensor, SensorHelper.HUM_FIELD_DP), 0);
		setRowValues(R.id.r1, null, dp);
		
		String hi = whelper.getSensorTempInString(this, helper.getTempField(sensor, SensorHelper.HUM_FIELD_HI), 0);
		setRowValues(R.id.r2, null, hi);	
	}
	

	/**
	 * Unlike RainFragment's version, a null value also leaves the value text untouched.
	 */
	private void setRowValues(int id, String title, String value) {
		ViewGroup vg = (ViewGroup) findViewById(id);
		if (title != null) {
			TextView txt = (TextView) vg.findViewById(R.id.title);
			txt.setText(title);
		}
		if (value != null) {
	    	TextView txt = (TextView) vg.findViewById(R.id.value);
	    	txt.setText(value);
		}
	}	
	
	/**
	 * Polling loop run off the UI thread; only PROGRESS_WAIT drives UI work, and the state codes
	 * are returned only to onPostExecute, which just logs.
	 */
	private class BgGetData extends AsyncTask<Void, Integer, Integer> {
		private final int STATE_DONE = 0;
		private final int STATE_USER_CANCELLED = 1; 
		private final int STATE_ERROR = 2;
		
		private final int PROGRESS_WAIT = 1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();						
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			GatewayHelper helper = GatewayHelper.getInstance();
			SensorHelper sHelper = SensorHelper.getInstance();
			WeatherSensorList sensors = WeatherSensorList.getInstance();
			long time;
			Bundle result;
			Sensor sensor;
			Packet reply;
			
			Common.logWithTID(TAG, "bg task started");

			while (true) {
				// first check if we have to reset min max
				if (reset_mm) {
					WeatherSensorList.Data d = sensors.get(pos);
					sensor = sHelper.getSensorByIndex(d.type, d.pos);		
					// Clearing the flag before the reset call means a confirm arriving during the
					// call leaves it set, and another reset is sent on the next pass.
					reset_mm = false;
					helper.resetSensorMinMax(sensor);
				}
				if (isCancelled()) {
					return STATE_USER_CANCELLED;
				}
				
				// A result of 0 means the temperature/humidity status is due now.
				if (sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_TEMP_HUM) == 0) {
					helper.getSensorStatus(SensorHelper.TYPE_TEMP_HUM);
				}
				
				if (isCancelled()) {
					Common.logWithTID(TAG, "cancel bg task");
					return STATE_USER_CANCELLED;
				}		
				
				if (reset_mm)
					continue;
				
				result = sensors.getSensorWhichDataNeedUpdate();
				
				// No sensor due: wait up to 5000 ms, leaving early on cancel or a reset request,
				// then start a new pass.
				if (result == null) {					
					time = 5000;
					Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
						@Override
						public boolean check() {
							if (isCancelled() || reset_mm)
								return true;
							return false;
						}});										
					continue; 
				}
				
				if (isCancelled()) {			
					Common.logWithTID(TAG, "cancel bg task");
					return STATE_USER_CANCELLED;
				}	
				
				if (reset_mm)
					continue;
				
				// "time" is the delay in milliseconds before that sensor's data should be fetched;
				// zero or negative fetches at once.
				time = result.getLong("time");
				if (time > 0) {										
					Common.logWithTID(TAG, "wait " + time + "ms ...");
					
					Common.waitUntilOrTimeExpired(time, 200, new CheckCommand() {
						@Override
						public boolean check() {
							if (isCancelled() || reset_mm)
								return true;
							return false;
						}});						
				}
				
				if (isCancelled()) {	
					// Leaving through break reaches the log below and returns
					// STATE_USER_CANCELLED, as the other exits do.
					break;
				}
				
				if (reset_mm)
					continue;

				sensor = (Sensor) result.getSerializable("sensor");
				Common.logWithTID(TAG, "time to get sensor data");
				
				reply = helper.getSensorData(sensor);
				// Only a reply carrying the get-sensor-data command counts; anything else is
				// ignored and the loop goes on.
				if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
					// must double check that display the right screen
					WeatherSensorList.Data d = sensors.get(pos);
					Sensor s = sHelper.getSensorByIndex(d.type, d.pos);
					// The list may hand out any sensor due for update, so type and channel must
					// both match the sensor on screen before a refill is requested.
					if (sensor.type == s.type && sensor.channel_no == s.channel_no) {
						Common.logWithTID(TAG, "refresh screen");	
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

			// Runs on the UI thread; fillDataIfNeeded still skips the refill unless the sensor's
			// data time moved past lastDataTime.
			if (values[0] == PROGRESS_WAIT) {
				fillDataIfNeeded();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			logger.debug(TAG+": onPostExecute");
		}		
	}
}
