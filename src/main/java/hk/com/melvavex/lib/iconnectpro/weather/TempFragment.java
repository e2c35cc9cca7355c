/*
 * Shows temperature and humidity for one weather sensor as two rows, each with a current, minimum
 * and maximum value, and placeholders until readings arrive. newInstance stores the list position
 * in the arguments, and onCreateView reads it back into pos before building the view. A tap on the
 * panel opens a detail activity chosen by sensor type. fillData turns the position into a Sensor
 * through WeatherSensorList and writes formatted readings into the same rows that initView filled.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

public class TempFragment extends SensorDetailFragment {
	private final String TAG = "TempFragment";
	private static final String ARGS = "args";

	/**
	 * The position goes into the argument bundle, which the framework restores when it recreates
	 * the fragment, and also straight into fragment_index.
	 */
	public static TempFragment newInstance(int pos)
	{
		TempFragment fragment = new TempFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS, pos);
        fragment.setArguments(args);
        fragment.fragment_index = pos;

        return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	root = (ViewGroup)inflater.inflate(R.layout.temp_fragment, null);
    	// Without arguments the fragment falls back to position 0.
    	pos = (getArguments() != null ? getArguments().getInt(ARGS) : 0);

    	setupView(root);
    	return root;
    }

	private void setupView(ViewGroup root)
	{
		LinearLayout panel = (LinearLayout)root.findViewById(R.id.temp_panel);
		panel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// A sensor of type TYPE_TEMP_HUM opens SensorDewpointHeatindex, and every other
				// type opens the windchill variant; both get the same position under the position
				// string key.
				intent.setClass( getActivity(), (data.type == SensorHelper.TYPE_TEMP_HUM ? 
						SensorDewpointHeatindex.class
						:
						SensorDewpointHeatindexWindchill.class) );
				intent.putExtra(getString(R.string.position), pos);
				startActivity(intent);
			}
		});

		initDataOnFragment(root);
	}

	@Override
	protected void initView(ViewGroup root)
	{
		// The titles are set only here, because fillData passes a null title and so changes only
		// the numbers.
		String t = "?"+getString(R.string.degree);
		setRowValues(root, R.id.r1, getString(R.string.current_temp), t, t, t);
		setRowValues(root, R.id.r2, getString(R.string.humitity), "?%", "?%", "?%");
	}

	/**
	 * Each row id must contain title, value, min_value and max_value TextViews, or setText throws
	 * NullPointerException on the missing one.
	 */
	private void setRowValues(ViewGroup root, int id, String title, String value, String min, String max)
	{
		ViewGroup vg = (ViewGroup)root.findViewById(id);
		if( title != null )
		{
			TextView txt = (TextView)vg.findViewById(R.id.title);
			txt.setText(title);
		}
		TextView txt = (TextView)vg.findViewById(R.id.value);
		txt.setText(value);

		TextView minTxt = (TextView)vg.findViewById(R.id.min_value);
		minTxt.setText(min);

		TextView maxTxt = (TextView)vg.findViewById(R.id.max_value);
		maxTxt.setText(max);
	}

	@Override
	public void fillData()
	{
		SensorHelper helper = SensorHelper.getInstance();
		WeatherHelper whelper = WeatherHelper.getInstance();
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		// pos indexes WeatherSensorList, and that entry's own type and pos then select the Sensor
		// from SensorHelper.
		WeatherSensorList.Data d = sensors.get(pos);
		Sensor sensor = helper.getSensorByIndex(d.type, d.pos);

		Common.logWithTID(TAG, "has updated data, refresh screen info");

		// Temperatures are formatted with the activity as context, while humidity needs no
		// context.
		String curT = whelper.getSensorTempInString(getActivity(), helper.getCurrentTemp(sensor));
		String minT = whelper.getSensorTempInString(getActivity(), helper.getMinTemp(sensor));
		String maxT = whelper.getSensorTempInString(getActivity(), helper.getMaxTemp(sensor));
		setRowValues(root, R.id.r1, null, curT, minT, maxT);

		String curH = whelper.getSensorHumInString(helper.getHum(sensor));
		String minH = whelper.getSensorHumInString(helper.getMinHum(sensor));
		String maxH = whelper.getSensorHumInString(helper.getMaxHum(sensor));
		setRowValues(root, R.id.r2, null, curH, minH, maxH);
	}
}
