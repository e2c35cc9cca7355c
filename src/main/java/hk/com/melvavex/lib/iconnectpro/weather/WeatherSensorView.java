/*
 * Drives a swipeable panel of weather sensors. setup finds the ViewPager in the given root,
 * attaches a SensorPagerAdapter, sizes the pager to the aspect ratio of a drawable, and builds
 * page-indicator dots to match the size of the WeatherSensorList singleton. onStartCallback
 * compares the list's timestamp and the three Gateway units with the values cached by setup, and
 * refreshes the adapter when either has changed; it then starts a BgGetData task if none exists.
 * onStopCallback cancels that task and clears the field. setup must run before either callback,
 * since they use _ts, _adapter and _pager.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.ViewGroup;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.CheckCommand;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.DotsViewHelper;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

public class WeatherSensorView {
	private static final App.Logger logger = App.logger;
	private FragmentActivity _activity;
	private ViewPager _pager;
	private SensorPagerAdapter _adapter;
	private ViewGroup _root;
	/**
	 * Timestamp of the sensor list as last shown; onStartCallback refreshes only when the list's
	 * timestamp is after it.
	 */
	private Time _ts;
	/**
	 * Temperature, wind speed and rainfall units in force at the last refresh, compared with
	 * Gateway's current units in onStartCallback.
	 */
	private int _tUnitUsed;
	private int _wUnitUsed;
	private int _rUnitUsed;
	// background task
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	/**
	 * Number of dots currently drawn; setupDots rebuilds the dots only when the sensor count
	 * differs from it, so 0 forces a build on the first call with a non-empty list.
	 */
	private int _noOfDots = 0;
	/**
	 * Index of the highlighted dot, -1 before any is chosen; DotsViewHelper returns the new value
	 * on each change.
	 */
	private int _pos = -1;
	
	private String TAG = "WeatherSensorView";
	
	/**
	 * Timestamp and units are cached before the views are built, so the first onStartCallback
	 * refreshes only for changes made after setup.
	 */
	public void setup(ViewGroup vg, FragmentActivity activity) {
		_activity = activity;
		_root = vg;
		
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		_ts = new Time(sensors.timeStamp);
		
		_tUnitUsed = Gateway.getInstance().getTempUnit();
		_wUnitUsed = Gateway.getInstance().getWindspeedUnit();
		_rUnitUsed = Gateway.getInstance().getRainfallUnit();
		
		setupView(activity);
		setupDots();
	}
	
	private void setupView(final FragmentActivity activity) {
		_pager = (ViewPager) _root.findViewById(R.id.sensor_fragment);
		
		_adapter = new SensorPagerAdapter(_activity.getSupportFragmentManager());
		_pager.setAdapter(_adapter);
		
		_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(final int position) {
				ViewGroup layout = (ViewGroup) _root.findViewById(R.id.sensor_panel);
				ViewGroup dotsView = (ViewGroup) layout.findViewById(R.id.dots_view);
				// DotsViewHelper.onChanged receives the old and new positions and returns the
				// position to remember as the highlighted dot.
				_pos = DotsViewHelper.onChanged(_pos, position, dotsView);
			}
		});
		
		Common.OnReturnListener cb = new Common.OnReturnListener() {
			@Override
			public void onReturn(Object object) {
				// Common.getImageSize gives x = height and y = width, so the pager height is
				// width * imageHeight / imageWidth. For example, a 300x100 image and a 600 pixel
				// wide pager give a height of 600 * 100 / 300 = 200.
				Point ptSize = Common.getImageSize(activity.getResources(), R.drawable.top_panel_gray);
				int imageHeight = ptSize.x;
				int imageWidth = ptSize.y;
				
				// pager width
				int pagerWidth = _pager.getWidth();
				// calculate new height
				int pagerHeight = pagerWidth * imageHeight / imageWidth;
				// set new size
				Common.setViewHeight(_pager, pagerHeight);
		    }
		};
		// The callback reads _pager.getWidth(), so it is handed to Common.setupViewWhenReady
		// instead of being run here.
		Common.setupViewWhenReady(_pager, cb);
	}

	/**
	 * Rebuilds the dots only when the sensor count has changed, and moves the pager to the
	 * position returned by DotsViewHelper.changeNo.
	 */
	private void setupDots() {
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		if (sensors.size() != _noOfDots) {
			ViewGroup layout = (ViewGroup) _root.findViewById(R.id.sensor_panel);
			ViewGroup dotsView = (ViewGroup) layout.findViewById(R.id.dots_view);
			DotsViewHelper.DotsViewCallback cb = new DotsViewHelper.DotsViewCallback() {
				@Override
				public void cb() {
					// The null test here and in onStartCallback keeps at most one task started
					// through this field.
					if (_bgTask == null) {
						Common.logWithTID(TAG, "onStartCallback, start Task at cb");
						_bgTask = new BgGetData();
						_bgTask.execute();
					}
				}
			};
			_pos = DotsViewHelper.changeNo(_noOfDots, sensors.size(), dotsView, _activity.getBaseContext(), cb);
			_noOfDots = sensors.size();
			
			// With no sensors the pager has no pages, so the current item is left alone.
			if (_noOfDots > 0) {
				_pager.setCurrentItem(_pos);
			}
		}
	}
	
	/**
	 * When the list timestamp is newer, only that branch runs and the cached units are left as
	 * they were. A unit change made at the same time therefore causes a second refresh on the next
	 * call.
	 */
	public void onStartCallback() {
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		// whether sensor list is changed
		if (sensors.timeStamp.after(_ts)) {
			logger.debug(TAG + ": onStartCallback, isChanged");
			// Copies the list's timestamp into _ts, so the next call compares against the newly
			// shown data.
			_ts.set(sensors.timeStamp);
			// update view
			_adapter.notifyDataSetChanged();
			// change number of dots
			setupDots();
		// whether unit is changed
		} else if ((_tUnitUsed != Gateway.getInstance().getTempUnit())
			|| (_wUnitUsed != Gateway.getInstance().getWindspeedUnit())
			|| (_rUnitUsed != Gateway.getInstance().getRainfallUnit())) {
			logger.debug(TAG + ": onStartCallback, unit changed");
			// update view
			_adapter.notifyDataSetChanged();
			
			_tUnitUsed = Gateway.getInstance().getTempUnit();
			_wUnitUsed = Gateway.getInstance().getWindspeedUnit();
			_rUnitUsed = Gateway.getInstance().getRainfallUnit();
		}
		
		if (_bgTask == null) {
			Common.logWithTID(TAG, "onStartCallback, start Task");
			_bgTask = new BgGetData();
			_bgTask.execute();
		}
	}

	/**
	 * cancel(false) does not interrupt the thread: the loop stops at its next isCancelled check or
	 * wait check. Because the field is cleared at once, a following onStartCallback can start a
	 * new task while the old one is still finishing a gateway call.
	 */
	public void onStopCallback() {
		Common.logWithTID(TAG, "onStopCallback");
		if (_bgTask != null) {
			Common.logWithTID(TAG, "cancel bg task");
			_bgTask.cancel(false);
			_bgTask = null;
		}
	}
	
	/**
	 * Runs until cancelled. On each pass it requests status for the three sensor types whose
	 * status is due, then fetches data for the next sensor whose data is due, and refreshes the
	 * pages when a data reply arrives.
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
		protected Integer doInBackground(Void... arg0) {
			// The loop leaves only through a cancellation break, which sets ret to
			// STATE_USER_CANCELLED first, so that value is what onPostExecute receives.
			int ret = STATE_DONE;
			GatewayHelper gatewayHelper = GatewayHelper.getInstance();
			SensorHelper sensorHelper = SensorHelper.getInstance();
			WeatherSensorList sensors = WeatherSensorList.getInstance();
			Common.logWithTID(TAG, "bg task started");
			
			while (true) {
				// A time-to-update of 0 means this type's status is due now; cancellation is
				// checked after each request so that stopping is not delayed by the remaining
				// types.
				if (sensorHelper.getTimeToUpdateStatus(SensorHelper.TYPE_TEMP_HUM) == 0) {
					gatewayHelper.getSensorStatus(SensorHelper.TYPE_TEMP_HUM);
				}
				if (isCancelled()) {
					Common.logWithTID(TAG, "cancel bg task");
					ret = STATE_USER_CANCELLED;
					break;
				}
				if (sensorHelper.getTimeToUpdateStatus(SensorHelper.TYPE_TEMP_HUM_WIND) == 0) {
					gatewayHelper.getSensorStatus(SensorHelper.TYPE_TEMP_HUM_WIND);
				}
				if (isCancelled()) {
					Common.logWithTID(TAG, "cancel bg task");
					ret = STATE_USER_CANCELLED;
					break;
				}
				if (sensorHelper.getTimeToUpdateStatus(SensorHelper.TYPE_RAINFALL) == 0) {
					gatewayHelper.getSensorStatus(SensorHelper.TYPE_RAINFALL);
				}
				if (isCancelled()) {
					Common.logWithTID(TAG, "cancel bg task");
					ret = STATE_USER_CANCELLED;
					break;
				}
				
				// get next sensor data & time interval
				Bundle result = sensors.getSensorWhichDataNeedUpdate();
				// Null means no sensor data is due; the task sleeps up to 5000 ms, checking
				// isCancelled every 200 ms, then starts a new pass.
				if (result == null) {
					long millisUntilTimedOut = 5*1000;
					long millisUntilCheck    = 200;
					Common.waitUntilOrTimeExpired(millisUntilTimedOut, millisUntilCheck, new CheckCommand() {
						public boolean check() {
							return isCancelled();
						}
					});
				} else {
					if (isCancelled()) {
						Common.logWithTID(TAG, "cancel bg task");
						ret = STATE_USER_CANCELLED;
						break;
					}
					
					// Delay in milliseconds until this sensor's data is due; a value of 0 or less
					// fetches immediately.
					long time = result.getLong("time");
					if (time > 0) {
						Common.logWithTID(TAG, "wait " + time + "ms ...");
						// wait
						long millisUntilTimedOut = time;
						long millisUntilCheck    = 200;
						Common.waitUntilOrTimeExpired(millisUntilTimedOut, millisUntilCheck, new CheckCommand() {
							public boolean check() {
								return isCancelled();
							}
						});
					}
					
					if (isCancelled()) {
						Common.logWithTID(TAG, "cancel bg task");
						ret = STATE_USER_CANCELLED;
						break;
					}
					
					Sensor sensor = (Sensor) result.getSerializable("sensor");
					// get sensor data
					Common.logWithTID(TAG, "time to get sensor data");
					Packet packet = gatewayHelper.getSensorData(sensor);
					if (isCancelled()) {
						Common.logWithTID(TAG, "cancel bg task");
						ret = STATE_USER_CANCELLED;
						break;
					}
					// get sensor data OK, update
					if (packet.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
						Common.logWithTID(TAG, "refresh screen");
						publishProgress(PROGRESS_WAIT);
					}
				}
			}
			
			return ret;
		}
		@Override
		protected void onProgressUpdate(Integer... p) {
			super.onProgressUpdate(p);
			_adapter.notifyDataSetChanged();
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			logger.debug(TAG + ": onPostExecute");
		}
	}
}
