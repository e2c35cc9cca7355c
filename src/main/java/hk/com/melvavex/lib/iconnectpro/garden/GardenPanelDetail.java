/*
 * Shows a sensor's current soil and air temperatures in two cells. Each cell has a title and a
 * value, and the values start as "?". updateInfo reads both current fields through SensorHelper.
 * getSensorTempInString then turns each reading into display text: special readings become
 * markers, and real values are converted from Celsius to the gateway's soil unit. GardenPanel
 * calls updateInfo on every refresh.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.AppCommon;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.TempInfo;

public class GardenPanelDetail extends LinearLayout {
	private TextView soilTemp;
	private TextView airTemp;
	/**
	 * Kept for looking up the degree string when formatting.
	 */
	private Context ctx;
	
	public GardenPanelDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		loadViews();
	}
	
	public GardenPanelDetail(Context context) {
	    super(context);
	    ctx = context;
	    loadViews();
	}

	public void updateInfo(Sensor sensor) {
		SensorHelper sh = SensorHelper.getInstance();
		soilTemp.setText(getSensorTempInString(sh.getSoilTempField(sensor, SensorHelper.SOIL_TEMP_FIELD_CUR)));
		airTemp.setText(getSensorTempInString(sh.getSoilTempField(sensor, SensorHelper.AIR_TEMP_FIELD_CUR)));
	}
	
	private void loadViews() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.garden_panel_detail, this, true);

	    RelativeLayout vg = (RelativeLayout)findViewById(R.id.c1);
	    // Both cells reuse the ids value and title, so each lookup is scoped to its own cell
	    // rather than to this view.
	    soilTemp = (TextView)vg.findViewById(R.id.value);
	    soilTemp.setText("?");
	    TextView title = (TextView)vg.findViewById(R.id.title);
	    title.setText(getContext().getString(R.string.soil_temp));
	    
	    vg = (RelativeLayout)findViewById(R.id.c2);
	    airTemp = (TextView)vg.findViewById(R.id.value);
	    airTemp.setText("?");
	    title = (TextView)vg.findViewById(R.id.title);
	    title.setText(getContext().getString(R.string.air_temp));
	}
	
	private String getSensorTempInString(float temp) {
		String s;
		// The source unit is always Celsius; the target unit comes from the gateway setting.
		int from = Gateway.TEMP_UNIT_DEGREE_C, to;
		to = Gateway.getInstance().getSoilTempUnit();
		//special readings: error, below range, above range
		if (temp == TempInfo.TEMP_NO_VALUE)
			s = "-";
		else if (temp == TempInfo.TEMP_L_VALUE)
			s = "-L-";
		else if (temp == TempInfo.TEMP_H_VALUE)
			s = "-H-";
		else {
			// Formats the converted reading to one decimal place.
			String v = String.format("%.1f", AppCommon.convertTemp(from, to, temp));
			// A small negative reading, such as -0.04, formats as "-0.0", so it is shown as "0.0".
			if (v.equals("-0.0"))
				v = "0.0";
			s = v + ctx.getString(R.string.degree);
		}
		return s;
	}
}
