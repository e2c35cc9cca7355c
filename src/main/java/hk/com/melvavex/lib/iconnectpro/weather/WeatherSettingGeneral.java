/*
 * Lets the user pick temperature, rainfall and wind speed units. onStart reads the three units
 * from the Gateway singleton into fields and marks the matching button in each row as selected.
 * msButtonAction changes a field according to the text of the tapped button and clears the other
 * buttons in that row. barRightBtnAction writes the three fields back to Gateway and closes the
 * screen. Because onStart reloads the fields from Gateway, choices not yet saved are lost whenever
 * the screen is restarted.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.BaseActivity;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

public class WeatherSettingGeneral extends BaseActivity {
	private static final String TAG = "WeatherSettingGeneral";
	/**
	 * Pending choices; Gateway is not changed until barRightBtnAction.
	 */
	private int temp_unit;
	private int rainfall_unit;
	private int windspeed_unit;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_setting_general);
		setupTitleBar(R.string.general_setting, R.drawable.save);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		buildAndUpdateViewWithData();
	}
	
	public void barRightBtnAction(View v) {
		Gateway gateway = Gateway.getInstance();
		gateway.setTempUnit(temp_unit);
		gateway.setRainfallUnit(rainfall_unit);
		gateway.setWindspeedUnit(windspeed_unit);
		finish();
	}
	
	private void buildAndUpdateViewWithData() {
		Gateway gateway = Gateway.getInstance();
		
		View v;
		Button btn;
		
		// temperature: 0 = F, 1 = C
		temp_unit = gateway.getTempUnit();
		v = findViewById(R.id.layout_temp);
		btn = (Button) v.findViewById(R.id.btn_left);
		btn.setText(R.string.degreeF);
		btn.setSelected(temp_unit == Gateway.TEMP_UNIT_DEGREE_F);
		btn = (Button) v.findViewById(R.id.btn_right);
		btn.setText(R.string.degreeC);
		btn.setSelected(temp_unit == Gateway.TEMP_UNIT_DEGREE_C);
		
		// rainfall: 0 = mm, 1 = inch
		rainfall_unit = gateway.getRainfallUnit();
		v = findViewById(R.id.layout_rainfall);
		btn = (Button) v.findViewById(R.id.btn_left);
		btn.setText(R.string.mm);
		btn.setSelected(rainfall_unit == Gateway.RAINFALL_UNIT_MM);
		btn = (Button) v.findViewById(R.id.btn_right);
		btn.setText(R.string.inch);
		btn.setSelected(rainfall_unit == Gateway.RAINFALL_UNIT_INCH);
		
		// wind speed: 0 = m/s, 1 = mph, 2 = km/h, 3 = knots, 4 = Beaufort
		windspeed_unit = gateway.getWindspeedUnit();
		v = findViewById(R.id.layout_wind_speed);
		btn = (Button) v.findViewById(R.id.btn_left);
		btn.setText(R.string.mps);
		btn.setSelected(windspeed_unit == Gateway.WINDSPEED_UNIT_MPS);
		btn = (Button) v.findViewById(R.id.btn_middle1);
		// The second wind button shows Beaufort in weather-only mode and mph otherwise, so only
		// one of these units can be picked in a given mode; its text also decides which branch
		// msButtonAction takes.
		if (App.weather_only) {
			btn.setText(R.string.bft);
			btn.setSelected(windspeed_unit == Gateway.WINDSPEED_UNIT_BEAUFORT);
		} else {
			btn.setText(R.string.mph);
			btn.setSelected(windspeed_unit == Gateway.WINDSPEED_UNIT_MPH);
		}
		btn = (Button) v.findViewById(R.id.btn_middle2);
		btn.setText(R.string.kmph);
		btn.setSelected(windspeed_unit == Gateway.WINDSPEED_UNIT_KMPH);
		btn = (Button) v.findViewById(R.id.btn_right);
		btn.setText(R.string.knots);
		btn.setSelected(windspeed_unit == Gateway.WINDSPEED_UNIT_KNOTS);
	}
	
	/**
	 * The tapped button's parent is its row, so findViewById on that layout reaches only the
	 * siblings in the same row, even though every row reuses the ids btn_left and btn_right. The
	 * branch is chosen by the button's text, so button texts must differ across rows. For example,
	 * tapping km/h sets windspeed_unit to KMPH and clears btn_left, btn_middle1 and btn_right,
	 * leaving only btn_middle2 selected.
	 */
	public void msButtonAction(View view) {
		Button btn = (Button) view;
		LinearLayout layout = (LinearLayout) view.getParent();
		
		Button middle2Btn;
		Button rightBtn;
		// The tapped button is selected before any branch runs, so a text that matches no branch
		// still selects it without changing any unit.
		btn.setSelected(true);

		String text = btn.getText().toString();
		if (text.equals(getString(R.string.degreeF))) {
			temp_unit = Gateway.TEMP_UNIT_DEGREE_F;
			btn = (Button) layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.degreeC))) {
			temp_unit = Gateway.TEMP_UNIT_DEGREE_C;
			btn = (Button) layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.mm))) {
			rainfall_unit = Gateway.RAINFALL_UNIT_MM;
			btn = (Button) layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.inch))) {
			rainfall_unit = Gateway.RAINFALL_UNIT_INCH;
			btn = (Button) layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.mps))) {
			windspeed_unit = Gateway.WINDSPEED_UNIT_MPS;
			btn = (Button) layout.findViewById(R.id.btn_middle1);
			btn.setSelected(false);
			middle2Btn = (Button) layout.findViewById(R.id.btn_middle2);
			middle2Btn.setSelected(false);
			rightBtn = (Button) layout.findViewById(R.id.btn_right);
			rightBtn.setSelected(false);
		} else if (text.equals(getString(R.string.bft))) {
			windspeed_unit = Gateway.WINDSPEED_UNIT_BEAUFORT;
			btn = (Button) layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_middle2);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.mph))) {
			windspeed_unit = Gateway.WINDSPEED_UNIT_MPH;
			
			btn = (Button) layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_middle2);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.kmph))) {
			windspeed_unit = Gateway.WINDSPEED_UNIT_KMPH;
			
			btn = (Button) layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_middle1);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_right);
			btn.setSelected(false);
		} else if (text.equals(getString(R.string.knots))) {
			windspeed_unit = Gateway.WINDSPEED_UNIT_KNOTS;
			
			btn = (Button) layout.findViewById(R.id.btn_left);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_middle1);
			btn.setSelected(false);
			btn = (Button) layout.findViewById(R.id.btn_middle2);
			btn.setSelected(false);
		}
	}
}
