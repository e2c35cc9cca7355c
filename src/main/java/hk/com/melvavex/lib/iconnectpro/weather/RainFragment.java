/*
 * Shows four rainfall rows (today, this week, this month, total) for one entry of the shared
 * weather sensor list, chosen by its index. onCreateView inflates the layout, reads the index from
 * the arguments and hands off to the base class's initDataOnFragment. That sets the name and
 * image, calls initView to put titles and "?" placeholders in the rows, then calls fillData only
 * when the sensor has newer data. fillData looks the sensor up again and writes the formatted
 * rainfall values into the same rows, leaving their titles as they are.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class RainFragment extends SensorDetailFragment {
	private final String TAG = "RainFragment";
	
    private final static String ARGS = "args";
    
	/**
	 * The index goes both into the arguments bundle, which onCreateView reads back as pos, and
	 * into fragment_index, which the pager adapter reads through getPosition.
	 */
	public static RainFragment newInstance(int pos) {
        RainFragment f = new RainFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS, pos);
        f.setArguments(args);
        f.fragment_index = pos;
        return f;
    }	
	
	public RainFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; the returned root is also the view the base class searches
        // for rows when it refreshes.
        root = (ViewGroup) inflater.inflate(R.layout.rain_fragment, null);
        // Missing arguments fall back to index 0, the first list entry.
        pos = getArguments() != null ? getArguments().getInt(ARGS) : 0;
        setupView(root);
        return root;
    }
    
    private void setupView(ViewGroup root) {
    	initDataOnFragment(root);
    }

    @Override
	protected void initView(ViewGroup root) {
    	// The "?" values stay until fillData runs, which fillDataIfNeeded skips while the sensor's
    	// data time is not after the last one recorded.
    	setRowValues(root, R.id.r1, getString(R.string.today1), "?");
    	setRowValues(root, R.id.r2, getString(R.string.this_week), "?");
    	setRowValues(root, R.id.r3, getString(R.string.this_month), "?");
    	setRowValues(root, R.id.r4, getString(R.string.total_rainfall), "?");
	}

	/**
	 * A null title leaves the row's title text untouched, so fillData can update only the values;
	 * each row id must be a group holding views with ids title and value.
	 */
	private void setRowValues(ViewGroup root, int id, String title,
			String value) {
		ViewGroup vg = (ViewGroup) root.findViewById(id);
    	if (title != null) {
    		TextView txt = (TextView) vg.findViewById(R.id.title);
			txt.setText(title);
    	}
		TextView txt = (TextView) vg.findViewById(R.id.value);
		txt.setText(value);
	}    

	@Override
	public void fillData() {
		SensorHelper helper = SensorHelper.getInstance();
		WeatherHelper whelper = WeatherHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		// pos must be a valid list index here; unlike sensorChanged in the base class, no size
		// check is made.
		WeatherSensorList.Data d = sensors.get(pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);		
		
		Common.logWithTID(TAG, "has updated data, refresh screen info");
		
		// Each row follows the same path: SensorHelper extracts the today, week, month or total
		// field from the sensor, and WeatherHelper turns it into display text.
		String today = whelper.getSensorRainfallInString(helper.getRainfallField(sensor, SensorHelper.RAIN_FIELD_TODAY));
		setRowValues(root, R.id.r1, null, today);
		
		String week = whelper.getSensorRainfallInString(helper.getRainfallField(sensor, SensorHelper.RAIN_FIELD_WEEK));
		setRowValues(root, R.id.r2, null, week);
		
		String month = whelper.getSensorRainfallInString(helper.getRainfallField(sensor, SensorHelper.RAIN_FIELD_MONTH));
		setRowValues(root, R.id.r3, null, month);
		
		String total = whelper.getSensorRainfallInString(helper.getRainfallField(sensor, SensorHelper.RAIN_FIELD_TOTAL));
		setRowValues(root, R.id.r4, null, total);
	}
}
