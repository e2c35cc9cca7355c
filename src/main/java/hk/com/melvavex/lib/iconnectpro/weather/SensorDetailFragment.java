/*
 * Base fragment for one page of sensor details, whose hooks initView and fillData a subclass such
 * as RainFragment fills in. initDataOnFragment records which list entry is shown, the sensor's
 * info time and the three units in use, draws the name and image, lets the subclass lay out rows,
 * then calls fillDataIfNeeded. sensorChanged compares the current list entry and Gateway units
 * against those records to choose between redrawing in place, refilling values, or reporting that
 * the page must be replaced. fillDataIfNeeded calls fillData only when the sensor's data time has
 * moved past lastDataTime.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class SensorDetailFragment extends Fragment {
	/**
	 * Index into WeatherSensorList of the sensor this page shows.
	 */
	protected int pos;
	protected ViewGroup root;
	protected Time lastInfoTime;
	protected int tUnitUsed;
	protected int wUnitUsed;
	protected int rUnitUsed;
	protected Time lastDataTime;
	/**
	 * Copy of the list entry taken at the last initialisation; null until initDataOnFragment runs,
	 * and sensorChanged dereferences it.
	 */
	protected WeatherSensorList.Data data = null;
	/**
	 * Index reported to the pager adapter, set by the subclass factory method.
	 */
	protected int fragment_index = 0;
	private final String TAG = "SensorDetailFragment";
	
	public SensorDetailFragment() {
	}
	
	public int getPosition() {
		return fragment_index;
	}
	
	protected void initView(ViewGroup root) {
	}
	
	/**
	 * Returns true when the page no longer matches its list slot: the list has shrunk to pos or
	 * fewer entries, or the entry at pos differs from data. Otherwise it refreshes in place and
	 * returns false: a newer info time or any changed unit reruns initDataOnFragment, else only
	 * new data values are filled.
	 */
	public boolean sensorChanged() {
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
					initDataOnFragment(root);
				}
				else if (tUnitUsed != Gateway.getInstance().getTempUnit() || 
						wUnitUsed != Gateway.getInstance().getWindspeedUnit() || 
						rUnitUsed != Gateway.getInstance().getRainfallUnit()) {
					Common.logWithTID(TAG, "sensor unit changed");
					initDataOnFragment(root);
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
	
	protected void initDataOnFragment(ViewGroup root) {
		SensorHelper helper = SensorHelper.getInstance();		
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		WeatherSensorList.Data d = sensors.get(pos);		
		// Keeps its own copy of type, position and show type for sensorChanged to compare against
		// later.
		data = sensors.new Data(d.type, d.pos, d.show_type);
		// new Time() starts at the 1970 epoch, so any sensor data time after that makes the
		// fillDataIfNeeded call below fill the rows.
		lastDataTime = new Time();	
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);

		TextView name = (TextView) root.findViewById(R.id.sensor_name);
		name.setText(sensor.name);
		
		ImageView photo = (ImageView) root.findViewById(R.id.sensor_image);
		helper.setImage(sensor, photo, getActivity());
		
		initView(root);
		
		// Copies of the info time and the units let later changes in the sensor or Gateway be
		// detected.
		lastInfoTime = new Time(sensor.infoUpdateTime);
		tUnitUsed = Gateway.getInstance().getTempUnit();
		wUnitUsed = Gateway.getInstance().getWindspeedUnit();
		rUnitUsed = Gateway.getInstance().getRainfallUnit();
		fillDataIfNeeded();
	}	
	
	protected void fillDataIfNeeded() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		WeatherSensorList.Data d = sensors.get(pos);				
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);

		// Equal times count as no new data.
		if (!sensor.dataUpdateTime.after(lastDataTime)) {
			Common.logWithTID(TAG, "sensor.dataUpdateTime <= lastDataTime, no updated data");
		} else {
			fillData();
			
			lastDataTime = new Time(sensor.dataUpdateTime);
		}
	}
	protected void fillData() {
	}
}
