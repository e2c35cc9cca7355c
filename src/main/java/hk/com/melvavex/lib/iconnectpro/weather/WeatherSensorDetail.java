/*
 * Shows weather sensor readings as ViewPager pages, with a row of dots marking the current page,
 * backed by the shared WeatherSensorList. _ts holds the list's timestamp, so onStart and
 * getSensorInfo refresh the adapter and dots only when the list has been rebuilt since then. In
 * weather-only mode, before App.appStarted, onStart only connects a ConnectionTasks. Its callback
 * then builds the pager, runs onStart again and starts the BgGetData poller. The poller loops
 * fetching sensor status and data from the gateway and refreshes the pages on the UI thread after
 * each data reply; onStop cancels it and stops the connection task.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.BaseFragmentActivity;
import hk.com.melvavex.lib.iconnectpro.CheckCommand;
import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.DotsViewHelper;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.InfoActivity;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.network.Codes;
import hk.com.melvavex.lib.iconnectpro.network.ConnectionManager;
import hk.com.melvavex.lib.iconnectpro.network.ConnectionTasks;
import hk.com.melvavex.lib.iconnectpro.network.Packet;

import java.util.Locale;

public class WeatherSensorDetail extends BaseFragmentActivity {

    private ViewPager _pager;
    private SensorDetailPagerAdapter _adapter;
	/**
	 * Connection task for weather-only mode; null before it is created and after it finishes or is
	 * stopped, and onStart recreates it when null.
	 */
	private ConnectionTasks	_task = null;
	private Time _ts;
	/**
	 * Running BgGetData poller, or null; getSensorInfo starts one only when this is null, so at
	 * most one runs through this field.
	 */
	private AsyncTask<Void, Integer, Integer> _bgTask = null;
	/**
	 * Number of dots currently drawn; setupDots rebuilds the dots only when this differs from the
	 * list size.
	 */
	private int _noOfDots = 0;
	/**
	 * Index of the highlighted dot and current page, -1 before any dot exists.
	 */
	private int _pos = -1;
	/**
	 * Position requested through the intent extra or restored from saved state; it is what
	 * onSaveInstanceState writes out.
	 */
	private int _new_pos = -1;
    /**
     * Gateway units seen at the last render; onStart compares them with the gateway's current
     * units to redraw pages after a settings change.
     */
    private int _tUnitUsed;
    private int _wUnitUsed;
    private int _rUnitUsed;

    /**
     * Exit confirmation dialog, cleared once the user answers it.
     */
    private AlertDialog alert = null;

	private String TAG = "WeatherSensorDetail";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.weather_only) {
            // force the Dutch locale for the weather-only app
            Configuration config = new Configuration();
            config.locale = new Locale("nl");
            getResources().updateConfiguration(config, null);

            // setContentView runs after updateConfiguration so the inflated layout already
            // resolves the forced locale.
            setContentView(R.layout.sensor_detail);
            setupTitleBar(R.drawable.title_buienradar_wit, R.drawable.info, R.drawable.setting);

			// Only creates the task; connect() is called from onStart.
			createConnection();
		}
		else {
            setContentView(R.layout.sensor_detail);
            setupTitleBar(R.string.sensors);
		}

        WeatherSensorList sensors = WeatherSensorList.getInstance();
		// Copies the list's current timestamp; a later, newer list timestamp means the list was
		// rebuilt and the pages are stale.
		_ts = new Time(sensors.timeStamp);

        _tUnitUsed = Gateway.getInstance().getTempUnit();
        _wUnitUsed = Gateway.getInstance().getWindspeedUnit();
        _rUnitUsed = Gateway.getInstance().getRainfallUnit();

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.sensor_panel);
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.sensor_add);

		// Starts with the empty panel showing; setupDots later picks the panel by list size.
		lLayout.setVisibility(View.INVISIBLE);
		rLayout.setVisibility(View.VISIBLE);

        // In weather-only mode before startup the pager is not built here, so _pager and _adapter
        // stay null until the connection callback calls setupView.
        if (App.appStarted || !App.weather_only)
		    setupView();

		if (savedInstanceState != null) {
			_new_pos = savedInstanceState.getInt(this.getString(R.string.position));
		}
	}

	private void setupView() {

        // Must run before setupDots, which calls _pager.setCurrentItem.
        _pager = (ViewPager)findViewById(R.id.sensor_fragment);
        _adapter = new SensorDetailPagerAdapter(getSupportFragmentManager());
        _pager.setAdapter(_adapter);

        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {

            	// Stores the index returned by DotsViewHelper.onChanged as the current position,
            	// so the dots follow swipes.
            	_pos = DotsViewHelper.onChanged(_pos, position, (ViewGroup)findViewById(R.id.dots_view) );
            }
        });

		setupDots();
	}

	private void setupDots() {

        WeatherSensorList sensors = WeatherSensorList.getInstance();
        LinearLayout lLayout = (LinearLayout) findViewById(R.id.sensor_panel);
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.sensor_add);

		// Exactly one panel is visible: the sensor panel when the list has entries, the add panel
		// when it is empty.
		lLayout.setVisibility((sensors.size() != 0) ? View.VISIBLE : View.INVISIBLE);
		rLayout.setVisibility((sensors.size() == 0) ? View.VISIBLE : View.INVISIBLE);

        logger.debug(TAG + ".setupDots: sensor.size = " + sensors.size() +
        		", dots = " + _noOfDots);
        // Dots are rebuilt only when the count changes; for example, if the list grows from 2 to 4
        // items, changeNo(2, 4, ...) runs and _noOfDots becomes 4.
        if (sensors.size() != _noOfDots) {
        	ViewGroup layout = (ViewGroup)findViewById(R.id.dots_view);

        	_pos = DotsViewHelper.changeNo(_noOfDots, sensors.size(), layout, this, null);
        	_noOfDots = sensors.size();

        	// With no items the pager has no page to select.
        	if (_noOfDots > 0)
        		_pager.setCurrentItem(_pos);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(this.getString(R.string.position), _new_pos);
	}

	@Override
	protected void onStart(){
		super.onStart();

		// Until the weather-only app has started, onStart only connects; the connection callback
		// calls onStart again when the task returns.
		if (App.weather_only && !App.appStarted) {
			if (_task == null) {
				createConnection();
			}

			logger.debug(TAG + ": onStart, connect ... ");
			_task.connect();
		}
		else {
            WeatherSensorList sensors = WeatherSensorList.getInstance();

			logger.debug(TAG + ".onStart: sensor.size = " + sensors.size() +
					", dots = " + _noOfDots);

			// Refreshes only when the list was rebuilt after the time held in _ts.
			if (sensors.timeStamp.after(_ts)) {
				logger.debug(TAG + ": onStart, list changed");

				// Sets _ts to the list's timestamp so the next check compares against the latest
				// build.
				_ts.set(sensors.timeStamp);

				_adapter.notifyDataSetChanged();

				setupDots();
			}

			Intent intent = getIntent();

			// The position extra is used once: it is removed after reading, so a later onStart
			// does not jump back to it.
			if (intent.hasExtra(this.getString(R.string.position))) {
				_new_pos = intent.getIntExtra(this.getString(R.string.position), 0);

				// consume it
				intent.removeExtra(this.getString(R.string.position));

				logger.debug(TAG + ": onStart, _new_pos = " + _new_pos);

				if (_noOfDots > 0) {
                    // An out-of-range request falls back to the first page; with 3 dots, a request
                    // for 5 becomes 0.
                    if (_new_pos < 0 || _new_pos >= _noOfDots) {
                        _new_pos = 0;

                        logger.debug(TAG + ": onStart, change _new_pos = " + _new_pos);
                    }

					_pos = DotsViewHelper.onChanged(_pos, _new_pos, (ViewGroup)findViewById(R.id.dots_view) );

					_adapter.notifyDataSetChanged();
					_pager.setCurrentItem(_pos);
				}
			}
			else if (_tUnitUsed != Gateway.getInstance().getTempUnit() ||
                    _wUnitUsed != Gateway.getInstance().getWindspeedUnit() ||
                    _rUnitUsed != Gateway.getInstance().getRainfallUnit()) {

                logger.debug(TAG + ": onStart, unit changed");

                _adapter.notifyDataSetChanged();

                _tUnitUsed = Gateway.getInstance().getTempUnit();
                _wUnitUsed = Gateway.getInstance().getWindspeedUnit();
                _rUnitUsed = Gateway.getInstance().getRainfallUnit();
            }

            // The poller starts only after the app has started; before that, createConnection's
            // callback starts it.
            if (App.appStarted)
				getSensorInfo();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (_bgTask != null) {
			Common.logWithTID(TAG, "cancel bg task");
			// cancel(false) does not interrupt the thread; the loop stops at its next isCancelled
			// check, and clearing the field lets getSensorInfo start a new poller.
			_bgTask.cancel(false);
			_bgTask = null;
		}

		// The connection task is stopped and dropped; the next onStart creates a new one.
		if (App.weather_only && _task != null) {
			logger.debug("[" + TAG + ".onStop] ask connection tasks to stop. ");
			_task.stop();
			_task = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		// In weather-only mode, Back is consumed and asks for confirmation instead of closing the
		// screen.
		if (App.weather_only) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				alert = Common.ask(this, getString(R.string.launch_msg14),
						new Common.OnReturnListener() {

							@Override
							public void onReturn(Object object) {
								alert = null;
								Boolean answer = (Boolean) object;

								if (answer) {
									// Clears the started flag, then quits the connection manager
									// and exits the app.
									App.appStarted = false;

									ConnectionManager.getInstance().quit();
									Common.exitApp(WeatherSensorDetail.this);
								}
							}
						});

				ret = true;
			}
			else {
				ret = super.onKeyDown(keyCode, event);
			}
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Builds the connection task and the callback that runs when it returns.
	 */
	private void createConnection() {
		Common.OnReturnListener connect_cb = new Common.OnReturnListener() {

			@Override
			public void onReturn(Object object) {
				logger.debug(TAG + "onReturn: set _task to null");

				// Stops and drops the task, then builds the pager before calling onStart, because
				// onStart uses _adapter.
				_task.stop();
				_task = null;

				setupView();
				onStart();
				getSensorInfo();
			}
		};

		_task = new ConnectionTasks(this, connect_cb);
	}
	
	/**
	 * Background polling loop that requests sensor status and data until cancelled.
	 */
	private class BgGetData extends AsyncTask<Void, Integer, Integer> {
		private final int STATE_DONE = 0;
		private final int STATE_USER_CANCELLED = 1;
		private final int STATE_ERROR = 2;
		
		/**
		 * Value passed to publishProgress; onProgressUpdate ignores the values and just redraws
		 * the pages.
		 */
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

	    	Common.logWithTID(TAG, ".BgGetData: bg task started");

	    	// Initialises the App globals when App.appContext is null; the log line marks the
	    	// database as loaded.
	    	if (App.appContext == null) {
	    		App.Init(getApplicationContext(), WeatherSensorDetail.this);
	    		Common.logWithTID(TAG, ".BgGetData: db loaded");
	    	}

	    	// isCancelled() is checked after every blocking step so that cancel() takes effect quickly
	    	while (!isCancelled()) {
        		// temperature / humidity sensors
        		if (sHelper.getNoOfSensors(SensorHelper.TYPE_TEMP_HUM) != 0) {
        			logger.debug(TAG + ".BgGetData: has TYPE_TEMP_HUM sensor, get status ...");
        			// Status is requested only when getTimeToUpdateStatus returns 0 for that
        			// sensor type.
        			if (sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_TEMP_HUM) == 0)
        				helper.getSensorStatus(SensorHelper.TYPE_TEMP_HUM);
        			
        			if (isCancelled())
        				return STATE_USER_CANCELLED;
        		}
        		logger.debug(TAG + ".BgGetData: no TYPE_TEMP_HUM sensor, so no need to get status");
        		
        		// temperature / humidity / wind sensors
        		if (sHelper.getNoOfSensors(SensorHelper.TYPE_TEMP_HUM_WIND) != 0) {
        			if (sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_TEMP_HUM_WIND) == 0)
        				helper.getSensorStatus(SensorHelper.TYPE_TEMP_HUM_WIND);
        			
        			if (isCancelled())
        				return STATE_USER_CANCELLED;
        		}
        		logger.debug(TAG + ": no TYPE_TEMP_HUM_WIND sensor, so no need to get status");

        		// rainfall sensors
        		if (sHelper.getNoOfSensors(SensorHelper.TYPE_RAINFALL) != 0) {
	    			if (sHelper.getTimeToUpdateStatus(SensorHelper.TYPE_RAINFALL) == 0)
	    				helper.getSensorStatus(SensorHelper.TYPE_RAINFALL);
	    			
	    			if (isCancelled())
	    				return STATE_USER_CANCELLED;
				}
				logger.debug(TAG + ": no TYPE_RAINFALL sensor, so no need to get status");
				
		    	// Bundle holds "time", the milliseconds to wait, and "sensor", the sensor to
		    	// fetch.
		    	Bundle b = sensors.getSensorWhichDataNeedUpdate();
		    	// When no sensor is due, waits up to 5000 ms while checking for cancellation every
		    	// 200 ms, then starts the loop over and rechecks statuses.
		    	if (b == null) {
		    		// no sensor needs an update yet, wait 5 seconds
		    		Common.waitUntilOrTimeExpired(5 * 1000, 200, new CheckCommand() {

		    			@Override
		    			public boolean check() {
		    				return isCancelled();
		    			}

		    		});
		    		continue;
		    	}

		    	if (isCancelled())
		    		return STATE_USER_CANCELLED;

		    	// WeatherSensorList returns only a time of 0 or less than 40000, so this wait
		    	// stays under 40 seconds, and 0 fetches at once.
		    	long waitTime = b.getLong("time");
                if (waitTime > 0) {
                    Common.logWithTID(TAG, "wait " + waitTime + "ms ...");

                    Common.waitUntilOrTimeExpired(waitTime, 200, new CheckCommand() {

                        @Override
                        public boolean check() {
                            return isCancelled();
                        }

                    });
                }

                if (isCancelled())
                    return STATE_USER_CANCELLED;

		    	// time to update sensor data
		    	Sensor sensor = (Sensor)b.getSerializable("sensor");
		    	
		    	Common.logWithTID(TAG, "time to get sensor data");
				Packet reply = helper.getSensorData(sensor);
				if (isCancelled())
					return STATE_USER_CANCELLED;

				// The pages are redrawn only when the reply's command is CODE_GET_SENSOR_DATA; any
				// other reply just goes on to the next pass.
				if (reply.getCommand() == Codes.CODE_GET_SENSOR_DATA) {
					Common.logWithTID(TAG, "refresh screen");
					// Hands off to onProgressUpdate on the UI thread, where the adapter can be
					// updated.
					publishProgress(PROGRESS_WAIT);
				}
	    	}
	    	
	    	return STATE_USER_CANCELLED;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
        	_adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			logger.debug(TAG + ": onPostExecute");
		}
	}

	/**
	 * Starts the poller if none is running, then does the same timestamp check as onStart and sets
	 * panel visibility from the list size.
	 */
	private void getSensorInfo() {
		if (_bgTask == null) {
			Common.logWithTID(TAG, "getSensorInfo: start Task");
			
			_bgTask = new BgGetData();
			_bgTask.execute();
		}

        WeatherSensorList sensors = WeatherSensorList.getInstance();

		if (sensors.timeStamp.after(_ts)) {
			logger.debug(TAG + ": onStart, list changed");

			_ts.set(sensors.timeStamp);

			_adapter.notifyDataSetChanged();

			setupDots();
		}

        LinearLayout lLayout = (LinearLayout) findViewById(R.id.sensor_panel);
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.sensor_add);

		lLayout.setVisibility((sensors.size() != 0) ? View.VISIBLE : View.INVISIBLE);
		rLayout.setVisibility((sensors.size() == 0) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Opens InfoActivity.
	 */
	public void barLeftBtnAction(View v) {
		Intent intent=new Intent();
		intent.setClass(this, InfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens WeatherSetting; the unit check in onStart redraws the pages if units change there.
	 */
	public void barRightBtnAction(View v) {
		Intent intent=new Intent();
		intent.setClass(this, WeatherSetting.class);
		startActivity(intent);
	}
}
