/*
 * Shows one sensor's name, image and a single reading as a page in a pager: temperature, average
 * wind speed or today's rainfall, chosen by the entry's show_type. The page's index into
 * WeatherSensorList comes from the fragment arguments. initDataOnFragment builds the page and
 * records the info time and units it used. sensorChanged compares these with the current list and
 * gateway settings, then rebuilds or refreshes the page in place. fillDataIfNeeded redraws the
 * value only when the sensor's data time has advanced.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class SensorFragment extends Fragment {
	private static final String ARGS = "args";
	private ViewGroup _root = null;
	private int _pos;
	/**
	 * Starts as a new Time, the 1970 epoch, and moves to the sensor's data time once a value is
	 * shown.
	 */
	private Time _lastDataTime;
	private Time _lastInfoTime;
	private WeatherSensorList.Data _data = null;
	private int _tUnitUsed;
	private int _wUnitUsed;
	private int _rUnitUsed;

	private final String TAG = "SensorFragment";

	public static SensorFragment newInstance(int position) {
		SensorFragment f = new SensorFragment();

		// Supply input as arguments
		Bundle args = new Bundle();
		args.putInt(ARGS, position);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.sensor_fragment, null);

		// Without arguments the page falls back to the first sensor.
		_pos = getArguments() != null ? getArguments().getInt(ARGS) : 0;
		_root = root;
		setupView(root);

		return root;
	}

	private void setupView(ViewGroup root) {
		ImageView panel = (ImageView) root.findViewById(R.id.view_bg);
		panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Time noTime = new Time();
				// The detail screen opens only once a value has been shown, that is, after
				// _lastDataTime has moved past the epoch.
				if(_lastDataTime.after(noTime)) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WeatherSensorDetail.class);
					intent.putExtra(getString(R.string.position), _pos);
					startActivity(intent);
				}
			}
		});
		
		initDataOnFragment(root);
	}

	/**
	 * Resets the page for the entry at _pos, with "?" placeholders and, for wind and rain, the
	 * unit name as the title. Show types other than these three leave title and value as they
	 * were. The units are recorded here so that sensorChanged can detect later changes.
	 */
	private void initDataOnFragment(ViewGroup root) {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		
		WeatherSensorList.Data d = sensors.get(_pos);
		_data = sensors.new Data(d.type, d.pos, d.show_type);
		
		_lastDataTime = new Time();
		
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);
		
		TextView name = (TextView) root.findViewById(R.id.sensor_name);
		name.setText(sensor.name);

		ImageView photo = (ImageView) root.findViewById(R.id.sensor_photo);
		helper.setImage(sensor, photo, getActivity());

		TextView title = (TextView) root.findViewById(R.id.title);
		TextView value = (TextView) root.findViewById(R.id.value);
		
		switch(d.show_type) {
		case WeatherSensorList.Data.SHOW_TEMP: // temperature
			title.setText(getString(R.string.current_temp));			
			value.setText("?" + getString(R.string.degree));
			break;
		case WeatherSensorList.Data.SHOW_WIND: // wind speed
			title.setText(WeatherHelper.getInstance().getWindSpeedUnitInString(Gateway.getInstance().getWindspeedUnit()));
			value.setText("?");
			break;
		case WeatherSensorList.Data.SHOW_RAIN: // rainfall
			title.setText(WeatherHelper.getInstance().getRainUnitInString(Gateway.getInstance().getRainfallUnit()));
			value.setText("?");
			break;
		default:
			break;
		}

		_lastInfoTime = new Time(sensor.infoUpdateTime);
		
		_tUnitUsed = Gateway.getInstance().getTempUnit();
		_wUnitUsed = Gateway.getInstance().getWindspeedUnit();
		_rUnitUsed = Gateway.getInstance().getRainfallUnit();

		fillDataIfNeeded();
	}
	
	/*
	 * Returns true when the sensor at this position no longer exists
	 * (e.g. it was deleted), so the page gets re-created.
	 */
	public boolean sensorChanged() {
		Common.logWithTID(TAG, "check if sensor info/data changed ...");	
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();

		if(sensors.size() <= _pos) {
			Common.logWithTID(TAG, "sensors.size() <= _pos. WHY???");
			return true;
		}

		WeatherSensorList.Data d = sensors.get(_pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);
		if(!_data.equal(d)) {
			Common.logWithTID(TAG, "sensor changed, get new sensor info");
			// A different entry at this position is rebuilt in place, so the pager keeps this
			// fragment.
			initDataOnFragment(_root);
			return false;
		} else {
			if(sensor.infoUpdateTime.after(_lastInfoTime)) {
				Common.logWithTID(TAG, "sensor info changed (name, image, etc.)");
				initDataOnFragment(_root);
				return false;
			} else {
				// A change in any of the three units rebuilds the labels. Because _lastDataTime is
				// reset, the fill at the end of the rebuild formats the value in the new unit.
				if(_tUnitUsed != Gateway.getInstance().getTempUnit() || 
						_wUnitUsed != Gateway.getInstance().getWindspeedUnit() ||
						_rUnitUsed != Gateway.getInstance().getRainfallUnit()) {
					Common.logWithTID(TAG, "sensor unit changed");
					initDataOnFragment(_root);
				} else {
					Common.logWithTID(TAG, "check if data changed");
					fillDataIfNeeded();
				}
				return false;
			}
		}
	}
	
	public int getPosition() {
		return _pos;
	}
	
	private void fillDataIfNeeded() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherHelper whelper = WeatherHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		
		WeatherSensorList.Data d = sensors.get(_pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);		
		
		// An equal or older data time means the value shown is current.
		if (!sensor.dataUpdateTime.after(_lastDataTime)) {
			Common.logWithTID(TAG, "sensor.dataUpdateTime <= _lastDataTime, no updated data");
		} else {
			Common.logWithTID(TAG, "has updated data, refresh screen info");
			
			TextView value = (TextView) _root.findViewById(R.id.value);
			
			switch(d.show_type) {
			case WeatherSensorList.Data.SHOW_TEMP: // temperature
				float temp = helper.getCurrentTemp(sensor);
				value.setText(whelper.getSensorTempInString(getActivity(), temp));			
				break;
			case WeatherSensorList.Data.SHOW_WIND: // wind speed
				float wind = helper.getAvgWindSpeed(sensor);
				value.setText(whelper.getSensorWindSpeedInString(wind));
				break;
			case WeatherSensorList.Data.SHOW_RAIN: // rainfall
				float rain = helper.getTodayRainfall(sensor);
				value.setText(whelper.getSensorRainfallInString(rain));
				break;
			default:
				break;
			}
			// A copy is stored so the same data is not drawn again.
			_lastDataTime = new Time(sensor.dataUpdateTime);
		}
	}
}
