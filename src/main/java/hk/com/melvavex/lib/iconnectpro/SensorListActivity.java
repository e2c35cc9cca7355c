/*
 * Lists the sensors of one type held in the shared AllSensors singleton, marks each row OK or
 * warning by connection status, and opens the matching add or detail screen. The type comes from
 * an intent extra or from saved state, and every switch in the class uses it. onStart either jumps
 * straight to the add screen when skip is set, or starts a background task that polls the gateway
 * and refreshes the rows on each matching reply. onStop cancels that task so each visible period
 * has at most one poller.
 */
package hk.com.melvavex.lib.iconnectpro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Sensors;
import hk.com.melvavex.lib.iconnectpro.emeter.EMeterSensor;
import hk.com.melvavex.lib.iconnectpro.garden.GardenSensor;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;
import hk.com.melvavex.lib.iconnectpro.socket.SocketSensor;

import java.util.ArrayList;

public class SensorListActivity extends IconListActivity {
	/**
	 * Sensor type code from SensorHelper that picks which AllSensors list the switches use; it is
	 * saved with instance state because the intent extra is removed after the first read.
	 */
	private int type;
	/**
	 * When true, onStart opens the add-sensor screen instead of polling; openSensor clears it so
	 * that returning here shows the list.
	 */
	private boolean skip;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		updateTitleOnBar(R.string.sensor_list);
		skip = false;
		// Restores type and skip after recreation, since onStartCallback has already removed the
		// extras from the intent.
		if (icicle != null) {
			skip = icicle.getBoolean(getString(R.string.skip));
			type = icicle.getInt(getString(R.string.type));
		}
		
		logger.debug("SensorListActivity: onCreate done");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(getString(R.string.skip), skip);
		outState.putInt(getString(R.string.type), type);
	}
	
	/**
	 * Hides the add button only when the count equals the channel limit; with a limit of 8, eight
	 * sensors hide it and seven leave it visible.
	 */
	private <T extends Sensor> void setBtn(Sensors<T> sensors, int max) {
		ImageButton btn = (ImageButton) findViewById(R.id.bar_right_btn);

		btn.setVisibility(sensors.list.size() == max ? View.INVISIBLE : View.VISIBLE);
		
	}

	@Override
	protected void onStartCallback() {
		super.onStartCallback();
		
		Intent intent;
		AllSensors all = AllSensors.getInstance();
		intent = getIntent();
		// The extras are consumed once, so later restarts keep the stored type and don't reapply
		// skip.
		if (intent.hasExtra(getString(R.string.type))) {
			type = intent.getIntExtra(getString(R.string.type), SensorHelper.TYPE_NO_VALUE);
			intent.removeExtra(getString(R.string.type));
			
			logger.debug("SensorListActivity: called from setting list, type = " + type);
			
			// Only the presence of the skip extra matters, and it is checked only when a type
			// extra came too.
			if (intent.hasExtra(getString(R.string.skip))) {
				skip = true;
				intent.removeExtra(getString(R.string.skip));
			}
		}

		// hide the add button once the maximum number of sensors is reached
		switch (type) {
		case SensorHelper.TYPE_TEMP_HUM:
			setBtn(all.temp_hum, Gateway.MAX_NO_OF_TEMP_HUM_CHANNELS);
			break;

		case SensorHelper.TYPE_TEMP_HUM_WIND:
			setBtn(all.temp_hum_wind, Gateway.MAX_NO_OF_TEMP_HUM_WIND_CHANNELS);
			break;
			
		case SensorHelper.TYPE_RAINFALL:
			setBtn(all.rain, Gateway.MAX_NO_OF_RAINFALL_CHANNELS);
			break;
			
		case SensorHelper.TYPE_SOIL:
			setBtn(all.soil, Gateway.MAX_NO_OF_GARDEN_CHANNELS);
			break;
			
		case SensorHelper.TYPE_METER:
			setBtn(all.meter, Gateway.MAX_NO_OF_ENERGY_METER_CHANNELS);
			break;
			
		case SensorHelper.TYPE_SOCKET:
			setBtn(all.socket, Gateway.MAX_NO_OF_SOCKET_CHANNELS);
			break;
			
		// An unknown type leaves the add button as it was.
		default:
			break;
		}
		
		logger.debug("SensorListActivity: onStartCallback done, type = " + type);
	}

	
	/**
	 * Holds the single polling task, or null when none is running; onStart creates one only when
	 * it is null, and onStop cancels it and clears it.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		logger.debug("SensorListActivity: onStart ...");
		
		if (skip) {
			barRightBtnAction(null);
		}
		else {
			if (_bgTask == null) {
				logger.debug("SensorListActivity: start bg task, type = " + type);
				_bgTask = new UpdateSensorInfoTask();
				_bgTask.execute();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		logger.debug("SensorListActivity: onStop ...");
		if (_bgTask != null) {
			logger.debug("SensorListActivity: task is running, cancel it ...");
			// cancel(true) may interrupt the blocking request. Clearing the field lets the next
			// onStart create a fresh task, because an AsyncTask instance can execute only once.
			_bgTask.cancel(true);
			_bgTask = null;
		}
		else {
			logger.debug("SensorListActivity: task is not running, no need to cancel");
		}
	}
	
	
	/**
	 * Runs the polling loop off the UI thread; progress values trigger a row refresh, and the
	 * returned state decides in onPostExecute whether to open the add screen.
	 */
	private class UpdateSensorInfoTask extends AsyncTask<Void, Integer, Integer> {
		private final int STATE_DONE = 0;
		private final int STATE_GOTO_ADD_ACTIVITY = 1;

		private final int PROGRESS_WAIT = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected Integer doInBackground(Void... voids) {
			GatewayHelper helper = GatewayHelper.getInstance();
			SensorHelper sHelper = SensorHelper.getInstance();
			Packet pkt;
			long timeToWait;
			
			int ret = STATE_DONE;
			logger.debug("SensorListActivity: bg task running ...");
			
			if (skip) {
				ret = STATE_GOTO_ADD_ACTIVITY;
			}
			else {
				// With no sensors of this type the task returns STATE_DONE at once and never
				// polls.
				int n = sHelper.getNoOfSensors(type);
				if (n != 0) {
					// poll the sensor status periodically until cancelled
					while (true) {
						if (isCancelled()) break;
						
						// A non-positive wait means the status is due now, so the request goes out
						// without waiting.
						timeToWait = sHelper.getTimeToUpdateStatus(type);
						if (timeToWait > 0) {
							logger.debug("SensorListActivity: time to wait = " + timeToWait);
							// Waits up to timeToWait, checking for cancellation at the 200
							// interval passed to Common, so stopping the screen doesn't wait out
							// the full delay.
							Common.waitUntilOrTimeExpired(timeToWait, 200, new CheckCommand() {
								@Override
								public boolean check() {
									return isCancelled();
								}});
						}

						if (isCancelled()) break;
						
						logger.debug("SensorListActivity: time to get sensor status");
						pkt = helper.getSensorStatus(type);
						
						if (isCancelled()) break;
						
						logger.debug("SensorListActivity: reply receivved");
						
						// Only a reply with the status command refreshes the screen; any other
						// reply is ignored and the loop schedules the next poll.
						if (pkt.getCommand() == Codes.CODE_GET_SENSOR_STATUS) {
							logger.debug("SensorListActivity: update screen");
							publishProgress(PROGRESS_WAIT);
						}
					}
				}
				else {
					logger.debug("SensorListActivity: no sensor, so no need to get status");
				}
			}

			return ret;
		}
	
		@Override
		protected void onProgressUpdate(Integer... progresses) {
			super.onProgressUpdate(progresses);

			// Runs on the UI thread. It reapplies status icons to the existing items and notifies
			// the adapter without rebuilding the names.
			if (progresses[0] == PROGRESS_WAIT) {
				logger.debug("SensorListActivity: update screen by calling onListViewbuilt");
				onListViewBuilt(items);
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Integer state) {
			super.onPostExecute(state);

			logger.debug("SensorListActivity: onPostExecute");
			// STATE_DONE does nothing here. After cancellation AsyncTask skips onPostExecute, so a
			// stopped screen never navigates.
			if (state == STATE_GOTO_ADD_ACTIVITY) {
				logger.debug("SensorListActivity: go to add sensor page");
				barRightBtnAction(null);
			}
		}
	}


	/**
	 * Builds row labels in sensor-list order; updateItemStatus relies on that order to match items
	 * to sensors by index.
	 */
	private <T extends Sensor> ArrayList<String> buildNameList(Sensors<T> sensors) {
		int i;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<T> list = sensors.list;
		int n = list.size();
		for (i = 0; i < n; i++) {
			names.add(list.get(i).name);
		}
		
		return names;
	}
	
	@Override
	protected ArrayList<String> onBuildDataList() {
		super.onBuildDataList();
		
		ArrayList<String> names;
		AllSensors all = AllSensors.getInstance();
		switch (type) {
		case SensorHelper.TYPE_TEMP_HUM:
			names = buildNameList(all.temp_hum);
			break;

		case SensorHelper.TYPE_TEMP_HUM_WIND:
			names = buildNameList(all.temp_hum_wind);
			break;
			
		case SensorHelper.TYPE_RAINFALL:
			names = buildNameList(all.rain);
			break;
			
		case SensorHelper.TYPE_SOIL:
			names = buildNameList(all.soil);
			break;
			
		case SensorHelper.TYPE_METER:
			names = buildNameList(all.meter);
			break;
			
		case SensorHelper.TYPE_SOCKET:
			names = buildNameList(all.socket);
			break;
			
		// An unknown type gives an empty list rather than null.
		default:
			names = new ArrayList<String>();
			break;
		}
		
		return names;
	}
	
	
	/**
	 * Item i gets the status of sensor i, so items must be at least as long as the sensor list.
	 * Only a status_mask exactly equal to STATUS_CONNECTED shows OK; any other value shows a
	 * warning.
	 */
	private <T extends Sensor> void updateItemStatus(Sensors<T> sensors, ArrayList<IconItem> items) {
		int i;
		ArrayList<T> list = sensors.list;
		int n = list.size();
		for (i = 0; i < n; i++) {
			IconItem item = items.get(i);
			item.icon_status = (list.get(i).status_mask == Sensor.STATUS_CONNECTED) 
					? IconItem.ICON_OK : IconItem.ICON_WARNING;
		}
	}
	
	@Override
	protected void onListViewBuilt(ArrayList<IconItem> items) {
		super.onListViewBuilt(items);
		
		AllSensors all = AllSensors.getInstance();
		switch (type) {
		case SensorHelper.TYPE_TEMP_HUM:
			updateItemStatus(all.temp_hum, items);
			break;

		case SensorHelper.TYPE_TEMP_HUM_WIND:
			updateItemStatus(all.temp_hum_wind, items);
			break;
			
		case SensorHelper.TYPE_RAINFALL:
			updateItemStatus(all.rain, items);
			break;
			
		case SensorHelper.TYPE_SOIL:
			updateItemStatus(all.soil, items);
			break;
			
		case SensorHelper.TYPE_METER:
			updateItemStatus(all.meter, items);
			break;
			
		case SensorHelper.TYPE_SOCKET:
			updateItemStatus(all.socket, items);
			break;
			
		default:
			break;
		}
	}
	
	/// go to sensor detail screen (position -1 adds a new sensor)
	private void openSensor(int position) {
		// Cleared so that coming back from the detail screen polls instead of reopening the add
		// screen.
		skip = false;
		
		logger.debug("SensorListActivity: go to sensor detail page with pos = " + position);
		Intent intent = new Intent();
		// The first three types fall through to SensorActivity, while soil, meter and socket each
		// have their own screen. Meter and socket get the second message pair. An unknown type
		// opens nothing.
		switch (type) {
			case SensorHelper.TYPE_TEMP_HUM:
				/// go to temper&Hum page
			case SensorHelper.TYPE_TEMP_HUM_WIND:
				/// go to Wind
			case SensorHelper.TYPE_RAINFALL:
				/// go to Rain
				intent.setClass(this, SensorActivity.class);
				
				intent.putExtra(getString(R.string.type), type);
				// The position is -1 when adding a new sensor; otherwise it is the row index,
				// which equals the index in the sensor list.
				intent.putExtra(getString(R.string.position), position);

				intent.putExtra(getString(R.string.register_msg), getString(R.string.register_status_msg1));
				intent.putExtra(getString(R.string.register_msgr), getString(R.string.register_status_msg1r));
				
				startActivity(intent);
				
				break;
			case SensorHelper.TYPE_SOIL:
				intent.setClass(this, GardenSensor.class);
				
				intent.putExtra(getString(R.string.type), type);
				intent.putExtra(getString(R.string.position), position);

				intent.putExtra(getString(R.string.register_msg), getString(R.string.register_status_msg1));
				intent.putExtra(getString(R.string.register_msgr), getString(R.string.register_status_msg1r));
				
				startActivity(intent);
				
				break;
				
			case SensorHelper.TYPE_METER:
				intent.setClass(this, EMeterSensor.class);
				intent.putExtra(getString(R.string.type), type);
				intent.putExtra(getString(R.string.position), position);

				intent.putExtra(getString(R.string.register_msg), getString(R.string.register_status_msg2));
				intent.putExtra(getString(R.string.register_msgr), getString(R.string.register_status_msg2r));
				startActivity(intent);
				
				break;

			case SensorHelper.TYPE_SOCKET:
			{
				logger.debug("SensorListActivity: go to add sensor (socket) page");
				intent.setClass(this, SocketSensor.class);
				intent.putExtra(getString(R.string.type), type);
				intent.putExtra(getString(R.string.position), position);

				intent.putExtra(getString(R.string.register_msg), getString(R.string.register_status_msg2));
				intent.putExtra(getString(R.string.register_msgr), getString(R.string.register_status_msg2r));
				startActivity(intent);
			}
				
				break;
		}
	}
	
	/// click an item to open its detail page
	@Override
	protected void onItemClicked(AdapterView<?> parent, View view, int position) {
		super.onItemClicked(parent, view, position);
		
		openSensor(position);
	}

	/// right button used to add a new item
	public void barRightBtnAction(View view) {
		// Position -1 tells the detail screen to add a sensor rather than open an existing one.
		openSensor(-1);
	}
	
}
